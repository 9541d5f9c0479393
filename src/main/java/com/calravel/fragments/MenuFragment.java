/*
 * Drives the app's side navigation menu, an expandable list that acts on item clicks and shows a
 * "now playing" row. The static updateNowPlaying methods send one local broadcast action, and
 * UpdateReceiver passes each one to the adapter's now-playing state; the player listener feeds
 * live starts into the same broadcast path. A child click opens a browser or a new WebFragment, or
 * goes to performNavigationByMenuKey, which maps keys to external activities or to fragments.
 * Those fragments are cached by class name or key in mFragments, the one map shared with
 * switchMenuFragment. onActivityCreated has to run before any broadcast or player callback
 * arrives, because both use mMenuAdapter; onDestroyView removes the registrations.
 */
package com.calravel.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.adapters.ExpandedMenuAdapter;
import com.calravel.app.BaseFragment;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.Reflections;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.rbm.data.Segment;
import com.calravel.player.legacy.AudioServiceStatus;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.metrics.MetricsHelper;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.voicerecording.view.VoiceRecordingFragment;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class MenuFragment extends BaseFragment {

    private final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Which kind of playback the now-playing row reflects; the receiver uses NONE when a broadcast
     * carries no source extra.
     */
    public enum PlayingSource {
        LIVE,
        ON_DEMAND,
        NEWS,
        NONE
    }

    /**
     * One action carries every kind of update; the extras below tell them apart, and an intent
     * with none of them means nothing is playing.
     */
    private static final String ACTION_NOW_PLAYING_UPDATE = App.keys.action("menu.NOW_PLAYING_UPDATE");
    private static final String EXTRA_NOW_PLAYING_TITLE = App.keys.extra("NOW_PLAYING_TITLE");
    private static final String EXTRA_NOW_PLAYING_SEGMENT = App.keys.extra("NOW_PLAYING_SEGMENT");
    private static final String EXTRA_NOW_PLAYING_SOURCE = App.keys.extra("NOW_PLAYING_SOURCE");

    private ExpandedMenuAdapter mMenuAdapter;

    /**
     * Held in a final field so the object passed to unregisterLocalReceiver is the same one that
     * was registered.
     */
    private final UpdateReceiver mUpdateReceiver = new UpdateReceiver();
    /**
     * Keys are either fully qualified class names (from switchMenuFragment or the reflection
     * branch) or menu keys such as "VoiceRecording", so reopening an entry reuses the same
     * instance and its arguments.
     */
    private final Map<String, BaseFragment> mFragments = new HashMap<>();


    /**
     * Sends only a title and LIVE; with no segment extra, the receiver hands the adapter a null
     * segment.
     */
    public static void updateNowPlayingLive(String title) {
        Intent i = new Intent(ACTION_NOW_PLAYING_UPDATE);
        i.putExtra(EXTRA_NOW_PLAYING_TITLE, title);
        i.putExtra(EXTRA_NOW_PLAYING_SOURCE, PlayingSource.LIVE);
        App.ctx().sendLocalBroadcast(i);
    }

    /**
     * The segment must be non-null because it is read here. News-feed segments are tagged NEWS,
     * which the playing-row click handler falls through without acting on.
     */
    public static void updateNowPlayingOnDemand(Segment segment) {
        Intent i = new Intent(ACTION_NOW_PLAYING_UPDATE);
        PlayingSource what = segment.isNewsFeed() ? PlayingSource.NEWS : PlayingSource.ON_DEMAND;
        i.putExtra(EXTRA_NOW_PLAYING_SOURCE, what);
        i.putExtra(EXTRA_NOW_PLAYING_SEGMENT, segment);
        i.putExtra(EXTRA_NOW_PLAYING_TITLE, segment.getTitle());
        App.ctx().sendLocalBroadcast(i);
    }

    /**
     * With no extras at all, the receiver turns this into NONE with a null segment and a null
     * title.
     */
    public static void updateNowPlayingNone() {
        Intent i = new Intent(ACTION_NOW_PLAYING_UPDATE);
        App.ctx().sendLocalBroadcast(i);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_main_menu, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Searched through the activity's whole view hierarchy rather than through this fragment's
        // own view.
        ExpandableListView listView = getActivity().findViewById(R.id.listView);

        mMenuAdapter = new ExpandedMenuAdapter(getActivity());

        // Entries are hidden by the same keys that performNavigationByMenuKey and
        // switchMenuFragment use, so the two login entries can't be reached without authenticated
        // content.
        if (!getModel().hasAuthenticatedContent()) {
            mMenuAdapter.hide(LoginFragment.class.getName());
            mMenuAdapter.hide("AllegswMembershipLogin");
        }

        mMenuAdapter.setOnPlayingListener(onPlayingButtonClicked);

        listView.setAdapter(mMenuAdapter);

        listView.setOnChildClickListener(new MenuItemClickListener());
        // Group clicks are consumed, so the groups expanded in the loop below stay expanded.
        listView.setOnGroupClickListener(new DummyGroupClickListener());

        for (int i = 0; i < mMenuAdapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }

        // Runs after mMenuAdapter is set, so switchMenuFragment also marks the live entry as
        // selected.
        switchMenuFragment(LiveFragment.class.getName());
        // Registered only after the adapter exists, because UpdateReceiver and the player listener
        // both use mMenuAdapter.
        App.ctx().registerLocalReceiver(mUpdateReceiver, new IntentFilter(ACTION_NOW_PLAYING_UPDATE));
        App.getAudioService().addPlayerListener(mPlayerListener);
    }

    @Override
    public void onDestroyView() {
        // Undone in reverse order of onActivityCreated; registered while the view lives, so updates
        // sent while the screen is stopped still reach the now-playing row.
        App.getAudioService().removePlayerListener(mPlayerListener);
        App.ctx().unregisterLocalReceiver(mUpdateReceiver);
        super.onDestroyView();
    }

    // ---------------------------------------------------------------------------------------
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "UpdateReceiver#onReceive() called");
            // The source travels as a Serializable enum; a missing extra becomes NONE.
            PlayingSource source = (PlayingSource) intent.getSerializableExtra(EXTRA_NOW_PLAYING_SOURCE);
            if (source == null) {
                source = PlayingSource.NONE;
            }
            Segment s = (Segment) intent.getSerializableExtra(EXTRA_NOW_PLAYING_SEGMENT);
            // The adapter receives the title as sent, which is null for updateNowPlayingNone.
            mMenuAdapter.setPlayingSource(source, s, intent.getStringExtra(EXTRA_NOW_PLAYING_TITLE));
        }
    }

    /**
     * Reacts only to START_PLAYING while the service is in live mode, and publishes the current
     * program name through the same broadcast as any other update. The other callbacks are
     * intentionally empty.
     */
    private final PlayerListener mPlayerListener = new PlayerListener() {
        @Override
        public void onStatusUpdated(AudioServiceStatus status, long position) {
            if (status == AudioServiceStatus.START_PLAYING) {
                if (App.getAudioService().isLiveMode()) {
                    updateNowPlayingLive(App.ctx().nowPlaying().programName.getValue());
                }
            }
        }

        @Override
        public void onBufferingUpdate(int percent) {

        }

        @Override
        public void onCompletion() {

        }

        @Override
        public void onError(@Nullable Object error) {

        }
    };

    /**
     * Acts on the source the adapter last stored: LIVE reopens the cached LiveFragment, ON_DEMAND
     * opens the stored segment's details, and NEWS or NONE do nothing.
     */
    View.OnClickListener onPlayingButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayingSource lastPlayedSource = mMenuAdapter.getPlayingSource();
            switch (lastPlayedSource) {
                case LIVE:
                    switchMenuFragment(LiveFragment.class.getName());
                    break;
                case ON_DEMAND:
                    Segment s = mMenuAdapter.getPlayingSegment();
                    SegmentDetailsActivity.start(getActivity(), s);
                    break;
                default:
            }
        }
    };


    /**
     * The class name is fully qualified. Only the first Bundle is used, and only
     * when at least one is passed. Arguments are applied again to a cached instance on every call.
     */
    public void switchMenuFragment(String fragmentClassName, Bundle... bundle) {
        BaseFragment fragment = null;
        if (mFragments.containsKey(fragmentClassName)) {
            fragment = mFragments.get(fragmentClassName);
        } else {
            // An instance is cached only after creation and the cast both succeed. On any caught
            // failure, fragment stays null and nothing is switched; of these failures, only
            // InvocationTargetException is reported.
            try {
                fragment = (BaseFragment) Reflections.create(Class.forName(fragmentClassName), null);
                mFragments.put(fragmentClassName, fragment);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
                GoogleServices.reportCrash(e);
            } catch (ClassCastException e) {
            }
        }
        // switch
        if (fragment != null) {
            if (LangUtils.isNotEmpty(bundle)) {
                fragment.setArguments(bundle[0]);
            }
            switchFragment(fragment);
            // The adapter is null before onActivityCreated; the fragment is still switched then,
            // but no menu row is marked.
            if (mMenuAdapter != null) {
                mMenuAdapter.selectedItem(fragment);
                mMenuAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Does nothing at all until the adapter exists. When it does, the row is selected by key
     * before navigating.
     */
    public void switchMenu(String menuKey) {
        if (mMenuAdapter != null) {
            mMenuAdapter.selectedItem(menuKey);
            mMenuAdapter.notifyDataSetChanged();
            performNavigationByMenuKey(menuKey);
        }
    }

    /**
     * No-op while detached or when the host is not a MainActivity.
     */
    private void switchFragment(BaseFragment fragment) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchContent(fragment);
        }
    }

    /**
     * Uses the live selected station's renewal URL; startInBrowser ignores a null or empty value.
     */
    private void startDonationUrlInBrowser() {
        String url = getModel().getLiveSelectedStation().getRenewalUrl();
        startInBrowser(url);
    }

    private void startPartnerApp() {
        Intent i = null;
        PackageManager manager = getActivity().getPackageManager();
        try {
            String pkgName = getActivity().getResources().getString(R.string.partnerAppPackageName);
            // A null launch intent is turned into NameNotFoundException so both "not installed"
            // cases share one catch and leave i null.
            i = manager.getLaunchIntentForPackage(pkgName);
            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }
            startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, e.toString());
        }

        // i is still null only when no launch intent was found, so this falls back to the store
        // page for the same package; if nothing handles that either, the failure is only logged.
        if (i == null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + getActivity().getResources().getString(R.string.partnerAppPackageName))));
            } catch (ActivityNotFoundException e) {
                Log.i(TAG, e.toString());
            }
        }
    }

    private void startInBrowser(String url) {
        if (url != null && url.length() != 0) {

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Order matters. DonationClass and PartnerApp match ignoring case and the login keys match
     * exactly; the cache is checked before VoiceRecording, so a second visit reuses the fragment
     * built the first time. Any other key is treated as a class name.
     */
    public void performNavigationByMenuKey(String key) {
        if (key.equalsIgnoreCase("DonationClass")) {
            Metrics.getInstance().sendMetrics(getActivity(),
                    Metrics.Action.Type.UserAction, Metrics.Action.User.SelectDonation,
                    1);
            startDonationUrlInBrowser();
        } else if (key.equalsIgnoreCase("PartnerApp")) {
            startPartnerApp();
        } else if (key.equals("PbsPassportLogin")) {
            LoginActivity.start(getActivity(), true);
            ((MainActivity) getActivity()).closeMenu();
        } else if (key.equals("AllegswMembershipLogin")) {
            BaseIntentBuilder
                    .on(AllegswMembershipLoginActivity.class)
                    .start(getActivity());
            ((MainActivity) getActivity()).closeMenu();
        } else if (mFragments.containsKey(key)) {
            switchFragment(mFragments.get(key));
        } else if (key.equals("VoiceRecording")) {

            BaseFragment f = new VoiceRecordingFragment();

            Bundle b = new Bundle();
            // The title comes from a string resource, under the argument key "title".
            b.putString("title", getString(R.string.voicerecording__screen_text));
            f.setArguments(b);

            mFragments.put(key, f);
            switchFragment(f);

        } else {
            try {
                // getConstructor finds only a public no-argument constructor; any failure,
                // including a bad class name, is printed and nothing is switched.
                BaseFragment fragment = (BaseFragment) Class.forName(key).getConstructor().newInstance();
                mFragments.put(key, fragment);
                switchFragment(fragment);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected int getMenuRes() {
        return 0;
    }

    class MenuItemClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // The row is marked selected before acting, so the highlight moves even when the click
            // opens a browser or another app.
            ExpandedMenuAdapter.MenuItem item = (ExpandedMenuAdapter.MenuItem) mMenuAdapter.getChild(groupPosition, childPosition);
            String key = item.key;
            mMenuAdapter.selectedItem(groupPosition, childPosition);
            mMenuAdapter.notifyDataSetChanged();
            // Matched by substring on the key. A new WebFragment is built on every click and never
            // cached, with URL, title and metrics screen-name arguments.
            if (key.contains("com.calravel.fragments.WebFragment")) {
                if (item.inBrowser) {
                    startInBrowser(item.url);
                } else {
                    try {
                        BaseFragment fragment = new WebFragment();

                        Bundle b = new Bundle();
                        b.putString("urlKey", item.url);
                        String screenName = getString(item.titleResId);
                        b.putString("titleKey", screenName);
                        b.putString(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, MetricsHelper.navigationViewScreenName(screenName));

                        fragment.setArguments(b);

                        switchFragment(fragment);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                performNavigationByMenuKey(key);
            }
            // Returning false reports the click as not handled.
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------

    static class DummyGroupClickListener implements ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            // Returning true consumes every group click, which stops the groups from collapsing.
            return true;
        }
    }

}
