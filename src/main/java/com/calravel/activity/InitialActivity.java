package com.calravel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.registration.app.RegistrationActivity;

/**
 * The launcher: asks for registration when the model wants it, lets the user pick a station when
 * none is chosen, loads the chosen station and goes on to {@link MainActivity}.
 */
public class InitialActivity extends BaseActivity implements RequestListener<Station> {

    /**
     * A Bundle: the extras this activity was started with (e.g. a notification's links), handed on
     * to MainActivity.
     */
    public static final String EXTRA_STARTER_DATA = App.keys.extra("STARTER_DATA");

    private static final int REQUEST_REGISTRATION = 1;
    private static final int REQUEST_STATION = 2;

    @Nullable
    private static Station sFavoriteStation;

    /**
     * The chosen station as last loaded by the start; null before that.
     */
    @Nullable
    public static Station getFavoriteStationInfo() {
        return sFavoriteStation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setChildSecurityCheckEnabled(false);
        super.onCreate(savedInstanceState);
        final FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // A re-created instance waits for the result of the screen it opened.
        if (savedInstanceState == null) {
            if (getModel().registration().getRegistrationFormConfig() != null) {
                startActivityForResult(new Intent(this, RegistrationActivity.class), REQUEST_REGISTRATION);
            } else {
                selectOrLoadStation();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTRATION) {
            // Registered, skipped or cancelled: the start goes on.
            selectOrLoadStation();
        } else if (requestCode == REQUEST_STATION) {
            if (resultCode == RESULT_OK && App.getSettings().getStationId() != 0) {
                selectOrLoadStation();
            } else {
                finish();
            }
        }
    }

    private void selectOrLoadStation() {
        final int stationId = App.getSettings().getStationId();
        if (stationId == 0) {
            startActivityForResult(AddStationActivity.getIntentSelectPrimaryStation(this), REQUEST_STATION);
            return;
        }
        new RequestTask<Station>() {
            @Override
            protected Station loadDataFromNetwork() {
                App.ctx().model().initialize();
                return App.getStationsService().getStationInfo(stationId);
            }
        }.execute(this);
    }

    @Override
    public void onRequestSuccess(@Nullable Station station) {
        if (isFinishing()) {
            return;
        }
        if (station == null) {
            // The chosen station is no longer in the feed: the user picks again.
            App.getSettings().setStationId(0);
            selectOrLoadStation();
            return;
        }
        sFavoriteStation = station;
        App.getSettings().setStationName(station.getName());
        final Bundle starterData = getIntent().getExtras();
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(EXTRA_STARTER_DATA, starterData != null ? starterData : new Bundle()));
        finish();
    }

    @Override
    public void onRequestFailure(RequestException e) {
        if (!isFinishing()) {
            App.toast(getString(R.string.initial_activity_cannot_load_station));
            finish();
        }
    }
}
