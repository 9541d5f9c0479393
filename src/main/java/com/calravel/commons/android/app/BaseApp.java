package com.calravel.commons.android.app;

import android.app.Application;

/**
 * The application object, reachable statically once the process has created it.
 */
public class BaseApp extends Application {

    private static BaseApp sInstance;

    public BaseApp() {
        sInstance = this;
    }

    public static BaseApp getInstance() {
        return sInstance;
    }
}
