package com.calravel.utils;

public final class StringUtils {
    /** The letters of the A-Z side index. */
    public static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private StringUtils() {
    }
}
