package com.miritix.phillcollins;

/** What the audio cache knows about one key (a network URI): its state and its stored file. */
public class CacheItem {
    /** The state of a key in the cache, as a download and as a track being played. */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** True when a complete copy of the key's content is stored under <code>fileName</code>. */
    public boolean complete;

    /** Name of the stored file inside the cache directory; null until one is given. */
    public String fileName;

    /**
     * A new item, as returned by empty(), starts at NONE with no file and length 0.
     */
    public Status status = Status.NONE;

    /** Length in bytes passed to setProgress and update. */
    public int length;

    /** An item for a key the cache doesn't know. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy of this item, so readers don't see later changes. */
    CacheItem copy() {
        // A field-by-field copy is enough: every field is a primitive, a String or an enum
        // constant, so the copy shares nothing that can change.
        CacheItem item = new CacheItem();
        item.complete = complete;
        item.fileName = fileName;
        item.status = status;
        item.length = length;
        return item;
    }
}
