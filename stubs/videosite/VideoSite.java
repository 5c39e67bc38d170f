/*
 * Stand-in for the video site (http://www.youtube.com/watch?v=...) that the app reads; the real
 * site can't be had here. It serves video files from a folder that it is given: a file
 * ID-NN.mp4 is video ID in format NN (37, 22 or 18).
 *   GET /watch?v=ID          a page with the swfHTML marker and a fmt_stream_map=...& value
 *                            holding NN%7C + the URL-encoded stream address + %7C per held format
 *   GET /videoplayback/FILE  the file's bytes with its Content-Length
 * Anything else answers 404. Start it by hand (port 80 needs root):
 *   java stubs/videosite/VideoSite.java <folder> [port]
 */
package videosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoSite {
    private static final String[] FORMATS = {"37", "22", "18"};

    private final File folder;
    private final HttpServer server;
    // Eight exchanges at a time, on worker threads that all start with the server.
    private final ThreadPoolExecutor workers =
        new ThreadPoolExecutor(8, 8, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public VideoSite(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
    }

    public void start() {
        workers.prestartAllCoreThreads();
        server.start();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/watch") && query != null && query.startsWith("v=")) {
                watchPage(exchange, query.substring(2).split("&")[0]);
            } else if (path.startsWith("/videoplayback/")) {
                stream(exchange, new File(folder, new File(path).getName()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void watchPage(HttpExchange exchange, String id) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder map = new StringBuilder();
        for (String format : FORMATS) {
            String name = id + "-" + format + ".mp4";
            if (new File(folder, name).isFile()) {
                String address = "http://" + host + "/videoplayback/" + name;
                map.append(format).append("%7C")
                   .append(URLEncoder.encode(address, StandardCharsets.UTF_8)).append("%7C");
            }
        }
        if (map.length() == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String page = "<html><head><title>" + id + "</title></head><body>\n"
            + "<script>var swfHTML = 'player';\n"
            + "var swfArgs = 'video_id=" + id + "&fmt_stream_map=" + map + "&t=1';</script>\n"
            + "</body></html>\n";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void stream(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new VideoSite(new File(args[0]), port).start();
        System.out.println("Video site stand-in on 127.0.0.1:" + port + ", serving " + args[0]);
    }
}
