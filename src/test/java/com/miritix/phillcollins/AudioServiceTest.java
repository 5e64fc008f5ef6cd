/*
 * Drives AudioService the way the screens do: it is bound through Host, handed a playlist, and
 * started with its action intents. setUp starts a MediaServer on a free port, registers the remote
 * file and the START bind, and registers a local broadcast receiver for five broadcast actions,
 * keeping every intent in received and each STATE_CHANGED state in order in states. Tests build a
 * two-track list with PlaylistExpander, send actions through start, which idles afterwards, move
 * the main looper clock to play tracks to their end, and assert on the service's getters and the
 * recorded broadcasts. tearDown destroys the service and closes the server.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService as the screens drive it: bound, handed a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Broadcast action names and extra keys are these prefixes followed by a name such as
     * STATE_CHANGED or TRACK_INDEX.
     */
    private static final String BROADCAST = "com.miritix.phillcollins.broadcast.";
    private static final String EXTRA = "com.miritix.phillcollins.extra.";

    private Application app;
    private MediaServer server;
    private AudioService service;
    /**
     * Only the STATE extras of STATE_CHANGED broadcasts, oldest first, so a test can compare whole
     * sequences such as Preparing then Playing.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, so every URL here is built with server.url and not written
        // out.
        server = MediaServer.start(0, new File("stubs/server/media"));
        Host.serve(server.url("remote_track.mp3"), new File("stubs/server/media/remote_track.mp3"));
        Host.answerBinds(AudioService.class, "com.miritix.phillcollins.audio.action.START");
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // Adds the default category to the filter, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.close();
    }

    /** An Audio540684 list of a packaged asset and a remote file on the test's server. */
    private Playlist playlist() {
        // The arrays are parallel: index 0 is an asset named relative to the playlist's folder,
        // index 1 a URL on this test's server.
        return new Playlist.PlaylistExpander("Audio540684/playlist_0", Audio540684.class.getName())
                .expand(new String[] {"track_01.mp3", server.url("remote_track.mp3")},
                        new String[] {"First Tone", "Remote Track"}, new String[] {"", ""},
                        new String[] {"asset", "url"})
                .build();
    }

    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, as pause, next, previous and stop need no
        // track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        Host.idle();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // Moves the clock past the current track's length by 100 ms, so its completion fires;
        // Host.idle then runs what the service posts on completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
        Host.idle();
    }

    private long count(String broadcast) {
        // Counts every recorded broadcast with that action name.
        return received.stream().filter(i -> (BROADCAST + broadcast).equals(i.getAction())).count();
    }

    @Test
    public void playsAssetAndRemoteTracksAndAdvancesByRepeatMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.resetPlayback(false);

        start(service.getPlayAction(), 0);
        // the asset opened from the playlist folder
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("track_01.mp3", service.getCurrentItem().uri);
        assertEquals("First Tone", received.stream().filter(i -> i.hasExtra(EXTRA + "NOW_PLAYING_TEXT"))
                .findFirst().get().getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(service.getDuration() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The last SEEK_POSITION broadcast is the newest position report; after 1000 ms on the
        // clock it reads 1000.
        assertEquals(1000, received.stream().filter(i -> i.hasExtra(EXTRA + "SEEK_POSITION"))
                .reduce((a, b) -> b).get().getIntExtra(EXTRA + "SEEK_POSITION", -1));

        // repeat off: the next track follows, then the list ends
        playToEnd();
        assertEquals(server.url("remote_track.mp3"), service.getCurrentItem().uri);
        assertEquals(3060, service.getDuration());
        assertTrue(service.isPlaying());
        playToEnd();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track left, the position reads -1.
        assertEquals(-1, service.getPosition());

        // all tracks: the first follows the last
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at index 1, the last track, shows the wrap to index 0 once it ends.
        start(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // one track: it plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Repeat one replays the same index, which broadcasts exactly one more TRACK_CHANGED.
        long tracks = count("TRACK_CHANGED");
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(tracks + 1, count("TRACK_CHANGED"));
        assertEquals("Playing", states.get(states.size() - 1));
    }

    @Test
    public void actionsPauseResumeMoveAndStop() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0);
        // Half a second in, so the resume below can be checked against position 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        start(service.getPauseAction(), -1);
        // Paused keeps the track but ends the active state.
        assertTrue(service.isPaused() && service.hasTrack() && !service.isActive());
        // play on the paused track resumes it where it was
        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());

        start(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isActive());
        start(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        service.seekTo(700);
        Host.idle();
        assertEquals(700, service.getPosition());

        start(service.getStopAction(), -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        // Stop is written to the playlist as well, not only broadcast.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // stopped, next only moves the current track
        start(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    /** Download and play as the screens' context menu asks it: the list isn't held, the download is cached. */
    @Test
    public void downloadAndPlayLoadsThePlaylistAndPlaysTheDownloadedCopy() {
        // the list the screen saved earlier
        Playlist saved = playlist();
        // Saves the list under the name the load intent below reads, then waits for the manager to
        // report it saved.
        Audio540684_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent("com.miritix.phillcollins.Audio540684.PlaylistManager.action.SAVE", null, app,
                Audio540684_PlaylistManager.class);
        save.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", "Audio540684_playlist.json");
        app.startService(save);
        Host.until(() -> Audio540684_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 10000);
        List<DataSource> played = new ArrayList<>();
        // Each data source the player opens is recorded; every one reports 3000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new MediaInfo(3000, 0);
        });

        String uri = server.url("remote_track.mp3");
        // The play intent carries the playlist id, manager prefix and a load intent, since the
        // service holds no list when it fires.
        Intent play = new Intent("com.miritix.phillcollins.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio540684_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Remote Track");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio540684_PlaylistManager.buildLoadIntent(app, "Audio540684_playlist.json"), 0));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectCache("audio_cache.dat");
        // The cache service downloads the file and then sends the play intent; the service loads
        // the saved list and plays index 1.
        cache.enqueueDownload(uri, false, true, PendingIntent.getService(app, 2, play, 0));

        Host.until(service::isPlaying, 10000);
        assertTrue(saved.isSamePlaylist(service.getPlaylist()));
        assertEquals(uri, service.getCurrentItem().uri);
        // Exactly one data source, the cached copy, shows playback never opened the URL itself.
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getCachePath(uri))), played);
    }

    @Test
    public void playForAPlaylistThatCannotLoadReportsAnError() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio540684/playlist_0");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio540684_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Remote Track");
        // No file with this name was saved in this test, so the load intent cannot give the
        // service a list.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio540684_PlaylistManager.buildLoadIntent(app, "Audio540684_playlist.json"), 0));
        app.startService(play);

        // The service reports the failure as an ERROR broadcast; received.get(0) assumes it is the
        // first broadcast recorded.
        Host.until(() -> count("ERROR") > 0, 10000);
        assertEquals("Unable to play Remote Track: its playlist could not be loaded.",
                received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // After the failure the service holds no playlist and stays stopped.
        assertNull(service.getPlaylist());
    }
}
