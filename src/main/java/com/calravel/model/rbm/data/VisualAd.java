package com.calravel.model.rbm.data;

import android.content.res.Configuration;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * One image of an underwriting, made for an ad type, a screen size and (optionally) an orientation.
 */
@Root(name = "visual-ad", strict = false)
public class VisualAd implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        BANNER, FULL
    }

    /** The screen sizes of {@code ScreenSize.getAsString()}. */
    public enum Size {
        SMALL, NORMAL, LARGE, XLARGE, UNDEFINED;

        /** Ignores case; null or an unknown name gives UNDEFINED. */
        public static Size parse(@Nullable String name) {
            for (Size size : values()) {
                if (size.name().equalsIgnoreCase(name)) return size;
            }
            return UNDEFINED;
        }
    }

    /** What a view asks for: an ad type on a screen size. */
    public static class Style {
        public final Type type;
        public final Size screenSize;

        public Style(Type type, Size screenSize) {
            this.type = type;
            this.screenSize = screenSize;
        }
    }

    @Element(name = "ad-type", required = false)
    private Type type = Type.BANNER;
    @Element(name = "screen-size", required = false)
    private String screenSize;
    /** "portrait", "landscape", or none for both. */
    @Element(name = "orientation", required = false)
    private String orientation;
    @Element(name = "width", required = false)
    private int width;
    @Element(name = "height", required = false)
    private int height;
    @Element(name = "visual-url", required = false)
    private String visualUrl;
    @Element(name = "click-url", required = false)
    private String clickUrl;
    @ElementMap(name = "extras", entry = "extra", key = "name", attribute = true, required = false)
    private HashMap<String, String> extras = new HashMap<>();

    public Type getType() {
        return type;
    }

    public Size getScreenSize() {
        return Size.parse(screenSize);
    }

    /** Whether the ad suits a Configuration.ORIENTATION_* value. */
    public boolean fitsOrientation(int configOrientation) {
        if (orientation == null) return true;
        String wanted = configOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        return wanted.equals(orientation.toLowerCase(Locale.US));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    @Nullable
    public String getClickUrl() {
        return clickUrl;
    }

    /** The ad's analytics data (advertiser, campaign...), by name. */
    public Map<String, String> extras() {
        return extras;
    }
}
