/*
 * Checks Playlist under Robolectric: how advance and moveToPrevious move the current index under
 * each repeat mode and under shuffle, how playlists and items are compared and looked up, how
 * AudioItem classifies its sources and survives a Parcel round trip, how PlaylistLoader reports
 * missing, malformed and cancelled loads, and how PlaylistExpander turns a remote .pls entry
 * served by a local MediaServer into tracks. Every test gets its playlists from PlaylistExpander,
 * most through threeTracks, so the expander's handling of the parallel file, title, description
 * and type arrays underlies all of them.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import mediaserver.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens, the managers and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist from four parallel arrays (files, titles, descriptions, types), one track
     * per type string, so index 0 is the asset, 1 the URL track and 2 the stream; the tests below
     * depend on these positions.
     */
    private static Playlist threeTracks(String id) {
        return new Playlist.PlaylistExpander(id, "name")
                .expand(new String[] {"a.mp3", "http://h/b.mp3", "http://h/live"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"asset", "URL", "Stream"})
                .build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndOrder() {
        Playlist p = threeTracks("x");
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL)); // no current track: the first
        assertEquals(0, p.getCurrentIndex());
        // Index 2 is the last of the three tracks, so a completed track with repeat off has no
        // next one and the index stays at 2.
        p.setCurrent(2);
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED)); // repeat off ends the list
        assertEquals(2, p.getCurrentIndex());
        // Steps back from 2 to 1, the index the repeat checks start from.
        assertTrue(p.moveToPrevious());
        p.repeat = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a completed track plays again, so advance reports true but the index
        // stays at 1.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL)); // the user moves on all the same
        assertEquals(2, p.getCurrentIndex());
        p.repeat = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing the last track (2) wraps to 0, and moveToPrevious from 0
        // wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.repeat = Playlist.RepeatMode.OFF;
        p.setCurrent(0);
        // With repeat off, stepping back from the first track returns false and keeps index 0,
        // unlike the wrap under ALL_TRACKS.
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        // shuffled: the current track first, then every other one once, then the end
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.setCurrent(1);
        // Repeat is still OFF, which is what lets the loop end; a Set.add that returns false fails
        // on any track reached twice, and a final size of 3 means all three tracks came up exactly
        // once.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void identityChecks() {
        Playlist p = threeTracks("Audio540684/playlist_0");
        Playlist copy = threeTracks("Audio540684/playlist_0");
        assertFalse(p.isSamePlaylist(null));
        // Line-up of the three checks: isSamePlaylist tells apart the next playlist, whose tracks
        // are identical, so only the id differs; isSameAs also turns false once the copy's current
        // index changes.
        assertTrue(p.isSamePlaylist(copy) && p.isSameAs(copy));
        assertFalse(p.isSamePlaylist(threeTracks("Audio540693/playlist_1")));
        copy.setCurrent(1);
        assertFalse(p.isSameAs(copy));
        // sharesContents is true for the same object but false for a copy built separately from
        // the same arrays, so equal values are not enough.
        assertTrue(p.sharesContents(p));
        assertFalse(p.sharesContents(copy));

        // Out-of-range positions: getItem(3) on three tracks gives null, and setCurrent(7) leaves
        // no current track, reported as -1.
        assertNull(p.getItem(3));
        p.setCurrent(7);
        assertEquals(-1, p.getCurrentIndex());
        AudioItem b = p.getItem(1);
        assertEquals(1, p.indexOf(b));
        assertEquals(-1, p.indexOf(copy.getItem(1))); // another object: found by uri only
        assertEquals(1, p.indexOf(copy.getItem(1).uri));
        // build() follows withResources with no expand call in between, so remote playlist entries
        // in the Audio540693 arrays are left as they are.
        Playlist unexpanded = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Audio540693_track_files,
                        R.array.Audio540693_track_titles, R.array.Audio540693_track_descriptions,
                        R.array.Audio540693_track_types)
                .build();
        assertTrue(unexpanded.canPlay(0));
        assertFalse(unexpanded.canPlay(3)); // a remote playlist not yet expanded
        // isExpandable answers from the type and file arrays alone: true for the Audio540693 set,
        // which canPlay shows holds such an entry, false for Audio540684.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio540693_track_types, R.array.Audio540693_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio540684_track_types, R.array.Audio540684_track_files));
    }

    @Test
    public void audioItemRules() {
        Playlist p = threeTracks("x");
        AudioItem asset = p.getItem(0);
        AudioItem url = p.getItem(1);
        AudioItem stream = p.getItem(2);
        // Of the three items, only the URL track is downloadable, only the asset hides its uri,
        // and only the stream is live.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.showsUri() && !asset.source.isLive());
        assertTrue(url.isDownloadable() && url.showsUri() && !url.source.isLive());
        assertTrue(stream.source.isLive() && !stream.isDownloadable() && stream.showsUri());

        AudioItem empty = AudioItem.empty();
        // An empty item matches nothing, not even itself, and isSameTrack is false whenever an
        // argument is null, both included.
        assertFalse(empty.matches(empty) || url.matches(empty) || empty.matches(url));
        assertFalse(AudioItem.isSameTrack(null, null) || AudioItem.isSameTrack(url, null));

        // kept across a configuration change
        Parcel parcel = Parcel.obtain();
        // artist is set before writing so the round trip also shows that this field survives;
        // setDataPosition(0) rewinds so the read starts where the write began.
        url.artist = "Artist";
        parcel.writeParcelable(url, 0);
        parcel.setDataPosition(0);
        AudioItem restored = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSameTrack(url, restored));
        assertEquals("Artist", restored.artist);
        parcel.recycle();
    }

    @Test
    public void loaderErrorsAndCancel() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A file that does not exist must throw FileNotFoundException and leave the loader
        // reporting an error.
        try {
            loader.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasError());
        }
        // Writes a lone brace, which is not valid JSON, into the app's private files directory;
        // mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "bad.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasError());
        }

        // Saves a valid playlist so the load below can fail only because of the loader's state.
        new Playlist.PlaylistLoader(threeTracks("x")).save(app, "good.json");
        loader = new Playlist.PlaylistLoader();
        // The state is set before load: load then returns without throwing, isCancelled holds and
        // getPlaylist gives null although the file is valid.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "good.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void expanderReadsPlsAndFailsOrCancels() throws IOException {
        // Port 0 lets the server pick a free port, and server.url builds each URL with the port it
        // got.
        MediaServer server = MediaServer.start(0, new File("stubs/server/media"));
        try {
            // One entry of type playlist pointing at a .pls expands into the two tracks it lists;
            // the first takes its title from the remote list instead of the entry's "List" but
            // keeps the entry's description "D", and the second is classified as a stream.
            Playlist p = new Playlist.PlaylistExpander("id", "name")
                    .expand(new String[] {server.url("playlist.pls")}, new String[] {"List"}, new String[] {"D"},
                            new String[] {"playlist"})
                    .build();
            assertEquals(2, p.size());
            assertEquals(server.url("remote_track.mp3"), p.getUri(0));
            assertEquals("Localhost Media Server - Remote Track", p.getItem(0).title);
            assertEquals("D", p.getItem(0).description);
            assertEquals(AudioItem.Source.STREAM, p.getItem(1).source);

            // A playlist the server lacks makes build return null rather than an empty playlist.
            assertNull(new Playlist.PlaylistExpander("id", "name")
                    .expand(new String[] {server.url("missing.m3u")}, new String[] {""}, new String[] {""},
                            new String[] {"playlist"})
                    .build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
            // Calling cancel before expand also makes build return null.
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {server.url("playlist.m3u")}, new String[] {""},
                    new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // close stops the server and shuts down its executor, ending any request threads.
            server.close();
        }
    }
}
