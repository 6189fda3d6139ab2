package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the track-info server the album screens ask about a track (string resource
 * track_info_url): answers GET /info?title=... over HTTP on loopback with the track's info as a
 * JSON object (title, artist, album, genre, year, summary, details), and 404 for a title it does
 * not know. Its catalogue is a tab-separated file, one track a line, the fields in that order.
 *
 * Run: java stubs/TrackInfoServer.java [port] [catalogue]   (defaults: 18082 stubs/track-info.tsv)
 */
public final class TrackInfoServer {

    private static final String[] FIELDS = {"title", "artist", "album", "genre", "year", "summary", "details"};

    private final HttpServer server;

    private TrackInfoServer(HttpServer server) {
        this.server = server;
    }

    public static TrackInfoServer start(int port, File catalogue) throws IOException {
        Map<String, String> answers = new HashMap<>();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] values = line.split("\t", -1);
            if (values.length == FIELDS.length) {
                StringBuilder json = new StringBuilder("{");
                for (int i = 0; i < FIELDS.length; i++) {
                    json.append(i > 0 ? "," : "").append(quote(FIELDS[i])).append(':').append(quote(values[i]));
                }
                answers.put(values[0], json.append('}').toString());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/info", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String title = query != null && query.startsWith("title=")
                    ? URLDecoder.decode(query.substring("title=".length()), StandardCharsets.UTF_8) : "";
            String answer = answers.get(title);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new TrackInfoServer(server);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/track-info.tsv");
        start(port, catalogue);
        System.out.println("TrackInfoServer answering from " + catalogue + " at http://localhost:" + port + "/info?title=");
    }
}
