package com.miritix.phillcollins;

import android.app.Application;
import android.content.Context;

/** The app's Application: it keeps the application context for the helpers that
 * take no Context argument (NetworkChecker, and AudioCacheMap's directory). */
public class PhillCollinsApplication extends Application {
    private static Context context;

    /** The application context; set before any activity or service is created. */
    static Context getContext() {
        // Null until onCreate has run.
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so helpers reach it without a Context; the application context lives as long
        // as the process, so holding it keeps no activity alive.
        context = getApplicationContext();
    }
}
