/*
 * Drives AudioCacheService through the intents the screens send (DOWNLOAD, DELETE, SAVE_CACHE and
 * LOAD_CACHE) and through its bound methods, with downloads served by a local media server. setUp
 * starts a new server and clears both cache names from the static storage that putCache and
 * getCache share, so no map carries over from another test. connect repeats a screen's startup:
 * selectCache for the shared map, mergeCache for the screen's own file, then Host.idle. Downloads
 * and file work finish after the calls return, so tests wait on an item's status or on a file
 * before asserting.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService's jobs as the screens start them, with its helpers run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The shared map the screens select, and one screen's own file that mergeCache folds into it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String SCREEN_CACHE_FILE = "Audio540684_cache.dat";

    private MediaServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        Host.install();
        // Each track's address comes from server.url, so the tests do not depend on the port.
        server = MediaServer.start(0, new File("stubs/server/media"));
        app = RuntimeEnvironment.getApplication();
        // A new process holds no cache maps.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService.putCache(SCREEN_CACHE_FILE, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The cache service as a screen has it once connected: its cache selected, its own merged. */
    private AudioCacheService connect() {
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.selectCache(CACHE_FILE);
        service.mergeCache(SCREEN_CACHE_FILE);
        Host.idle();
        return service;
    }

    /**
     * An explicit intent with the action prefix the service reads; FROM_URI carries the item's key
     * and is left out for actions that take none.
     */
    private void start(String action, String uri) {
        Intent intent = new Intent("com.miritix.phillcollins.AudioCache.action." + action, null,
                app, AudioCacheService.class);
        if (uri != null) {
            intent.putExtra("com.miritix.phillcollins.extra.FROM_URI", uri);
        }
        app.startService(intent);
    }

    /**
     * Reads the item again on each check, since the service replaces statuses as the job moves on.
     */
    private static void awaitStatus(AudioCacheService service, String key, CacheItem.Status status) {
        Host.until(() -> service.getCacheItem(key).status == status, 10000);
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws IOException {
        AudioCacheService service = connect();
        // The cache key is the track's full URL.
        String key = server.url("remote_track.mp3");

        start("DOWNLOAD", key);
        awaitStatus(service, key, CacheItem.Status.DOWNLOADED);

        // complete is set only once the whole file is in the cache, and its bytes must match the
        // served file exactly.
        assertTrue(service.getCacheItem(key).complete);
        File file = new File(service.getCachePath(key));
        // Downloads land directly in the cache directory, not in a subfolder.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/remote_track.mp3").toPath()),
                Files.readAllBytes(file.toPath()));

        // Asked again, the file is found in the cache: no download, and the notification stays gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        start("DOWNLOAD", key);
        Host.idle();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", key);
        Host.until(() -> !service.isCached(key), 5000);
        assertFalse(file.exists());
        // Deleting resets the item to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInError() {
        AudioCacheService service = connect();
        // 7.html answers with an HTML page instead of audio, and missing.mp3 has no file behind
        // it.
        String html = server.url("7.html");
        String missing = server.url("missing.mp3");

        // Both are started back to back, and each must end in ERROR on its own.
        start("DOWNLOAD", html);
        start("DOWNLOAD", missing);
        awaitStatus(service, html, CacheItem.Status.ERROR);
        awaitStatus(service, missing, CacheItem.Status.ERROR);

        assertFalse(service.getCacheItem(html).complete);
        // Neither failure may leave a partial file in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() {
        AudioCacheService service = connect();
        // live never ends, so its download stays DOWNLOADING until it is cancelled.
        String live = server.url("live");
        String track = server.url("remote_track.mp3");

        start("DOWNLOAD", live);
        awaitStatus(service, live, CacheItem.Status.DOWNLOADING);
        // One download runs at a time, so this one waits behind the endless stream.
        start("DOWNLOAD", track);
        Host.idle();
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(track).status);

        // The queued download is cancelled first, while live still runs, then the running one.
        service.cancelDownload(track);
        awaitStatus(service, track, CacheItem.Status.CANCELLED);
        service.cancelDownload(live);
        awaitStatus(service, live, CacheItem.Status.CANCELLED);

        // Cancelling also removes the bytes live had already written.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void savedItemsAreLoadedByANewService() {
        AudioCacheService service = connect();
        // These entries exist only in memory until SAVE_CACHE writes the map to the app's files
        // directory as CACHE_FILE.
        service.updateCacheItem("http://example.invalid/a.mp3", 1234, CacheItem.Status.PAUSED);
        service.setCacheComplete("http://example.invalid/b.mp3", true);

        start("SAVE_CACHE", null);
        File cacheFile = app.getFileStreamPath(CACHE_FILE);
        Host.until(cacheFile::exists, 5000);
        // The old service is stopped and its map is cleared from the static storage, so the map
        // read next can only come from the file.
        service.stopSelf();
        Host.idle();
        AudioCacheService.putCache(CACHE_FILE, null);

        Intent load = new Intent("com.miritix.phillcollins.AudioCache.action.LOAD_CACHE", null,
                app, AudioCacheService.class);
        // FILENAME names the file to read, and the map read from it appears under that name in
        // getCache.
        app.startService(load.putExtra("com.miritix.phillcollins.extra.FILENAME", CACHE_FILE));
        Host.until(() -> AudioCacheService.getCache(CACHE_FILE) != null, 5000);
        AudioCacheService newService = Host.service(AudioCacheService.class);
        // A new instance shows that the entries came through the file, not from the old service.
        assertNotSame(service, newService);
        newService.selectCache(CACHE_FILE);

        assertEquals(CacheItem.Status.PAUSED, newService.getCacheItem("http://example.invalid/a.mp3").status);
        assertEquals(1234, newService.getCacheItem("http://example.invalid/a.mp3").length);
        assertTrue(newService.getCacheItem("http://example.invalid/b.mp3").complete);
    }

    @Test
    public void selectingACacheKeepsTheEntriesMadeBefore() throws Exception {
        // A file of its own: the service a test before left may still save the shared one.
        String cacheFile = "selected_cache.dat";
        // Written directly by a map, before any service holds it.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setStatus("http://example.invalid/saved.mp3", CacheItem.Status.STOPPED);
        saved.save(app.getFileStreamPath(cacheFile));
        AudioCacheService service = Host.service(AudioCacheService.class);
        // This entry is made before any cache is selected.
        service.setCacheStatus("http://example.invalid/unsaved.mp3", CacheItem.Status.PAUSED);

        // The saved entry appears only after the file is read, hence the wait; the earlier entry
        // must survive the selection.
        service.selectCache(cacheFile);
        awaitStatus(service, "http://example.invalid/saved.mp3", CacheItem.Status.STOPPED);

        assertEquals(CacheItem.Status.PAUSED, service.getCacheItem("http://example.invalid/unsaved.mp3").status);
    }

    @Test
    public void mergeCacheMergesTheScreensCacheFileAndDeletesIt() throws Exception {
        // The screen's file is written first, as a screen would leave it.
        File screenFile = app.getFileStreamPath(SCREEN_CACHE_FILE);
        AudioCacheMap screenMap = new AudioCacheMap(8, null);
        screenMap.setStatus("http://example.invalid/old.mp3", CacheItem.Status.STOPPED);
        screenMap.save(screenFile);

        AudioCacheService service = Host.service(AudioCacheService.class);
        service.selectCache(CACHE_FILE);
        service.setCacheStatus("http://example.invalid/new.mp3", CacheItem.Status.PAUSED);
        // The screen's file is read into the selected map and then deleted; the wait ends on that
        // deletion.
        service.mergeCache(SCREEN_CACHE_FILE);
        Host.until(() -> !screenFile.exists(), 5000);

        assertEquals(CacheItem.Status.STOPPED, service.getCacheItem("http://example.invalid/old.mp3").status);
        assertEquals(CacheItem.Status.PAUSED, service.getCacheItem("http://example.invalid/new.mp3").status);
        // The merged entry is also in the static map stored under CACHE_FILE, the map
        // SetRingtoneService looks up.
        assertTrue(AudioCacheService.getCache(CACHE_FILE).contains("http://example.invalid/old.mp3"));
    }
}
