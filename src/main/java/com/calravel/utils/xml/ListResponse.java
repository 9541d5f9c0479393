package com.calravel.utils.xml;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple-xml root holding a list; subclasses bind the list element.
 */
public abstract class ListResponse<T> {

    @Nullable
    protected abstract List<T> getItems();

    /**
     * The items of a parsed reply; an empty list for a failed request (null) or an empty reply.
     */
    public static <T> List<T> extract(@Nullable ListResponse<T> response) {
        List<T> items = response == null ? null : response.getItems();
        return items == null ? new ArrayList<T>() : items;
    }
}
