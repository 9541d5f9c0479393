/*
 * Adapts a list of segment summaries into article tiles in a recycler view. getItemViewType picks
 * a tile style for each item and returns its ordinal, which onCreateViewHolder turns back into the
 * style to build a matching ArticleThumbView with margins and the layout's display style.
 * onBindViewHolder fills the holder from its item, and the holder stores that item as the view's
 * tag so its click handler can pass it, together with the station layout, to the shared segment
 * click helper.
 */
package com.calravel.pra.rivers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.adapters.stationlayout.OnSegmentClickHelper;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.android.view.UpdatableWith;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.StationLayout;

import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
	private final StationLayout mStationLayout;
	private final List<Segment.ShortInfo> mSegments;

	public ArticleAdapter(StationLayout stationLayout, List<Segment.ShortInfo> segments) {
		this.mStationLayout = stationLayout;
		this.mSegments = segments;
	}

	@Override
	public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int riversStyleOrdinal) {
		Context context = parent.getContext();
		// The view type is the Style ordinal produced by getItemViewType, so only those ordinals
		// are valid indexes here.
		ArticleThumbView.Style riverStyle = ArticleThumbView.Style.values()[riversStyleOrdinal];
		// The display style is parsed again from its raw value for each new tile.
		ArticleThumbView itemView = new ArticleThumbView(context, riverStyle, StationLayout.DisplayStyle.parse(mStationLayout.getDisplayStyle().getValue()));

		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margins = context.getResources().getDimensionPixelSize(R.dimen.rivers__tile_spacing);
		// Each side gets the same spacing, so neighbouring tiles end up separated by twice the
		// spacing.
		lp.setMargins(margins, margins, margins, margins);
		itemView.setLayoutParams(lp);
		return new ArticleViewHolder(itemView, mStationLayout);
	}

	@Override
	public void onBindViewHolder(ArticleViewHolder holder, int position) {
		holder.updateWith(getSegmentShortInfo(position));
	}

	@Override
	public int getItemCount() {
		return mSegments.size();
	}

	@Override
	public int getItemViewType(int position) {
		Segment.ShortInfo shortInfo = getSegmentShortInfo(position);
		ArticleThumbView.Style riverStyle;
		// Items without an image URL use the text-only style. Among items with an image, selected
		// ones get the large thumbnail and the rest the default; for example, an unselected item
		// with an image maps to DEFAULT, ordinal 0.
		if (LangUtils.isEmpty(shortInfo.getImageUrl())) {
			riverStyle = ArticleThumbView.Style.NO_THUMB;
		} else {
			riverStyle = shortInfo.selected ? ArticleThumbView.Style.LARGE_THUMB : ArticleThumbView.Style.DEFAULT;
		}
		return riverStyle.ordinal();
	}

	private Segment.ShortInfo getSegmentShortInfo(int position) {
		return mSegments.get(position);
	}

	public static class ArticleViewHolder extends RecyclerView.ViewHolder implements UpdatableWith<Segment.ShortInfo>, View.OnClickListener {
		private final StationLayout mStationLayout;
		/**
		 * Read once per holder from resources; the audio icon shows only when this flag and the
		 * item's hasAudio are both true.
		 */
		private final boolean mShowAudioIcon;

		public ArticleViewHolder(ArticleThumbView itemView, StationLayout stationLayout) {
			super(itemView);
			mStationLayout = stationLayout;
			itemView.setOnClickListener(this);
			mShowAudioIcon = itemView.getResources().getBoolean(R.bool.showAudioIcon);
		}

		@Override
		public void updateWith(Segment.ShortInfo segmentShortInfo) {
			ArticleThumbView articleThumbView = (ArticleThumbView) itemView;
			// The tag carries the bound item to onClick, so a recycled holder reports the item it
			// currently shows.
			articleThumbView.setTag(segmentShortInfo);
			articleThumbView.setTitle(segmentShortInfo.title);
			articleThumbView.setImage(segmentShortInfo.getImageUrl());
			// The summary is HTML and is rendered as styled text.
			articleThumbView.setText(Ui.fromHtml(segmentShortInfo.getSummary()));
			articleThumbView.setDisplayAudioIcon(mShowAudioIcon && segmentShortInfo.hasAudio);
		}

		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			Segment.ShortInfo shortInfo = (Segment.ShortInfo) v.getTag();
			OnSegmentClickHelper.handleSegmentClick(context, mStationLayout, shortInfo);
		}
	}
}
