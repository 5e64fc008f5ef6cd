package com.miritix.phillcollins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//------------------------------------------------------------------------------

public class AudioCacheService extends Service implements AudioCacheController
{
    // Default capacity of a new AudioCacheMap
    //
    static int getDefaultCacheSize()
        {
        // The value 1024 is passed as the capacity to every AudioCacheMap this service creates.
        return 1024;
        }

//------------------------------------------------------------------------------

    // Cache maps by cache file name, created on first use
    //
    private static Map<String, AudioCacheMap> cacheMaps;

//------------------------------------------------------------------------------

    // Downloads started by this service that haven't finished yet
    //
    private Set<String> pendingDownloads;

    // Notifications for foreground service
    //
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

//------------------------------------------------------------------------------

    // Adds or removes an AudioCacheMap associated with the given file name
    //
    public static void putCache(final String filename, final AudioCacheMap cache)
        {
        if (filename != null)
            {
            if (filename.length() > 0)
                {
                // The lazy creation is not synchronized. Two threads making their first call
                // together could each create a map, and one map would be lost.
                if (cacheMaps == null)
                    {
                    cacheMaps = new ConcurrentHashMap<>();
                    }

                if (cacheMaps != null)
                    {
                    if (cache != null)
                        {
                        // Store this map for the given file
                        cacheMaps.put(filename, cache);
                        }
                    else
                        {
                        // Remove this map so that it can be deleted
                        cacheMaps.remove(filename);
                        }
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    // Returns the cache map for the given file name
    //
    public static AudioCacheMap getCache(final String filename)
        {
        if ((filename != null) &&
            (filename.length() > 0) &&
            (cacheMaps != null))
            {
            return cacheMaps.get(filename);
            }

        // No map for a null or zero length file name
        // (or no maps were stored).
        //
        return null;
        }

//------------------------------------------------------------------------------

    private static final String PREFS_NAME = "AudioCacheService";

    // Records that the given cache file could not be found
    //
    private static void markNotFound(final Context context,
                                     final String filename)
        {
        if ((filename != null) && (filename.length() > 0))
            {
            // Get preferences associated with audio cache
            SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            if (preferences != null)
                {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                    {
                    // Record that the filename was not found
                    //
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    private static boolean isMarkedNotFound(final Context context,
                                            final String filename)
        {
        if ((filename != null) && (filename.length() > 0))
            {
            // Get preferences associated with audio cache
            SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            if (preferences != null)
                {
                // Missing preferences or keys count as found, so a merge is attempted.
                return preferences.getBoolean("notfound_" + filename, false);
                }
            }

        // Didn't find prefs; assume not found equals false
        //
        return false;
        }

//------------------------------------------------------------------------------
//private
//------------------------------------------------------------------------------

    // Name of the currently loaded cache file,
    // the currently saving cache file,
    // the currently loading cache file,
    // and the cache file, if any, that is to be loaded after saving.
    //
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private String pendingFileName = "";

//------------------------------------------------------------------------------

    // Last time the cache data was modified
    // and last time the cache data was saved.
    //
    private long lastChangeTime;
    private long lastSaveTime;

//------------------------------------------------------------------------------

    // Reports the results of file deletions made by the cache
    //
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener()
        {
        @Override
        public final void onFileDeleted(final String key,
                                        final String path,
                                        final boolean result)
            {
            // result is the outcome reported by the map. A failure is broadcast with the key as
            // the FILE extra.
            if (result)
                {
                // Report that the item was deleted
                //
                broadcastDeleted(key, path);
                }
            else
                {
                // Broadcast that there was an error deleting the file
                //
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
                }
            }
        };

//------------------------------------------------------------------------------

    // The cache the service is using
    //
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

//------------------------------------------------------------------------------

    // Called as soon as the cache status changes
    //
    private AudioCacheController.StatusListener broadcastListener = new AudioCacheController.StatusListener()
        {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status)
            {
            // Record when changes were made
            //
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the update
            //
            broadcastStatus(key, status);

            // Notify listener if there is one
            //
            if (statusListener != null)
                {
                statusListener.onStatusChanged(key, status);
                }
            }
        };

//------------------------------------------------------------------------------

    private FileDownloaderReceiver downloaderReceiver;

//------------------------------------------------------------------------------
//public
//------------------------------------------------------------------------------

    private AudioCacheController.StatusListener statusListener;

//------------------------------------------------------------------------------

    LocalBroadcastManager localBroadcastManager;

//------------------------------------------------------------------------------

    // Switches to the cache for the given file name
    //
    private void switchCacheFileName(final String filename, final boolean merge)
        {
        // Get cache for file name
        //
        AudioCacheMap audioCacheMap = getCache(filename);

        // With no stored map, a new map is created (holding the unsaved in-memory entries when
        // merging) and its metadata is loaded from the file. The LOADED broadcast later brings this
        // method back through the stored-map branch with merge set.
        if (audioCacheMap == null)
            {
            AudioCacheMap unsavedCache = cache;

            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

            if (merge && unsavedCache != null)
                {
                cache.merge(unsavedCache);
                }

            cache.statusListener = broadcastListener;

            // Associate the new audio cache map with the filename
            //
            putCache(filename, cache);

            // Start loading the cached metadata
            //
            loadCache(filename);
            }
        else
            {
            // Update listeners to point to this service
            //
            audioCacheMap.deleteListener = cacheListener;

            audioCacheMap.statusListener = broadcastListener;

            // Merging a map into itself is skipped.
            if (merge && cache != null && audioCacheMap != cache)
                {
                // Copy existing in-memory-only cache into the other cache
                //
                audioCacheMap.merge(cache);
                }

            // Set the current cache to the cache previously stored for this filename
            //
            cache = audioCacheMap;
            }

        // Store the currently loaded cache file name for later
        //
        currentFileName = filename;
        }

//------------------------------------------------------------------------------

    // Listener for file downloader notifications
    //
    public class FileDownloaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context, final Intent intent)
            {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.miritix.phillcollins.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentFileName = false;

            // Broadcasts are matched to this service either by the cache file name the downloader
            // echoes back or by the key being present in the current map. Either match is enough.
            if (filename != null && filename.equals(currentFileName))
                {
                isCurrentFileName = true;
                }

            if ("com.miritix.phillcollins.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                // Get the key associated with the download (the network URI)
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

                // The key is added to pendingDownloads here as well as in enqueueDownload. This
                // way a download started for the current file is counted as pending even if
                // enqueueDownload did not run in this service instance.
                if (key != null && key.length() > 0 &&
                    (isCurrentFileName || cache.contains(key)))
                    {
                    // Get the destination file path
                    //
                    String path = intent.getStringExtra("com.miritix.phillcollins.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(key);

                    // Re-broadcast the message
                    //
                    broadcastDownloading(key, path);
                    }
                }

            if ("com.miritix.phillcollins.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                // Get the key associated with the download (the network URI)
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

                if (key != null && key.length() > 0)
                    {
                    // Set the status on this map only if the file name is still a match.
                    //
                    if (isCurrentFileName || cache.contains(key))
                        {
                        // Get the destination file path
                        //
                        String path = intent.getStringExtra("com.miritix.phillcollins.extra.TO_PATH");

                        // The item is marked complete before the DOWNLOADED status is set, so
                        // status listeners see a complete item.
                        cache.setComplete(key, true);

                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Start playing this file if requested
                        //
                        if (intent.getBooleanExtra("com.miritix.phillcollins.extra.AUTOPLAY", false))
                            {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.phillcollins.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                                {
                                try
                                    {
                                    autoplayIntent.send();
                                    }
                                catch (PendingIntent.CanceledException e)
                                    {
                                    // ignore; autoplay just won't happen
                                    }
                                }
                            }

                        // Computed before the key is removed from pendingDownloads, because
                        // isDownloadPending would return false afterwards. A download for another
                        // cache file that this service never queued did not increment
                        // activeDownloads, so it must not decrement it either.
                        boolean downloadAddedAutomatically = ((! isCurrentFileName) && (! isDownloadPending(key)));

                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                {
                                pendingDownloads = null;
                                }
                            }

                        // Notify anyone watching the map that the key has been downloaded
                        //
                        broadcastDownloaded(key, path);

                        if (! downloadAddedAutomatically)
                            {
                            activeDownloads--;

                            // When all downloads are finished, remove the notification
                            //
                            if (activeDownloads <= 0)
                                {
                                activeDownloads = 0;

                                // Unsaved changes are saved once all downloads are finished and
                                // before the service leaves the foreground.
                                saveIfChanged();

                                stopForeground(true);
                                }
                            }
                        }

                    // If the download belongs to another cache file,
                    // tell the updater to store it there.
                    //
                    if (! isCurrentFileName)
                        {
                        // Get the destination file path
                        //
                        String path = intent.getStringExtra("com.miritix.phillcollins.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 &&
                            key != null && key.length() > 0 &&
                            path != null && path.length() > 0)
                            {
                            Intent saveIntent = new Intent(
                                "com.miritix.phillcollins.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                            // Send the cache file name, key and path along to the updater
                            //
                            if (intent != null)
                                {
                                // The downloader's extras, such as the autoplay flag and intent,
                                // are copied first. The three puts after this then override the
                                // file name, key and path.
                                saveIntent.putExtras(intent.getExtras());
                                }

                            saveIntent.putExtra("com.miritix.phillcollins.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.miritix.phillcollins.extra.KEY", key);
                            saveIntent.putExtra("com.miritix.phillcollins.extra.PATH", path);

                            // The updater is started as a foreground service. On newer platform
                            // versions it has to call startForeground itself soon after it starts.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                saveIntent);
                            }
                        }
                    }

                return;
                }

            if ("com.miritix.phillcollins.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                // Get the key associated with the download (the network URI)
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFileName || cache.contains(key)))
                    {
                    long progress = intent.getLongExtra("com.miritix.phillcollins.extra.PROGRESS_BYTES", 0L);

                    long total = intent.getLongExtra("com.miritix.phillcollins.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.miritix.phillcollins.extra.TO_PATH");

                    // Show only the file name part of the path
                    //
                    String filenameActivityText = "";

                    if (path != null)
                        {
                        filenameActivityText = path;

                        int separatorIndex = filenameActivityText.lastIndexOf('/');

                        // Falls back to a backslash separator. With no separator at all, the whole
                        // path is shown.
                        if (0 > separatorIndex)
                            {
                            // Use backslash instead
                            //
                            separatorIndex = filenameActivityText.lastIndexOf('\\');
                            }

                        if (separatorIndex >= 0)
                            {
                            filenameActivityText = filenameActivityText.substring(
                                separatorIndex + 1);
                            }
                        }

                    Notification notification = getNotificationBuilder()
                                                    .setContentText(filenameActivityText)
                                                    .setProgress((int) total, (int) progress, false)
                                                    .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                return;
                }

            if ("com.miritix.phillcollins.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                // Get the key for downloads that were cancelled
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFileName || cache.contains(key)))
                    {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    // Only cancels that belong to this service lower activeDownloads. A cancel for
                    // another file that this service never queued is not counted.
                    if (isCurrentFileName || isDownloadPending(key))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                {
                                pendingDownloads = null;
                                }
                            }

                        activeDownloads--;

                        // When all downloads are finished, remove the notification
                        //
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                            }
                        }
                    }

                return;
                }

            if ("com.miritix.phillcollins.FileDownloader.broadcast.ERROR".equals(action))
                {
                // Get the key for downloads that hit an error
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFileName || cache.contains(key)))
                    {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.miritix.phillcollins.extra.ERROR_MESSAGE");

                    // A downloader message is passed on under the FILE extra. Without a message,
                    // broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                        {
                        // Pass the error up the chain
                        //
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.ERROR");

                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.miritix.phillcollins.extra.FILE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                        }
                    else
                        {
                        broadcastError();
                        }

                    if (isCurrentFileName || isDownloadPending(key))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                {
                                pendingDownloads = null;
                                }
                            }

                        activeDownloads--;

                        // When all downloads are finished, remove the notification
                        //
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    // Listener for file cache saver notifications
    //
    public class AudioCacheSaverReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
            {
            String action = intent.getAction();

            if ("com.miritix.phillcollins.AudioCacheSaver.broadcast.SAVED".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                    {
                    // Store the last time the data was saved,
                    // since it is now in sync with what's in memory
                    //
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    // Cleared so that startSaver accepts another save of this or any other file.
                    savingFileName = "";

                    // A load requested while a save was running is started only once the save
                    // ends. The saved, cancelled and error branches all do this, so the load
                    // happens however the save finishes.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                        // We have a pending filename to load now that we're done with saving
                        //
                        loadCache(pendingFileName);

                        pendingFileName = "";
                        }
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                    {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                        // We have a pending filename to load now that we're done with saving
                        //
                        loadCache(pendingFileName);

                        pendingFileName = "";
                        }
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                    {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                        // We have a pending filename to load now that we're done with saving
                        //
                        loadCache(pendingFileName);

                        pendingFileName = "";
                        }
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    // Listener for file cache loader notifications
    //
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
            {
            String action = intent.getAction();

            if ("com.miritix.phillcollins.AudioCacheLoader.broadcast.LOADED".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                    {
                    // Merge loads come from mergeCache and never set loadingFileName, so this
                    // branch does not clear it.
                    if (intent.getBooleanExtra(
                            "com.miritix.phillcollins.extra.MERGE_AND_DELETE", false))
                        {
                        // Merging another cache into the current cache
                        //
                        boolean merged = false;

                        // The current file is never merged into itself. mergeCache also refuses to
                        // start such a load.
                        if (filename.length() > 0 && ! filename.equals(currentFileName))
                            {
                            AudioCacheMap audioCacheMap = getCache(filename);

                            if (audioCacheMap != null)
                                {
                                audioCacheMap.deleteListener = cacheListener;

                                audioCacheMap.statusListener = broadcastListener;

                                // The loaded map receives the in-memory entries and then becomes
                                // the current cache. It is stored again under currentFileName so
                                // that getCache for the current file returns the merged data.
                                if (audioCacheMap != cache && cache != null)
                                    {
                                    audioCacheMap.merge(cache);
                                    }

                                // Keep the newly loaded cache
                                // with the merged data from cache memory
                                //
                                cache = audioCacheMap;

                                // Set the current file name to the merged cache data
                                //
                                putCache(currentFileName, cache);

                                File cacheFile = getFileStreamPath(filename);

                                String cacheFilePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists())
                                    {
                                    // Start file deletion on background thread
                                    //
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                        {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted)
                                            {
                                            // The result isn't needed
                                            }
                                        }).execute(cacheFilePath);
                                    }

                                // The merged file is marked as not found so that mergeCache will
                                // not try to load it again, even if the delete fails.
                                markNotFound(AudioCacheService.this, filename);

                                // Drop the merged cache's map
                                //
                                if (filename.length() > 0 && cacheMaps != null)
                                    {
                                    // The map stays reachable through cache and the
                                    // currentFileName entry. Only the entry under the merged
                                    // file's name is dropped.
                                    cacheMaps.remove(filename);
                                    }

                                merged = true;
                                }
                            }

                        if (merged)
                            {
                            // Store the time the cache was changed
                            //
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            return;
                            }
                        }
                    else if (filename.equals(currentFileName))
                        {
                        // Switch the cache to this loaded cache,
                        // merging so that unsaved data is kept
                        //
                        switchCacheFileName(filename, true);

                        if (filename.equals(pendingFileName))
                            {
                            pendingFileName = "";
                            }

                        // Store the time the cache was changed
                        //
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast that the requested cache was loaded
                        //
                        broadcastLoaded(filename);

                        loadingFileName = "";
                        }
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName))
                    {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                // A missing merge file is only recorded. No error is broadcast, and
                // loadingFileName is not touched, because merge loads never set it.
                if (intent.getBooleanExtra(
                    "com.miritix.phillcollins.extra.MERGE_AND_DELETE", false))
                    {
                    // Couldn't find the file we wanted to merge
                    //
                    markNotFound(AudioCacheService.this, filename);

                    return;
                    }

                if (filename != null && filename.equals(loadingFileName))
                    {
                    broadcastError();

                    loadingFileName = "";
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

                // Errors from merge loads are dropped quietly. Only a failed normal load of the
                // file being loaded broadcasts an error.
                if (! intent.getBooleanExtra(
                        "com.miritix.phillcollins.extra.MERGE_AND_DELETE", false)
                    && filename != null && filename.equals(loadingFileName))
                    {
                    broadcastError();

                    loadingFileName = "";
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    // Listener for cache updater notifications
    //
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
            {
            String action = intent.getAction();

            if ("com.miritix.phillcollins.AudioCacheUpdater.broadcast.SAVED".equals(action))
                {
                // Get the key associated with the downloaded file
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.KEY");

                if (key != null && key.length() > 0)
                    {
                    String path = intent.getStringExtra("com.miritix.phillcollins.extra.PATH");

                    if (intent.getBooleanExtra("com.miritix.phillcollins.extra.AUTOPLAY", false))
                        {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.phillcollins.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                            {
                            try
                                {
                                autoplayIntent.send();
                                }
                            catch (PendingIntent.CanceledException e)
                                {
                                // ignore; autoplay just won't happen
                                }
                            }
                        }

                    // A SAVED broadcast for a download this service is still tracking ends that
                    // download and the foreground notification. Otherwise only DOWNLOADED is
                    // broadcast, and the counters are left unchanged.
                    if (isDownloadPending(key))
                        {
                        // isDownloadPending returned true, so pendingDownloads is not null here.
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            {
                            pendingDownloads = null;
                            }

                        // Notify anyone watching the map that the key has been downloaded
                        //
                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        // When all downloads are finished, remove the notification
                        //
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                            }

                        return;
                        }

                    broadcastDownloaded(key, path);
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                // Get the key for downloads that were cancelled
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.KEY");

                if (key != null && key.length() > 0 && isDownloadPending(key))
                    {
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            {
                            pendingDownloads = null;
                            }
                        }

                    activeDownloads--;

                    // When all downloads are finished, remove the notification
                    //
                    if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                        }
                    }

                return;
                }

            if ("com.miritix.phillcollins.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                // Get the key associated with the downloaded file
                //
                String key = intent.getStringExtra("com.miritix.phillcollins.extra.KEY");

                if (key != null && key.length() > 0 && isDownloadPending(key))
                    {
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            {
                            pendingDownloads = null;
                            }
                        }

                    activeDownloads--;

                    // When all downloads are finished, remove the notification
                    //
                    if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                        }
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    private AudioCacheSaverReceiver saverReceiver;

//------------------------------------------------------------------------------

    private AudioCacheLoaderReceiver loaderReceiver;

//------------------------------------------------------------------------------

    private AudioCacheUpdaterReceiver updaterReceiver;

//------------------------------------------------------------------------------

    // Load cached metadata, using AudioCacheLoader
    //
    final void loadCache(final String filename)
        {
        if (filename != null && filename.length() > 0)
            {
            // Repeat requests for a file that is already loading are ignored. loadingFileName is
            // cleared by the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
            if (! filename.equals(loadingFileName))
            // Don't try and load the cache file again if it's already being loaded
                {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // The loader hands the filename back in its broadcasts
                //
                intent.putExtra("com.miritix.phillcollins.extra.FILENAME", filename);

                // Store the filename locally so other methods know
                // a load is already in progress.
                //
                loadingFileName = filename;

                startService(intent);

                if (filename.equals(pendingFileName))
                // We're loading a file that was marked as pending
                    {
                    pendingFileName = "";
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    // Passes the update on to the current cache
    //
    public final void setCacheProgress(final String key, final int length)
        {
        if (cache != null)
            {
            cache.setProgress(key, length);
            }
        }

//------------------------------------------------------------------------------

    // Passes the update on to the current cache
    //
    public final void updateCacheItem(final String key, final int length,
                                      final CacheItem.Status status)
        {
        if (cache != null)
            {
            cache.update(key, length, status);
            }
        }

//------------------------------------------------------------------------------

    // Passes the status on to the current cache
    //
    public final void setCacheStatus(final String key, final CacheItem.Status status)
        {
        if (cache != null)
            {
            cache.setStatus(key, status);
            }
        }

//------------------------------------------------------------------------------

    // Notify everyone that the item was downloaded
    //
    final void broadcastDownloaded(final String key, final String path)
        {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.DOWNLOADED");

        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadedIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", key);

        downloadedIntent.putExtra("com.miritix.phillcollins.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(downloadedIntent);
        }

//------------------------------------------------------------------------------

    // Passes the completion state on to the current cache
    //
    public final void setCacheComplete(final String key, final boolean isComplete)
        {
        if (cache != null)
            {
            cache.setComplete(key, isComplete);
            }
        }

//------------------------------------------------------------------------------

    // Sets up download information in the audio cache and signals the FileDownloader
    // that the item needs to be downloaded to the device.
    //
    public final boolean enqueueDownload(String key,
                                         boolean force,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent)
        {
        // Ignore if already downloading
        //
        if (isDownloadPending(key))
            {
            // A key already in pendingDownloads returns true without touching activeDownloads, so
            // each counted download is matched by at most one decrement from a receiver.
            return true;
            }

        if (cache != null && key != null && key.length() > 0)
            {
            // Even with force false, the file is checked on disk because it may have been deleted.
            // A missing file falls through to a new download.
            if (! force && cache.isCached(key))
                {
                String alreadyDownloadedPath = cache.getPath(key);

                // Already downloaded - check again if the file exists,
                // since it could be deleted any time.
                //
                if (new File(alreadyDownloadedPath).exists())
                    {
                    cache.setStatus(key, CacheItem.Status.READY);

                    broadcastAlreadyInCache(key, alreadyDownloadedPath);

                    return true;
                    }
                }

            // With no network, nothing is queued and false is returned.
            if (NetworkChecker.isAvailable())
                {
                // activeDownloads is incremented only for a download that is started, so each
                // increment gets its matching decrement from a receiver.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                cache.setStatus(key, CacheItem.Status.QUEUED);

                File cacheDirectory = new File(cache.getDirectory());

                // The return value of mkdirs is ignored. A directory that cannot be created shows
                // up as a downloader error.
                cacheDirectory.mkdirs();

                // Give the cache item a file name
                //
                String fileName = cache.createFileName(key);

                // The file name is stored before getPath is called below, so the path sent to the
                // downloader includes it.
                cache.setFileName(key, fileName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", key);

                downloadIntent.putExtra("com.miritix.phillcollins.extra.TO_PATH", cache.getPath(key));

                downloadIntent.putExtra("com.miritix.phillcollins.extra.ACCEPT_HEADER", "audio/*");

                downloadIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY", autoplay);

                // The downloader passes the cache filename back in its broadcasts
                //
                downloadIntent.putExtra("com.miritix.phillcollins.extra.AUDIO_CACHE_FILENAME", currentFileName);

                downloadIntent.putExtra("com.miritix.phillcollins.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    {
                    downloadIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                downloadIntent.putExtra("com.miritix.phillcollins.extra.OVERWRITE", false);

                // HTML responses are not accepted as audio
                //
                ArrayList<String> blockedMimeTypes = new ArrayList<>();

                blockedMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.miritix.phillcollins.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

                startService(downloadIntent);

                // The key is added after startService. A DOWNLOADING broadcast arriving in between
                // adds it as well, and the set ignores the duplicate.
                addPendingDownload(key);

                return true;
                }
            }

        // Couldn't download the file and it's not in the cache
        //
        return false;
        }

//------------------------------------------------------------------------------

    // Notify everyone that the item was already in the cache
    //
    private void broadcastAlreadyInCache(final String key,
                                         final String path)
        {
        Intent alreadyInCacheIntent = new Intent();

        alreadyInCacheIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.ALREADY_IN_CACHE");

        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);

        alreadyInCacheIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", key);

        alreadyInCacheIntent.putExtra("com.miritix.phillcollins.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
        }

//------------------------------------------------------------------------------

    // Save current cache under the current file name
    //
    private void saveCurrentCache()
        {
        putCache(currentFileName, cache);

        // Might get put off due to an already in progress save operation
        //
        saveCache(currentFileName);
        }

//------------------------------------------------------------------------------

    public final String getCacheDirectory()
        {
        if (cache != null)
            {
            return cache.getDirectory();
            }

        return "";
        }

//------------------------------------------------------------------------------

    // Save the current cache data under the given file name
    //
    private void saveCache(final String filename)
        {
        startSaver(filename, cache);
        }

//------------------------------------------------------------------------------

    // Boolean to indicate that there may be changes to the cache or cache items
    // that haven't been saved yet.
    //
    private boolean hasUnsavedChanges()
        {
        // Both times come from System.currentTimeMillis(). A change made in the same millisecond
        // as a save is counted as saved.
        return (lastChangeTime > lastSaveTime);
        }

//------------------------------------------------------------------------------

    private void saveIfChanged()
        {
        if (hasUnsavedChanges())
            {
            startSaver(currentFileName, cache);
            }
        }

//------------------------------------------------------------------------------

    // Launches AudioCacheSaver to store the cache to disk.
    //
    private void startSaver(final String filename, final AudioCacheMap audioCacheMap)
        {
        // A save is skipped while savingFileName names the same file. The saver receivers reset
        // savingFileName to "" on SAVED, CANCELLED or ERROR, which allows the next save.
        if (filename != null && filename.length() > 0 &&
            audioCacheMap != null &&
            ! filename.equals(savingFileName))
        // Don't try and save the cache file again if it's already being saved
            {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Make the map available under its file name
            //
            putCache(filename, audioCacheMap);

            intent.putExtra("com.miritix.phillcollins.extra.FILENAME", filename);

            // savingFileName is set before the saver starts so a second request for the same file
            // is ignored until a saver broadcast arrives.
            savingFileName = filename;

            ContextCompat.startForegroundService(this, intent);
            }
        }

//------------------------------------------------------------------------------

    // Posts a broadcast with the current status of an item in the cache map.
    //
    private void broadcastStatus(String key, CacheItem.Status status)
        {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.STATUS_CHANGE");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.miritix.phillcollins.extra.STATUS", status.name());

        broadcastIntent.putExtra("com.miritix.phillcollins.extra.FILE", key);

        localBroadcastManager.sendBroadcast(broadcastIntent);
        }

//------------------------------------------------------------------------------

    // Notify everyone that the cache item is downloading
    //
    private void broadcastDownloading(String key, String path)
        {
        Intent downloadingIntent = new Intent();

        downloadingIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.DOWNLOADING");

        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadingIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", key);

        downloadingIntent.putExtra("com.miritix.phillcollins.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(downloadingIntent);
        }

//------------------------------------------------------------------------------

    private void addPendingDownload(String key)
        {
        if (pendingDownloads == null)
            {
            pendingDownloads = new ArraySet<>();
            }

        pendingDownloads.add(key);
        }

//------------------------------------------------------------------------------

    // Notify everyone that an error occurred
    //
    final void broadcastError()
        {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.ERROR");

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.miritix.phillcollins.extra.FILE", "");

        localBroadcastManager.sendBroadcast(errorIntent);
        }

//------------------------------------------------------------------------------

    final boolean isDownloadPending(final String key)
        {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
        }

//------------------------------------------------------------------------------

    // Notify everyone that an error occurred, with a message
    //
    final void broadcastErrorMessage(String filename, String message)
        {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.ERROR");

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.miritix.phillcollins.extra.ERROR_MESSAGE", message);

        errorIntent.putExtra("com.miritix.phillcollins.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(errorIntent);
        }

//------------------------------------------------------------------------------

    // Notify everyone that the cached file was deleted
    //
    final void broadcastDeleted(String key, String path)
        {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.DELETED");

        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        deletedIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", key);

        deletedIntent.putExtra("com.miritix.phillcollins.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(deletedIntent);
        }

//------------------------------------------------------------------------------

    // Notify everyone that the cache file was loaded
    //
    final void broadcastLoaded(String filename)
        {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.LOADED");

        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntent.putExtra("com.miritix.phillcollins.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(loadedIntent);
        }

//------------------------------------------------------------------------------

    // Notify everyone that loading or saving the cache file was cancelled
    //
    final void broadcastCancelled(String filename)
        {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.CANCELLED");

        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        cancelledIntent.putExtra("com.miritix.phillcollins.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(cancelledIntent);
        }

//------------------------------------------------------------------------------

    // Notify everyone that the cache file was saved
    //
    private void broadcastSaved(String filename)
        {
        Intent savedIntent = new Intent();

        savedIntent.setAction("com.miritix.phillcollins.AudioCache.broadcast.SAVED");

        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra("com.miritix.phillcollins.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(savedIntent);
        }

//------------------------------------------------------------------------------

    // Switches to the cache for the given file name,
    // saving the current cache first if it has a file name
    //
    public final void selectCache(final String filename)
        {
        // filename must not be null; a null argument throws here.
        if (filename.length() > 0)
            {
            if (cache != null)
                {
                if (filename.equals(currentFileName))
                // The filename is the same as what's in memory, just return
                    {
                    return;
                    }

                // With no current file name, the unsaved in-memory entries are merged into the
                // selected file's map instead of being saved under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0)
                // No file name yet, so keep the in-memory data in the new cache
                    {
                    switchCacheFileName(filename, true);

                    return;
                    }

                // The filename has changed, save the old file before
                // switching to the new one.
                //
                saveCurrentCache();
                }

            // This is also reached when cache is null. With merge false, no in-memory data is
            // carried over.
            switchCacheFileName(filename, false);
            }
        }

//------------------------------------------------------------------------------

    public final CacheItem getCacheItem(final String key)
        {
        if (cache != null)
            {
            return cache.getItem(key);
            }

        // Didn't have a map, so return an empty item
        //
        return CacheItem.empty();
        }

//------------------------------------------------------------------------------

    public final boolean isTracked(String key)
        {
        if (cache != null)
            {
            return cache.contains(key);
            }

        return false;
        }

//------------------------------------------------------------------------------

    public final boolean isCached(String key)
        {
        if (cache != null)
            {
            return cache.isCached(key);
            }

        return false;
        }

//------------------------------------------------------------------------------

    // Get the full path of the cached copy of the key's content
    //
    public final String getCachePath(String key)
        {
        if (cache != null)
            {
            return cache.getPath(key);
            }

        return "";
        }

//------------------------------------------------------------------------------

    // Get the file name of the cached copy of the key's content
    //
    public final String getCacheFileName(String key)
        {
        if (cache != null)
            {
            return cache.getFileName(key);
            }

        return "";
        }

//------------------------------------------------------------------------------

    // Uses the cached file if it exists, otherwise starts a download
    //
    public final boolean downloadFile(String key)
        {
        return enqueueDownload(key, false, false, null);
        }

//------------------------------------------------------------------------------

    // Tells the FileDownloader to stop a queued or running download
    //
    public final void cancelDownload(String key)
        {
        if (cache != null && key != null && key.length() > 0)
            {
            CacheItem.Status status = cache.getStatus(key);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                {
                Intent fileDownloadCancelIntent =
                        new Intent("com.miritix.phillcollins.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);

                fileDownloadCancelIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", key);

                fileDownloadCancelIntent.putExtra("com.miritix.phillcollins.extra.TIMESTAMP", System.currentTimeMillis());

                fileDownloadCancelIntent.putExtra("com.miritix.phillcollins.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(fileDownloadCancelIntent);
                }
            }
        }

//------------------------------------------------------------------------------

    // Deletes the cached file for the key and resets its cache item
    //
    public final boolean deleteCache(final String key)
        {
        // Ignore if cache doesn't exist,
        // if the key is invalid,
        // or if the item isn't cached
        //
        if (cache == null ||
            key == null || key.length() == 0 ||
            ! cache.isCached(key))
            {
            return false;
            }

        final String path = cache.getPath(key);

        if (path != null && path.length() > 0)
            {
            if (new File(path).exists())
                {
                // Start file deletion on background thread
                //
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                    @Override
                    public final void onDeleteFinished(boolean deleted)
                        {
                        // The callback writes to whichever map is current when the delete
                        // finishes. If the cache was switched while deleting, a different map is
                        // updated; once the service is destroyed there is none.
                        if (deleted)
                            {
                            // Allow the item to be downloaded again
                            //
                            if (cache != null)
                                {
                                cache.setComplete(key, false);

                                cache.setStatus(key, CacheItem.Status.READY);
                                }

                            broadcastDeleted(key, path);
                            }
                        else
                            {
                            // Broadcast that there was an error deleting the file
                            //
                            broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
            else
                {
                // Mark the item as incomplete and ready
                //
                cache.setComplete(key, false);

                cache.setStatus(key, CacheItem.Status.READY);
                }
            }

        // true is returned as soon as a delete has started, or when no path is stored; the result
        // of the background delete is not reflected.
        return true;
        }

//------------------------------------------------------------------------------

    // Loads another cache file to be merged into the current cache,
    // then deleted.
    //
    public final void mergeCache(final String filename)
        {
        // filename must not be null; a null argument throws here.
        if (filename.length() > 0)
            {
            // A file that was not found before is never merged again, because the not-found mark
            // is stored in preferences and is never cleared here.
            if (! isMarkedNotFound(this, filename))
            // Only try and merge a valid cache name.
            // If it couldn't be found before, there's a
            // good chance it won't work
                {
                if (! filename.equals(currentFileName))
                // Only try and merge files that aren't currently loaded.
                    {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.miritix.phillcollins.extra.FILENAME", filename);

                    intent.putExtra("com.miritix.phillcollins.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                    }
                }
            }
        }

//------------------------------------------------------------------------------

    // Return an instance of ServiceBinder to clients.
    //
    @Override
    public IBinder onBind(Intent intent)
        {
        // A new binder is returned for each bind request.
        return new ServiceBinder<>(this);
        }

//------------------------------------------------------------------------------

    // Service events
    //
    @Override
    public void onCreate()
        {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            // The notification channel is low importance with no lights, vibration or badge, and
            // is hidden on the lock screen. It is created on every onCreate; creating it again is
            // harmless.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
            }

        // The cache field is built at construction without a status listener, so the listener is
        // attached here whether or not a new map was made; AudioCacheMap.EMPTY is replaced rather
        // than written to.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            // Create a new cache listened to by the cacheListener
            {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            }

        cache.statusListener = broadcastListener;

        if (downloaderReceiver == null)
            {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.miritix.phillcollins.FileDownloader.broadcast.DOWNLOADED");

            broadcastIntentFilter.addAction("com.miritix.phillcollins.FileDownloader.broadcast.DOWNLOADING");

            broadcastIntentFilter.addAction("com.miritix.phillcollins.FileDownloader.broadcast.PROGRESS");

            broadcastIntentFilter.addAction("com.miritix.phillcollins.FileDownloader.broadcast.CANCELLED");

            broadcastIntentFilter.addAction("com.miritix.phillcollins.FileDownloader.broadcast.ERROR");

            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    broadcastIntentFilter);
                }
            }

        if (saverReceiver == null)
            {
            IntentFilter saveIntentFilter =
                new IntentFilter("com.miritix.phillcollins.AudioCacheSaver.broadcast.SAVED");

            saveIntentFilter.addAction("com.miritix.phillcollins.AudioCacheSaver.broadcast.CANCELLED");

            saveIntentFilter.addAction("com.miritix.phillcollins.AudioCacheSaver.broadcast.ERROR");

            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
                {
                localBroadcastManager.registerReceiver(
                    saverReceiver,
                    saveIntentFilter);

                // The saving and loading names are reset when the receivers are registered, since
                // a broadcast for an earlier name could never arrive once the receiver was gone.
                savingFileName = "";
                }
            }

        if (loaderReceiver == null)
            {
            IntentFilter loadIntentFilter =
                new IntentFilter("com.miritix.phillcollins.AudioCacheLoader.broadcast.LOADED");

            loadIntentFilter.addAction("com.miritix.phillcollins.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            loadIntentFilter.addAction("com.miritix.phillcollins.AudioCacheLoader.broadcast.CANCELLED");

            loadIntentFilter.addAction("com.miritix.phillcollins.AudioCacheLoader.broadcast.ERROR");

            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
                {
                localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    loadIntentFilter);

                loadingFileName = "";
                }
            }

        if (updaterReceiver == null)
            {
            IntentFilter updateIntentFilter =
                new IntentFilter("com.miritix.phillcollins.AudioCacheUpdater.broadcast.SAVED");

            updateIntentFilter.addAction("com.miritix.phillcollins.AudioCacheUpdater.broadcast.CANCELLED");

            updateIntentFilter.addAction("com.miritix.phillcollins.AudioCacheUpdater.broadcast.ERROR");

            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                {
                localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    updateIntentFilter);
                }
            }
        }

//------------------------------------------------------------------------------

    private void showForegroundNotification(Notification note)
        {
        // Each call increments activeDownloads. The receivers decrement it and stop the foreground
        // notification when it reaches 0.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, note);
        }

//------------------------------------------------------------------------------

    private NotificationCompat.Builder getNotificationBuilder()
        {
        if (notificationBuilder == null)
            {
            // The builder is created once and reused, so the progress notifications keep the same
            // title and settings. setOnlyAlertOnce stops each progress update from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            }

        return notificationBuilder;
        }

//------------------------------------------------------------------------------

    @Override
    public void onTaskRemoved(Intent rootIntent)
        {
        super.onTaskRemoved(rootIntent);
        }

//------------------------------------------------------------------------------

    // Called when the service is terminating
    //
    @Override
    public void onDestroy()
        {
        if (downloaderReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
            }

        if (saverReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFileName = "";
            }

        if (loaderReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";
            }

        if (updaterReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
            }

        // Store any changes in the cache map before dropping it
        //
        saveIfChanged();

        // Detach this service's listeners; the map may
        // still be referenced in cacheMaps
        //
        if (cache != null)
            {
            cache.statusListener = null;

            cache.deleteListener = null;
            }

        // The map itself may still be kept in the static cacheMaps for a later service instance.
        // switchCacheFileName then reattaches the listeners.
        cache = null;

        super.onDestroy();
        }

//------------------------------------------------------------------------------

    @Override
    public boolean onUnbind(Intent intent)
        {
        // Returning true asks the platform to call onRebind for later binds rather than onBind.
        return true;
        }

//------------------------------------------------------------------------------

    @Override
    public void onLowMemory()
        {
        super.onLowMemory();
        }

//------------------------------------------------------------------------------

    // Respond to a command to start the service
    //
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
        {
        // intent and action must not be null. A restart with a null intent does not happen because
        // START_NOT_STICKY is returned.
        String action = intent.getAction();

        if (action.equals("com.miritix.phillcollins.AudioCache.action.START"))
            {
            // Nothing more to do when just starting
            }

        else if (action.equals("com.miritix.phillcollins.AudioCache.action.SAVE_CACHE"))
            {
            String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

            if (filename == null || filename.length() == 0)
            // No file name given, use the current one
                {
                if (currentFileName != null && currentFileName.length() > 0)
                    {
                    // If both the extra and currentFileName are empty, filename is left empty and
                    // startSaver ignores it.
                    filename = currentFileName;
                    }
                }

            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.miritix.phillcollins.extra.ONLY_IF_CHANGED", false);

            if (! onlyIfChanged || hasUnsavedChanges())
            // Save if there are changes or if changes don't matter
                {
                saveCache(filename);
                }
            }

        else if (action.equals("com.miritix.phillcollins.AudioCache.action.LOAD_CACHE"))
            {
            String filename = intent.getStringExtra("com.miritix.phillcollins.extra.FILENAME");

            if (filename == null || filename.length() == 0)
            // No file name given, use the current one
                {
                if (currentFileName != null && currentFileName.length() > 0)
                    {
                    filename = currentFileName;
                    }
                }

            // With no usable name, loadCache does nothing.
            loadCache(filename);
            }

        else if (action.equals("com.miritix.phillcollins.AudioCache.action.SET_ITEM"))
            {
            }

        else if (action.equals("com.miritix.phillcollins.AudioCache.action.DOWNLOAD"))
            {
            String uri = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.miritix.phillcollins.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.miritix.phillcollins.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.phillcollins.extra.AUTOPLAY_INTENT");

            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
            }

        else if (action.equals("com.miritix.phillcollins.AudioCache.action.DELETE"))
            {
            String uri = intent.getStringExtra("com.miritix.phillcollins.extra.FROM_URI");

            deleteCache(uri);
            }

        // A service killed by the platform is not restarted. Any state held only in memory is
        // lost.
        return START_NOT_STICKY;
        }

}

//------------------------------------------------------------------------------
