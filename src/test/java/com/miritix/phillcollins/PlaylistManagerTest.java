/*
 * Starts the two playlist manager services the way their screens do and waits for the local
 * broadcasts they send. Each test resets Host, starts a MediaServer, clears both managers' static
 * current playlists and registers one receiver for every broadcast of both managers; received
 * collects them in order. Host.idle and Host.until deliver each started intent to the real service
 * and run its work. The proxy properties a test sets are process-wide, so tearDown clears them.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL as the screens start them. The shipped
 * Audio540693 arrays name http://localhost:8085/; the device's network reaches that address through
 * an HTTP proxy on the test's own port (the media server, or a server that never answers).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefix of the Audio540693 manager; the extra prefix below is shared by
     * both managers.
     */
    private static final String PREFIX = "com.miritix.phillcollins.Audio540693.PlaylistManager.";
    private static final String EXTRA = "com.miritix.phillcollins.PlaylistManager.extra.";
    /**
     * The file EXPAND saves into and LOAD reads back.
     */
    private static final String FILE = "Audio540693_playlist.json";

    private Application app;
    private MediaServer server;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(0, new File("stubs/server/media"));
        // The current playlist is static and would otherwise carry over from a previous test.
        Audio540684_PlaylistManager.setCurrentPlaylist(null);
        Audio540693_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {PREFIX, "com.miritix.phillcollins.Audio540684.PlaylistManager."}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // With the default category in the filter, broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Host.install reset the LocalBroadcastManager singleton, so this receiver is the only one
        // and must be registered anew for each test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.close();
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Waits for the manager's broadcast and returns it. */
    private Intent await(String prefix, String broadcast) {
        String action = prefix + "broadcast." + broadcast;
        // Polls for up to ten seconds, idling the looper and delivering started services between
        // checks.
        Host.until(() -> received.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        Intent intent = received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        // Drops every broadcast seen so far, so the next await cannot match one from an earlier
        // step.
        received.clear();
        return intent;
    }

    private void load(long maxAge) {
        Intent load = new Intent(PREFIX + "action.LOAD", null, app, Audio540693_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        // Age limit in milliseconds; a saved file older than this makes LOAD answer STALE.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(load);
    }

    /** The screen's expandPlaylist: its template playlist is parked, then EXPAND with save. */
    private void expand() {
        // Builds the template playlist from the asset folder and parks it as current, since EXPAND
        // works on the current playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistPath = "Audio540693/playlist_1";
        expander.playlistId = Audio540693.class.getName();
        Audio540693_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio540693_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540693_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540693_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540693_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540693_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // Makes the manager write FILE after expanding, which the LOAD steps of the next test
        // depend on.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        String prefix = "com.miritix.phillcollins.Audio540684.PlaylistManager.";
        // Nothing in this test saved this file, so both the broadcast and the stored status report
        // NOT_FOUND.
        app.startService(Audio540684_PlaylistManager.buildLoadIntent(app, "Audio540684_playlist.json"));

        Intent notLoaded = await(prefix, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio540684_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandSavesAndLoadReturnsItWhileFresh() throws Exception {
        // Routes the arrays' localhost:8085 addresses to the media server on its actual port.
        proxyTo(server.getPort());
        expand();

        Intent expanded = await(PREFIX, "PLAYLIST_EXPANDED");
        assertEquals("Audio540693/playlist_1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio540693_PlaylistManager.getCurrentPlaylist();
        // the remote playlist entry became its two entries, resolved against its URL
        assertEquals(5, playlist.size());
        assertEquals("http://localhost:8085/remote_track.mp3", playlist.getUri(3));
        assertEquals(AudioItem.Source.URL, playlist.getItem(3).source);
        assertEquals("Localhost Media Server - Remote Track", playlist.getItem(3).title);
        assertEquals("http://localhost:8085/live", playlist.getUri(4));
        assertTrue(playlist.getItem(4).source.isLive());
        // Saving may finish after the expanded broadcast, so the status is polled rather than read
        // once.
        Host.until(() -> Audio540693_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000);

        // A one-day limit keeps the just-saved file fresh.
        load(86400000L);
        await(PREFIX, "PLAYLIST_LOADED");
        Playlist loaded = Audio540693_PlaylistManager.getCurrentPlaylist();
        // A new object with the same content, read back from the file.
        assertTrue(loaded != playlist && loaded.isSameAs(playlist));
        assertEquals("Audio540693/playlist_1", loaded.folder); // its asset still opens
        assertEquals(PlaylistStatus.FRESH, Audio540693_PlaylistManager.getStatus(app));

        // Waits so the file is older than the one-millisecond limit of the next load, which then
        // answers STALE.
        Thread.sleep(5);
        load(1L);
        assertEquals("STALE", await(PREFIX, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // This socket accepts connections but never writes, so a fetch through it waits without an
        // answer; the ten-second timeout stops accept from hanging if no fetch comes.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            proxyTo(silent.getLocalPort());
            expand();
            // Delivers EXPAND so the manager begins fetching the remote playlist.
            Host.idle();
            // the manager is waiting for the remote playlist, which never comes
            try (Socket fetch = silent.accept()) {
                // The await below delivers this intent while the expansion is still blocked.
                app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio540693_PlaylistManager.class));

                Intent error = await(PREFIX, "ERROR");
                assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio540693_PlaylistManager.getStatus(app));
            }
        }
    }
}
