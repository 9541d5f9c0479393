/*
 * Reads and writes ElementOverlay.Type by its wire name; a missing or unknown name becomes
 * UNKNOWN.
 */
package com.calravel.model.rbm.impl;

import com.calravel.model.rbm.data.ElementOverlay;

public class ElementOverlayTypeConverter extends EnumConverter<ElementOverlay.Type> {
    public ElementOverlayTypeConverter() {
        super(ElementOverlay.Type.class, ElementOverlay.Type.UNKNOWN);
    }
}
