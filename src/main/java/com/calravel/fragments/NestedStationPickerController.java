/*
 * Links a PagedTabsView of first-level stations to a popup list of each station's children. The
 * constructor selects the tab holding the initial station's parent and registers this controller
 * as both the tab click and tab select listener. A click on a tab with more than one child opens a
 * dialog built in code; its StationPopupAdapter highlights mSelectedId, and picking a row selects
 * that tab, reports the child and closes the dialog. Plain tab selection reports the first-level
 * station itself. Every selection goes through selectStation, which notifies the optional listener
 * and updates mSelectedId.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.PagedTabsView;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.rbm.data.Station;
import com.calravel.utils.UrlUtils;

import java.util.List;
import java.util.Locale;

public class NestedStationPickerController implements PagedTabsView.OnTabClickListener, PagedTabsView.OnTabSelectListener {
    public interface OnStationSelectListener {
        void onStationSelect(Station station);
    }


    /**
     * Null until setListener is called; selections made before that still update mSelectedId but
     * are not reported.
     */
    @Nullable
    private OnStationSelectListener mListener;

    private final PagedTabsView mStationIndicator;
    private final StationGroup mStationGroup;

    /**
     * The station on screen, from the initial station on, so every popup highlights its row.
     */
    private long mSelectedId;

    /**
     * initialStation is an index into stationGroup. Its parent's position among the first-level
     * stations picks the starting tab.
     */
    public NestedStationPickerController(final PagedTabsView stationIndicator, StationGroup stationGroup, int initialStation) {
        Station selectedStation = stationGroup.get(initialStation);
        Station parentStation = stationGroup.searchParent(selectedStation);
        int firstLevelIndex = stationGroup.getFirstLevelStations().indexOf(parentStation);
        // The tab index is set before this controller registers as a listener, so onTabSelect
        // can't run for the initial tab.
        stationIndicator.setSelectedTabIndex(firstLevelIndex);

        stationIndicator.setOnTabClickListener(this);
        stationIndicator.setOnTabSelectListener(this);
        mStationIndicator = stationIndicator;

        mStationGroup = stationGroup;
        mSelectedId = selectedStation.getId();
    }


    @Override
    public boolean onTabClick(int index) {
        Station parentStation = mStationGroup.getFirstLevelStations().get(index);
        List<Station> children = mStationGroup.getChildStationsFor(parentStation);
        if (children.size() > 1) {
            showChildrenPicker(index, children);
            return true;
        }
        return false;
    }

    @Override
    public void onTabSelect(int index) {
        Station parentStation = mStationGroup.getFirstLevelStations().get(index);
        selectStation(parentStation);
    }

    /**
     * The popup is a vertical stack of a 72dp title, a 1dp divider and a list that fills the rest.
     * Its width comes from a dimension resource and its height wraps the content.
     */
    private void showChildrenPicker(final int index, final List<Station> children) {
        Context ctx = mStationIndicator.getContext();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = createTitle(ctx);
        layout.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp2px(ctx, 72));

        View divider = createDivider(ctx);
        layout.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp2px(ctx, 1));

        ListView listView = createListView(ctx);
        layout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The adapter gets a copy of mSelectedId, so the highlight is fixed for the life of this
        // popup.
        final NestedStationPickerController.StationPopupAdapter adapter = new NestedStationPickerController.StationPopupAdapter(ctx, mSelectedId, children);
        listView.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(layout).create();

        // The tab of the clicked parent is selected and the indicator refreshed before the child
        // station is reported, and then the dialog closes.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Station station = adapter.getItem(position);
            mStationIndicator.setSelectedTabIndex(index);
            mStationIndicator.notifyDataSetChanged();
            selectStation(station);
            dialog.dismiss();
        });

        dialog.show();
        Window dialogWindow = dialog.getWindow();

        final Resources resources = ctx.getResources();

        int width = resources.getDimensionPixelOffset(R.dimen.stream_popup_width);
        dialogWindow.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reports the station before recording its id, so the next popup highlights this station.
     */
    private void selectStation(Station station) {
        if (mListener != null) {
            mListener.onStationSelect(station);
        }
        mSelectedId = station.getId();
    }

    public void setListener(@Nullable OnStationSelectListener listener) {
        mListener = listener;
    }

    private static TextView createTitle(Context ctx) {

        Resources resources = ctx.getResources();

        TextView textView = new TextView(ctx);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setText(R.string.select_a_stream);
        textView.setBackgroundColor(resources.getColor(R.color.stream_popup_title_bg_mask));
        textView.setTextColor(resources.getColor(R.color.stream_popup_title_text));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private static View createDivider(Context ctx) {
        Resources resources = ctx.getResources();

        View divider = new View(ctx);
        divider.setBackgroundColor(resources.getColor(R.color.stream_popup_title_divider));
        return divider;
    }

    private static ListView createListView(Context ctx) {
        Resources resources = ctx.getResources();

        ListView listView = new ListView(ctx);
        listView.setBackgroundColor(resources.getColor(R.color.stream_popup_background));
        listView.setDivider(new ColorDrawable(resources.getColor(R.color.stream_popup_item_divider)));
        listView.setDividerHeight(Ui.dp2px(ctx, 1));
        return listView;
    }

    /**
     * A list adapter for one popup whose selected id never changes. IDs come from station ids,
     * which is why it reports stable ids.
     */
    public static class StationPopupAdapter extends StreamPickerAdapter implements ListAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int mHighlightColor;
        private final long mSelectedId;

        StationPopupAdapter(Context ctx, long selectedId, List<Station> stations) {
            super(stations, false);
            mContext = ctx;
            mSelectedId = selectedId;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            Resources resources = ctx.getResources();
            mHighlightColor = resources.getColor(R.color.stream_popup_current_item_highlight);

        }

        @Override
        public Station getItem(int position) {
            return get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.stream_picker_popup_view, parent, false);
            }
            TextView textView = convertView.findViewById(R.id.textView);
            ImageView imageView = convertView.findViewById(R.id.image);
            convertView.setTag(position);
            convertView.setContentDescription(getItem(position).getName());
            // The row is marked as current when its station id equals the id captured when the
            // popup was built.
            boolean isSelected = mSelectedId == getItemId(position);
            String name = getPageTitle(position);
            Resources resources = mContext.getResources();

            // A name that is blank after trimming (for example "  " or null) switches the row to
            // logo mode. Otherwise the text is black for the current station and red for the
            // others.
            if (LangUtils.isNotEmpty(Strings.nullToEmpty(name).trim())) {

                textView.setText(name);
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(resources.getColor(isSelected ? R.color.black : R.color.red));
                imageView.setVisibility(View.INVISIBLE);
            } else {
                textView.setVisibility(View.INVISIBLE);
                String channelLogo = getItem(position).getChannelLogo();
                // A reused row drops its earlier station's logo and any load still pending for it.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageDrawable(null);
                if (channelLogo != null) {
                    // The logo URL's image name, lowercased, is looked up as a bundled drawable.
                    // When no drawable matches, the identifier is 0 and the image is loaded from
                    // the URL instead.
                    String imageName = UrlUtils.getImageName(channelLogo).toLowerCase(Locale.US);
                    int resourceId = resources.getIdentifier(imageName, "drawable", mContext.getPackageName());
                    if (resourceId == 0) {
                        ImageLoader.getInstance().displayImage(channelLogo, imageView);
                    } else {
                        imageView.setImageResource(resourceId);
                    }
                }
                // In logo mode, the current station is shown by a highlight background rather than
                // by text color.
                imageView.setBackgroundColor(isSelected ? mHighlightColor : Color.TRANSPARENT);
                imageView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Reports non-empty whatever the station count.
            return false;
        }

        /**
         * Observers are ignored, so the list is never told of data changes; the stations are
         * supplied only through the constructor.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
