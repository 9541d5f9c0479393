package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One row of a station's screen: its display style names what it shows and how (e.g. "header",
 * "medPlaylist", "medVisualSchedule" or a tile style such as "med4x3"), the rest where its content
 * comes from.
 */
@Root(name = "station-layout", strict = false)
public class StationLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Who sees a layout's content: everyone, or signed-in users only. */
    public enum AuthenticateMode {
        displayAll, displayAuthenticated
    }

    @Element(name = "id", required = false)
    private int id;
    @Element(name = "header-title", required = false)
    private String headerTitle;
    @Element(name = "display-style", required = false)
    private String displayStyle;
    @Element(name = "fit-width", required = false)
    private boolean fitWidth;
    @Element(name = "vertical-count", required = false)
    private int verticalCount = 1;
    /** Seconds between autoscroll steps; none or 0 means no autoscroll. */
    @Element(name = "autoscroll-delay", required = false)
    private Integer autoscrollDelay;
    @Element(name = "authenticate-mode", required = false)
    private AuthenticateMode authenticateMode = AuthenticateMode.displayAll;
    @Element(name = "feed-url", required = false)
    private String feedUrl;
    /** The most segments loaded from the feed; 0 means all. */
    @Element(name = "max-segments", required = false)
    private int maxSegments;
    @Element(name = "schedule-call-sign", required = false)
    private String scheduleCallSign;
    @Element(name = "schedule-channel-id", required = false)
    private String scheduleChannelId;
    @Element(name = "news-river", required = false)
    private boolean newsRiver;
    @ElementList(name = "element-overlays", entry = "element-overlay", required = false)
    private ArrayList<ElementOverlay> elementOverlays;

    @Nullable private transient SlDisplayStyle mSlDisplayStyle;
    @Nullable private String parentName;

    public int getId() {
        return id;
    }

    /** The name of the station that holds this layout; null for a layout made in the app. */
    @Nullable
    public String getParentName() {
        return parentName;
    }

    public void setParentName(@Nullable String parentName) {
        this.parentName = parentName;
    }

    /** Whether this layout is the station's news river, which the News screen lists below the others. */
    public boolean isNewsRiver() {
        return newsRiver;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public SlDisplayStyle getDisplayStyle() {
        if (mSlDisplayStyle == null) mSlDisplayStyle = new SlDisplayStyle(displayStyle != null ? displayStyle : DisplayStyle.DEFAULT);
        return mSlDisplayStyle;
    }

    public void setDisplayStyle(SlDisplayStyle style) {
        mSlDisplayStyle = style;
        displayStyle = style.getValue();
    }

    /** Whether the rows fill the screen's width instead of scrolling sideways. */
    public boolean isFitWidth() {
        return fitWidth;
    }

    /** The height of one row of tiles, in pixels. */
    public float getLayoutHeight() {
        return getDisplayStyle().getHeight();
    }

    /** The width of one tile, in pixels. */
    public float getLayoutWidth() {
        return getDisplayStyle().getWidth();
    }

    public int getVerticalCount() {
        return Math.max(1, verticalCount);
    }

    @Nullable
    public Integer getAutoscrollDelay() {
        return autoscrollDelay;
    }

    public AuthenticateMode getAuthenticateMode() {
        return authenticateMode;
    }

    @Nullable
    public String getFeedUrl() {
        return feedUrl;
    }

    public int getMaxSegments() {
        return maxSegments;
    }

    @Nullable
    public String getScheduleCallSign() {
        return scheduleCallSign;
    }

    @Nullable
    public String getScheduleChannelId() {
        return scheduleChannelId;
    }

    @Nullable
    public List<ElementOverlay> getElementOverlays() {
        return elementOverlays;
    }

    /**
     * A display style name parsed: a size prefix (small, med, large) and an aspect ratio suffix
     * (4x3, 16x9, Rect, Box, FitWidth, VisualSchedule), e.g. "med4x3".
     */
    public static class DisplayStyle {
        public static final String DEFAULT = "med4x3";

        public enum Size {
            SMALL, MEDIUM, LARGE
        }

        /** Width over height; FIT_WIDTH, VISUAL_SCHEDULE and UNKNOWN have none. */
        public enum AspectRatio {
            RATIO_4x3(4f / 3), RATIO_16x9(16f / 9), RECT(2f), BOX(1f), FIT_WIDTH(Float.NaN),
            VISUAL_SCHEDULE(Float.NaN), UNKNOWN(Float.NaN);

            private final float ratio;

            AspectRatio(float ratio) {
                this.ratio = ratio;
            }

            /** The width for a height; throws for a ratio without a factor. */
            public int applyToHeight(int height) {
                if (Float.isNaN(ratio)) throw new IllegalStateException("No width for " + this);
                return Math.round(height * ratio);
            }

            /** The width for a height; a ratio without a factor gives a square. */
            public int applyToHeightSafe(int height) {
                return Float.isNaN(ratio) ? height : Math.round(height * ratio);
            }

            public float applyToHeightSafe(float height) {
                return Float.isNaN(ratio) ? height : height * ratio;
            }
        }

        public final Size size;
        public final AspectRatio aspectRatio;

        private DisplayStyle(Size size, AspectRatio aspectRatio) {
            this.size = size;
            this.aspectRatio = aspectRatio;
        }

        /**
         * @param name a style name; null gives the default style
         * @throws IllegalArgumentException for a name that is not a style
         */
        public static DisplayStyle parse(@Nullable String name) {
            String value = (name == null ? DEFAULT : name).toLowerCase(Locale.US);
            for (Size size : Size.values()) {
                String prefix = size == Size.MEDIUM ? "med" : size.name().toLowerCase(Locale.US);
                if (!value.startsWith(prefix)) continue;
                switch (value.substring(prefix.length())) {
                    case "4x3": return new DisplayStyle(size, AspectRatio.RATIO_4x3);
                    case "16x9": return new DisplayStyle(size, AspectRatio.RATIO_16x9);
                    case "rect": return new DisplayStyle(size, AspectRatio.RECT);
                    case "box": return new DisplayStyle(size, AspectRatio.BOX);
                    case "fitwidth": return new DisplayStyle(size, AspectRatio.FIT_WIDTH);
                    case "visualschedule": return new DisplayStyle(size, AspectRatio.VISUAL_SCHEDULE);
                }
            }
            throw new IllegalArgumentException("Unknown display style: " + name);
        }
    }
}
