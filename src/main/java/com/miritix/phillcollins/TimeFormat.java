package com.miritix.phillcollins;

import java.util.Locale;

/** Formats play times for the music controls. */
final class TimeFormat {
    private TimeFormat() {
    }

    /** A time in milliseconds as minutes and seconds, for example 75000 gives "1:15". */
    static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 75999 still gives "1:15".
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
