package com.miritix.phillcollins;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the system ringtone, notification sound or alarm sound. The track is copied to
 * external storage's Ringtones, Notifications or Alarms folder and added to the media store, and
 * RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.miritix.phillcollins.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The extras are the AudioItem, the playlist folder of packaged tracks, and the type: 1
     * ringtone, 2 notification, 4 alarm (as RingtoneManager).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // This stays ERROR when setSound returns false or throws, and a broadcast goes out either
        // way.
        String result = "ERROR";
        try {
            if (setSound(item, folder, type)) {
                result = "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // Receivers listen for PREFIX + "RINGTONE_SET" or PREFIX + "ERROR". Being local, the
        // broadcast reaches this process only.
        final Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** False when the media store does not take the copy. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm is treated as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored. A folder that still does not exist shows up as an IOException
        // when the copy is opened for writing.
        dir.mkdirs();
        // The copy is named after the URI's last path segment, so setting the same track again
        // writes to the same file.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        final String path = file.getAbsolutePath();
        // The track is opened before the old row is deleted, so an open that throws leaves the
        // earlier sound in place.
        final InputStream in = open(item, folder);

        // A row left by an earlier copy is removed before the file is written, so the sound is
        // listed once (the media store deletes a removed row's file).
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        copy(in, file);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The guess goes by the file extension only and gives null for an extension it does not
        // know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        values.put(column, true);
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values);
        if (uri == null) {
            return false;
        }
        // This is reached only after a successful insert. The same type picks both the folder and
        // the default being set.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * The packaged asset from its playlist folder, else the downloaded copy when there is one,
     * else the remote file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset lies at the top of the assets.
            return getAssets().open(folder != null && !"".equals(folder) ?
                    folder + "/" + item.uri : item.uri);
        }
        // Both screens keep their downloads in this cache.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // getCache gives null while no cache map is held in this process, and the remote file is
        // read instead.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing the input also closes the asset, cached file or network stream that open()
            // returned.
            in.close();
            out.close();
        }
    }
}
