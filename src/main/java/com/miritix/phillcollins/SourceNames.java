package com.miritix.phillcollins;

import android.content.Context;

/** Names of the sources the app plays from, for texts such as "Listening to ...". */
final class SourceNames {
    /** The app itself, the only source it has. */
    private static final int APP = 0;

    private SourceNames() {
    }

    /** Index of the source a screen names when a track gives no text of its own. */
    static int defaultIndex(Context context) {
        // The result is always APP, whatever the context.
        return APP;
    }

    /** The source's name: the app's label for the app; "" for an unknown index. */
    static String getName(Context context, int index) {
        if (index != APP) {
            return "";
        }
        // The label is loaded through the package manager from the app's resources, so it follows
        // the resource configuration.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
