/*
 * Model contract with a single initialize step meant for worker threads.
 */
package com.calravel.commons.android.app;

import androidx.annotation.WorkerThread;

public interface BaseAppModel {

    @WorkerThread
    void initialize();
}
