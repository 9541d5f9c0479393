/*
 * Reads the menu resource once in the constructor into Group objects holding MenuItems, then
 * serves them to an expandable list with an extra group at position 0 for the now-playing row.
 * Every list group position after 0 is therefore one more than its index in mGroups. hide() and
 * setPlayingSource() change the data and notify the list; the selectedItem overloads only set the
 * highlighted entry, which getChildView compares by identity, and do not notify.
 */
package com.calravel.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.fragments.MenuFragment.PlayingSource;
import com.calravel.model.rbm.data.Segment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The drawer menu: group 0 is the now-playing row, then the groups and entries of
 * {@code res/xml/main_menu.xml}. An entry's key is a fragment class name or a key MenuFragment
 * knows; a web entry has a URL, and one starting with "/" is on the feed host.
 */
public class ExpandedMenuAdapter extends BaseExpandableListAdapter {

    /**
     * One menu entry as read from an "item" element; inBrowser is false when the attribute is
     * absent.
     */
    public static class MenuItem {
        public final String key;
        @StringRes
        public final int titleResId;
        @Nullable
        public final String url;
        public final boolean inBrowser;

        MenuItem(String key, @StringRes int titleResId, @Nullable String url, boolean inBrowser) {
            this.key = key;
            this.titleResId = titleResId;
            this.url = url;
            this.inBrowser = inBrowser;
        }
    }

    /**
     * A "group" element's title and the entries that follow it in the resource.
     */
    private static class Group {
        @StringRes
        final int titleResId;
        final List<MenuItem> items = new ArrayList<>();

        Group(@StringRes int titleResId) {
            this.titleResId = titleResId;
        }
    }

    private final LayoutInflater mInflater;
    private final List<Group> mGroups = new ArrayList<>();
    /**
     * Attached to the now-playing row's button on each bind of group 0.
     */
    private View.OnClickListener mOnPlayingListener;
    @Nullable
    private MenuItem mSelected;
    private PlayingSource mPlayingSource = PlayingSource.NONE;
    @Nullable
    private Segment mPlayingSegment;
    @Nullable
    private String mPlayingTitle;

    public ExpandedMenuAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        XmlResourceParser parser = ctx.getResources().getXml(R.xml.main_menu);
        try {
            // Walks every parser event up to the end of the document; only start tags carry groups
            // and entries.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                // The title is a string resource id, 0 when the attribute is missing.
                int title = parser.getAttributeResourceValue(null, "title", 0);
                if ("group".equals(parser.getName())) {
                    mGroups.add(new Group(title));
                } else if ("item".equals(parser.getName())) {
                    String url = parser.getAttributeValue(null, "url");
                    // A relative URL is joined to the feed host, e.g. "/news" becomes
                    // AndroidPullStationsDAO.HOST followed by "/news".
                    if (url != null && url.startsWith("/")) {
                        url = AndroidPullStationsDAO.HOST + url;
                    }
                    // An entry joins the most recent group element before it, so the resource must
                    // open with a group.
                    mGroups.get(mGroups.size() - 1).items.add(new MenuItem(parser.getAttributeValue(null, "key"),
                            title, url, parser.getAttributeBooleanValue(null, "inBrowser", false)));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parse errors are wrapped in an unchecked exception, so the adapter cannot be built
            // from a bad resource.
            throw new IllegalStateException("Bad menu resource", e);
        } finally {
            // Closed whether parsing succeeded or threw.
            parser.close();
        }
    }

    /**
     * Removes the entries with this key, and a group left empty.
     */
    public void hide(String key) {
        for (Iterator<Group> groups = mGroups.iterator(); groups.hasNext(); ) {
            Group group = groups.next();
            for (Iterator<MenuItem> items = group.items.iterator(); items.hasNext(); ) {
                // Every entry with the key is removed, in every group, not just the first.
                if (items.next().key.equals(key)) {
                    items.remove();
                }
            }
            // A group with no entries is dropped, whether this call emptied it or it had none.
            if (group.items.isEmpty()) {
                groups.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void setOnPlayingListener(View.OnClickListener listener) {
        mOnPlayingListener = listener;
    }

    /**
     * What plays: the live program's title, or the on-demand or news segment.
     */
    public void setPlayingSource(PlayingSource source, @Nullable Segment segment, @Nullable String title) {
        mPlayingSource = source;
        mPlayingSegment = segment;
        mPlayingTitle = title;
        notifyDataSetChanged();
    }

    public PlayingSource getPlayingSource() {
        return mPlayingSource;
    }

    @Nullable
    public Segment getPlayingSegment() {
        return mPlayingSegment;
    }

    public void selectedItem(int groupPosition, int childPosition) {
        // Takes list positions, so groupPosition must be 1 or more; getChild subtracts one.
        mSelected = getChild(groupPosition, childPosition);
    }

    /**
     * Selects the entry of this key; with no such entry no row is selected.
     */
    public void selectedItem(String key) {
        // Cleared first, so an unknown key leaves no row highlighted.
        mSelected = null;
        for (Group group : mGroups) {
            for (MenuItem item : group.items) {
                if (item.key.equals(key)) {
                    mSelected = item;
                    return;
                }
            }
        }
    }

    public void selectedItem(BaseFragment fragment) {
        // Matches entries whose key is the fragment's full class name.
        selectedItem(fragment.getClass().getName());
    }

    @Override
    public int getGroupCount() {
        // One more than mGroups for the now-playing row.
        return mGroups.size() + 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The now-playing row never expands.
        return groupPosition == 0 ? 0 : mGroups.get(groupPosition - 1).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group 0 is represented by the current PlayingSource; others by their Group.
        return groupPosition == 0 ? mPlayingSource : mGroups.get(groupPosition - 1);
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        // Shifts past the now-playing row: list group 1 is mGroups index 0.
        return mGroups.get(groupPosition - 1).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions and change when hide() removes entries, so hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group types keep the list from recycling a now-playing row as a group title view or
        // the reverse.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition == 0 ? 0 : 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (groupPosition == 0) {
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.menu_now_playing, parent, false);
            TextView title = view.findViewById(R.id.nowPlayingTitle);
            View button = view.findViewById(R.id.nowPlayingButton);
            switch (mPlayingSource) {
                case LIVE:
                    // LIVE shows the given title, or a default string when it is null or empty.
                    title.setText(mPlayingTitle == null || mPlayingTitle.isEmpty()
                            ? view.getContext().getString(R.string.menu_now_playing_live) : mPlayingTitle);
                    break;
                case ON_DEMAND:
                case NEWS:
                    // The segment's title wins; without a segment the given title is used, even if
                    // null.
                    title.setText(mPlayingSegment != null ? mPlayingSegment.getTitle() : mPlayingTitle);
                    break;
                default:
                    title.setText(R.string.menu_now_playing_none);
            }
            // Only live and on-demand have a screen to go back to.
            button.setVisibility(mPlayingSource == PlayingSource.LIVE || mPlayingSource == PlayingSource.ON_DEMAND
                    ? View.VISIBLE : View.GONE);
            // Set on each bind, so a listener changed later applies at the next refresh.
            button.setOnClickListener(mOnPlayingListener);
            return view;
        }
        // Other groups recycle a plain text view showing the group title.
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(R.layout.menu_group_item, parent, false));
        view.setText(mGroups.get(groupPosition - 1).titleResId);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(R.layout.menu_child_item, parent, false));
        MenuItem item = getChild(groupPosition, childPosition);
        view.setText(item.titleResId);
        // Identity comparison against mSelected; 0 is transparent, which clears a highlight left
        // on a recycled view.
        view.setBackgroundColor(item == mSelected
                ? ContextCompat.getColor(view.getContext(), R.color.menu_selected_background) : 0);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
