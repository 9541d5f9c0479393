package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import com.calravel.commons.lang.LangUtils;

/**
 * Helpers for station layouts.
 */
public final class StationLayouts {
    private StationLayouts() {
    }

    /**
     * How analytics name a layout: its header title (else its display style), after its station's name when
     * known, e.g. "WXYZ: Local News"; "" for no layout.
     */
    public static String getNameForAnalytic(@Nullable StationLayout layout) {
        if (layout == null) return "";
        String name = LangUtils.isNotEmpty(layout.getHeaderTitle()) ? layout.getHeaderTitle() : layout.getDisplayStyle().getValue();
        return LangUtils.isNotEmpty(layout.getParentName()) ? layout.getParentName() + ": " + name : name;
    }
}
