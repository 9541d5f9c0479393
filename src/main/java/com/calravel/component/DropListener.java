/*
 * Called with a dragged row's start and end positions on release.
 */
package com.calravel.component;

public interface DropListener {
    void onDrop(int from, int to);
}
