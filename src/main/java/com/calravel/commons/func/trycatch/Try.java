/*
 * Captures a call's outcome as a value: of() runs the supplier at once and keeps either its result
 * or any Exception it throws, and run() reuses of() with a null result.
 */
package com.calravel.commons.func.trycatch;

import androidx.annotation.Nullable;

/** The result of a call: its value, or the exception it threw. */
public final class Try<T> {
    public interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    public interface CheckedRunnable {
        void run() throws Exception;
    }

    private final T mValue;
    private final Exception mException;

    private Try(T value, Exception exception) {
        mValue = value;
        mException = exception;
    }

    public static <T> Try<T> of(CheckedSupplier<T> supplier) {
        try {
            return new Try<>(supplier.get(), null);
        } catch (Exception e) {
            // Throwables that are not Exceptions, such as Errors, are not caught and propagate.
            return new Try<>(null, e);
        }
    }

    public static Try<Void> run(CheckedRunnable runnable) {
        return of(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Success with a null value and failure both give null from orNull, so check this first.
     */
    public boolean isFailure() {
        return mException != null;
    }

    @Nullable
    public Exception getException() {
        return mException;
    }

    @Nullable
    public T orNull() {
        return mValue;
    }
}
