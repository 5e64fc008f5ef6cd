package com.miritix.phillcollins;

/**
 * Receives the tags a track info loader read, on the main thread. A tag the file does not have is
 * null; when the file could not be read at all, every argument is null.
 */
public interface TrackInfoListener {
    /**
     * The arguments come in the order that TrackInfoLoader.readTags fills its array.
     */
    void onTrackInfo(String title, String album, String artist, String year);
}
