/*
 * Reads and writes Segment.Navigation by its wire name; a missing or unknown name becomes UNKNOWN.
 */
package com.calravel.model.rbm.impl;

import com.calravel.model.rbm.data.Segment;

public class SegmentNavigationConverter extends EnumConverter<Segment.Navigation> {
    public SegmentNavigationConverter() {
        super(Segment.Navigation.class, Segment.Navigation.UNKNOWN);
    }
}
