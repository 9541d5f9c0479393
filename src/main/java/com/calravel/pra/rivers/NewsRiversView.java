/*
 * Shows a station's news as a vertical column with a progress bar, an empty or error message and a
 * recycler list of article tiles, driven by a Presenter created in the constructor. updateWith
 * hands the station to the presenter, which then calls the Rivers.View methods here to show
 * progress, items, errors or static station layouts. Static layouts come from a
 * StationLayoutAdapter that is resumed and paused with the window's visibility and replaced
 * whenever new layouts arrive.
 */
package com.calravel.pra.rivers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.android.view.UpdatableWith;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.util.List;

public class NewsRiversView extends LinearLayout implements Rivers.View, UpdatableWith<Station> {
	public final Presenter mPresenter;

	@Nullable
	private StationLayoutAdapter mStationLayoutAdapter;

	private final ProgressBar mProgress;

	private final TextView mEmpty;

	private final RecyclerView mRecyclerView;

	public NewsRiversView(Context context) {
		this(context, null);
	}

	public NewsRiversView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NewsRiversView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate(context, R.layout.view_news_rivers, this);
		setOrientation(LinearLayout.VERTICAL);
		mProgress = findView(android.R.id.progress);
		mEmpty = findView(android.R.id.empty);
		mRecyclerView = findView(android.R.id.content);
		// The list needs a layout manager before the adapter set in setRiverItems can lay out
		// tiles.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		setBackgroundColor(getResources().getColor(R.color.river_view_background));

		mPresenter = new Presenter(this);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// INVISIBLE changes are ignored: only VISIBLE resumes and GONE pauses the static layout
		// adapter, if one exists.
		switch (visibility) {
			case VISIBLE:
				if (mStationLayoutAdapter != null) mStationLayoutAdapter.onResume();
				break;
			case GONE:
				if (mStationLayoutAdapter != null) mStationLayoutAdapter.onPause();
				break;
		}
	}

    @CheckResult
    private <T extends View> T findView(@IdRes int id) {
        return Ui.findView(this, id);
    }

	// Rivers.View methods
	@Override public void setRiverItems(StationLayout stationLayout, List<Segment.ShortInfo> items) {
		mEmpty.setVisibility(GONE);
		mRecyclerView.setVisibility(VISIBLE);
		// Each call builds a new adapter, which replaces the previous items entirely.
		mRecyclerView.setAdapter(new ArticleAdapter(stationLayout, items));
	}

	@Override public void showError(String message) {
		// Only reveals the message; the list keeps whatever visibility it already had.
		mEmpty.setVisibility(VISIBLE);
		mEmpty.setText(message);
	}

	@Override
	public void showStaticStationLayouts(Station station, List<StationLayout> stationLayouts) {
		// Removes every child except the last one. It then pauses the old adapter before the new
		// one is resumed and populates this view.
		removeViews(0, getChildCount() - 1);
		if (mStationLayoutAdapter != null) mStationLayoutAdapter.onPause();
		mStationLayoutAdapter = new StationLayoutAdapter(getContext(), station, stationLayouts);
		mStationLayoutAdapter.onResume();
		mStationLayoutAdapter.populateAtopOf(this);
	}

	@Override
	public void showProgress() {
		mProgress.setVisibility(VISIBLE);
	}

	@Override
	public void hideProgress() {
		mProgress.setVisibility(GONE);
	}

	@Override
	public void updateWith(Station station) {
		mPresenter.loadScreen(station);
	}
}
