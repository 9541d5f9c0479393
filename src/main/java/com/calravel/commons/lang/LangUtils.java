package com.calravel.commons.lang;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;

import org.json.JSONObject;

import java.util.Collection;

public final class LangUtils {
    private LangUtils() {
    }

    /** An unchecked error of the application's own state. */
    public static class ApplicationErrorException extends RuntimeException {
        public ApplicationErrorException(String message) {
            super(message);
        }
    }

    public static boolean isEmpty(@Nullable CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(@Nullable Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isNotEmpty(@Nullable Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /** null gives 0. */
    public static int intValue(@Nullable Integer value) {
        return value == null ? 0 : value;
    }

    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Returns, does not throw, the error. */
    public static ApplicationErrorException error(String message) {
        return new ApplicationErrorException(message);
    }

    /** Throws {@link ApplicationErrorException} with the message when the condition is false. */
    public static void require(boolean condition, String message) {
        if (!condition) throw error(message);
    }

    public static void notImplemented() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /** The string at the key, or null when the key is absent or JSON null. */
    @Nullable
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** Absent when the string is null or not a hex number. */
    public static Optional<Long> parseHexLongQuietly(@Nullable String s) {
        try {
            return s == null ? Optional.absent() : Optional.of(Long.parseLong(s.trim(), 16));
        } catch (NumberFormatException e) {
            return Optional.absent();
        }
    }
}
