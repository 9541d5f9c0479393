package com.calravel.dao;

/**
 * Marks the classes that read the station feed's XML; it declares nothing.
 */
public interface Tags {
}
