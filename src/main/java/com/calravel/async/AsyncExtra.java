package com.calravel.async;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.commons.func.Consumer;
import com.calravel.messaging.GoogleServices;

/**
 * Data of a list item that loads in the background once and outlives the views showing it. The
 * view currently bound to it is its consumer and receives the data when it arrives.
 */
public abstract class AsyncExtra<D> {

    private D mData;
    private boolean mLoaded;
    private boolean mLoading;
    @Nullable
    private Consumer<? super D> mConsumer;

    /**
     * Loads the data; runs off the main thread.
     */
    protected abstract D loadData() throws Exception;

    /**
     * @return true when the data is already loaded; otherwise a load is started (or still running)
     * and its result, null for a failed load, goes to the consumer attached when it ends
     */
    @MainThread
    public boolean requestData() {
        if (mLoaded) {
            return true;
        }
        if (!mLoading) {
            mLoading = true;
            new RequestTask<D>() {
                @Override
                protected D loadDataFromNetwork() throws Exception {
                    return loadData();
                }
            }.execute(new RequestListener<D>() {
                @Override
                public void onRequestFailure(RequestException e) {
                    GoogleServices.reportCrash(e);
                    deliver(null);
                }

                @Override
                public void onRequestSuccess(D result) {
                    deliver(result);
                }
            });
        }
        return false;
    }

    @Nullable
    public D getData() {
        return mData;
    }

    private void deliver(@Nullable D data) {
        mData = data;
        mLoaded = true;
        mLoading = false;
        if (mConsumer != null) {
            mConsumer.accept(data);
        }
    }

    /**
     * Rebinds a consumer (a recycled view) from the extra it showed to the one it shows now, so the
     * old extra's data no longer reaches it.
     *
     * @return the extra to keep
     */
    @MainThread
    @SuppressWarnings("unchecked")
    public static <D, E extends AsyncExtra<D>> E refresh(@Nullable E current, E fresh, Consumer<? super D> consumer) {
        if (current != null && current != fresh) {
            ((AsyncExtra<D>) current).mConsumer = null;
        }
        ((AsyncExtra<D>) fresh).mConsumer = consumer;
        return fresh;
    }
}
