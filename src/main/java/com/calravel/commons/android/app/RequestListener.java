/*
 * Receives a RequestTask's outcome: one of its two methods per execution, on the main thread.
 */
package com.calravel.commons.android.app;

public interface RequestListener<T> {

    void onRequestFailure(RequestException e);

    void onRequestSuccess(T result);
}
