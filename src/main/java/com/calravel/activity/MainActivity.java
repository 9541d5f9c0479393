/*
 * Hosts the app's main screen: a left navigation drawer holding the menu fragment and a content
 * frame showing one fragment at a time. onCreate builds the drawer and its tinted home icons,
 * restores the current content reference, then runs start-up checks such as the first-start
 * tutorial, the streams-updated notice, the update check, the rate prompt, migration, starter
 * options from the launching intent and notification settings. switchContent swaps the content
 * fragment and closes the drawer after a short delay, and the menu-related helpers open the drawer
 * before forwarding to the menu fragment. The content field is shared by switchContent, state
 * saving and back handling, where back closes the drawer, returns to the live screen, or exits on
 * a second press.
 */
package com.calravel.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseFragment;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.MenuFragment;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.pra.app.notifications.NotificationSettings;
import com.calravel.pra.migration.app.MigrationHelper;
import com.calravel.utils.DialogUtils;
import com.calravel.utils.SavedValues;
import com.calravel.utils.TimeUtils;
import com.calravel.utils.UpdateChecker;
import com.calravel.utils.UrlUtils;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Maximum showing counts for rate app dialog
     */
    private static final int RATE_DIALOG_MAX_SHOW_COUNT = 2;

    /**
     * The fragment currently in the content frame, set by switchContent or restored in onCreate;
     * onBackPressed reads its class, so it has to be set before back handling gets past the drawer
     * check.
     */
    private Fragment content;
    private ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerLeftSlider;
    public MenuFragment menuFragment;
    /**
     * Armed by a first back press on the live screen and cleared by the two-second timer, by
     * onResume or by the second press that exits.
     */
    public boolean mWaitingForSecondAttempt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setChildSecurityCheckEnabled(false);

        // A window feature has to be requested before content is set; it backs the
        // setSupportProgressBarIndeterminateVisibility call in switchContent.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished this activity, in which case none of the screen
        // setup runs.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.content_frame);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLeftSlider = findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.LEFT);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // A re-created screen keeps the menu restored with it.
        menuFragment = (MenuFragment) fm.findFragmentById(R.id.left_drawer);
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            ft.add(R.id.left_drawer, menuFragment);
        }
        ft.commit();

        Resources resources = getResources();
        final Drawable navIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_menu, getTheme());

        if (navIcon != null) {
            navIcon.setColorFilter(resources.getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        }
        final Drawable backIcon = ResourcesCompat.getDrawable(resources, R.drawable.abc_ic_ab_back_material, getTheme());
        if (backIcon != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same resource.
            backIcon.mutate().setColorFilter(resources.getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        }

        // Passing 0 for both text resources supplies no open or close descriptions; the two
        // overrides swap between the menu icon and the back icon as the drawer settles.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                setHomeAsUpIndicator(navIcon);
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setHomeAsUpIndicator(backIcon);
                supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The built-in indicator is turned off, so the custom icon is shown and home presses reach
        // onOptionsItemSelected, which toggles the drawer itself.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(navIcon);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (savedInstanceState != null) {
            // Uses the same "mContent" key that onSaveInstanceState writes, so the restored
            // reference points at the fragment the manager re-created.
            content = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        boolean showTutorial = resources.getBoolean(R.bool.showTutorial);
        if (SavedValues.isFirstStart() && showTutorial) {
            startActivity(new Intent(this, TutorialActivity.class));
        }
        if (StationUtils.isStreamsChanged) {
            DialogUtils.showInfoDialog(this, getString(R.string.streams_updated));
            // The static flag is cleared after the notice, so it shows once per change rather than
            // on every re-creation.
            StationUtils.isStreamsChanged = false;
        }
        UpdateChecker versionChecker = new UpdateChecker(getPackageName(), this);
        versionChecker.checkVersion();

        if (resources.getBoolean(R.bool.rateApp)) {
            validateRateAppDialog();
        }
        MigrationHelper.check(this);

        // Starter options come as a bundle under InitialActivity's key; a missing bundle is null
        // and handled as no options.
        handleStartingOptions(getIntent().getBundleExtra(InitialActivity.EXTRA_STARTER_DATA));

        NotificationSettings.checkDeviceNotificationSettings(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after restoration so the toggle's state matches whether the drawer came back open or
        // closed.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A first back press made before leaving the screen does not count once the user returns.
        mWaitingForSecondAttempt = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            toggleMenu();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the content fragment under the key that onCreate reads back.
        getSupportFragmentManager().putFragment(outState, "mContent", content);
    }

    /**
     * Shows the rate prompt at most RATE_DIALOG_MAX_SHOW_COUNT times per app version, at least
     * seven days apart. Example: same version, counter 1, last shown 8 days ago, so the time is
     * stamped, the counter becomes 2 and the dialog shows; after that the counter check blocks it.
     * A new version resets the counter and stamps the time, so the first prompt comes no sooner
     * than seven days after it is first seen.
     */
    private void validateRateAppDialog() {
        String appVersion = SavedValues.getAppVersion();
        String packageVersion = "";
        try {
            // If the package lookup fails, packageVersion stays empty and the version comparison
            // below runs against that.
            packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appVersion.equalsIgnoreCase(packageVersion)) {
            if (SavedValues.getRateDialogCounter() < RATE_DIALOG_MAX_SHOW_COUNT) {
                long lastShowTime = SavedValues.getRateDialogLastShowTime();
                if (System.currentTimeMillis() - lastShowTime > TimeUtils.days(7)) {
                    SavedValues.setRateDialogLastShowTime(System.currentTimeMillis());
                    SavedValues.setRateDialogCounter(SavedValues.getRateDialogCounter() + 1);
                    showRateAppDialog();
                }
            }
        } else {
            //Set just installed version as current
            SavedValues.setAppVersion(packageVersion);
            SavedValues.setRateDialogCounter(0);
            SavedValues.setRateDialogLastShowTime(System.currentTimeMillis());
        }
    }

    private void showRateAppDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.rate_app_dialog_title));
        dialogBuilder.setMessage(getResources().getString(R.string.rate_app_dialog_description));
        // Not cancelable, so only the two buttons dismiss it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getString(R.string.rate_app_select_rate_app), (dialogInterface, whichButton) -> visitGooglePlay());
        dialogBuilder.setNegativeButton(getString(R.string.rate_app_select_not_now), (dialogInterface, whichButton) -> dialogInterface.cancel());
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void visitGooglePlay() {
        final String appPackageName = this.getPackageName();
        try {
            // The market: scheme is handled by a store app; if none is installed,
            // ActivityNotFoundException is caught and only logged.
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    private void handleStartingOptions(@Nullable Bundle options) {
        if (options != null) {
            // Every key is passed on, and keys that no case in processStarterOption matches are
            // ignored.
            for (String key : options.keySet()) {
                processStarterOption(key, options);
            }
        }
    }

    private void processStarterOption(String key, Bundle options) {
        switch (key) {
            case "InBrowserLink":
                // repairHttpUrl returns an Optional, and when it is empty nothing is opened.
                UrlUtils.repairHttpUrl(options.getString(key))
                        .ifPresent(uri -> startActivity(new Intent(Intent.ACTION_VIEW, uri)));
                break;
            case "InAppLink":
                UrlUtils.repairHttpUrl(options.getString(key))
                        .ifPresent(uri -> WebActivity.startActivity(this, uri, options.getString("gcm"
                                + ".notification.title")));
                break;
        }
    }

    public void showMenu() {
        mDrawerLayout.openDrawer(mDrawerLeftSlider);
    }

    public void closeMenu() {
        mDrawerLayout.closeDrawer(mDrawerLeftSlider);
    }

    private void toggleMenu() {
        // isDrawerVisible is also true while the drawer is sliding, so a partly open drawer is
        // closed rather than opened.
        if (mDrawerLayout.isDrawerVisible(mDrawerLeftSlider)) {
            mDrawerLayout.closeDrawer(mDrawerLeftSlider);
        } else {
            mDrawerLayout.openDrawer(mDrawerLeftSlider);
        }
    }

    public void switchContent(BaseFragment fragment) {
        findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        // Picking the fragment already shown does not replace it; the drawer just closes.
        if (content == fragment) {
            closeMenu();
        } else {
            content = fragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
            // Runs on the main thread 800 ms after the replace is committed; it hides the
            // title-bar progress spinner and then closes the drawer.
            new Handler().postDelayed(() -> {
                setSupportProgressBarIndeterminateVisibility(false);
                closeMenu();
            }, 800);
        }
    }

    public void switchMenuFragment(final String fragmentName, final Bundle... arguments) {
        showMenu();
        // The drawer starts opening first, and the menu fragment switches 300 ms later; switchMenu
        // below uses the same delay.
        new Handler().postDelayed(() -> {
            menuFragment.switchMenuFragment(fragmentName, arguments);
        }, 300);
    }

    public void switchMenu(final String menuName) {
        showMenu();
        new Handler().postDelayed(() -> {
            menuFragment.switchMenu(menuName);
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // Check drawer
        if (mDrawerLayout.isDrawerOpen(mDrawerLeftSlider)) {
            mDrawerLayout.closeDrawer(mDrawerLeftSlider);
            return;
        }
        // Show live fragment if current isn't LiveFragment
        if (content.getClass() != LiveFragment.class) {
            // Goes back to the live screen through the menu fragment, by class name, instead of
            // closing the app.
            menuFragment.switchMenuFragment(LiveFragment.class.getName());
            return;
        }

        // Close app on back press twice
        // A second press within 2 seconds closes the app; otherwise the first press arms the flag
        // and a toast asks for another.
        if (mWaitingForSecondAttempt) {
            mWaitingForSecondAttempt = false;
            // App.close runs before the default back handling finishes the activity.
            App.close();
            super.onBackPressed();
        } else {
            mWaitingForSecondAttempt = true;
            new Handler().postDelayed(() -> mWaitingForSecondAttempt = false, 2000);
            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }
}
