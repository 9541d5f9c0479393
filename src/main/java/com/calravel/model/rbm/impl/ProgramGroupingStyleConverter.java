/*
 * Reads and writes Program.ProgramGroupingStyle by its wire name; a missing or unknown name gives
 * null, not a constant.
 */
package com.calravel.model.rbm.impl;

import com.calravel.model.rbm.data.Program;

public class ProgramGroupingStyleConverter extends EnumConverter<Program.ProgramGroupingStyle> {
    public ProgramGroupingStyleConverter() {
        super(Program.ProgramGroupingStyle.class, null);
    }
}
