package com.miritix.phillcollins;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The audio cache's record of keys (network URIs): each key's status and the file its content
 * is stored in, inside the cache directory. Its methods may be called from any thread.
 * Setting a status, progress, completion or file name for an unknown key adds the key.
 * When a key stops pointing at a stored file (it gets another file, here or by a merge),
 * the map deletes the old file and tells deleteListener the result. */
public class AudioCacheMap {
    /** Receives the results of file deletions made by the cache, on the main thread. */
    public interface CacheListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** A map standing for "no cache"; it is replaced, never written to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every status change. */
    public volatile AudioCacheController.StatusListener statusListener;

    /** Told of every file the map deletes. */
    public volatile CacheListener deleteListener;

    /**
     * Guarded by this map's lock: every access is synchronized or in a method called while holding
     * it.
     */
    private final Map<String, CacheItem> items;

    /** @param capacity  initial capacity of the map
     * @param deleteListener  told of every file the map deletes; may be null */
    public AudioCacheMap(int capacity, CacheListener deleteListener) {
        this.items = new HashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    /** The key's item, added if missing; call while holding the lock. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's item, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Sets the key's status, telling statusListener when it changes. */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change is reported; setting the same status twice tells nobody.
            changed = item.status != status;
            item.status = status;
        }

        // The listener is read once and called after the lock is released, so it may call back
        // into this map.
        final AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setComplete(String key, boolean complete) {
        obtain(key).complete = complete;
    }

    public synchronized void setProgress(String key, int length) {
        obtain(key).length = length;
    }

    /** Sets the key's length and status. */
    public void update(String key, int length, CacheItem.Status status) {
        // Two separate lock holds: another thread may see the new length before the new status.
        setProgress(key, length);
        setStatus(key, status);
    }

    /** True when a complete copy of the key's content is stored. */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        // A complete flag alone is not enough; a null or empty file name counts as no stored copy.
        return item != null && item.complete &&
               item.fileName != null && item.fileName.length() > 0;
    }

    /** The key's file name, "" when it has none. */
    public synchronized String getFileName(String key) {
        final CacheItem item = items.get(key);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /** Full path of the key's file, "" when it has no file name. */
    public String getPath(String key) {
        final String fileName = getFileName(key);
        if (fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** The directory that holds the cached files, the same for every map. */
    public String getDirectory() {
        // Every map shares this directory, so createFileName checks the disk as well as this map's
        // keys.
        return new File(PhillCollinsApplication.getContext().getFilesDir(), "audio_cache")
                .getAbsolutePath();
    }

    /** Makes a file name for the key from the last segment of its URI, one that no file in the
     * cache directory and no other key of this map has yet. */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A leading dot would make a hidden file with no base name, so "audio" goes in front:
        // ".mp3" becomes "audio.mp3", and an empty name becomes "audio".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }

        final int dot = name.lastIndexOf('.');
        // The counter goes before the last extension: "a.b.mp3" gives base "a.b" and extension
        // ".mp3".
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        final File directory = new File(getDirectory());

        // The name is not reserved here; it is only taken once setFileName stores it.
        synchronized (this) {
            String candidate = name;
            for (int n = 1; new File(directory, candidate).exists() || isFileNameUsed(key, candidate); n++) {
                candidate = base + "-" + n + extension;
            }
            return candidate;
        }
    }

    /** True when a key of this map other than the given one has the file name;
     * call while holding the lock. */
    private boolean isFileNameUsed(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own current name does not count as used, so a key can be handed its name
            // again.
            if (fileName.equals(entry.getValue().fileName) && ! key.equals(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /** Gives the key a file name. A different name than before means the stored copy is no
     * longer complete, and the old file is deleted. */
    public void setFileName(String key, String fileName) {
        String oldFileName;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldFileName = item.fileName;
            item.fileName = fileName;
            // Keeping the same name, or getting a first one, leaves completion as it was.
            if (oldFileName != null && ! oldFileName.equals(fileName)) {
                item.complete = false;
            }
        }

        // The deletion runs outside the lock; an empty old name had no file to delete.
        if (oldFileName != null && oldFileName.length() > 0 && ! oldFileName.equals(fileName)) {
            deleteFile(key, oldFileName);
        }
    }

    /** Copies the other map's items into this one; for a key in both, the other map's item wins.
     * An item of the other map without a file name keeps this map's file name and completion,
     * and a file of this map that loses its key is deleted. */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new HashMap<>();
        // The other map is copied under its own lock before this map is locked, so the two locks
        // are never held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }

        final List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                final CacheItem item = entry.getValue();
                final CacheItem mine = items.get(entry.getKey());
                // Only a file name of this map that the other map replaces is dropped; keys found
                // only in this map keep their items.
                if (mine != null && mine.fileName != null && mine.fileName.length() > 0) {
                    if (item.fileName == null || item.fileName.length() == 0) {
                        item.fileName = mine.fileName;
                        item.complete = mine.complete;
                    } else if (! item.fileName.equals(mine.fileName)) {
                        dropped.add(new String[] { entry.getKey(), mine.fileName });
                    }
                }
                // When both maps have the same file name, the other map's completion, status and
                // length win.
                items.put(entry.getKey(), item);
            }
        }

        for (String[] keyAndFileName : dropped) {
            deleteFile(keyAndFileName[0], keyAndFileName[1]);
        }
    }

    /** Deletes a file of the cache directory in the background, if it exists,
     * and tells deleteListener the result. */
    private void deleteFile(final String key, String fileName) {
        final String path = new File(getDirectory(), fileName).getAbsolutePath();
        // A missing file is skipped without a report; deleteListener hears only of deletions
        // tried.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    final CacheListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /** Writes the map to a file as JSON: one object per key with its status, completion,
     * file name and length. A new file replaces the old one only once it is written; the lock
     * keeps two savers of this map from writing at once. */
    synchronized void save(File file) throws IOException, JSONException {
        // Keys with a null file name are written without fileName, and load reads them back as
        // null.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("status", item.status.name());
            itemJson.put("complete", item.complete);
            if (item.fileName != null) {
                itemJson.put("fileName", item.fileName);
            }
            itemJson.put("length", item.length);
            json.put(entry.getKey(), itemJson);
        }

        // The JSON goes to a ".new" file first, so a failed write leaves the old file whole; on
        // Android's file systems the rename replaces the old file in one step.
        final File newFile = new File(file.getPath() + ".new");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(newFile), StandardCharsets.UTF_8)) {
            writer.write(json.toString());
        }
        if (! newFile.renameTo(file)) {
            throw new IOException("Unable to rename " + newFile + " to " + file);
        }
    }

    /** Reads a map written by save. */
    static AudioCacheMap load(File file, int capacity) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

        // A loaded map has no listeners; whoever takes it over sets them.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            try {
                // An unknown status name becomes a JSONException, so callers handle it like any
                // other malformed file.
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status in " + itemJson);
            }
            item.complete = itemJson.getBoolean("complete");
            // The null fallback keeps a missing fileName null instead of turning it into text.
            item.fileName = itemJson.optString("fileName", null);
            item.length = itemJson.getInt("length");
            map.items.put(key, item);
        }
        return map;
    }
}
