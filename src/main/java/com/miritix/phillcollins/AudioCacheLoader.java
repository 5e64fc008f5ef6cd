package com.miritix.phillcollins;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/** Loads a cache map from its file in the app's files and hands it to AudioCacheService
 * through <code>AudioCacheService.putCache</code>. */
public class AudioCacheLoader extends IntentService {
    /**
     * The broadcasts carry these same extra names, so receivers read them back from the request.
     */
    private static final String EXTRA_FILENAME = "com.miritix.phillcollins.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.miritix.phillcollins.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The name is resolved inside the app's private files directory; a name holding a path
        // separator throws IllegalArgumentException.
        final File file = getFileStreamPath(filename);

        // A missing file gets its own broadcast, distinct from a file that exists but fails to
        // read.
        if (! file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }

        try {
            // The map is registered before LOADED is sent, so the service finds it under the name.
            AudioCacheService.putCache(filename,
                    AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));

            broadcast("LOADED", intent);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", intent);
        }
    }

    /** Sends the broadcast with the request's file name and merge flag. */
    private void broadcast(String name, Intent request) {
        // Receivers listen on this prefix plus LOADED, FILE_NOT_FOUND or ERROR, with the default
        // category.
        Intent intent = new Intent("com.miritix.phillcollins.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        // The merge flag is only carried through to the receiver; this service does not act on it.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
