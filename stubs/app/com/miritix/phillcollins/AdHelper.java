package com.miritix.phillcollins;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call. The ad service is not rebuilt: loadAd and resume do
 * nothing, so the ad area stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the area; leaves it empty. */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads after the screen comes back; there are none. */
    static void resume() {
    }
}
