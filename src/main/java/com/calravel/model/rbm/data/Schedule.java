package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * One slot of a station's live schedule: the program airing from start to end.
 */
@Root(name = "schedule", strict = false)
public class Schedule implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "start-time", required = false)
    @Convert(Segment.AirDateConverter.class)
    private Date startTime;
    @Element(name = "end-time", required = false)
    @Convert(Segment.AirDateConverter.class)
    private Date endTime;
    @Element(name = "program", required = false)
    private Program program;

    public Date getStartDate() {
        return startTime;
    }

    public Date getEndDate() {
        return endTime;
    }

    @Nullable
    public Program getProgram() {
        return program;
    }

    /** Whether the slot is on the air at the given time. */
    public boolean isAiringAt(Date time) {
        return startTime != null && endTime != null && !time.before(startTime) && time.before(endTime);
    }
}
