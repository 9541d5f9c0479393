package com.calravel.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.annimon.stream.function.Supplier;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.model.rbm.Credentials;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings: the chosen (favourite) station, the live stations, the selected live tab and
 * the stored account.
 */
public class SettingsProvider {

    private static final String STATION_ID = "stationId";
    private static final String STATION_NAME = "stationName";
    private static final String LIVE_STATIONS = "liveStations";
    private static final String SELECTED_TAB = "selectedTabStationIndex";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";

    private static SettingsProvider sInstance;

    private final SharedPreferences mPrefs;

    private SettingsProvider(Context ctx) {
        mPrefs = ctx.getSharedPreferences("settings_provider", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsProvider getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsProvider(BaseApp.getInstance());
        }
        return sInstance;
    }

    /**
     * 0 when no station is chosen.
     */
    public int getStationId() {
        return mPrefs.getInt(STATION_ID, 0);
    }

    public void setStationId(int stationId) {
        mPrefs.edit().putInt(STATION_ID, stationId).apply();
    }

    public String getStationName() {
        return mPrefs.getString(STATION_NAME, "");
    }

    public void setStationName(String name) {
        mPrefs.edit().putString(STATION_NAME, name).apply();
    }

    /**
     * The live stations in their order; until a list is saved, the chosen station alone (or none).
     * A new list each call, which the caller may edit and save back.
     */
    public ArrayList<Integer> getLiveStationIds() {
        final ArrayList<Integer> ids = new ArrayList<>();
        final String stored = mPrefs.getString(LIVE_STATIONS, null);
        if (stored == null) {
            if (getStationId() != 0) {
                ids.add(getStationId());
            }
        } else if (!stored.isEmpty()) {
            for (String id : stored.split(",")) {
                ids.add(Integer.valueOf(id));
            }
        }
        return ids;
    }

    public void setLiveStations(List<Integer> ids) {
        mPrefs.edit().putString(LIVE_STATIONS, TextUtils.join(",", ids)).apply();
    }

    public int getSelectedTabStationIndex() {
        return mPrefs.getInt(SELECTED_TAB, 0);
    }

    /**
     * A negative index (no tab) is not stored.
     */
    public void setSelectedTabStationIndex(int index) {
        if (index >= 0) {
            mPrefs.edit().putInt(SELECTED_TAB, index).apply();
        }
    }

    /**
     * @return null when no account is stored
     */
    @Nullable
    public Credentials restoreCreds() {
        final String login = mPrefs.getString(LOGIN, null);
        return login == null ? null : new Credentials(login, mPrefs.getString(PASSWORD, ""));
    }

    /**
     * Stores the account; null removes it.
     */
    public void storeCreds(@Nullable Credentials credentials) {
        if (credentials == null) {
            mPrefs.edit().remove(LOGIN).remove(PASSWORD).apply();
        } else {
            mPrefs.edit().putString(LOGIN, credentials.username).putString(PASSWORD, credentials.password).apply();
        }
    }

    /**
     * Gives the stored account (or null) each time it is asked, so the stations service always
     * sends the current one.
     */
    public Supplier<Credentials> getCredentialsProvider() {
        return this::restoreCreds;
    }
}
