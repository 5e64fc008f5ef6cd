package com.miritix.phillcollins;

import android.content.Context;

/** The user's playback choices. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens use; the app offers no other player, so it is always STREAM. */
    static PlayerType getPlayerType(Context context) {
        // The context is unused; no stored preference changes the result.
        return PlayerType.STREAM;
    }
}
