/*
 * Binds segments to rows of the segment_item layout, each showing an HTML-rendered title and a
 * line with the segment's length and air date. getView reuses recycled rows, and Holder stores the
 * two text views in the row's tag so that findViewById runs only once per inflated row.
 */
package com.calravel.component;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.model.rbm.data.Segment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class SingleSegmentAdapter extends ArrayAdapter<Segment> {
    private final LayoutInflater inflater;
    /**
     * Full month name, day without padding and four-digit year, formatted in the default locale.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");

    public SingleSegmentAdapter(Context context, int textViewResourceId, List<Segment> content) {
        super(context, textViewResourceId, content);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.segment_item, parent, false);
        }

        Holder holder = Holder.from(convertView);

        Segment segment = getItem(position);

        // A null item clears both texts, so a recycled row never shows the previous segment.
        if (segment != null) {
            bindData(holder, segment);
        } else {
            holder.titleView.setText("");
            holder.descriptionView.setText("");
        }

        return convertView;
    }

    static void bindData(Holder holder, Segment segment) {
        holder.titleView.setText(Html.fromHtml(segment.getTitle()));
        String formattedDate = DATE_FORMAT.format(segment.getAirDate());
        String description;
        Integer segmentDuration = segment.getOriginalLength();
        // The length is treated as seconds. For example, 125 gives 125 / 60 = 2 minutes and 125 %
        // 60 = 5 seconds, and %2d pads both numbers to width two, producing " 2 min.  5 sec., "
        // followed by the date.
        if (segmentDuration == null) {       // the duration may be unknown
            description = String.format("%s", formattedDate);
        } else {
            description = String.format("%2d min. %2d sec., %s", segmentDuration / 60, segmentDuration % 60, formattedDate);
        }
        holder.descriptionView.setText(description);
    }

    static class Holder {
        final TextView titleView;
        final TextView descriptionView;

        static Holder from(View v) {
            Holder holder = null;

            // The first time a view is seen, a holder is built and stored in its tag; later binds
            // of the same recycled view reuse that holder.
            if (v.getTag() == null) {
                holder = new Holder(v);
                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }

            return holder;
        }

        private Holder(View v) {
            titleView = v.findViewById(R.id.segment_title);
            descriptionView = v.findViewById(R.id.segment_description);
        }
    }
}
