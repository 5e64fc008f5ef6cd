/*
 * Runs SetRingtoneService end to end under Robolectric: each test starts the service with an
 * AudioItem, a folder and a RingtoneManager type, waits for its local broadcast, then checks the
 * broadcasts received, the bytes copied into public storage, the MediaStore insert and the default
 * ringtone. The receiver registered in setUp records the RINGTONE_SET and ERROR actions in arrival
 * order, and set waits for that list to grow by one, so calls run one after another. One test uses
 * a packaged asset; the other uses a local MediaServer and a prefilled AudioCacheMap to cover a
 * download, a cached copy of a track the server lacks, and a track that cannot be read at all.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mediaserver.MediaServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra and action names are this prefix plus a suffix; they must match the names the
     * service uses for the intent and the broadcasts to reach each other.
     */
    private static final String PREFIX = "com.miritix.phillcollins.SetRingtoneService.";
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent with no categories still matches this filter; adding CATEGORY_DEFAULT only
        // lets intents that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens' setAsRingtone does, and waits for its answer. */
    private void set(AudioItem item, String folder, int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The expected count is taken before startService, so an answer that arrives at once is
        // still counted; Host.until then waits for it, bounded by 5000.
        final int answers = broadcasts.size() + 1;
        app.startService(intent);
        Host.until(() -> broadcasts.size() == answers, 5000);
    }

    /**
     * The service's copy is expected in the shared public directory for the type, e.g.
     * DIRECTORY_RINGTONES for TYPE_RINGTONE.
     */
    private static File publicFile(String directory, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    @Test
    public void setsAPackagedTrackAsTheRingtone() throws IOException {
        set(new AudioItem("track_01.mp3", "First Tone", "", AudioItem.Source.ASSET),
                "Audio540684/playlist_0", RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), broadcasts);
        final File copy = publicFile(Environment.DIRECTORY_RINGTONES, "track_01.mp3");
        // The copy must equal the asset byte for byte; the asset is found by joining the folder
        // argument and the item's file name.
        try (InputStream in = app.getAssets().open("Audio540684/playlist_0/track_01.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The first MediaStore insert must register the copy by its absolute path and flag it as a
        // ringtone.
        final ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements()
                .get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The trailing row id is stripped, since it depends on the insert, leaving the external
        // audio content URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                        .toString().replaceFirst("/\\d+$", ""));
    }

    @Test
    public void copiesTheRemoteOrDownloadedFileAndReportsAnUnreadableTrack() throws IOException {
        final File media = new File("stubs/server/media");
        final MediaServer server = MediaServer.start(0, media);
        // A track the server no longer has, whose downloaded copy is in the screens' cache.
        final String gone = server.url("gone.mp3");
        // The entry maps the vanished URL to a file name and marks it complete, and live.mp3's
        // bytes are put at that path, so the cached file is the only source for that track.
        final AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setFileName(gone, "gone.mp3");
        cache.setComplete(gone, true);
        final File cached = new File(cache.getPath(gone));
        cached.getParentFile().mkdirs();
        Files.copy(new File(media, "live.mp3").toPath(), cached.toPath());
        // The map is given to AudioCacheService under audio_cache.dat and reset to null in the
        // finally block, even if a call fails.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            set(new AudioItem(server.url("remote_track.mp3"), "Remote Track", "", AudioItem.Source.URL),
                    null, RingtoneManager.TYPE_ALARM);
            set(new AudioItem(gone, "Gone", "", AudioItem.Source.URL), null, RingtoneManager.TYPE_NOTIFICATION);
            set(new AudioItem(server.url("missing.mp3"), "Missing", "", AudioItem.Source.URL),
                    null, RingtoneManager.TYPE_RINGTONE);
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
            server.close();
        }

        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "ERROR"),
                broadcasts);
        assertArrayEquals(Files.readAllBytes(new File(media, "remote_track.mp3").toPath()),
                Files.readAllBytes(publicFile(Environment.DIRECTORY_ALARMS, "remote_track.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(cached.toPath()),
                Files.readAllBytes(publicFile(Environment.DIRECTORY_NOTIFICATIONS, "gone.mp3").toPath()));
        // The only TYPE_RINGTONE request was the missing track, so after its ERROR no default
        // ringtone is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
