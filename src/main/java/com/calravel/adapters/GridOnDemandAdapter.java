/*
 * Copies the programs, finds their lowest display order once, and in show() groups consecutive
 * programs with the same header title into sections. show() runs on construction and again after
 * each filter result, so the section titles and counts always match mShown and the counts add up
 * to its size. The sticky grid reads sections through getNumHeaders and getCountForHeader and
 * boxes through getCount and getItem. Filtering starts from mAll, so widening a query brings back
 * programs a narrower one dropped.
 */
package com.calravel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.component.ProgramsComposer;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Station;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Program boxes in the given order under sticky headers: each run of programs with one header
 * title forms a section. Programs above the lowest display order (the top programs) are headed by
 * the station name, the others by the first letter of their title.
 */
public class GridOnDemandAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter, Filterable {
    private final Station mStation;
    private final List<Program> mAll;
    private final LayoutInflater mInflater;
    private final int mMinDisplayOrder;
    private List<Program> mShown;
    private final List<String> mHeaderTitles = new ArrayList<>();
    private final List<Integer> mHeaderCounts = new ArrayList<>();

    public GridOnDemandAdapter(Station station, List<Program> programs, Context ctx) {
        mStation = station;
        mAll = new ArrayList<>(programs);
        mInflater = LayoutInflater.from(ctx);
        // With no programs min stays at Integer.MAX_VALUE; no program is then compared against it.
        int min = Integer.MAX_VALUE;
        for (Program program : mAll) {
            min = Math.min(min, program.getDisplayOrder());
        }
        mMinDisplayOrder = min;
        show(mAll);
    }

    private void show(List<Program> programs) {
        mShown = programs;
        mHeaderTitles.clear();
        mHeaderCounts.clear();
        for (Program program : programs) {
            // With display orders 1, 1 and 5, the program at 5 is headed by the station name and
            // the two at 1 by their first letters.
            final String title = program.getDisplayOrder() > mMinDisplayOrder ? mStation.getName() : ProgramsComposer.firstLetter(program.getTitle());
            final int last = mHeaderTitles.size() - 1;
            // Only neighbouring equal titles merge: titles "Art", "Ant", "Blues", "Arts" give
            // sections A of 2, B of 1 and A of 1.
            if (last >= 0 && mHeaderTitles.get(last).equals(title)) {
                mHeaderCounts.set(last, mHeaderCounts.get(last) + 1);
            } else {
                mHeaderTitles.add(title);
                mHeaderCounts.add(1);
            }
        }
    }

    @Override
    public int getCountForHeader(int header) {
        return mHeaderCounts.get(header);
    }

    @Override
    public int getNumHeaders() {
        return mHeaderTitles.size();
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        // Headers recycle a plain text view and only change its text.
        final TextView view = convertView != null ? (TextView) convertView : (TextView) mInflater.inflate(R.layout.ondemand_grid_header, parent, false);
        view.setText(mHeaderTitles.get(header));
        return view;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public Program getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : mInflater.inflate(R.layout.ondemand_grid_item, parent, false);
        final Program program = getItem(position);
        final ImageView logo = view.findViewById(R.id.program_logo);
        final Resources res = view.getResources();
        // PBS boxes are wide (16:9); the others are square.
        final int width = (int) res.getDimension(mStation.isPbsOnDemand() ? R.dimen.ondemand_pbs_box_width : R.dimen.ondemand_box_size);
        logo.getLayoutParams().width = width;
        // For a PBS station a 320 pixel width gives a 180 pixel height; other stations get a
        // square.
        logo.getLayoutParams().height = mStation.isPbsOnDemand() ? width * 9 / 16 : width;
        ImageLoader.getInstance().displayImage(program.getProgramLogo(), logo);
        ((TextView) view.findViewById(R.id.program_title)).setText(program.getTitle());
        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call makes a new filter over the full list from construction.
        return new ProgramFilter(mAll) {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                show((List<Program>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
