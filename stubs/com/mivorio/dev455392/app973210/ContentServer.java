/*
 * Serves one folder's files over loopback HTTP; paths outside the folder or not naming a file
 * answer 404 without a body, and the type follows .xml, .wav or else octet-stream.
 */
package com.mivorio.dev455392.app973210;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the content host, which can't be had here: serves the files of one folder over
 * HTTP on loopback, so that the http://127.0.0.1:18273/ addresses in arrays_tracks.xml (remote
 * track, live stream, podcast feed and its episodes) answer during a run. Run it with
 * {@code java -cp target/classes com.mivorio.dev455392.app973210.ContentServer stubs/content};
 * tests start it on port 0.
 */
public final class ContentServer {
    /** The port the track arrays name. */
    public static final int PORT = 18273;

    private ContentServer() {
    }

    /** Serves folder on 127.0.0.1:port (0 picks a free port); stop the result when done. */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath()
                    .startsWith(folder.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml")
                    ? "application/rss+xml" : name.endsWith(".wav") ? "audio/wav"
                    : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/content"),
                args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Serving on http://127.0.0.1:" + (args.length > 1 ? args[1] : PORT));
    }
}
