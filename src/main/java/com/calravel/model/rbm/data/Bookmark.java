package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * A bookmark made at the feed: the program and, once it is available, the segment; until then the
 * time it is expected at.
 */
@Root(name = "bookmark", strict = false)
public class Bookmark {

    @Element(name = "program-name", required = false)
    private String programName;
    @Element(name = "program", required = false)
    private Program program;
    @Element(name = "segment", required = false)
    private Segment segment;
    @Element(name = "segment-expected-at", required = false)
    @Convert(Segment.AirDateConverter.class)
    private Date segmentExpectedAt;

    @Nullable
    public String getProgramName() {
        return programName;
    }

    @Nullable
    public Program getProgram() {
        return program;
    }

    @Nullable
    public Segment getSegment() {
        return segment;
    }

    @Nullable
    public Date getSegmentExpectedAt() {
        return segmentExpectedAt;
    }
}
