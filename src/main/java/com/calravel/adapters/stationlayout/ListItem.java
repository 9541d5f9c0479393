package com.calravel.adapters.stationlayout;

/**
 * One row of a station page: its value and the state the row keeps between binds.
 */
public class ListItem<T> {
    public final T value;
    private final Object mExtra;

    public ListItem(T value, Object extra) {
        this.value = value;
        mExtra = extra;
    }

    @SuppressWarnings("unchecked")
    public <E> E getExtra() {
        return (E) mExtra;
    }
}
