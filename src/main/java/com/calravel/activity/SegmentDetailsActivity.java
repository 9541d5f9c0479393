/*
 * Shows one on-demand segment: its title in the action bar, its content as a web page, a rendered
 * news article or a list of related items, and its audio in the player control. Callers build an
 * intent through the nested Launcher, and onCreate hands those extras to InitializeDataRequest,
 * which resolves a Segment in the background. The segment comes from an explicit extra, the latest
 * episode of a program, or an index into a stored list. onRequestSuccess then runs initPage,
 * initAd and initAudio in that order, all reading the shared mSegment field. While started, the
 * activity listens to the audio service so that a segment change during play-all reloads the title
 * and page.
 */
package com.calravel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.samskivert.mustache.Mustache;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.app.FrameworkActivity;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.visual.Colors;
import com.calravel.component.CustomWebViewClient;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.component.PlayerControl;
import com.calravel.fragments.MenuFragment;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.SlDisplayStyle;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.model.rbm.data.StationLayouts;
import com.calravel.model.rbm.data.Underwriting;
import com.calravel.pra.common.android.Assets;
import com.calravel.pra.common.view.WebViews;
import com.calravel.pra.rivers.ArticleAdapter;
import com.calravel.utils.LogUtils;
import com.calravel.utils.ShareUtils;
import com.calravel.utils.TimeUtils;
import com.calravel.utils.UrlUtils;
import com.calravel.utils.Vimeo;
import com.calravel.view.UnderwritingWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class SegmentDetailsActivity extends BaseActivity
        implements OnSegmentChangedListener, RequestListener<Segment> {
    public static final String TAG = SegmentDetailsActivity.class.getSimpleName();

    /**
     * Upper bound after which closeForciblyProgressBar hides the spinner even if the web page
     * never reports finishing or failing.
     */
    private static final long BROWSER_PROGRESS_MAX_INTERVAL_MILLIS = TimeUtils.seconds(25);

    private static final String VIDEO_PLAY_IMAGE = "https://media.example/OnDemandIcons/Video_Play_Overlay.png";

    Launcher mLauncher;

    private FrameLayout mContentRoot;
    @Nullable
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * The stored play-all list restored from the launcher in onCreate; InitializeDataRequest
     * copies it into mSegments when a list was supplied.
     */
    private ArrayList<Segment> mProgramDisplayList;
    private PlayerControl mPlayerControl;
    @Nullable
    private ArrayList<Segment> mSegments;
    /**
     * Set only when the segment came from a stored list; it selects the reselect-program message
     * on failure and makes initAudio queue mSegments in the audio service.
     */
    private boolean mPlayAll;
    @Nullable
    private Segment mSegment;

    /**
     * Share type names in the order the dialog shows them, captured from ShareUtils when the share
     * item is picked; the click listener indexes into it.
     */
    private List<String> mShareItems;

    /**
     * Maps the tapped dialog row index to its share type name and dispatches to the matching
     * ShareUtils call; a name matching none of the checked types does nothing.
     */
    private final DialogInterface.OnClickListener mOnShareDlgClickListener = (dialogInterface, i) -> {
        SegmentDetailsActivity ctx = SegmentDetailsActivity.this;

        String name = mShareItems.get(i);
        if (name.equalsIgnoreCase("bookmark_type")) {
            ShareUtils.shareThroughBookmark(ctx, getModel().getLiveSelectedStation().getId(),
                    mSegment, getStationsService());
        } else if (name.equalsIgnoreCase("email_type")) {
            ShareUtils.shareThroughEmail(ctx, mSegment);
        } else if (name.equalsIgnoreCase("facebook_type")) {
            ShareUtils.shareWithFacebookOnDemand(ctx, getModel().getLiveSelectedStation(), mSegment);
        } else if (name.equalsIgnoreCase("twitter_type")) {
            ShareUtils.shareWithTwitterOnDemand(ctx, getModel().getLiveSelectedStation(), mSegment);
        } else if (name.equalsIgnoreCase("feedback_email_type")) {
            ShareUtils.shareThroughFeedbackEmail(ctx, getModel().getLiveSelectedStation());
        } else if (name.equalsIgnoreCase("feedback_phone_type")) {
            ShareUtils.shareThroughFeedbackPhone(ctx, getModel().getLiveSelectedStation());
        } else if (name.equalsIgnoreCase("sms_type")) {
            ShareUtils.shareWithSmsOnDemand(ctx, getModel().getLiveSelectedStation(), mSegment);
        }
    };

    public static void start(Context c, Segment segment) {
        new Launcher().segment(segment).start(c);
    }

    /**
     * Uses the layout's header title as the screen title, falling back to the segment title when
     * the header title is empty, and records the layout's analytics name as the parent.
     */
    public static void start(Context context, Segment segment, StationLayout layout) {
        String title = layout.getHeaderTitle();
        new Launcher().title(!LangUtils.isNotEmpty(title) ? segment.getTitle() : title).segment(segment)
                .parentName(StationLayouts.getNameForAnalytic(layout)).start(context);
    }

    /**
     * Passes only a program id, so InitializeDataRequest fetches that program's most recent
     * segment; CLEAR_TOP reuses an existing instance of this activity on the back stack.
     */
    public static void start(Context context, int programId, StationLayout layout) {
        new Launcher().title(layout.getHeaderTitle()).lastEpisodeFromProgramId(programId)
                .parentName(StationLayouts.getNameForAnalytic(layout)).start(context, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static void startAllSegments(Context context, ArrayList<Segment> segments) {
        new Launcher().allSegments(segments).start(context);
    }

    /**
     * Plays through the list starting at pos; InitializeDataRequest picks segments.get(pos), so
     * pos must be a valid index into the list.
     */
    public static void startSegmentWithinAll(Context context, ArrayList<Segment> segments, int pos) {
        new Launcher().allSegments(segments).segmentIndex(pos).start(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity during its own setup, no layout or
        // request is started.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.layout_segment_details);

        mContentRoot = findView(R.id.contentRoot);
        mProgressBar = findView(R.id.progress_bar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mPlayerControl = findViewById(R.id.player);

        mLauncher = Launcher.from(this);
        // Launcher memoizes the restored list, so this call and the later one inside
        // InitializeDataRequest run restoreData only once.
        mProgramDisplayList = mLauncher.allSegments();

        new InitializeDataRequest().execute(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so segment changes from the audio service never touch
        // views of a stopped activity; onStop clears it again.
        App.getAudioService().setOnSegmentChangeListener(this);
    }

    @Override
    protected void onStop() {
        App.getAudioService().setOnSegmentChangeListener(null);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.segment_details_menu, menu);

        // The menu can be built before the segment arrives; in that case the share item stays
        // visible.
        if (mSegment != null && mSegment.getDisplayMethod() == Segment.DisplayMethod.IN_NEWS_RIVER_LINK) {
            menu.findItem(R.id.menu_share).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // A fresh ShareUtils builds the share type list for the favourite station and the
            // current segment before showing the dialog; the list is saved afterwards because the
            // click listener only reads it once a row is tapped.
            case R.id.menu_share:
                ShareUtils shareUtils = new ShareUtils();
                shareUtils.updateShareItems(getApplicationContext(), getFavouriteStation(), getSegment());
                shareUtils.showShareDialog(SegmentDetailsActivity.this, getFavouriteStation(), mOnShareDlgClickListener,
                        getSegment());
                mShareItems = shareUtils.getShareTypes();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestFailure(RequestException ex) {
        Toast.makeText(this, getString(R.string.segment_details_activity_cannot_load_data), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRequestSuccess(Segment segment) {
        if (segment != null) {
            mSegment = segment;
            initPage();
            initAd();
            initAudio();
            App.ctx().metrics().openSegment(mSegment, Launcher.from(this).parentName());
        } else {
            if (mPlayAll) {
                Toast.makeText(this,
                        getString(R.string.segment_details_activity_please_reselect_the_program),
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this, getString(R.string.segment_details_activity_cannot_load_data), Toast.LENGTH_SHORT)
                        .show();
            }
            finish();
        }
    }

    private Station getFavouriteStation() {
        return getModel().getStation(App.getSettings().getStationId());
    }

    private void playSegment() {
        Log.d(TAG, "playSegment(). Playing url: " + mSegment.getAudioUrl());
        App.getAudioService().playOnDemand(mSegment);

        // Update now playing a second after playback was requested.
        new Handler().postDelayed(() -> MenuFragment.updateNowPlayingOnDemand(mSegment), 1000);
    }

    private void initPage() {
        // Launcher title wins over the segment title; both may carry HTML entities or tags, so
        // they pass through Html.fromHtml.
        String launcherTitle = mLauncher.title();
        if (LangUtils.isNotEmpty(launcherTitle)) {
            getSupportActionBar().setTitle(Html.fromHtml(launcherTitle));
        } else if (mSegment != null) {
            getSupportActionBar().setTitle(Html.fromHtml(mSegment.getTitle()));
        }

        if (mSegment == null) {
            return;
        }

        if (mSegment.getDisplayMethod() == Segment.DisplayMethod.IN_NEWS_RIVER_LINK) {
            initPageAsRssFeedView();
        } else {
            initPageAsWebView();
        }
    }

    /**
     * Loads the short-info items from the segment URL and shows them as an article list; the
     * RecyclerView is attached to the content root only after a successful load, so a failure
     * leaves only the toast.
     */
    private void initPageAsRssFeedView() {
        mProgressBar.setVisibility(View.VISIBLE);
        hideShareMenu();

        RecyclerView rv = new RecyclerView(this);
        rv.setBackgroundColor(getResources().getColor(R.color.river_view_background));
        rv.setLayoutManager(new LinearLayoutManager(this));

        new RequestTask<List<Segment.ShortInfo>>() {
            @Nullable
            @Override
            protected List<Segment.ShortInfo> loadDataFromNetwork() {
                return getModel().loadSegments(mSegment.getUrl());
            }
        }.execute(new RequestListener<List<Segment.ShortInfo>>() {
            @Override
            public void onRequestFailure(RequestException e) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(SegmentDetailsActivity.this, getString(R.string.segment_details_activity_cannot_load_data),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSuccess(List<Segment.ShortInfo> result) {
                mProgressBar.setVisibility(View.GONE);

                mContentRoot.addView(rv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // A throwaway layout gives ArticleAdapter the default river display style and uses
                // the segment title as its header.
                StationLayout layout = new StationLayout();
                layout.setDisplayStyle(new SlDisplayStyle(Res.str(R.string.rivers__default_display_style)));
                layout.setHeaderTitle(mSegment.getTitle());

                rv.setAdapter(new ArticleAdapter(layout, result));
            }
        });
    }

    private void hideShareMenu()
    {
        Log.d(TAG, "hide menu");
    }

    private void initPageAsWebView() {
        mProgressBar.setVisibility(View.VISIBLE);
        LogUtils.i(TAG, "segment audio url: " + mSegment.getAudioUrl());

        mWebView = new WebView(this);
        mContentRoot.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = mWebView.getSettings();

        WebViews.setupUserAgent(mWebView);

        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Either the resource flag or the IN_APP_DESCRIPTION display method asks for the article
        // to be rendered locally, but that path is only taken for news feed segments; everything
        // else loads the segment URL directly.
        boolean useNewsFeedContent =
                getResources().getBoolean(R.bool.useNewsWebDetailScreen) ||
                        mSegment.getDisplayMethod() == Segment.DisplayMethod.IN_APP_DESCRIPTION;

        if (useNewsFeedContent && mSegment.isNewsFeed()) {
            // UrlLoaderOverrider intercepts every link tap in the locally rendered article, so the
            // WebView never navigates away from it.
            mWebView.setWebViewClient(new UrlLoaderOverrider());
            loadContentFromRssFeed(mWebView);
            // The HTML is loaded in the same call, so the spinner is hidden at once instead of
            // waiting for a page callback.
            mProgressBar.setVisibility(View.GONE);
        } else {
            LogUtils.i(TAG, "segment url: " + mSegment.getUrl());

            // Overview mode with a wide viewport fits a full desktop-width page to the screen
            // width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            mWebView.setWebViewClient(new CustomWebViewClient(mProgressBar));
            mWebView.loadUrl(mSegment.getUrl());

            // in case the webview calls neither onPageFinished nor onReceivedError
            closeForciblyProgressBar(mProgressBar);
        }
    }

    private void startVimeoVideo(final String url) {
        // Tries to resolve a direct stream URL for the segment's Vimeo id and play it natively; a
        // null result falls back to the web player activity with the original link.
        Vimeo.asyncFetchVideoUrl(this, mSegment.getVimeoId(), new Vimeo.OnResultListener() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    VideoPlayerActivity.start(SegmentDetailsActivity.this, result, mSegment.getTitle());
                } else {
                    startVimeoVideoInWebPlayer(url, mSegment.getTitle());
                }
            }
        });
    }

    private void startVimeoVideoInWebPlayer(String url, String title) {
        startActivity(new Intent(this, VimeoVideoActivity.class)
                .putExtra("EXTRA_URL", url)
                .putExtra("EXTRA_TITLE", title));
    }

    private void initAudio() {
        boolean hasAudio = mSegment.hasAudio();
        // The player stays visible when the segment has audio or when some stream is already
        // loaded in the audio service, so an unrelated current stream keeps its controls.
        boolean playerVisible = hasAudio || App.getAudioService().getStream() != null;
        mPlayerControl.forceOnDemandVisibility(playerVisible);

        boolean isNewsFeed = mSegment.isNewsFeed();
        boolean autoplayEnabled = App.ctx().config().isAutoplayEnabled(isNewsFeed);

        // In play-all mode the whole list is handed to the audio service so playback can advance;
        // the service reports each advance back through onSegmentChanged.
        if (mPlayAll) {
            App.getAudioService().setSegments(mSegments);
        }

        if (hasAudio) {
            // With autoplay off, the segment is only staged in the player control and the user
            // must press play.
            if (autoplayEnabled) {
                playSegment();
            } else {
                mPlayerControl.setTempAudioSegment(mSegment);
            }
        }

        // A hide-player flag on the segment overrides the visibility chosen above and also pauses
        // playback.
        if (mSegment.isHidePlayer()) {
            Ui.setDisplaying(mPlayerControl, false);
            mPlayerControl.goPause();
        }
    }

    private void initAd() {
        boolean showAd = getResources().getBoolean(R.bool.showNewsUnderwritingAd);
        Underwriting underwriting = App.ctx().getUnderwritingManager().getSegmentBannerUnderwriting();
        boolean hasUnderwriting = underwriting != null;

        // The banner needs all three: a news feed segment, the resource flag on, and a banner
        // underwriting from the manager; otherwise the container is hidden.
        boolean showAdContainer = mSegment.isNewsFeed() && showAd && hasUnderwriting;
        Ui.setDisplaying(findViewById(R.id.adContainerView), showAdContainer);

        if (showAdContainer) {
            UnderwritingWebView adView = findView(R.id.underwritingAdView);
            adView.setUnderwriting(underwriting, "Fixed_Bottom");
        }
    }

    private void startYoutubeVideo(String youtubeId) {
        String apiKey = getString(R.string.youtubeDeveloperKey);
        String fallbackVideoUrl = "http://www.youtube.com/watch?v=" + youtubeId;

        Intent intent = null;
        // An empty developer key skips the standalone player and opens the watch URL in whatever
        // app handles it; with a key, the player intent is used only if some activity can resolve
        // it.
        if (apiKey.length() > 0) {
            intent = YouTubeStandalonePlayer.createVideoIntent(this, apiKey, youtubeId, 0, true, false);
        } else {
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
            fallbackIntent.setData(Uri.parse(fallbackVideoUrl));
            startActivity(fallbackIntent);
        }

        if (intent != null) {
            if (canResolveIntent(intent)) {
                startActivity(intent);
            } else {
                // If the YouTube player is unavailable, open the video URL instead.
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(fallbackVideoUrl));
                startActivity(webIntent);
            }
        }
    }

    /**
     * Asks the package manager for activities able to handle the intent; a null or empty list
     * means startActivity would find no target.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Posts a delayed hide on the activity's handler; if the page callbacks already hid the bar,
     * the later hide has no visible effect.
     */
    private void closeForciblyProgressBar(final ProgressBar progressBar) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, BROWSER_PROGRESS_MAX_INTERVAL_MILLIS);
    }

    /**
     * Stops loading, swaps in an empty document and reloads it, so media playing inside the page
     * stops before the activity goes away.
     */
    private void stopWebViewAudio() {
        if (mWebView == null) {
            return;
        }

        mWebView.stopLoading();
        mWebView.loadData("", "text/html", "utf-8");
        mWebView.reload();
    }

    /**
     * Fills the bundled Mustache template with the segment's title, authors, formatted air date,
     * article body and three style strings; the map keys must match the tag names used in the
     * template.
     */
    private void loadContentFromRssFeed(WebView webView) {
        Date date = mSegment.getAirDate();
        String dateStr = date != null ? DateFormat.getDateInstance().format(date) : "";

        Map<String, Object> map = new HashMap<>(7);
        map.put("title", mSegment.getTitle());
        map.put("author", Strings.nullToEmpty(mSegment.formatAuthors()));
        map.put("date", dateStr);

        String articleWithImage = createHtmlWithThumbnail(mSegment);
        // The article body is the description with an image or video block, followed by a link to
        // the segment page when the segment has a URL.
        String externalLink = linkBlock(mSegment.getUrl()).orElse("");
        String article = articleWithImage + externalLink;
        map.put("article", article);

        map.put("title style", getString(R.string.newsDetailTitleStyle));
        map.put("date style", getString(R.string.newsDetailDateStyle));
        map.put("article style", getString(R.string.newsDetailArticleStyle));

        String template = Assets.readQuietly(this, "pra/newsHtml.html");
        String html = Mustache.compiler().compile(template).execute(map);

        String url = "file:///android_asset/";
        try {
            URL urlObj = new URL(mSegment.getUrl());
            url = urlObj.getProtocol() + "://" + urlObj.getHost();
        } catch (MalformedURLException ignore) {
        }

        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }

    /**
     * Picks the lead media for the article. With no img tag in the description, a video block is
     * prepended when a video URL exists, otherwise an image block when an image URL exists,
     * otherwise the description is returned unchanged.
     */
    private static String createHtmlWithThumbnail(Segment segment) {
        String description = segment.getSegmentDescription();
        String videoUrl = segment.getVideoUrl();
        String imageUrl = segment.getImageUrl();

        boolean hasVideoUrl = LangUtils.isNotEmpty(videoUrl);
        boolean hasImageUrl = LangUtils.isNotEmpty(imageUrl);

        int indexImgElement = description.indexOf("<img");
        if (indexImgElement == -1) {
            if (hasVideoUrl) {
                return createVideoBlock(videoUrl, imageUrl) + description;
            } else if (hasImageUrl) {
                return createImageBlock(imageUrl) + description;
            } else {
                return description;
            }
        } else {
            // When the description already has an image but no play overlay, the first img tag's
            // text, from "<img" through its first ">", is replaced by the video block;
            // String.replace swaps every identical copy of that tag. With no video URL, or an
            // overlay already present, the description is left as is.
            if (!description.contains(VIDEO_PLAY_IMAGE) && hasVideoUrl) {
                int indexImgClosing = description.indexOf(">", indexImgElement) + 1;
                String imgRegion = description.substring(indexImgElement, indexImgClosing);
                return description.replace(imgRegion, createVideoBlock(videoUrl, imageUrl));
            }
            return description;
        }
    }

    /**
     * Stacks the play overlay over the thumbnail inside a link to the video; the overlay is 60px
     * wide and shifted back by 30px on both axes so its centre sits at the 50% point. The doubled
     * percent signs are format escapes.
     */
    public static String createVideoBlock(String videoUrl, String imageUrl) {
        return String.format(
                "<p><a href=\"%s\"><div style=\"position: relative; left: 0; top: 0;\"><img src=\"%s\" style=\"position: relative; top: 0; left: 0;\"/><img src=\"%s\" style=\"position: absolute; top: 50%%; left: 50%%; width: 60px; margin-left: -30px; margin-top: -30px;\"/></div></a></p>",
                videoUrl, imageUrl, VIDEO_PLAY_IMAGE);
    }

    public static String createImageBlock(String imageUrl) {
        return "<img style='max-width:100%; width='100%' src='" + imageUrl + "'/>";
    }

    /**
     * Returns empty for a null or empty URL; otherwise a paragraph linking to the URL with the
     * configured link colour, given as hex, and the localized link text.
     */
    public static Optional<String> linkBlock(@Nullable String url) {
        if (LangUtils.isEmpty(url)) {
            return Optional.empty();
        }
        return Optional.of(String.format(
                "<p><a href=\"%s\"><font color=\"%s\">%s</font></a></p>",
                url, Colors.toHex(Res.color(R.color.visit_web_page_link_color)), Res.str(R.string.news_web_link_text)));
    }

    @Nullable
    public Segment getSegment() {
        return mSegment;
    }

    public boolean isPlaying()
    {
        return App.getAudioService().isPlaying();
    }

    /**
     * Called by the audio service while the activity is started, typically as play-all moves to
     * the next segment; the WebView, if one was created, is pointed at the new segment's URL and
     * the open is logged again under the same parent name.
     */
    @Override
    public void onSegmentChanged(Segment segment) {
        mSegment = segment;
        getSupportActionBar().setTitle(segment.getTitle());
        if (mWebView != null) {
            mWebView.loadUrl(segment.getUrl());
        }
        App.ctx().metrics().openSegment(segment, Launcher.from(this).parentName());
    }

    @Override
    public void onBackPressed() {
        stopWebViewAudio();
        super.onBackPressed();
    }

    /**
     * Builds a video player launcher with plain-text title and description, the author line as
     * subtitle, and share fields. The subject is capped at 99 characters plus an ellipsis, so a
     * 150-character message becomes a 100-character subject, while the share text keeps the full
     * message. The program title, when present, becomes the video collection.
     */
    public static VideoPlayerActivity.Launcher segmentVideoLauncher(Segment segment) {
        String shareMessage = Html.fromHtml(createMessage(segment)).toString();
        String shareSubject = shareMessage.length() > 99 ? shareMessage.subSequence(0, 99) + "…" : shareMessage;
        VideoPlayerActivity.Launcher launcher =
                new VideoPlayerActivity.Launcher()
                .videoPath(segment.getVideoUrl())
                .videoTitle(Html.fromHtml(segment.getTitle()).toString())
                .description(Html.fromHtml(segment.getSegmentDescription() + linkBlock(segment.getUrl()).orElse("")))
                .videoSubtitle(segment.formatAuthors())
                .shareSubject(shareSubject).shareText(shareMessage).shareUrl(segment.getUrl());
        Optional.ofNullable(segment).map(Segment::getProgram).map(Program::getTitle).ifPresent(launcher::videoCollection);
        return launcher;
    }

    /**
     * News feed segments use the live caption template with the segment title; other segments use
     * the on-demand template with the program and episode titles.
     */
    private static String createMessage(Segment segment) {
        return segment.isNewsFeed() ? formatShareVideoMessage(segment.getTitle()) :
                formatShareEpisodeMessage(segment.getProgram().getTitle(), segment.getTitle());
    }

    @Nullable
    private static String formatShareVideoMessage(String title) {
        // Replaces the title placeholder in the caption resource; an empty result becomes null.
        return Strings.emptyToNull(Res.str(R.string.genericShareCaption_forLive).replace("%%Title", title));
    }
    @Nullable
    private static String formatShareEpisodeMessage(String showTitle, String episodeTitle) {
        return Strings.emptyToNull(Res.str(R.string.genericShareCaption_forOnDemand)
                .replace("%%Show", showTitle).replace("%%Episode", episodeTitle));
    }


    /**
     * Intent builder and reader for this activity: setters put values into the extras and the
     * matching getters read them back from an intent copied with from(activity).
     */
    public static class Launcher extends BaseIntentBuilder<Launcher> {
        private static final String EXTRA_SEGMENT_INDEX = App.keys.extra("SEGMENT_INDEX");
        private static final String EXTRA_TITLE = App.keys.extra("TITLE");
        private static final String EXTRA_SEGMENT = App.keys.extra("SELECTED_SEGMENT");
        private static final String EXTRA_ALL_SEGMENTS = App.keys.extra("ALL_SEGMENTS");
        private static final String EXTRA_PROGRAM_ID = App.keys.extra("PROGRAM_ID");
        private static final String EXTRA_PARENT_NAME = App.keys.extra("PARENT_NAME");

        /**
         * The segment list is kept as a string token in the extras, and
         * FrameworkActivity.restoreData turns it back into an array whose first element is the
         * list; memoizing makes the restore run once per Launcher instance.
         */
        private final Supplier<Object[]> mCachedStoreRequest = Suppliers.memoize(
                () -> FrameworkActivity.restoreData(extras().getString(EXTRA_ALL_SEGMENTS)));

        public Launcher() {
            super(SegmentDetailsActivity.class);
        }

        public static Launcher from(Activity activity) {
            return new Launcher().copyFrom(activity.getIntent());
        }

        public Launcher segment(Segment segment) {
            extras().putSerializable(EXTRA_SEGMENT, segment);
            return this;
        }

        public Launcher title(String title) {
            extras().putString(EXTRA_TITLE, title);
            return this;
        }

        public Launcher lastEpisodeFromProgramId(int programId) {
            extras().putInt(EXTRA_PROGRAM_ID, programId);
            return this;
        }

        public Launcher allSegments(ArrayList<Segment> segments) {
            extras().putString(EXTRA_ALL_SEGMENTS, SegmentDetailsActivity.storeData(segments));
            return this;
        }

        public Launcher segmentIndex(int index) {
            extras().putInt(EXTRA_SEGMENT_INDEX, index);
            return this;
        }

        public Launcher parentName(String parentName) {
            extras().putString(EXTRA_PARENT_NAME, parentName);
            return this;
        }

        public ArrayList<Segment> allSegments() {
            Object[] programDisplayList = mCachedStoreRequest.get();
            // Returns null when nothing was restored, which InitializeDataRequest treats as "no
            // list supplied".
            return LangUtils.isNotEmpty(programDisplayList) ? (ArrayList<Segment>) programDisplayList[0] : null;
        }

        @Nullable
        public String title() {
            return extras().getString(EXTRA_TITLE);
        }

        @Nullable
        public Segment segment() {
            return (Segment) extras().getSerializable(EXTRA_SEGMENT);
        }

        /**
         * Bundle.getInt yields 0 when the extra is absent, so 0 means no program was given.
         */
        public int programId() {
            return extras().getInt(EXTRA_PROGRAM_ID);
        }

        /**
         * Defaults to 0 when absent, so a list launched without an index starts at its first
         * segment.
         */
        public int segmentIndex() {
            return extras().getInt(EXTRA_SEGMENT_INDEX);
        }

        @Nullable
        public String parentName() {
            return extras().getString(EXTRA_PARENT_NAME);
        }
    }

    private class UrlLoaderOverrider extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ("about:blank".equals(url)) {
                return true;
            }

            // A tap on the segment's own video URL plays it through Vimeo or the native video
            // player; other links are checked for a YouTube id and otherwise open in WebActivity,
            // with the resource flag saying whether to use the external browser.
            if (url.equalsIgnoreCase(mSegment.getVideoUrl())) {
                if (mSegment.isVimeo()) {
                    startVimeoVideo(url);
                } else {
                    segmentVideoLauncher(mSegment).start(SegmentDetailsActivity.this);
                }
            } else {
                String youtubeId = UrlUtils.findYoutubeId(url);
                if (youtubeId != null) {
                    startYoutubeVideo(youtubeId);
                } else {
                    boolean browser = Res.bool(R.bool.newsWebLinkOpenBrowser);

                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("urlKey", Uri.parse(url)).putExtra("title", "Browser")
                            .putExtra("browser", browser);

                    startActivity(intent);
                }
            }
            return true;
        }
    }

    public static class Result {
        private final Bookmark bookmark;
        private final Exception exception;

        public Result(Bookmark bookmark, Exception e) {
            this.bookmark = bookmark;
            this.exception = e;
        }

        public Bookmark getBookmark() {
            return bookmark;
        }

        public Exception getException() {
            return exception;
        }
    }

    /**
     * Runs in the background and resolves the segment by priority: an explicit segment extra
     * first, then the latest episode of a program id, then the item at segmentIndex in the stored
     * list; the result reaches the activity's onRequestSuccess or onRequestFailure.
     */
    class InitializeDataRequest extends RequestTask<Segment> {

        @Nullable
        @Override
        protected Segment loadDataFromNetwork() throws Exception {
            Segment segment = mLauncher.segment();
            if (segment != null) {
                return segment;
            }

            int programId = mLauncher.programId();
            if (programId != 0) {
                return requestLastSegmentForProgram(programId);
            }

            ArrayList<Segment> programDisplayList = mLauncher.allSegments();

            Segment playSegment = null;
            if (programDisplayList != null) {
                mPlayAll = true;
                // The list restored in onCreate is the same memoized list checked above, so
                // mSegments and programDisplayList refer to the same data.
                mSegments = mProgramDisplayList;

                if (LangUtils.isNotEmpty(mSegments)) {
                    playSegment = mSegments.get(mLauncher.segmentIndex());
                }
            }
            return playSegment;
        }

        /**
         * Fetches the program's segments aired within the last month and returns the first one; no
         * program or an empty window yields null, which closes the activity.
         */
        @Nullable
        private Segment requestLastSegmentForProgram(int programId) {
            Date startDate = DateTime.now().minusMonths(1).toDate();
            Date endDate = DateTime.now().toDate();
            Program program = getStationsService().getOnDemandProgramSegments(programId, startDate, endDate);

            if (program != null && LangUtils.isNotEmpty(program.getSegments())) {
                return program.getSegments().get(0);
            }

            return null;
        }
    }
}
