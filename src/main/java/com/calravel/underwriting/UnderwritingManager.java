package com.calravel.underwriting;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.Underwriting;

import java.util.Observable;

/**
 * The underwriting banners: the live banner of the station shown live, and the banner of segment
 * screens. Observers of {@link #getUpdates()} hear of each new live banner.
 */
public class UnderwritingManager {
    private final Observable mUpdates = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };
    @Nullable
    private Underwriting mLiveBanner;
    private boolean mNotifying;

    public Observable getUpdates() {
        return mUpdates;
    }

    @Nullable
    public Underwriting getLiveBannerUnderwriting() {
        return mLiveBanner;
    }

    /**
     * The banner of the live selected station.
     */
    @Nullable
    public Underwriting getSegmentBannerUnderwriting() {
        final Station station = App.ctx().model().getLiveSelectedStation();
        return station == null ? null : App.ctx().model().getUnderwriting(station, null);
    }

    /**
     * Takes the station's current underwriting as the live banner. A change is announced to the
     * observers, except while they are being told of an earlier one (they refresh from there).
     */
    public void refreshLiveUnderwriting(Station station) {
        final Underwriting underwriting = App.ctx().model().getUnderwriting(station, null);
        if (underwriting == mLiveBanner) {
            return;
        }
        mLiveBanner = underwriting;
        if (!mNotifying) {
            mNotifying = true;
            try {
                mUpdates.notifyObservers(underwriting);
            } finally {
                mNotifying = false;
            }
        }
    }
}
