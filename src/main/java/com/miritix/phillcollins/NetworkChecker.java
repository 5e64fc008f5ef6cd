package com.miritix.phillcollins;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device is connected to a network, and whether that network is Wi-Fi. */
public class NetworkChecker {
    /** The active network, or null when there is none. */
    private static NetworkInfo getActiveNetworkInfo() {
        // Uses the application context, so no Activity is needed.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                PhillCollinsApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        // A network can be active but not yet connected, for example while it is still connecting.
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        // Only TYPE_WIFI counts; Ethernet or mobile data give false.
        return info != null && info.isConnected() &&
               info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
