/*
 * Shows a station's RSS segments in a RecyclerView grid that loads asynchronously, restores its
 * scroll position and can autoscroll on a timer. update asks the item's RssGridState for data and
 * passes this holder to AsyncExtra.refresh as the consumer. If the data is already loaded it is
 * shown at once; otherwise a progress bar shows until accept receives the list and fades the grid
 * in. showGrid chooses a vertical fit-width grid or a horizontal scrolling grid, installs a new
 * RssGridAdapter and restarts the autoscroll timer. It also registers for activity callbacks so
 * that stopping the host activity cancels the timer.
 */
package com.calravel.adapters.stationlayout.holders;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.adapters.stationlayout.RssGridAdapter;
import com.calravel.adapters.stationlayout.RssGridState;
import com.calravel.async.AsyncExtra;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.func.Consumer;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.utils.LogUtils;
import com.calravel.utils.TimeUtils;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RssHolder extends Holder implements Consumer<List<Segment.ShortInfo>>, DefaultActivityLifecycleCallbacks {

    private static final String TAG = "RssHolder";

    private final Context mContext;
    private final Station mStation;

    private final ProgressBar mProgressBar;
    private final RecyclerView mGridView;

    @Nullable
    private Timer mAutoscroll;

    /**
     * Set in update; the scroll listener and animatedUpdateWith read it, so update must run before
     * either of them.
     */
    private RssGridState mState;

    public RssHolder(ViewGroup parent, HolderContext holderContext) {
        super(R.layout.item_live_rss, parent);
        mContext = parent.getContext();
        mProgressBar = Ui.find(itemView, R.id.progress_bar);
        mGridView = Ui.find(itemView, R.id.newsGridView);
        mGridView.addOnScrollListener(onScrollListener);
        // The grid starts as a one-span horizontal grid, and updLayoutManager changes its
        // orientation and span count once data arrives.
        mGridView.setLayoutManager(new GridLayoutManager(mContext, 1,  RecyclerView.HORIZONTAL, false));
        mGridView.setVerticalScrollBarEnabled(false);
        mStation = holderContext.station;
    }

    final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The cast works because GridLayoutManager is a LinearLayoutManager.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            final int position = layoutManager.findFirstVisibleItemPosition();
            final View firstItemView = layoutManager.getChildAt(0);
            if (firstItemView == null) {
                return;
            }
            // The left edge of the first child is negative when that child is partly scrolled off.
            // It is saved as the offset that update passes to scrollToPositionWithOffset.
            final int scrollDx = firstItemView.getLeft();
            LogUtils.v(TAG, "#onScrollStateChanged,position = [" + position + "], scrollDx = [" + scrollDx + "]");
            mState.scrollDx = scrollDx;
            mState.position = position;
        }
    };

    @Override
    public void update(ListItem<StationLayout> model) {
        StationLayout item = model.value;
        RssGridState extra = model.getExtra();
        // requestData runs before refresh, and its result decides whether the data is shown now or
        // the grid waits for accept.
        final boolean loaded = extra.requestData();
        mState = AsyncExtra.refresh(this.mState, extra, this);
        if (loaded) {
            showGrid(item, extra.getData());
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
            // Reserves the grid's height while loading: one layout height in fit-width mode,
            // otherwise layout height times vertical count, for example 120 × 2 = 240.
            mGridView.getLayoutParams().height = item.isFitWidth()
                    ? (int) item.getLayoutHeight()
                    : (int) (item.getLayoutHeight() * item.getVerticalCount());
        }
        GridLayoutManager lm = (GridLayoutManager) mGridView.getLayoutManager();
        lm.scrollToPositionWithOffset(extra.position, extra.scrollDx);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only a stop of the activity that hosts this holder cancels the timer and unregisters;
        // stops of other activities are ignored.
        if (activity == itemView.getContext()) {
            cancelAutoscroll();
            App.ctx().unregisterActivityLifecycleCallbacks(this);
        }
    }

    private void updLayoutManager(StationLayout item, List<Segment.ShortInfo> data) {
        if (item.isFitWidth()) {
            updLayoutManagerFitWidth(item, data.size());
        } else {
            updLayoutManagerScroll(item);
        }
    }

    private void updLayoutManagerFitWidth(StationLayout item, int itemCount) {
        mGridView.setHorizontalScrollBarEnabled(false);
        float layoutHeightPx = item.getLayoutHeight();
        float layoutWidthPx = item.getLayoutWidth();
        int verticalCount = item.getVerticalCount();
        DisplayMetrics dm = Ctx.res().getDisplayMetrics();
        int widthPx = dm.widthPixels;
        // A fit-width display style gives one column that spans the screen. Otherwise the count is
        // how many layout widths fit in the screen, so 1080 / 300 truncates to 3.
        int spanCount = (int) (widthPx / (item.getDisplayStyle().isFitWidth() ? widthPx : layoutWidthPx));
        // Fewer items than columns shrinks the count to the item count, so 2 items with 3 columns
        // gives 2; zero items keep the computed count.
        if (itemCount > 0 && itemCount < spanCount) {
            spanCount = itemCount;
        }
        // 7 items over 3 columns need 3 rows; with a vertical count of 2 only 2 rows are used.
        int estimatedRows = (int) Math.ceil(((float) itemCount) / spanCount);
        int actualRows = Math.min(verticalCount, estimatedRows);

        // Adds actualRows / 3.5 dp, converted to pixels, on top of the rows' height; 2 rows add
        // about 0.57 dp.
        float discountDp = actualRows / 3.5f;
        float discountPx = Ui.dp2px(mContext, discountDp);
        float actualHeightPx = layoutHeightPx * actualRows + discountPx;
        mGridView.getLayoutParams().height = (int) actualHeightPx;
        GridLayoutManager lm = (GridLayoutManager) mGridView.getLayoutManager();
        lm.setReverseLayout(false);
        lm.setOrientation(RecyclerView.VERTICAL);
        lm.setSpanCount(spanCount);
    }

    private void updLayoutManagerScroll(StationLayout item) {
        mGridView.setHorizontalScrollBarEnabled(true);
        float layoutHeightPx = item.getLayoutHeight();
        int verticalCount = item.getVerticalCount();
        // In horizontal mode the height is always verticalCount rows, and those rows are the
        // spans.
        mGridView.getLayoutParams().height = (int) (layoutHeightPx * verticalCount);
        GridLayoutManager lm = (GridLayoutManager) mGridView.getLayoutManager();
        lm.setReverseLayout(false);
        lm.setOrientation(RecyclerView.HORIZONTAL);
        lm.setSpanCount(verticalCount);
    }

    @Override
    public void accept(List<Segment.ShortInfo> shortInfo) {
        // Null and empty input both show an empty grid; null is also reported as a crash.
        if (LangUtils.isNotEmpty(shortInfo)) {
            animatedUpdateWith(shortInfo);
        } else {
            animatedUpdateWith(Collections.emptyList());
        }
        if (shortInfo == null) {
            GoogleServices.reportCrash(LangUtils.error("Possible NPE."));
        }
    }

    public void animatedUpdateWith(List<Segment.ShortInfo> items) {
        Context context = mGridView.getContext();
        mGridView.setFocusable(false);
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
        fadeIn.reset();
        mGridView.startAnimation(fadeIn);
        // Reads mState, so this needs update to have set it.
        StationLayout item = mState.stationLayout;
        showGrid(item, items);
    }

    private void showGrid(StationLayout item, List<Segment.ShortInfo> items) {
        Context context = mGridView.getContext();
        mProgressBar.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
        updLayoutManager(item, items);
        mGridView.setAdapter(new RssGridAdapter(context, item, items));

        // Delay is taken in seconds and converted by TimeUtils.seconds; a non-positive delay, or
        // accessibility with touch enabled, leaves no timer running.
        long autoscrollDelay = TimeUtils.seconds(LangUtils.intValue(item.getAutoscrollDelay()));
        LogUtils.d(TAG, String.format("Station %s, authscrool %s", item.getHeaderTitle(), autoscrollDelay));
        // Cancelling first leaves at most one timer running when showGrid is called again.
        cancelAutoscroll();
        if (autoscrollDelay > 0 && !App.isAccessibilityWithTouchEnabled()) {
            mAutoscroll = new Timer("autoscroll");
            TimerTask autoscrollTask = new TimerTask() {
                @Override
                public void run() {
                    scrollSegments();
                }
            };
            // The first run comes after one delay, and later runs repeat with the same period.
            mAutoscroll.schedule(autoscrollTask, autoscrollDelay, autoscrollDelay);
            // Unregistering before registering keeps this holder in the callback list only once.
            App.ctx().unregisterActivityLifecycleCallbacks(this);
            App.ctx().registerActivityLifecycleCallbacks(this);
        }
    }

    private void cancelAutoscroll() {
        Timer autoscroll = mAutoscroll;
        if (autoscroll != null) {
            autoscroll.cancel();
            mAutoscroll = null;
        }
    }

    /**
     * Runs on the timer thread; measuring and the scroll itself are posted to the UI thread, where
     * the grid is laid out.
     */
    private void scrollSegments() {
        if (mGridView != null) {

            mGridView.post(() -> {

                if (mGridView == null)
                    return;

                int distance = getDistance();

                // A distance of zero means no child is laid out, so there is nothing to scroll.
                if (distance == 0)
                    return;

                // At the right end, the grid scrolls smoothly back to the first item instead of
                // moving further.
                boolean canScrollRight = mGridView.canScrollHorizontally(1);
                if (canScrollRight) {
                    mGridView.smoothScrollBy(distance, 0);
                } else {
                    mGridView.smoothScrollToPosition(0);
                }
            });
        }
    }

    // Distance that brings the next item's center to the center of the grid
    private int getDistance() {
        int w = mGridView.getWidth();
        View first = mGridView.getChildAt(0);
        if (first == null)
            return 0;
        int fw = first.getWidth();
        float fx = first.getX();
        // With w = 1000, fw = 300 and fx = 0 the formula gives 150 − 200 = −50, which becomes 250
        // and moves the center at 750 to 500. With fx = −100 it gives 150 directly.
        int distance = (int) (fw / 2f - (w / 2f - (fx + fw)) % fw);
        return distance <= 0 ? distance + fw : distance;
    }


}
