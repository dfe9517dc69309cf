/*
 * Stand-in for the internet radio, podcast, playlist and YouTube feed hosts that the app's URLs
 * name, which can't be reached here. It serves a folder of files over HTTP, and one live stream
 * (/stream) that loops the audio files of the folder's "stream" subfolder, with a Shoutcast-style
 * status page (/7.html) computed from its real state: the song playing and the listeners connected.
 *
 * Run: java stubs/server/StandInServer.java [port] [folder]   (defaults: 8765 stubs/www)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    /** Bytes of stream audio sent each second (128 kbit/s). */
    static final int BYTES_PER_SECOND = 16000;

    private final HttpServer server;
    private final File root;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int peakListeners;
    private final long started = System.currentTimeMillis();

    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        new StandInServer(port, root).start();
        System.out.println("Serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") || path.equals("/;")) {
                stream(exchange);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".pls")) return "audio/x-scpls";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/xml";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** The stream's audio files, in name order. */
    private File[] tracks() {
        File[] files = new File(root, "stream").listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The track playing now: the stream runs through its files in a loop from the server's start. */
    String currentSong() {
        File[] tracks = tracks();
        if (tracks.length == 0) return "";
        long total = 0;
        for (File f : tracks) total += f.length();
        long pos = (System.currentTimeMillis() - started) * BYTES_PER_SECOND / 1000 % Math.max(total, 1);
        for (File f : tracks) {
            if (pos < f.length()) return title(f);
            pos -= f.length();
        }
        return title(tracks[0]);
    }

    private static String title(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return (dot > 0 ? n.substring(0, dot) : n).replace('_', ' ');
    }

    /** Shoutcast 7.html: current listeners, status, peak, max, unique, bitrate, song title. */
    synchronized String status() {
        // Status is always 1 and max always 100, where a Shoutcast server reports 0 with no source
        // and its configured maximum; bitrate is always 128, whatever the files are.
        return "<html><body>" + listeners.get() + ",1," + peakListeners + ",100," + uniqueListeners.size()
                + "," + (BYTES_PER_SECOND * 8 / 1000) + "," + currentSong() + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        File[] tracks = tracks();
        synchronized (this) {
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", tracks.length > 0 ? contentType(tracks[0].getName()) : "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
            // Sends no icy-metaint or in-stream metadata even when a client asks with
            // Icy-MetaData: 1, unlike Shoutcast, so the song title comes only from /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[BYTES_PER_SECOND / 10];
            while (tracks.length > 0) {
                for (File f : tracks) {
                    byte[] data = Files.readAllBytes(f.toPath());
                    for (int off = 0; off < data.length; off += chunk.length) {
                        int n = Math.min(chunk.length, data.length - off);
                        out.write(data, off, n);
                        out.flush();
                        // Paces every file at 1600 bytes per 100 ms, whatever its own bitrate,
                        // where a real server relays its source as it arrives.
                        Thread.sleep(100);
                    }
                }
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }
}
