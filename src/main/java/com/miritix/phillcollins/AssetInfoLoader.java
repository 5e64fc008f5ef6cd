package com.miritix.phillcollins;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of a packaged asset. The loader closes the
 * descriptor it is given.
 */
public class AssetInfoLoader extends InfoLoadTask<AssetFileDescriptor, String[]> {
    private final TrackInfoListener listener;

    public AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read.
        final AssetFileDescriptor asset = assets[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            return TrackInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            // The asset could not be read: every tag is null.
            return new String[4];
        } finally {
            // The retriever is released and the descriptor closed whether or not reading
            // succeeded; a failed close is only logged.
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
