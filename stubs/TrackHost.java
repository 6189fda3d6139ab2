package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the host the track files are downloaded from: serves the files of one folder under
 * /tracks/ over HTTP on loopback, with a content type taken from the file name (audio/mpeg for
 * .mp3, text/html for .html), and 404 for a missing file.
 *
 * Run: java stubs/TrackHost.java [port] [folder]   (defaults: 18081 stubs/tracks)
 */
public final class TrackHost {

    private final HttpServer server;

    private TrackHost(HttpServer server) {
        this.server = server;
    }

    public static TrackHost start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
            File file = new File(folder, name);
            if (name.isEmpty() || name.contains("/") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new TrackHost(server);
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        File folder = new File(args.length > 1 ? args[1] : "stubs/tracks");
        start(port, folder);
        System.out.println("TrackHost serving " + folder + " at http://localhost:" + port + "/tracks/");
    }
}
