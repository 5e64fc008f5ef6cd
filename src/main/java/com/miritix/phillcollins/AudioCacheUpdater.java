package com.miritix.phillcollins;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/** Records a finished download in a cache file other than the one AudioCacheService is using.
 * It is started as a foreground service. */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.miritix.phillcollins.AudioCacheUpdater.action.SET_DOWNLOADED";

    /** Id of the updater's foreground notification. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME:
     * in its map if the service still holds it, else in the map read from the file.
     * The broadcasts echo the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (! ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        // The extra names are spelled out in full here, so senders must use exactly these strings.
        final String filename = intent.getStringExtra("com.miritix.phillcollins.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.miritix.phillcollins.extra.KEY");
        final String path = intent.getStringExtra("com.miritix.phillcollins.extra.PATH");
        final File file = getFileStreamPath(filename);

        try {
            // The map the service holds is changed in place, so the service sees the download
            // without reloading; otherwise the file is read, changed and written back.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // The cache file is gone (merged and deleted, say): nothing to record it in.
                if (! file.exists()) {
                    broadcast("CANCELLED", intent);
                    return;
                }
                // A loaded map has no listeners, so its status change below tells no one.
                map = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize());
            }

            // Only the file's name is stored and joined to the cache directory, so the copy is
            // found only when path lies in that directory. A different earlier file of the key is
            // deleted.
            map.setFileName(key, new File(path).getName());
            // After setFileName, because a new name clears completion.
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written back even when the service holds the map, so the file matches it.
            map.save(file);

            broadcast("SAVED", intent);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.miritix.phillcollins.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so AUTOPLAY and AUTOPLAY_INTENT reach the receiver
        // unchanged.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
