/*
 * Maps two arguments to one result, as a plain single-method interface.
 */
package com.calravel.commons.func;

public interface Function2<A, B, R> {
    R apply(A a, B b);
}
