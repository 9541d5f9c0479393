/*
 * Holds one live stream of a station as read from the feed's XML. The media type goes through
 * MediaTypeConverter, so a stream with no type, or a type the app does not know, reads as UNKNOWN.
 * Two streams are equal only when all five parsed fields match.
 */
package com.calravel.model.rbm.data;

import com.annimon.stream.Objects;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.impl.MediaTypeConverter;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * One live audio stream of a station.
 */
@Root(name = "stream", strict = false)
public class Stream implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "id", required = false)
    private int id;
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "url", required = false)
    private String url;
    /**
     * If the element is missing, the UNKNOWN default stays in place. If its text names no known
     * constant, the converter also gives UNKNOWN.
     */
    @Element(name = "media-type", required = false)
    @Convert(MediaTypeConverter.class)
    private RbmApi.MediaType mediaType = RbmApi.MediaType.UNKNOWN;
    @Element(name = "default", required = false)
    private boolean isDefault;

    public String getUrl() {
        return url;
    }

    public RbmApi.MediaType getMediaType() {
        return mediaType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stream)) return false;
        Stream other = (Stream) o;
        // Uses the same five fields as hashCode, so equal streams always hash alike. The name and
        // url may be null; Objects.equals compares them without failing on null.
        return id == other.id && isDefault == other.isDefault && mediaType == other.mediaType
                && Objects.equals(name, other.name) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, url, mediaType, isDefault);
    }
}
