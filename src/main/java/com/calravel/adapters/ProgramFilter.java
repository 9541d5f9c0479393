package com.calravel.adapters;

import android.widget.Filter;

import com.calravel.model.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the programs whose title contains the text, ignoring case; an empty text keeps them all.
 * The result is always a new list, never the source.
 */
public abstract class ProgramFilter extends Filter {
    private final List<Program> mSource;

    public ProgramFilter(List<Program> source) {
        mSource = source;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        final String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
        final List<Program> programs = new ArrayList<>();
        for (Program program : new ArrayList<>(mSource)) {
            if (text.isEmpty() || (program.getTitle() != null && program.getTitle().toLowerCase(Locale.US).contains(text))) {
                programs.add(program);
            }
        }
        final FilterResults results = new FilterResults();
        results.values = programs;
        results.count = programs.size();
        return results;
    }
}
