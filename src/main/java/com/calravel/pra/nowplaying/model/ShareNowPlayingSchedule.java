package com.calravel.pra.nowplaying.model;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.commons.func.Consumer;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Station;
import com.google.common.base.Strings;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** What the live station plays now, for sharing: the program title and the link to share. */
public final class ShareNowPlayingSchedule {
    private static final String TAG = "ShareNowPlayingSchedule";

    private ShareNowPlayingSchedule() {
    }

    /** Looks the current program up off the main thread and hands (title, url) to the callback on it. */
    public static void get(Consumer<Pair<String, String>> callback) {
        final Station station = App.getAudioService().getStation();
        final Program cached = App.ctx().nowPlaying().currentLiveProgram;
        Single.fromCallable(() -> titleAndUrl(station, cached))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::accept, e -> Log.w(TAG, "Can't get the current program", e));
    }

    /**
     * The loaded current program, else the cached one; the program's URL, else the station's. A
     * missing title or URL gives "".
     */
    static Pair<String, String> titleAndUrl(@Nullable Station station, @Nullable Program cached) {
        Program program = null;
        try {
            if (station != null) program = (Program) NowPlayingService.loadCurrentProgram(station);
        } catch (Exception e) {
            Log.w(TAG, "Can't load the current program", e);
        }
        if (program == null) program = cached;
        String url = program == null ? null : program.getUrl();
        if (Strings.isNullOrEmpty(url) && station != null) url = station.getUrl();
        return new Pair<>(program == null ? "" : Strings.nullToEmpty(program.getTitle()), Strings.nullToEmpty(url));
    }
}
