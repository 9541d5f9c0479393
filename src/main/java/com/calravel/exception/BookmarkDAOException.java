package com.calravel.exception;

import com.calravel.dao.DAOException;

/**
 * The feed refused or failed to create a bookmark.
 */
public class BookmarkDAOException extends DAOException {
    public BookmarkDAOException(String message) {
        super(message);
    }

    public BookmarkDAOException(Throwable cause) {
        super(cause);
    }
}
