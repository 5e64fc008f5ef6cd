package com.miritix.phillcollins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the /7.html page on the stream's host,
 * whose body is the line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class RemoteInfoLoader extends InfoLoadTask<String, Object> {
    private final InfoLoadListener listener;

    public RemoteInfoLoader(InfoLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the StreamMetadata, or the page when it holds no status line, or the empty metadata
     * when the server cannot be read.
     */
    @Override
    protected Object doInBackground(String... streamUris) {
        final String page;
        try {
            page = readPage(new URL(new URL(streamUris[0]), "/7.html"));
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
        // The title comes last and may itself hold commas.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line. The page text is then
        // handed on as it is.
        if (fields.length < 7) {
            return page;
        }
        try {
            // The constructor's argument order is not the line's field order, so each index is
            // mapped to its parameter here.
            return new StreamMetadata(fields[6],
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return page;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground returns only a StreamMetadata or a String, so the cast in the other
        // branch holds.
        if (result instanceof StreamMetadata) {
            listener.onInfoReceived((StreamMetadata) result);
        } else {
            listener.onInfoReceived((String) result);
        }
    }

    private static String readPage(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A Shoutcast server sends its pages only to browsers; to anyone else it sends the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            // ISO-8859-1 maps every byte to one char, so any body decodes without an error.
            return page.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }
}
