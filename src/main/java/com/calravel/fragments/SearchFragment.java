/*
 * Runs a search per submitted query in an AsyncTask and appends each page of results to mResults,
 * which the list adapter shows. Only one task runs at a time: mTask is non-null while a page
 * loads, and a new submit cancels it. Scrolling to the end starts the next page only when no task
 * is running and the last page was full. Offsets come from the result count, so pages follow on
 * from each other.
 */
package com.calravel.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.app.BaseFragment;
import com.calravel.component.SingleSegmentAdapter;
import com.calravel.exception.ExceptionHandler;
import com.calravel.helpers.NavigationHelper;
import com.calravel.model.rbm.data.Segment;

import java.util.ArrayList;
import java.util.List;

/**
 * Segment search: a submitted query is searched through the stations service a page at a time; the
 * next page loads when the list is scrolled to its end. An empty query searches nothing.
 */
public class SearchFragment extends BaseFragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * A page shorter than this is taken as the last one.
     */
    static final int PAGE_SIZE = 20;

    private final ArrayList<Segment> mResults = new ArrayList<>();
    private SingleSegmentAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Trimmed and set on each submit; every page of that query reuses it.
     */
    private String mQuery = "";
    /**
     * True only after a full page; a short page, an error or a new submit makes it false and stops
     * further loads.
     */
    private boolean mHasMore;
    /**
     * Non-null while a page loads; onPostExecute sets it back to null.
     */
    private SearchTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NavigationHelper.showTitle(getActionBar(), getString(R.string.search_title));

        mSearchView = findView(R.id.search_box);
        mSearchView.setOnQueryTextListener(this);

        mAdapter = new SingleSegmentAdapter(getActivity(), R.layout.segment_item, mResults);
        final ListView list = findView(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Trimming makes a query of only spaces count as empty, so it searches nothing.
        mQuery = query.trim();
        mResults.clear();
        mAdapter.notifyDataSetChanged();
        findView(R.id.empty).setVisibility(View.GONE);
        mHasMore = false;
        // A cancelled AsyncTask skips onPostExecute, so a page for the old query is not appended
        // to the new results.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        if (!mQuery.isEmpty()) {
            mSearchView.clearFocus();
            loadPage();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Returning false leaves typing to the SearchView's default handling; a search runs only
        // on submit.
        return false;
    }

    private void loadPage() {
        findView(R.id.progress_bar).setVisibility(View.VISIBLE);
        // The offset is the count already shown: after two full pages it is 40, so the third page
        // starts at result 40.
        mTask = new SearchTask(mQuery, mResults.size());
        mTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SegmentDetailsActivity.start(getActivity(), mResults.get(position));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The check fires when the last visible row reaches the end. For example, 20 rows with the
        // first visible at 12 and 8 visible gives 12 + 8 >= 20, so a page loads. The mTask check
        // stops repeated onScroll calls from starting duplicate loads, and totalItemCount > 0
        // skips the empty list.
        if (mHasMore && mTask == null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadPage();
        }
    }

    private class SearchTask extends AsyncTask<Void, Void, Object> {
        private final String mText;
        private final int mOffset;

        SearchTask(String text, int offset) {
            mText = text;
            mOffset = offset;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Either the page or the thrown exception is returned, so onPostExecute on the UI
            // thread handles both outcomes.
            try {
                return App.getStationsService().searchSegments(mText, mOffset, PAGE_SIZE);
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared before the activity check, so the next scroll or submit is not blocked by a
            // finished task.
            mTask = null;
            // Without an activity the fragment has no views to update.
            if (getActivity() == null) {
                return;
            }
            findView(R.id.progress_bar).setVisibility(View.GONE);
            if (result instanceof Exception) {
                ExceptionHandler.handle(getActivity(), (Exception) result);
            } else {
                //noinspection unchecked
                final List<Segment> page = (List<Segment>) result;
                mResults.addAll(page);
                // A page of 20 allows the next load; a page of 13 ends the query.
                mHasMore = page.size() == PAGE_SIZE;
                mAdapter.notifyDataSetChanged();
            }
            // The empty view shows whenever no results are held, including after an error on the
            // first page.
            findView(R.id.empty).setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
