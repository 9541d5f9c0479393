/*
 * A serializable network record mapped from XML by Simple. Every element is optional, so absent
 * ones keep their Java defaults.
 */
package com.calravel.model.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The network a program comes from.
 */
@Root(name = "network", strict = false)
public class Network implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "id", required = false)
    public int id;
    @Element(name = "title", required = false)
    public String title;
    @Element(name = "url", required = false)
    public String url;
}
