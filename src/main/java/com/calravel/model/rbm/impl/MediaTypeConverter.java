/*
 * Reads and writes RbmApi.MediaType by its wire name; a missing or unknown name becomes UNKNOWN.
 */
package com.calravel.model.rbm.impl;

import com.calravel.model.rbm.RbmApi;

public class MediaTypeConverter extends EnumConverter<RbmApi.MediaType> {
    public MediaTypeConverter() {
        super(RbmApi.MediaType.class, RbmApi.MediaType.UNKNOWN);
    }
}
