/*
 * Backs a sectioned program list in which any row that is not a Program is a header. Headers use
 * the header layout and can't be clicked. getFilter collects the programs into a ProgramFilter.
 * publishResults then rebuilds the shown rows from the full list, adding each header just before
 * its first matching program.
 */
package com.calravel.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.adapters.ProgramFilter;
import com.calravel.model.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * Header rows (any object, shown by its text) and programs. Filtering keeps the matching programs
 * under their headers and drops the headers left empty.
 */
public class ProgramsAlphabetAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater mInflater;
    private final int mItemLayout;
    private final List<Object> mAllRows;
    /**
     * The rows shown now: the full list until a filter publishes, and after that a new list.
     */
    private List<Object> mRows;

    public ProgramsAlphabetAdapter(Context ctx, int itemLayout, List<Object> rows) {
        mInflater = LayoutInflater.from(ctx);
        mItemLayout = itemLayout;
        mAllRows = rows;
        mRows = rows;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep recycled views from crossing layouts, so a header view is only
        // handed back for a header.
        return getItem(position) instanceof Program ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof Program;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object row = getItem(position);
        final TextView view = convertView != null ? (TextView) convertView
                : (TextView) mInflater.inflate(row instanceof Program ? mItemLayout : R.layout.program_list_header, parent, false);
        // Each row shows its toString text.
        view.setText(String.valueOf(row));
        return view;
    }

    @Override
    public Filter getFilter() {
        final List<Program> programs = new ArrayList<>();
        for (Object row : mAllRows) {
            if (row instanceof Program) {
                programs.add((Program) row);
            }
        }
        return new ProgramFilter(programs) {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Each row is looked up in the matches with contains, that is with equals, so the
                // work grows with rows times matches.
                final List<?> matches = (List<?>) results.values;
                final List<Object> rows = new ArrayList<>();
                Object header = null;
                for (Object row : mAllRows) {
                    if (!(row instanceof Program)) {
                        header = row;
                    } else if (matches.contains(row)) {
                        if (header != null) {
                            rows.add(header);
                            // Cleared so a header is added at most once, before its first match; a
                            // header with no matches is replaced by the next header and never
                            // added.
                            header = null;
                        }
                        rows.add(row);
                    }
                }
                mRows = rows;
                notifyDataSetChanged();
            }
        };
    }
}
