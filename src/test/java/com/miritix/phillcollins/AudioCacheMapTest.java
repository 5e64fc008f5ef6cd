/*
 * Exercises AudioCacheMap directly: status changes and the events they report, when an entry
 * counts as cached, how new file names are picked, and merging another map into this one. setUp
 * gives the map a delete callback and a status listener that both append to one events list, so a
 * test can check what was reported and in which order. It also creates the map's directory so that
 * files can be placed in it. File deletions are awaited with Host.until rather than checked at
 * once.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Its last path segment, remote_track.mp3, is what createFileName builds names from.
     */
    private static final String KEY = "http://127.0.0.1/music/remote_track.mp3";

    private final List<String> events = new ArrayList<>();
    private AudioCacheMap map;
    private File directory;

    @Before
    public void setUp() {
        // Only the deleted file's name is logged, not its full path, so the expected events do not
        // depend on where the directory is.
        map = new AudioCacheMap(8, (key, path, result) ->
                events.add("deleted " + key + " " + new File(path).getName() + " " + result));
        map.statusListener = (key, status) -> events.add(key + " " + status);
        directory = new File(map.getDirectory());
        directory.mkdirs();
    }

    private File file(String name) throws IOException {
        File file = new File(directory, name);
        file.createNewFile();
        return file;
    }

    @Test
    public void statusesFileNamesAndTheFilesTheMapLetsGo() throws IOException {
        // The repeated QUEUED gives no second event, as the events assertion shows; update with
        // DOWNLOADED does give one.
        map.setStatus(KEY, CacheItem.Status.QUEUED);
        map.setStatus(KEY, CacheItem.Status.QUEUED);
        map.update(KEY, 10, CacheItem.Status.DOWNLOADED);
        assertEquals(List.of(KEY + " QUEUED", KEY + " DOWNLOADED"), events);

        // Cached only when complete and named.
        map.setComplete(KEY, true);
        assertFalse(map.isCached(KEY));
        assertEquals("", map.getPath(KEY));

        // A new name is one that neither a file of the directory nor a key of the map has.
        file("remote_track.mp3");
        // remote_track.mp3 already exists as a file, so the first free name adds -1 before the
        // extension.
        String name = map.createFileName(KEY);
        assertEquals("remote_track-1.mp3", name);
        map.setFileName(KEY, name);
        // This key has the same last segment under another path; -1 is now taken by the first
        // key's name, so -2 is given.
        assertEquals("remote_track-2.mp3", map.createFileName("http://127.0.0.1/other/remote_track.mp3"));
        // Set again after naming; only now do both conditions hold.
        map.setComplete(KEY, true);
        assertTrue(map.isCached(KEY));
        assertEquals(new File(directory, name).getAbsolutePath(), map.getPath(KEY));

        // Another name leaves the copy incomplete and deletes the old file.
        File old = file(name);
        map.setFileName(KEY, "again.mp3");
        assertFalse(map.isCached(KEY));
        // The event names the old file rather than again.mp3, and ends with the delete result,
        // true.
        Host.until(() -> events.contains("deleted " + KEY + " remote_track-1.mp3 true"), 5000);
        assertFalse(old.exists());
    }

    @Test
    public void mergeKeepsTheOtherMapsItemsAndThisMapsFiles() throws IOException {
        // Here a is complete and b has a file; other holds a only as a status, gives b another
        // file name and adds c.
        map.setFileName("a", "a.mp3");
        map.setComplete("a", true);
        map.setFileName("b", "b.mp3");
        File bFile = file("b.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("a", CacheItem.Status.PLAYING);
        other.setFileName("b", "b-1.mp3");
        other.setStatus("c", CacheItem.Status.QUEUED);

        map.merge(other);

        // An item without a file keeps this map's file; a replaced file is deleted.
        assertEquals(CacheItem.Status.PLAYING, map.getStatus("a"));
        assertTrue(map.isCached("a"));
        assertEquals("b-1.mp3", map.getFileName("b"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("c"));
        Host.until(() -> events.contains("deleted b b.mp3 true"), 5000);
        assertFalse(bFile.exists());
    }
}
