package com.miritix.phillcollins;

/** The status a live stream's server reports: stream title, listeners and bitrate. */
public class StreamMetadata {
    /** The shared "no metadata" instance; the screens compare it by identity. */
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    /** Non-zero while the server is streaming. */
    public final int onlineStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String title;

    /**
     * The argument order differs from the server's status line, so callers pass each field by its
     * meaning.
     */
    StreamMetadata(String title, int onlineStatus, int currentListeners, int uniqueListeners,
                   int peakListeners, int maxListeners, int bitrate) {
        this.title = title;
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * This is always the same instance, so callers may test for it with ==.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of what is playing now; never null. */
    public String getTitle() {
        return title;
    }
}
