package com.miritix.phillcollins;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/** The tracks of one screen, with the current track, the play order and the repeat mode. */
public class Playlist {

    /** What plays when a track ends. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** The order tracks play in. Stored by name in preferences. */
    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /** How remote playlist entries are expanded: the screens have them expanded automatically. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the playlist moves to the next track. */
    public enum AdvanceReason {
        /** The user asked for the next track: it moves on even when one track repeats. */
        MANUAL,
        /** The track ended: the repeat mode decides what comes next. */
        COMPLETED
    }

    /** Identity of the playlist: the asset folder path of its screen. */
    public String id;
    public String name;
    public String description;
    public String url;
    public String author;
    public String imageUrl;
    public String coverArt;
    public String category;
    public String sortMode;
    /** Folder under assets/ holding the asset tracks; may be null or empty. */
    public String folder;
    public RepeatMode repeat = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private static final Random random = new Random();

    /**
     * Items and playOrder grow together: playOrder always holds each item index exactly once.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order; the identity order until the list is shuffled. */
    private List<Integer> playOrder = new ArrayList<>();
    /**
     * -1 means no current track; setCurrent never stores an index without an item.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    void add(AudioItem item) {
        items.add(item);
        // Appending the new index keeps playOrder a permutation; after a shuffle, added items play
        // last.
        playOrder.add(items.size() - 1);
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the index current; an index with no item leaves no current track (-1). */
    public void setCurrent(int index) {
        currentIndex = hasItem(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item object, -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not matches(): an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with the uri, -1 if absent. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** An item can be played unless it is a remote playlist not yet expanded. */
    public boolean canPlay(int index) {
        final AudioItem item = getItem(index);
        return item != null && item.source != AudioItem.Source.PLAYLIST;
    }

    /** Same playlist identity (the same id); never the same as null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Equal lists: the same identity, the same tracks in the same order and the same current track. */
    public boolean isSameAs(Playlist other) {
        // Cheap checks first; items are compared only when identity, size and current track agree.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other playlist holds this one's very tracks and play order, so shuffling one shuffles both. */
    public boolean sharesContents(Playlist other) {
        // Compares list references, not contents: two playlists with equal but separate lists give
        // false.
        return other != null && other.items == items && other.playOrder == playOrder;
    }

    /** Draws a new play order, with the current track first so it is not played again. */
    public void shuffle() {
        // Example: four items with current index 2 shuffle [0, 1, 3], then 2 goes in front, giving
        // say [2, 3, 0, 1]. With no current track all indexes are shuffled and none is put first.
        final List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        Collections.shuffle(newOrder, random);
        if (hasItem(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        playOrder = newOrder;
    }

    /** Position of the index in the order tracks play in now. */
    private int positionOf(int index) {
        // In sequential order a position is the item index itself; -1 for no current track makes
        // the next position 0.
        return order == PlaylistOrder.SHUFFLE ? playOrder.indexOf(index) : (hasItem(index) ? index : -1);
    }

    private int indexAt(int position) {
        // Position must lie in 0..size-1; in shuffle order playOrder.get throws otherwise.
        return order == PlaylistOrder.SHUFFLE ? playOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A completed track repeats when one track repeats; past
     * the last track the list starts again only when all tracks repeat.
     * @return false when there is no next track; the current track is then unchanged
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only with a current track: with none, a completed track moves on to position 0 like any
        // advance.
        if (reason == AdvanceReason.COMPLETED && repeat == RepeatMode.ONE_TRACK && hasItem(currentIndex)) {
            return true;
        }
        int next = positionOf(currentIndex) + 1;
        // Example: three items at position 2 give next 3, which wraps to 0 only when all tracks
        // repeat.
        if (next >= items.size()) {
            if (repeat != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track it goes to the last only
     * when all tracks repeat.
     * @return false when there is no previous track
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // positionOf gives -1 for no current track, so -2 here means none and -1 means the first
        // position.
        int previous = positionOf(currentIndex) - 1;
        if (previous == -2) {
            // no current track: start at the first
            previous = 0;
        } else if (previous < 0) {
            if (repeat != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /** Nothing needs setting up before a loaded playlist is compared; kept for the screens' call. */
    public static void initLoader() {
    }

    /** True when the track types name a remote playlist entry with a file, which expanding replaces. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(trackTypesRes);
        final String[] files = res.getStringArray(trackFilesRes);
        // Reads only as far as the shorter array.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry with an empty file name has nothing to fetch, so it does not count.
            if (AudioItem.Source.parse(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Saves a playlist to, or loads one from, a file in the app's files folder, with the time it was saved. */
    public static class PlaylistLoader {

        public enum State {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            ERROR,
            CANCELLED
        }

        /** Written from the main thread to cancel a load running on a worker thread. */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /** A loader for load. */
        public PlaylistLoader() {
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /** The loaded playlist; null when the load did not finish. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the playlist file.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            final byte[] data;
            // A missing file throws FileNotFoundException, an IOException, so it ends in ERROR
            // too.
            try (FileInputStream in = context.openFileInput(filename)) {
                data = readAll(in);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // A cancel during the read skips parsing; the loaded playlist stays null.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                final Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                // A cancel while parsing discards the result and leaves the state CANCELLED, not
                // DONE.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** Writes the playlist file, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Saving has no cancel check; it runs to DONE or ERROR.
            state = State.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                final JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json drops a key put with a null value; optString with a null fallback reads it
            // back as null.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("url", p.url);
            json.put("author", p.author);
            json.put("imageUrl", p.imageUrl);
            json.put("coverArt", p.coverArt);
            json.put("category", p.category);
            json.put("sortMode", p.sortMode);
            json.put("folder", p.folder);
            // Enums are stored by name, read back with valueOf.
            json.put("repeat", p.repeat.name());
            json.put("order", p.order.name());
            json.put("playbackState", p.playbackState.name());
            json.put("currentIndex", p.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                final JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("source", item.source.name());
                items.put(i);
            }
            json.put("items", items);
            json.put("playOrder", new JSONArray(p.playOrder));
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // Absent strings come back as null rather than an empty string.
            final Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
            p.description = json.optString("description", null);
            p.url = json.optString("url", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.coverArt = json.optString("coverArt", null);
            p.category = json.optString("category", null);
            p.sortMode = json.optString("sortMode", null);
            p.folder = json.optString("folder", null);
            p.repeat = RepeatMode.valueOf(json.getString("repeat"));
            p.order = PlaylistOrder.valueOf(json.getString("order"));
            p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            final JSONArray items = json.getJSONArray("items");
            // A cancel stops reading items; the partial playlist is then dropped by load.
            for (int n = 0; n < items.length() && !isCancelled(); n++) {
                final JSONObject i = items.getJSONObject(n);
                final AudioItem item = new AudioItem(i.optString("uri", null), i.optString("title", null),
                        i.optString("description", null), AudioItem.Source.valueOf(i.getString("source")));
                item.artist = i.optString("artist", null);
                item.album = i.optString("album", null);
                item.year = i.optString("year", null);
                p.add(item);
            }
            final JSONArray order = json.getJSONArray("playOrder");
            // The saved order replaces the identity order add built; it is not checked against the
            // item count.
            p.playOrder = new ArrayList<>();
            for (int n = 0; n < order.length(); n++) {
                p.playOrder.add(order.getInt(n));
            }
            // setCurrent turns a saved index with no item into -1.
            p.setCurrent(json.getInt("currentIndex"));
            return p;
        }
    }

    /**
     * Builds a playlist: from the resource arrays of a screen, or from a playlist's id and name;
     * expand replaces each remote playlist entry (.m3u or .pls) with its tracks.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Folder of the asset tracks under assets/; also the identity of the playlist built. */
        public String playlistPath;
        /** Name of the playlist built: the class of the screen it belongs to. */
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String url;
        public String author;
        public String imageUrl;
        public String coverArt;
        public String category;
        public String sortMode;

        /**
         * Filled by withResources and expand, possibly both; build copies them into a new
         * playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel runs on another thread than expand.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        /** An expander for the screen given as context; it names the playlist after the screen's class. */
        public PlaylistExpander(Context context) {
            // With this constructor playlistPath stays null, so the playlist built has a null id
            // and folder.
            playlistId = context.getClass().getName();
        }

        /** An expander that rebuilds the playlist with this id (its folder) and name. */
        public PlaylistExpander(String id, String name) {
            playlistPath = id;
            playlistId = name;
        }

        /** Takes the tracks from the four parallel resource arrays, unexpanded. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            // The other three arrays must be at least as long as files; a shorter one throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.parse(types[i])));
            }
            return this;
        }

        /**
         * Takes the tracks from the four parallel arrays, fetching each remote playlist entry and putting
         * its tracks in its place. A failed fetch fails the expansion; cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before it starts fetches nothing.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            try {
                // State is checked before each entry, so a cancel stops between fetches.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    final AudioItem.Source source = AudioItem.Source.parse(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        // The fetched tracks take the remote entry's place and keep its
                        // description; the entry's own title is not used.
                        items.addAll(fetchEntries(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                // Only a run that was not cancelled becomes DONE.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING and RUNNING still build, from the items collected so far.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist(playlistPath, playlistId);
            playlist.folder = playlistPath;
            playlist.repeat = repeatMode;
            playlist.order = shuffleMode;
            playlist.description = description;
            playlist.url = url;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.coverArt = coverArt;
            playlist.category = category;
            playlist.sortMode = sortMode;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            // Shuffled after all items are added; there is no current track yet, so every index is
            // shuffled.
            if (shuffleMode == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion, also from another thread: a fetch under way is disconnected. */
        public void cancel() {
            // State is set before disconnecting so the worker sees CANCELLED when its request
            // fails.
            state = State.CANCELLED;
            // Read once into a local: the worker may clear the field at the same time.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Fetches a .m3u or .pls playlist and returns its entries, resolved against its URL. */
        private List<AudioItem> fetchEntries(String playlistUrl, String description) throws IOException {
            final URL base = new URL(playlistUrl);
            final HttpURLConnection c = (HttpURLConnection) base.openConnection();
            // 15 s to connect and 15 s for each read, so a stalled server fails the fetch.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Published before connect so cancel can disconnect a connection still being made.
            connection = c;
            final String text;
            try {
                c.connect();
                // a cancel while connecting may have found nothing to disconnect yet
                if (state != State.RUNNING) {
                    throw new IOException("Cancelled");
                }
                // Any status but 200 fails the whole expansion, not just this entry.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + playlistUrl);
                }
                try (InputStream in = c.getInputStream()) {
                    text = new String(readAll(in), StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                // HttpURLConnection is not thread-safe: cancel's disconnect can also fail the
                // request under way with a RuntimeException.
                if (state == State.CANCELLED) {
                    throw new IOException("Cancelled", e);
                }
                throw e;
            } finally {
                // Cleared first so a later cancel does not disconnect a finished request.
                connection = null;
                c.disconnect();
            }
            final List<AudioItem> entries = new ArrayList<>();
            // The PLS header is matched ignoring case and leading whitespace; anything else is
            // read as M3U.
            if (text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
                // PLS: FileN=... with optional TitleN=...
                final TreeMap<Integer, String> files = new TreeMap<>();
                final TreeMap<Integer, String> titles = new TreeMap<>();
                for (String line : text.split("\r?\n")) {
                    final int eq = line.indexOf('=');
                    // eq > 0 gives lines with no '=' or a leading '=' an empty key, which matches
                    // neither pattern.
                    final String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.ROOT) : "";
                    if (key.matches("file\\d+")) {
                        // "file12" gives 12; a number too large for int throws
                        // NumberFormatException, which is not an IOException.
                        files.put(Integer.parseInt(key.substring(4)), line.substring(eq + 1).trim());
                    } else if (key.matches("title\\d+")) {
                        titles.put(Integer.parseInt(key.substring(5)), line.substring(eq + 1).trim());
                    }
                }
                for (Integer n : files.keySet()) {
                    // A file with no title gets null here, so entry names it after its file name.
                    entries.add(entry(base, files.get(n), titles.get(n), description));
                }
            } else {
                // M3U: one entry a line, an #EXTINF line before it may give its title
                String title = null;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // "#EXTINF:123,Some Title" gives "Some Title"; with no comma the entry
                        // gets no title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(entry(base, line, title, description));
                        // The title applies only to the entry right after its #EXTINF line.
                        title = null;
                    }
                }
            }
            return entries;
        }

        /** An entry is a live stream when its name has no file extension (such as /live), else a remote file. */
        private static AudioItem entry(URL base, String location, String title, String description)
                throws IOException {
            // Relative locations resolve against the playlist URL: entry b.mp3 in /a/list.m3u
            // gives /a/b.mp3.
            final String uri = new URL(base, location).toString();
            // The path leaves out any query, so a dot in a query does not make an entry a file.
            final String path = new URL(uri).getPath();
            // Example: /music/song.mp3 gives song.mp3, a file; /live gives live, a stream; a path
            // ending in / gives an empty name, a stream.
            final String name = path.substring(path.lastIndexOf('/') + 1);
            final AudioItem.Source source = name.contains(".") ? AudioItem.Source.URL : AudioItem.Source.STREAM;
            return new AudioItem(uri, title != null && title.length() > 0 ? title : name, description, source);
        }
    }

    /**
     * Reads to the end with no size limit; the caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
