/*
 * Stand-in for the app's remote song host (a server that can't be had): a small HTTP server on this machine,
 * bound to loopback only. It serves the remote song (/song.wav, a short tone made in code), the live stream
 * (/stream, endless tone audio while the client stays connected), the stream's status page in the classic
 * Shoutcast v1 form (/7.html, figures computed from its own connections and settings) and an HTML page (/page.html).
 * Run it with: mvn -q -o compile && java -cp target/classes songserver.SongServer [port]   (default 8765, the port the
 * shipped track URLs use).
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SongServer {
    private static final int RATE = 8000;   // 8 kHz, 8-bit, mono
    private static final int CHUNK = 800;   // 0.1 s of audio

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "song-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<String> addresses = new HashSet<>();
    private int current, peak;
    private volatile String songTitle = "Test tone 440 Hz";
    private volatile int maxListeners = 32;
    private volatile int bitrate = 64;
    private volatile boolean onAir = true;
    private volatile long throttleMillis;

    private SongServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SongServer start(int port) throws IOException { return new SongServer(port); }

    public int getPort() { return server.getAddress().getPort(); }

    public String url(String path) { return "http://localhost:" + getPort() + path; }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public void setSongTitle(String t) { songTitle = t; }
    public void setMaxListeners(int n) { maxListeners = n; }
    public void setBitrate(int kbps) { bitrate = kbps; }
    public void setOnAir(boolean on) { onAir = on; }
    public void setThrottleMillis(long ms) { throttleMillis = ms; }

    /** The exact bytes /song.wav serves: half a second of a 440 Hz tone. */
    public byte[] songBytes() {
        byte[] wav = header(RATE / 2);
        System.arraycopy(tone(0, RATE / 2), 0, wav, 44, RATE / 2);
        return wav;
    }

    private static byte[] tone(long from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * (from + i) / RATE));
        return b;
    }

    /** A 44-byte PCM WAV header followed by room for dataSize bytes. */
    private static byte[] header(int dataSize) {
        byte[] h = new byte[44 + Math.max(0, dataSize)];
        put(h, 0, "RIFF"); le(h, 4, 36L + (dataSize & 0xffffffffL)); put(h, 8, "WAVEfmt ");
        le(h, 16, 16); h[20] = 1; h[22] = 1; le(h, 24, RATE); le(h, 28, RATE); h[32] = 1; h[34] = 8;
        put(h, 36, "data"); le(h, 40, dataSize & 0xffffffffL);
        return h;
    }

    private static void put(byte[] b, int at, String s) { System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length()); }

    private static void le(byte[] b, int at, long v) { for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i)); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/song.wav": send(ex, "audio/wav", songBytes()); break;
                case "/stream": stream(ex); break;
                case "/7.html": send(ex, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8)); break;
                case "/page.html": send(ex, "text/html", "<html><head><title>Songs</title></head><body><p>Not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8)); break;
                default: ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** current,status,peak,max,unique,bitrate,songtitle */
    private synchronized String status() {
        return current + "," + (onAir ? 1 : 0) + "," + peak + "," + maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle;
    }

    private void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        for (int at = 0; at < body.length; at += CHUNK) {
            out.write(body, at, Math.min(CHUNK, body.length - at));
            out.flush();
            if (!pause(throttleMillis)) return;
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        if (!onAir) { ex.sendResponseHeaders(404, -1); return; }
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            addresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(header(-1), 0, 44);   // unknown length: 0xffffffff
            for (long at = 0; onAir; at += CHUNK) {
                out.write(tone(at, CHUNK));
                out.flush();
                if (!pause(throttleMillis > 0 ? throttleMillis : 1000L * CHUNK / RATE)) break;
            }
        } finally {
            synchronized (this) { current--; }
        }
    }

    private static boolean pause(long ms) {
        if (ms <= 0) return true;
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        SongServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Song server on " + s.url("/") + " (song.wav, stream, 7.html, page.html)");
        Thread.currentThread().join();
    }
}
