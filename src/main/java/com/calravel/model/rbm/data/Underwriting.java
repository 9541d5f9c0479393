package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A sponsor message of a station, for the whole screen or one station layout, in several images.
 */
@Root(name = "underwriting", strict = false)
public class Underwriting implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "id", required = false)
    private int underwritingId;
    /** The station layout it belongs to; 0 for the screen's fixed banners. */
    @Element(name = "station-layout-id", required = false)
    private int stationLayoutId;
    @ElementList(name = "visual-ads", required = false)
    private ArrayList<VisualAd> visualAds = new ArrayList<>();

    public int getUnderwritingId() {
        return underwritingId;
    }

    public int getStationLayoutId() {
        return stationLayoutId;
    }

    /**
     * Among the ads of the style's type for the orientation, preferring those made for the screen
     * size: the largest that fits width x height (a size of 0 does not limit), else the smallest.
     * The same choice gives the same instance. Null when no ad has the type.
     */
    @Nullable
    public VisualAd pickTheBestAdSize(VisualAd.Style style, int orientation, int width, int height) {
        List<VisualAd> candidates = new ArrayList<>();
        for (VisualAd ad : visualAds) {
            if (ad.getType() == style.type && ad.fitsOrientation(orientation) && ad.getScreenSize() == style.screenSize) {
                candidates.add(ad);
            }
        }
        if (candidates.isEmpty()) {
            for (VisualAd ad : visualAds) {
                if (ad.getType() == style.type && ad.fitsOrientation(orientation)) candidates.add(ad);
            }
        }
        VisualAd best = null;
        VisualAd smallest = null;
        for (VisualAd ad : candidates) {
            long area = (long) ad.getWidth() * ad.getHeight();
            boolean fits = (width <= 0 || ad.getWidth() <= width) && (height <= 0 || ad.getHeight() <= height);
            if (fits && (best == null || area > (long) best.getWidth() * best.getHeight())) best = ad;
            if (smallest == null || area < (long) smallest.getWidth() * smallest.getHeight()) smallest = ad;
        }
        return best != null ? best : smallest;
    }
}
