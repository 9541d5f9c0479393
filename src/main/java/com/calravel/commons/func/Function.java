/*
 * Maps one value to a result, as a plain single-method interface.
 */
package com.calravel.commons.func;

public interface Function<T, R> {
    R apply(T t);
}
