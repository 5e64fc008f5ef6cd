package com.miritix.phillcollins;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the title, album, artist and year tags of a remote audio file. */
public class TrackInfoLoader extends InfoLoadTask<String, String[]> {
    private final TrackInfoListener listener;

    public TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // A new retriever is made for each load and is released in the finally, whatever happens.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers variant is the one that reads network URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file could not be read: every tag is null.
            return new String[4];
        } finally {
            try {
                // release() is declared to throw IOException here. Catching it keeps the tags
                // already returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // tags always has four entries, either from readTags or from the all-null array.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Title, album, artist and year, in the order onTrackInfo takes them. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file does not have.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
