package com.calravel.model.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A point in a program's audio where an insert plays: its offset and length, in seconds.
 */
@Root(name = "audio-insert-time", strict = false)
public class AudioInsertTime implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "offset", required = false)
    public int offset;
    @Element(name = "length", required = false)
    public int length;
}
