package com.ixranix.oumkaltoum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in server (runs and tests only, README): the local HTTP server that the remote URLs of
 * the track data (res/values/arrays.xml) point at. It listens on 127.0.0.1, on the port of the
 * system property stub.port (default 18089, the port of those URLs), and answers:
 * - /live: the live stream, the one file of the folder live/ looped without end at its own pace;
 * - /7.html: that stream's SHOUTcast v1 status line, computed from the open /live connections:
 *   current listeners, status, peak, max, unique listeners, bitrate (from the file's header) and
 *   song title (the file's name);
 * - a path a test has set with answer(path, code, contentType, body), until clearAnswers();
 *   a path a test holds with hold(path) answers only after release();
 * - any other path: the file at that path under stubs/server/files (system property stub.files),
 *   e.g. the remote tracks /tracks/*.wav and the remote playlist files /playlists/*.m3u.
 */
public final class StubServer {

    /** Listeners the live stream takes at most. */
    public static final int MAX_LISTENERS = 32;

    private static HttpServer server;

    private static final Map<String, String[]> answers = new HashMap<String, String[]>();

    /** Addresses of the open live connections, one entry each. */
    private static final List<String> listeners = new ArrayList<String>();

    private static int peak;

    private static File files;

    private static String heldPath;

    private static int heldRequests;

    /** Starts the server once per process; waits up to two minutes while another process holds the port. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        files = new File(System.getProperty("stub.files", "stubs/server/files")).getAbsoluteFile();
        final InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 18089));
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(address, 16);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
    }

    /** Makes path answer the given status code, content type and body. */
    public static void answer(String path, int code, String contentType, String body) {
        synchronized (answers) {
            answers.put(path, new String[] {String.valueOf(code), contentType, body});
        }
    }

    public static void clearAnswers() {
        synchronized (answers) {
            answers.clear();
        }
    }

    /** Requests for path wait until release(). */
    public static synchronized void hold(String path) {
        heldPath = path;
        heldRequests = 0;
    }

    /** Returns once a request for the held path waits; fails after ten seconds without one. */
    public static synchronized void awaitHeldRequest() throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (heldRequests == 0) {
            if (System.currentTimeMillis() >= end) {
                throw new IllegalStateException("No request for " + heldPath);
            }
            StubServer.class.wait(1000);
        }
    }

    public static synchronized void release() {
        heldPath = null;
        StubServer.class.notifyAll();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        synchronized (StubServer.class) {
            if (path.equals(heldPath)) {
                heldRequests++;
                StubServer.class.notifyAll();
                while (path.equals(heldPath)) {
                    try {
                        StubServer.class.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        final String[] set;
        synchronized (answers) {
            set = answers.get(path);
        }
        final File file = new File(files, path).getCanonicalFile();
        if (set != null) {
            send(exchange, Integer.parseInt(set[0]), set[1], set[2].getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/live") && liveFile() != null) {
            live(exchange, liveFile());
        } else if (file.isFile() && file.getPath().startsWith(files.getPath() + File.separator)) {
            final String name = file.getName();
            send(exchange, 200, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                    : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static File liveFile() {
        final File[] live = new File(files, "live").listFiles();
        return live != null && live.length == 1 ? live[0] : null;
    }

    /** SHOUTcast v1: current listeners, status, peak, max, unique listeners, bitrate (kbps), song title. */
    private static String status() throws IOException {
        final File live = liveFile();
        int bitrate = 0;
        String title = "";
        if (live != null) {
            final byte[] header = new byte[32];
            final InputStream in = new FileInputStream(live);
            try {
                in.read(header);
            } finally {
                in.close();
            }
            bitrate = byteRate(header) * 8 / 1000;
            title = live.getName().replaceFirst("\\.[^.]*$", "");
        }
        synchronized (listeners) {
            return "<html><body>" + listeners.size() + "," + (live != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS
                    + "," + new HashSet<String>(listeners).size() + "," + bitrate + "," + title + "</body></html>";
        }
    }

    private static int byteRate(byte[] wavHeader) {
        return (wavHeader[28] & 0xff) | (wavHeader[29] & 0xff) << 8 | (wavHeader[30] & 0xff) << 16 | (wavHeader[31] & 0xff) << 24;
    }

    /** Streams the WAV file's samples over and over, a tenth of a second at a time, until the listener leaves. */
    private static void live(HttpExchange exchange, File live) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        try {
            final byte[] wav = Files.readAllBytes(live.toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            // The header's sizes say "unknown length"
            final byte[] header = Arrays.copyOf(wav, 44);
            for (int i : new int[] {4, 5, 6, 7, 40, 41, 42, 43}) {
                header[i] = (byte) 0xff;
            }
            out.write(header);
            final int chunk = Math.max(1, byteRate(wav) / 10);
            for (int position = 44; ; position = 44 + (position - 44 + chunk) % (wav.length - 44)) {
                for (int i = 0; i < chunk; i++) {
                    out.write(wav[44 + (position - 44 + i) % (wav.length - 44)]);
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }
}
