package com.selvario.kou.exo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream and podcast servers that the tracks name, for the start run and the
 * tests; not part of the app. Serves the files under its folder (station playlists, audio files),
 * each also slowly under /slow/ (a kilobyte a tenth of a second, for a download to be cancelled),
 * a live stream that loops one of those files, and the stream's SHOUTcast status page, 7.html,
 * counted from the stream's real listeners.
 */
public class StubServer {
    public static final int PORT = 18765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;

    private final File root;
    private final String streamFile;
    private HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    /**
     * @param root       the folder whose files are served
     * @param streamFile the file, under root, that the live stream at /stream loops
     */
    public StubServer(File root, String streamFile) {
        this.root = root;
        this.streamFile = streamFile;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/stream")) {
                    stream(exchange);
                } else if (path.equals("/7.html")) {
                    status(exchange);
                } else if (path.startsWith("/slow/")) {
                    file(exchange, new File(root, path.substring("/slow".length())), true);
                } else {
                    file(exchange, new File(root, path), false);
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void file(HttpExchange exchange, File file, boolean slow) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String type = file.getName().endsWith(".pls") ? "audio/x-scpls" : file.getName().endsWith(".m3u")
                ? "audio/x-mpegurl" : file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        if (slow) {
            trickle(exchange, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    // The body a kilobyte at a time, a tenth of a second apart, until the client goes away
    private static void trickle(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client has gone
        } finally {
            exchange.close();
        }
    }

    // SHOUTcast v1 status: current listeners, stream status, peak, max, unique, bitrate, title
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + BITRATE + "," + new File(streamFile).getName();
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
    }

    // An endless stream of the looped file, until the listener goes away
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(root, streamFile).toPath());
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException e) {
            // the listener has gone
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
