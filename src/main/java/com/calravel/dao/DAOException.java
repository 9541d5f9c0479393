package com.calravel.dao;

/**
 * A failed request to, or reply from, the station feed.
 */
public class DAOException extends Exception {
    public DAOException(String message) {
        super(message);
    }

    public DAOException(Throwable cause) {
        super(cause);
    }
}
