/*
 * Lets a view or holder be refreshed with a single value of its type.
 */
package com.calravel.commons.android.view;

public interface UpdatableWith<T> {
    void updateWith(T value);
}
