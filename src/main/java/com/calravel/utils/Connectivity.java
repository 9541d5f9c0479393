/*
 * Decides from the active network whether the device has a fast connection: it asks the
 * connectivity service for the active network, rejects a missing or unconnected one, then accepts
 * by transport type and, for mobile data, by radio subtype.
 */
package com.calravel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class Connectivity {
    private Connectivity() {
    }

    /** True for a connected Wi-Fi or Ethernet network, or a 3G-or-faster mobile one. */
    @SuppressWarnings("deprecation")
    public static boolean isConnectedFast(Context context) {
        // The service may be unavailable, so a null manager is treated like having no active
        // network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // Only the listed 3G, 4G and 5G subtypes pass; any subtype not listed, such as
                // GPRS or EDGE, falls to the default and counts as slow.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    default:
                        return false;
                }
            // Every other transport type, for example Bluetooth, reports false even when
            // connected.
            default:
                return false;
        }
    }
}
