/*
 * Server-supplied override for one element's value, read from XML, with a type naming which
 * element it targets. resolve replaces the original with the overlay's value when forceOverride is
 * set or the original needs replacing. NO_OVERLAY keeps the original in the string form of
 * resolve.
 */
package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import com.annimon.stream.function.Predicate;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.serialization.SerializedName;
import com.calravel.model.rbm.impl.ElementOverlayTypeConverter;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
public class ElementOverlay implements Serializable {
	
	/**
	 * Shared placeholder for "no overlay". Only the string resolve is overridden, so the generic
	 * resolve still applies the base rule with a null value.
	 */
	public static final ElementOverlay NO_OVERLAY = new EmptyOverlay();

    @SuppressWarnings("unused")
    public enum Type {
        @SerializedName("Thumbnail")
        THUMBNAIL,
        @SerializedName("selectDisplayMethod")
        SELECT_DISPLAY_METHOD,
        @SerializedName("selectNavigation")
        SELECT_NAVIGATION,
        /**
         * Default when the XML has no type element.
         */
        UNKNOWN;
    }

	@Element(name = "force-override", required = false)
	public boolean forceOverride;

	@Element(name = "value", required = false)
	@Nullable public String value;

    @Element(name = "element-overlay-type", required = false)
    @Convert(ElementOverlayTypeConverter.class)
    public Type type = Type.UNKNOWN;

    public boolean isTypeThumbnail() {
        return isTypeOf(Type.THUMBNAIL);
    }

    public boolean isTypeSelectDisplayMethod() {
        return isTypeOf(Type.SELECT_DISPLAY_METHOD);
    }

    public boolean isTypeSelectNavigation() {
        return isTypeOf(Type.SELECT_NAVIGATION);
    }

	@Nullable
	public String resolve(@Nullable String orig) {
		// Example: with forceOverride false, "News" is kept and an empty or null original yields
		// value; with forceOverride true, value wins even over "News".
		return forceOverride || LangUtils.isEmpty(orig) ? value : orig;
	}

    /**
     * Here the verifier decides when the original needs replacing, and the mapper converts the
     * string value to T; the mapper receives value even when it is null.
     */
    public <T> T resolve(T orig, Predicate<T> verifier, Function<String, T> mapper) {
		return forceOverride || verifier.test(orig) ? mapper.apply(value) : orig;
	}

	private boolean isTypeOf(Type type) {
		return type == this.type;
	}

	private static class EmptyOverlay extends ElementOverlay {

		@Override
		public String resolve(String orig) {
			return orig;
		}

	}

	private static final long serialVersionUID = -4686100848716252015L;

}
