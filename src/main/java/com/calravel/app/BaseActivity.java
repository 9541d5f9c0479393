package com.calravel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calravel.App;
import com.calravel.activity.InitialActivity;
import com.calravel.service.StationsCacheService;

/**
 * Base of the app's screens. Unless a screen allows rotation it stays in portrait. With the child
 * security check on (the default), a screen that the system re-creates in a process where the app's
 * start has not run (so no station is loaded) closes, and the app starts over from
 * {@link InitialActivity}.
 */
public class BaseActivity extends FrameworkActivity {

    protected final Handler handler = new Handler(Looper.getMainLooper());

    private boolean mChildSecurityCheckEnabled = true;
    private boolean mRecreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecreated = savedInstanceState != null;
        if (!isAllowedToRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        checkChildSecurity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkChildSecurity();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setChildSecurityCheckEnabled(boolean enabled) {
        mChildSecurityCheckEnabled = enabled;
    }

    /**
     * Closes the screen and starts the app over; subclasses stop what they run first.
     */
    public void onViolateChildSecurity() {
        startActivity(new Intent(this, InitialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    protected boolean isAllowedToRotate() {
        return false;
    }

    public Activity getActivity() {
        return this;
    }

    public StationsCacheService getStationsService() {
        return App.getStationsService();
    }

    private void checkChildSecurity() {
        if (mChildSecurityCheckEnabled && mRecreated && !isFinishing() && InitialActivity.getFavoriteStationInfo() == null) {
            onViolateChildSecurity();
        }
    }
}
