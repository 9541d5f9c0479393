package com.calravel.commons.android.app;

/**
 * A failed {@link RequestTask}; the cause is what the load threw.
 */
public class RequestException extends Exception {

    public RequestException(Throwable cause) {
        super(cause);
    }
}
