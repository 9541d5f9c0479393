package com.calravel.commons.lang;

public final class MathUtils {
    private MathUtils() {
    }

    /** Clamps value to [min, max], both included; when max < min the lower bound wins. */
    public static int opt(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static long opt(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
