/*
 * Maps a "programs" XML response for ListResponse. The program elements sit directly under the
 * root, and getItems hands back the parsed list unchanged.
 */
package com.calravel.model.rbm.impl;

import com.calravel.model.rbm.data.Program;
import com.calravel.utils.xml.ListResponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "programs", strict = false)
public class ProgramList extends ListResponse<Program> {
    @ElementList(inline = true, entry = "program", required = false)
    private List<Program> programs;

    @Override
    protected List<Program> getItems() {
        return programs;
    }
}
