/*
 * Takes one value and returns nothing; AsyncExtra hands loaded data through it.
 */
package com.calravel.commons.func;

public interface Consumer<T> {
    void accept(T t);
}
