/*
 * Callback taking the segment that a change concerns.
 */
package com.calravel.component;

import com.calravel.model.rbm.data.Segment;

public interface OnSegmentChangedListener {

    void onSegmentChanged(Segment segment);
}
