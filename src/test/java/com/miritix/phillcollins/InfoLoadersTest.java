/*
 * Drives the three info loaders against the test host and checks what each hands to its listener:
 * AssetInfoLoader reads the tags of a packaged asset, TrackInfoLoader those of a remote file, and
 * RemoteInfoLoader a stream's status page. Every test starts from a fresh Host and a MediaServer
 * on a free port, starts a loader, then lets Host.until idle the main looper until a listener
 * field is set, failing after five seconds. The listeners only store their arguments; the
 * assertions read those fields afterwards.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoLoadersTest {
    private MediaServer server;
    /**
     * Null until the tag listener answers; an array of four nulls is the loaders' answer for a
     * file they cannot read.
     */
    private String[] tags;
    /**
     * Holds either a StreamMetadata or a page String, depending on which listener method the
     * loader calls.
     */
    private Object info;
    private final TrackInfoListener tagListener = (title, album, artist, year) ->
            tags = new String[]{title, album, artist, year};
    private final InfoLoadListener infoListener = new InfoLoadListener() {
        @Override
        public void onInfoReceived(StreamMetadata metadata) {
            info = metadata;
        }

        @Override
        public void onInfoReceived(String page) {
            info = page;
        }
    };

    @Before
    public void setUp() throws IOException {
        Host.install();
        // Port 0 lets the system choose a free port; server.url builds addresses on it.
        server = MediaServer.start(0, new File("stubs/server/media"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void readsTheTagsOfAPackagedAsset() throws IOException {
        // Host.install registered every packaged mp3 by its start offset, so the retriever finds
        // this asset's tags from its descriptor.
        new AssetInfoLoader(tagListener).execute(RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio540684/playlist_0/track_01.mp3"));
        Host.until(() -> tags != null, 5000);
        assertArrayEquals(new String[]{"First Tone", "Tone Samples", "Test Tones", "2020"}, tags);
    }

    @Test
    public void readsTheTagsOfARemoteFileAndNullsForAnUnreadableOne() throws IOException {
        final String url = server.url("remote_track.mp3");
        // Registers the file's length and tags under the URL, so the shadow retriever answers for
        // it as a device would for the remote file.
        Host.serve(url, new File("stubs/server/media/remote_track.mp3"));
        new TrackInfoLoader(tagListener).execute(url);
        Host.until(() -> tags != null, 5000);
        assertArrayEquals(new String[]{"Remote Track", "Test Tones", "Localhost Media Server", "2024"}, tags);

        // A device's retriever refuses a file the server does not have.
        final String missing = server.url("missing.mp3");
        // Makes setDataSource throw for this URL; the loader then reports four nulls.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException("setDataSource failed"));
        // Cleared so the wait below sees only the second loader's answer.
        tags = null;
        new TrackInfoLoader(tagListener).execute(missing);
        Host.until(() -> tags != null, 5000);
        assertArrayEquals(new String[4], tags);
    }

    @Test
    public void readsTheLiveStreamStatusFromItsServer() {
        new RemoteInfoLoader(infoListener).execute(server.url("live"));
        Host.until(() -> info != null, 5000);
        final StreamMetadata metadata = (StreamMetadata) info;
        assertEquals("Live Tone Loop", metadata.getTitle());
        assertEquals(1, metadata.onlineStatus);
        assertEquals(32, metadata.maxListeners);
        assertEquals(32, metadata.bitrate);
    }

    @Test
    public void mapsTheStatusFieldsAndReportsAPageOrAFailure() throws IOException {
        // The body sits in a one-element array so the handler lambda reads whatever text the test
        // puts there later. The six leading numbers map in order to current, online, peak, max,
        // unique listeners and bitrate; the rest, comma included, becomes the title.
        final String[] body = {"<html><body>3,1,7,50,5,128,Artist, Title</body></html>"};
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/7.html", exchange -> {
            final byte[] bytes = body[0].getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        // The URL names /stream, yet this server answers only /7.html, so the values asserted
        // below can only come from that page on the stream's host.
        final String stream = "http://127.0.0.1:" + http.getAddress().getPort() + "/stream";

        new RemoteInfoLoader(infoListener).execute(stream);
        Host.until(() -> info != null, 5000);
        final StreamMetadata m = (StreamMetadata) info;
        assertArrayEquals(new int[]{3, 1, 7, 50, 5, 128}, new int[]{m.currentListeners, m.onlineStatus,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("Artist, Title", m.getTitle());

        // A page without the comma list comes back whole as a String rather than as
        // StreamMetadata.
        body[0] = "<html><body><h1>Stream status</h1></body></html>";
        info = null;
        new RemoteInfoLoader(infoListener).execute(stream);
        Host.until(() -> info != null, 5000);
        assertEquals(body[0], info);

        // With the server stopped the request fails, and the loader reports the shared empty
        // instance, hence assertSame.
        http.stop(0);
        info = null;
        new RemoteInfoLoader(infoListener).execute(stream);
        Host.until(() -> info != null, 5000);
        assertSame(StreamMetadata.empty(), info);
    }
}
