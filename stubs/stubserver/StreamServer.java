package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * A stand-in stream and file server for runs of the app; it is not a real Shoutcast server.
 * It serves, on localhost:
 * <ul>
 * <li>{@code /live}: a live stream, the first file (by name) of the folder sent over and over
 * until the listener disconnects; each connection counts as a listener;</li>
 * <li>{@code /7.html}: Shoutcast-style stats computed from its own state,
 * {@code <html><body>current,status,peak,max,unique,bitrate,title</body></html>};</li>
 * <li>{@code /NAME}: the file NAME of the folder.</li>
 * </ul>
 * Start: {@code java stubs/stubserver/StreamServer.java [port] [folder] [title] [maxListeners] [bitrate]}
 * (defaults 8000, ".", "", 32, 128).
 */
public class StreamServer {
    private final File folder;
    private final String title;
    private final int maxListeners;
    private final int bitrate;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    public StreamServer(File folder, String title, int maxListeners, int bitrate) {
        this.folder = folder;
        this.title = title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : ".");
        String title = args.length > 2 ? args[2] : "";
        int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
        int bitrate = args.length > 4 ? Integer.parseInt(args[4]) : 128;
        HttpServer server = new StreamServer(folder, title, max, bitrate).start(port);
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts serving on the port (0 picks a free one) and returns the running server.
     */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/live")) {
                        serveLive(exchange);
                    } else if (path.equals("/7.html")) {
                        serveStats(exchange);
                    } else {
                        serveFile(exchange, path.substring(1));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        // Live listeners hold their thread for as long as they listen.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private File liveFile() {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The status field is 1 whenever the folder holds a file to loop; here no broadcaster
            // ever connects, so it does not track a source going on or off air.
            body = "<html><body>" + currentListeners + "," + (liveFile() != null ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        File file = liveFile();
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        // A length of 0 makes the reply chunked, with plain HTTP headers and no stream metadata
        // headers of the kind a real stream server sends.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            while (true) {
                copy(file, out);
            }
        } catch (IOException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        copy(file, exchange.getResponseBody());
    }

    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return "application/octet-stream";
    }
}
