/*
 * Shows one ad creative from an Underwriting in a WebView, sized to the ad's aspect ratio, and
 * sends impressions and clicks to metrics. setUnderwriting stores the data, and once the view is
 * attached and laid out, onChangeUnderwriting picks an ad through updateVisualAd. onMeasure picks
 * again on every measure pass. A reload flag, set whenever the chosen ad object changes, is used
 * up by reloadVisual, which runs either directly or from onSizeChanged. A confirmed tap either
 * opens the ad's click URL in an ACTION_VIEW activity or, when there is none, lets the page
 * navigate and catches that navigation in onPageStarted.
 */
package com.calravel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.ScreenSize;
import com.calravel.model.rbm.data.Underwriting;
import com.calravel.model.rbm.data.VisualAd;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.metrics.google.UnderwritingOpParams;

public class UnderwritingWebView extends WebView implements View.OnTouchListener {
    private static final String TAG = UnderwritingWebView.class.getSimpleName();

    private GestureDetector mGestureDetector;

    @Nullable
    Runnable mOnLoadedListener;

    @Nullable
    private VisualAd mSelectedAd;

    @Nullable
    private Underwriting mUnderwriting;

    /**
     * Set by setUnderwriting and cleared by onChangeUnderwriting, so a change made while detached
     * is applied on a later attach.
     */
    private boolean mUnderwritingChanged;
    private VisualAd.Type mAdType = VisualAd.Type.BANNER;

    /**
     * Parsed once per instance, so later screen changes do not alter the Style passed to
     * pickTheBestAdSize.
     */
    private final VisualAd.Size mScreenSize = VisualAd.Size.parse(ScreenSize.getAsString());

    /**
     * Accumulated with |= in updateVisualAd and cleared only in reloadVisual, so a change seen in
     * any measure pass survives until a load happens.
     */
    private boolean mNeedReload;
    /**
     * Width divided by height of the selected ad, for example 6.4 for a 320x50 ad; 0 when no ad is
     * selected.
     */
    private float mRatio;

    /**
     * Indicates that the width and height of the size of display area should be layout exact.
     * Thus, the size is a maximum of WebView size, which can be occupied fully or exactly one of sides.
     */
    private boolean mFitInside;

    /**
     * Makes onChangeUnderwriting reload even when the same ad object is picked again; cleared
     * together with mNeedReload.
     */
    private boolean forceReload;

    boolean mAdLoaded;
    /**
     * Marks a tap handed to the page, so the next page start is treated as a click-through.
     */
    boolean mIsBannerClicked;

    @Nullable
    private String metricsPlacement;


    public UnderwritingWebView(final Context context) {
        this(context, null);
    }

    public UnderwritingWebView(final Context context, final AttributeSet attrs) {
        //noinspection deprecation
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public UnderwritingWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        WebSettings webSettings = getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //noinspection deprecation
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }

        //noinspection deprecation
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);

        setWebViewClient(new UnderwritingWebViewClient());

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // The touch listener sees each touch before the WebView does; returning true there keeps
        // the touch from the page.
        mGestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
        setOnTouchListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Before the first layout the width and height are still zero, so picking an ad now would
        // choose for a 0x0 area; the pending change waits for a later attach. The size, unlike the
        // laid-out flag, is kept while detached.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        if (mUnderwritingChanged) {
            onChangeUnderwriting();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Re-picks the ad from the incoming spec sizes; a changed pick sets mNeedReload, which
        // onSizeChanged then acts on.
        updateVisualAd(widthSize, heightSize);

        // Dimensions not adjusted below are passed on as the incoming measure specs
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;

        // With no ad selected the view collapses to zero height.
        if (mRatio == 0) {
            height = 0;
        } else if (!(Float.isNaN(mRatio) && mAdType == VisualAd.Type.FULL)) {
            // Without fit-inside, the height follows the width: a ratio of 2 at width 1080 gives
            // height 540.
            if (!mFitInside) {
                height = (int) (widthSize / mRatio);
            } else if (mRatio > (float) widthSize / heightSize) {
                height = (int) (widthSize / mRatio);
            } else {
                width = (int) (heightSize * mRatio);
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Loading here, after the size is known, makes the load use the ad chosen for the final
        // size.
        if (mNeedReload) {
            reloadVisual();
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // With no ad selected, every touch is consumed, so the page receives none.
        if (mSelectedAd == null) {
            return true;
        }

        if (mGestureDetector.onTouchEvent(motionEvent)) {
            String visualUrl = mSelectedAd.getClickUrl();

            if (LangUtils.isNotEmpty(visualUrl)) {
                processOpenUrl(visualUrl);
            } else if (mAdLoaded) {
                mIsBannerClicked = true;
                return false;
            }

            return true;
        }

        return false;
    }


    private static class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            return true;
        }
    }

    private class UnderwritingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Stops the page's own navigation and opens that URL outside the view instead.
            if (mAdLoaded && mIsBannerClicked) {
                mIsBannerClicked = false;
                view.stopLoading();

                processOpenUrl(url);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            mAdLoaded = true;

            if (mOnLoadedListener != null) {
                mOnLoadedListener.run();
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

    }


    private void updateVisualAd(int width, int height) {
        int orientation = getResources().getConfiguration().orientation;

        VisualAd.Style style = new VisualAd.Style(mAdType, mScreenSize);
        VisualAd visualAd = mUnderwriting != null
            ? mUnderwriting.pickTheBestAdSize(style, orientation, width, height)
            : null;

        // Compares references, so re-picking the same ad object adds no reload.
        mNeedReload |= mSelectedAd != visualAd;

        mSelectedAd = visualAd;
        mRatio = (visualAd == null) ? 0 : (float)visualAd.getWidth() / visualAd.getHeight();
    }

    public void setUnderwriting(@Nullable final Underwriting underwriting, String metricsPlacement, final Boolean...isForce) {
        setMetricsData(metricsPlacement);

        mUnderwriting = underwriting;
        mUnderwritingChanged = true;

        // Only the first vararg is read; passing none means no forced reload.
        this.forceReload = LangUtils.isNotEmpty(isForce) && isForce[0];

        // When detached, the change waits in mUnderwritingChanged until onAttachedToWindow.
        if (ViewCompat.isAttachedToWindow(this)) {
            onChangeUnderwriting();
        }
    }

    public void setOnLoadedListener(final @Nullable Runnable onLoadedListener) {
        mOnLoadedListener = onLoadedListener;
    }

    public void setAdType(final VisualAd.Type adType) {
        // Takes effect at the next measure or underwriting change; no re-pick is started here.
        mAdType = adType == null ? VisualAd.Type.BANNER : adType;
    }

    private void onChangeUnderwriting() {
        mUnderwritingChanged = false;

        // Picks using the current laid-out size; requestLayout below then measures again with the
        // new ratio.
        updateVisualAd(getWidth(), getHeight());

        if (mNeedReload || forceReload) {
            reloadVisual();
        }

        requestLayout();
    }

    private void reloadVisual() {
        if (forceReload) {
            Log.d(TAG, "forced.");
        }

        // Cleared before loading so a following onSizeChanged does not load the same ad again.
        mNeedReload = forceReload = false;
        VisualAd selectedAd = mSelectedAd;
        Underwriting underwriting = mUnderwriting;

        // When either is null the flags are still cleared and nothing is loaded.
        if (selectedAd != null && underwriting != null) {
            Log.i(TAG, "Loading ad: id = " + underwriting.getUnderwritingId()
                    + "; size = " + selectedAd.getWidth() + "x" + selectedAd.getHeight());

            loadUrl(selectedAd.getVisualUrl());

            // One impression is reported for each load of a visual URL.
            App.ctx().metrics().analytics().underwritingImpression(createOpParams());
        }
    }

    void processOpenUrl(String visualUrl) {
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(visualUrl)));
        Metrics.getInstance().sendMetrics(Metrics.Action.Type.UserAction, Metrics.Action.User.SelectBannerAd, 1, visualUrl);

        // The click is reported both to Metrics and to the analytics tracker.
        App.ctx().metrics().analytics().underwritingClick(createOpParams());
    }

    public boolean isFitInside() {
        return mFitInside;
    }

    public void setFitInside(final boolean fitInside) {
        // Only read in onMeasure, so it applies from the next layout pass.
        mFitInside = fitInside;
    }

    public VisualAd getSelectedAd() {
        return mSelectedAd;
    }


    private void setMetricsData(String metricsPlacement) {
        this.metricsPlacement = metricsPlacement;
    }

    private UnderwritingOpParams createOpParams() {
        // Requires a selected ad, because extras() is called on mSelectedAd without a null check.
        return new UnderwritingOpParams(mSelectedAd.extras(), metricsPlacement, null);
    }

}
