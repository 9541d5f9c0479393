/*
 * Tags a WebView's user agent with the app's package name and version.
 */
package com.calravel.pra.common.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViews {
    private WebViews() {
    }

    /** Appends the app's package and version to the WebView's user agent, e.g. "... com.calravel/1.0". */
    public static void setupUserAgent(WebView webView) {
        Context ctx = webView.getContext();
        String version;
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the tag ends with "/" and no version.
            version = "";
        }
        WebSettings settings = webView.getSettings();
        // This appends to the current agent string, so calling it twice adds the tag twice.
        settings.setUserAgentString(settings.getUserAgentString() + " " + ctx.getPackageName() + "/" + version);
    }
}
