package com.miritix.phillcollins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * Test side: does, under Robolectric, the part of the Android system that the app relies on and that
 * Robolectric leaves out, and no more. It delivers what the app starts with startService or
 * startForegroundService to the real service classes (one instance a class, destroyed once it stops
 * itself), answers bindService with the real service's binder, answers MediaPlayer and
 * MediaMetadataRetriever from the real audio files, and grants the permissions a user would.
 * Robolectric records each bindService as a start too, so a bind intent reaches onStartCommand here;
 * the app's bind intents carry START actions that its services take as nothing to do.
 */
final class Host {

    /** What MediaPlayer reports for a source whose length can't be read, such as a live stream. */
    static final int UNKNOWN_LENGTH_MILLIS = 60000;

    /**
     * One controller per service class, kept from first use until the service is destroyed.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the latest start id delivered to each started service class, or -1 once the class is
     * bound.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static final Map<DataSource, MediaInfo> media = new HashMap<>();
    /**
     * Maps a start offset within the package file to an asset path. Distinct assets sit at
     * distinct offsets, which is what lets an offset name its asset.
     */
    private static final Map<Long, String> assetOffsets = new HashMap<>();
    /**
     * Shared by all services and not reset by install. Ids only have to differ, since stopFinished
     * compares them for equality.
     */
    private static int startId;

    private Host() {
    }

    /** Prepares the device: media answers for every packaged asset, and the user's permissions. */
    static void install() {
        // A new test is a new boot: services left by the last one end, and the process-wide local
        // broadcast manager (a support-library singleton Robolectric does not reset) starts empty.
        for (ServiceController<? extends Service> controller : services.values()) {
            // Destroyed before the map is cleared, so each leftover service gets its onDestroy.
            controller.destroy();
        }
        services.clear();
        try {
            // If this fails, install fails for every test, rather than letting registered
            // receivers carry into the next test.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        lastStartIds.clear();
        media.clear();
        assetOffsets.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric's own media store is the scoped one (it refuses _data and throws when a delete
        // matches nothing); an app targeting 28 gets the legacy one on a device. Left unanswered, the
        // resolver records what the app inserts, as that store would take it.
        ShadowContentResolver.registerProviderInternal("media", null);
        // An asset is opened as the app's package file at an offset: the offset tells the asset.
        DataSource.setFileDescriptorTransform((fd, offset) ->
                assetOffsets.containsKey(offset) ? "asset:" + assetOffsets.get(offset) : fd + "@" + offset);
        // Must follow setFileDescriptorTransform: the asset sources registered here are built
        // through it, so they equal the ones the app's players build later.
        try {
            registerAssets(app.getAssets(), "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Any unregistered source, such as a live stream URL, prepares with the unknown length and
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> media.getOrDefault(source, new MediaInfo(UNKNOWN_LENGTH_MILLIS, 0)));
    }

    private static void registerAssets(AssetManager assets, String dir) throws IOException {
        // Names without a dot are walked as folders. Other files that are not mp3 are ignored.
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            if (name.endsWith(".mp3")) {
                // The bytes come from open, so tags and length are read from the content. The key
                // comes from openFd, because that is where the app opens it.
                byte[] data;
                try (InputStream in = assets.open(path)) {
                    data = in.readAllBytes();
                }
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    assetOffsets.put(afd.getStartOffset(), path);
                    register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength()), data);
                }
            } else if (!name.contains(".")) {
                registerAssets(assets, path);
            }
        }
    }

    /** A remote file as the device would find it at the url: its length and tags. */
    static void serve(String url, File file) throws IOException {
        register(DataSource.toDataSource(url), Files.readAllBytes(file.toPath()));
    }

    private static void register(DataSource source, byte[] mp3) {
        media.put(source, new MediaInfo(durationMillis(mp3), 0));
        tag(source, mp3, "TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
        tag(source, mp3, "TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tag(source, mp3, "TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tag(source, mp3, "TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
        // v2.3 keeps the year in TYER and v2.4 keeps it in TDRC; both feed the same key.
        tag(source, mp3, "TDRC", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static int id3Size(byte[] mp3) {
        if (mp3.length < 10 || mp3[0] != 'I' || mp3[1] != 'D' || mp3[2] != '3') {
            return 0;
        }
        // ID3v2 size is four 7-bit bytes after the 10-byte header, and the result includes that
        // header. Example: size bytes 00 00 02 01 give 2 << 7 | 1 = 257, so the audio starts at
        // 267.
        return 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
    }

    /** Length from the first MPEG-1 layer III frame's bitrate and the audio's size. */
    private static int durationMillis(byte[] mp3) {
        // Scanning starts after the tag, so tag bytes are never taken for a frame header.
        int start = id3Size(mp3);
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        for (int i = start; i + 2 < mp3.length; i++) {
            // Frame sync is eleven set bits: all of the first byte and the top three of the
            // second.
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe0) == 0xe0) {
                int index = (mp3[i + 2] >> 4) & 0x0f;
                // Index 0 and index 15 have no rate in the table. They are passed over and the
                // scan moves on.
                if (index > 0 && index < kbps.length) {
                    // kbps equals bits per millisecond. Example: 1,600,000 bytes from the frame on
                    // at 128 kbps give 1,600,000 × 8 / 128 = 100,000 ms. Everything after the
                    // frame counts at that one rate.
                    return (int) ((mp3.length - i) * 8L / kbps[index]);
                }
            }
        }
        // When no frame is found, the length is reported like a stream whose length can't be read.
        return UNKNOWN_LENGTH_MILLIS;
    }

    /** Reads one ID3v2.3/2.4 text frame, as the device's retriever would, and registers it. */
    private static void tag(DataSource source, byte[] mp3, String frameId, int key) {
        int end = id3Size(mp3);
        // Byte 3 is the major version. Only version 4 makes frame sizes syncsafe.
        boolean v4 = end > 0 && mp3[3] == 4;
        for (int i = 10; i + 10 <= end; ) {
            String id = new String(mp3, i, 4, StandardCharsets.ISO_8859_1);
            int size = v4
                    ? (mp3[i + 4] & 0x7f) << 21 | (mp3[i + 5] & 0x7f) << 14 | (mp3[i + 6] & 0x7f) << 7 | (mp3[i + 7] & 0x7f)
                    : (mp3[i + 4] & 0xff) << 24 | (mp3[i + 5] & 0xff) << 16 | (mp3[i + 6] & 0xff) << 8 | (mp3[i + 7] & 0xff);
            // A zero size or a NUL id marks the padding after the last frame, so the wanted frame
            // is absent.
            if (size <= 0 || id.charAt(0) == 0) {
                return;
            }
            if (id.equals(frameId)) {
                int encoding = mp3[i + 10];
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // The first body byte is the text encoding; the remaining size - 1 bytes are the
                // text.
                text.write(mp3, i + 11, size - 1);
                // UTF_16 honours the byte-order mark that encoding 1 carries.
                String value = new String(text.toByteArray(), encoding == 1 ? StandardCharsets.UTF_16
                        : encoding == 2 ? StandardCharsets.UTF_16BE
                        : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                // Terminating and separating NULs are dropped.
                ShadowMediaMetadataRetriever.addMetadata(source, key, value.replace("\0", "").trim());
                return;
            }
            // The next frame starts after 10 header bytes plus this frame's body.
            i += 10 + size;
        }
    }

    /** Answers bindService for the service class (with any of these actions; null for none) with its binder. */
    static void answerBinds(Class<? extends Service> serviceClass, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(serviceClass);
        ComponentName name = new ComponentName(app, serviceClass);
        // One binder, taken from an intent with no action, answers every listed action.
        android.os.IBinder binder = service.onBind(new Intent(app, serviceClass));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), name, binder);
        }
        lastStartIds.put(serviceClass, -1); // bound: not destroyed when it stops itself
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // The service is only created here; its starts arrive through deliver.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every started service and runs the main looper until neither has work left. */
    static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        // A start made while the looper runs is delivered in the next round. After 100 rounds this
        // returns anyway, so services that keep starting each other cannot hang a test.
        for (int round = 0; round < 100; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Runs after the looper, so stopSelf calls made by the work just run are seen in this
            // round.
            stopFinished();
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Idles until the condition holds, giving background threads (downloads, workers) time to run. */
    static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Pending starts and posted work run before the first check.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            try {
                // Real sleep: downloads and workers run on their own threads, which idling the
                // looper does not advance.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private static void deliver(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) serviceClass);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            // Incremented for every delivery, bound or not, so each start gets a fresh id.
            startId++;
            // A bound service keeps -1, which stopFinished reads as never destroy.
            if (!Integer.valueOf(-1).equals(lastStartIds.get(serviceClass))) {
                lastStartIds.put(serviceClass, startId);
            }
            controller.withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys each unbound service that stopped itself for its latest start, as the system does. */
    private static void stopFinished() {
        // Removing the entry makes the next start build a new instance.
        services.entrySet().removeIf(entry -> {
            Integer last = lastStartIds.get(entry.getKey());
            ShadowService shadow = shadowOf(entry.getValue().get());
            // Kept when never started, bound, not stopped, or stopped with an earlier start's id.
            // A stop id of zero or less counts as a plain stopSelf. Example: after starts 3 then
            // 5, stopSelf(3) keeps the service and stopSelf(5) destroys it.
            if (last == null || last == -1 || !shadow.isStoppedBySelf()
                    || (shadow.getStopSelfId() > 0 && shadow.getStopSelfId() != last)) {
                return false;
            }
            entry.getValue().destroy();
            lastStartIds.remove(entry.getKey());
            return true;
        });
    }
}
