/*
 * Stand-in for the SHOUTcast v1 stream server behind the app's live items, which can't be had
 * here. It listens on 127.0.0.1 only. Run it from the repository root:
 *
 *     java stubs/StreamServer.java [port] [folder]     (defaults: 8123, src/main/assets)
 *
 *   GET /stream        the folder's first .mp3 or .ogg file, looped without end at BITRATE kbit/s
 *   GET /7.html        the v1 status page, <html><body>CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
 *                      </body></html>, counted from the /stream listeners it serves
 *   GET /files/<name>  a file of the folder (the playlists' remote-file entries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;

    static File folder;
    static int current;
    static int peak;
    static final Set<String> unique = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        folder = new File(args.length > 1 ? args[1] : "src/main/assets");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", StreamServer::status);
        server.createContext("/stream", StreamServer::stream);
        server.createContext("/files/", StreamServer::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

    /** The file /stream loops, or null when the folder has none. */
    static File song() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".ogg"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    static void status(HttpExchange exchange) throws IOException {
        File song = song();
        String title = song == null ? "" : song.getName().replaceFirst("\\.[^.]*$", "")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String line;
        synchronized (StreamServer.class) {
            line = current + "," + (song != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + unique.size() + "," + BITRATE + "," + title;
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    static void stream(HttpExchange exchange) throws IOException {
        File song = song();
        synchronized (StreamServer.class) {
            if (song == null || current >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "No stream slot free");
                return;
            }
            peak = Math.max(peak, ++current);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] data = Files.readAllBytes(song.toPath());
            exchange.getResponseHeaders().set("Content-Type", type(song.getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Every listener gets plain audio over an HTTP/1.1 reply whose body is sent in chunks
            // (length 0), and any Icy-MetaData request header is ignored. A SHOUTcast v1 server
            // instead answers with an "ICY 200 OK" status line and interleaves title metadata when
            // the client asks for it.
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of audio every 100 ms, from where the last piece ended.
            int piece = BITRATE * 1000 / 8 / 10;
            for (int pos = 0; ; pos = (pos + piece) % data.length) {
                for (int i = 0; i < piece; i++) {
                    out.write(data[(pos + i) % data.length]);
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (StreamServer.class) {
                current--;
            }
        }
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type(name));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String type(String name) {
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg"
                : "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
