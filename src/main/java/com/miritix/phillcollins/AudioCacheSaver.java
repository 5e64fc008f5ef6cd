package com.miritix.phillcollins;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Saves the cache map that AudioCacheService registered under a file name to that file in the
 * app's files. It is started as a foreground service. */
public class AudioCacheSaver extends IntentService {
    /**
     * The same extra name as AudioCacheLoader uses, so requests and broadcasts carry the file name
     * the same way.
     */
    private static final String EXTRA_FILENAME = "com.miritix.phillcollins.extra.FILENAME";

    /** Id of the saver's foreground notification. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run, on the
     * "audio_cache" channel that AudioCacheService creates. */
    static Notification buildNotification(Context context) {
        // AudioCacheService must have created the channel first; on Android 8 and later a
        // foreground notification on a missing channel is rejected.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // IntentService's own onStartCommand queues the intent for onHandleIntent on its worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);

        // Nothing is registered under the name, so there is nothing to save.
        if (map == null) {
            broadcast("CANCELLED", filename);
            return;
        }

        try {
            // save holds the map's lock, so changes from other threads wait until the file is
            // written.
            map.save(getFileStreamPath(filename));
            broadcast("SAVED", filename);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent("com.miritix.phillcollins.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
