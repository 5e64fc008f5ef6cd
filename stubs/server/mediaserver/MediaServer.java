/*
 * Stand-in for the app's remote audio host (the server behind the shipped http://localhost:8085/ URLs): serves
 * audio files and .m3u/.pls playlists from a folder, a looping live stream at /live, and a Shoutcast-style status
 * line at /7.html computed from its own state. Plain JDK, localhost only.
 *
 * Run alone: java stubs/server/mediaserver/MediaServer.java 8085 stubs/server/media
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {

    /** Listeners the live stream admits, as a Shoutcast server's MaxUser setting. */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private volatile boolean closed;

    // live stream state, guarded by this
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        final File folder = new File(args.length > 1 ? args[1] : "stubs/server/media");
        final MediaServer server = start(port, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + server.url(""));
    }

    /** Starts serving the folder on 127.0.0.1; port 0 takes any free port. */
    public static MediaServer start(int port, File folder) throws IOException {
        return new MediaServer(port, folder);
    }

    private MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public void close() {
        closed = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("live")) {
                streamLive(exchange);
            } else if (name.equals("7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.ISO_8859_1));
            } else {
                final File file = new File(folder, name);
                if (name.isEmpty() || name.contains("/") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** The MP3 the live stream loops: live.mp3, else the folder's first .mp3; null when there is none. */
    private File streamFile() {
        final File live = new File(folder, "live.mp3");
        if (live.isFile()) {
            return live;
        }
        final File[] mp3s = folder.listFiles((dir, n) -> n.toLowerCase().endsWith(".mp3"));
        if (mp3s == null || mp3s.length == 0) {
            return null;
        }
        java.util.Arrays.sort(mp3s);
        return mp3s[0];
    }

    /** Loops the stream file's audio frames endlessly, paced at its bitrate, while the listener stays. */
    private void streamLive(HttpExchange exchange) throws IOException {
        final File file = streamFile();
        if (file == null) {
            send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        final int start = id3Size(data);
        final int bytesPerSecond = Math.max(1, bitrate(data) * 1000 / 8);
        final int chunk = Math.max(1, bytesPerSecond / 4);
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title(file));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(data)));
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            int pos = start;
            while (!closed) {
                final int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos += n;
                if (pos >= data.length) {
                    pos = start;
                }
                Thread.sleep(250L * n / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server closed
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private String status() throws IOException {
        final File file = streamFile();
        final int bitrate = file == null ? 0 : bitrate(Files.readAllBytes(file.toPath()));
        final String title = file == null ? "" : title(file);
        synchronized (this) {
            return "<html><body>" + currentListeners + "," + (file == null ? 0 : 1) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + title
                    + "</body></html>";
        }
    }

    /** Size of a leading ID3v2 tag (header included), 0 when there is none. */
    private static int id3Size(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
    }

    private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Bitrate in kbps from the first layer III frame header after the tag, 0 when none is found. */
    private static int bitrate(byte[] data) {
        for (int i = id3Size(data); i + 3 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                final int version = (data[i + 1] >> 3) & 3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
                final int layer = (data[i + 1] >> 1) & 3;   // 1 = layer III
                final int index = (data[i + 2] >> 4) & 0xf;
                if (version != 1 && layer == 1 && index > 0 && index < 15) {
                    return (version == 3 ? MPEG1_L3 : MPEG2_L3)[index];
                }
            }
        }
        return 0;
    }

    /** The TIT2 frame of an ID3v2.3/2.4 tag, else the file name. */
    private static String title(File file) throws IOException {
        final byte[] data = Files.readAllBytes(file.toPath());
        final int end = Math.min(id3Size(data), data.length);
        final boolean v4 = end > 0 && data[3] == 4;
        int i = 10;
        while (i + 10 <= end && data[i] != 0) {
            final String id = new String(data, i, 4, StandardCharsets.ISO_8859_1);
            final int size = v4
                    ? (data[i + 4] & 0x7f) << 21 | (data[i + 5] & 0x7f) << 14 | (data[i + 6] & 0x7f) << 7 | (data[i + 7] & 0x7f)
                    : (data[i + 4] & 0xff) << 24 | (data[i + 5] & 0xff) << 16 | (data[i + 6] & 0xff) << 8 | (data[i + 7] & 0xff);
            if (id.equals("TIT2") && size > 1 && i + 10 + size <= end) {
                final int encoding = data[i + 10];
                final String text = new String(data, i + 11, size - 1, encoding == 1 ? StandardCharsets.UTF_16
                        : encoding == 2 ? StandardCharsets.UTF_16BE
                        : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                return text.replace("\0", "");
            }
            i += 10 + size;
        }
        return file.getName();
    }
}
