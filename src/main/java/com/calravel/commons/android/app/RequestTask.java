/*
 * Wraps an AsyncTask on the shared thread pool: the background step runs the subclass's load and
 * catches any exception into a RequestException field, and the main-thread step picks the listener
 * method by whether that field is set.
 */
package com.calravel.commons.android.app;

import android.os.AsyncTask;

/**
 * Runs {@link #loadDataFromNetwork()} off the main thread and reports its result or failure to the
 * listener on the main thread.
 */
public abstract class RequestTask<T> {

    protected abstract T loadDataFromNetwork() throws Exception;

    public void execute(final RequestListener<T> listener) {
        new AsyncTask<Void, Void, T>() {
            // Set on the worker thread and read on the main thread after doInBackground has
            // returned.
            private RequestException mError;

            @Override
            protected T doInBackground(Void... params) {
                try {
                    return loadDataFromNetwork();
                } catch (Exception e) {
                    mError = new RequestException(e);
                    // A failed load also returns null, so null alone cannot tell failure from a
                    // load that returned null; mError decides.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                if (mError != null) {
                    listener.onRequestFailure(mError);
                } else {
                    listener.onRequestSuccess(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
