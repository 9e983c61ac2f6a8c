/*
 * Fetches the status page from the stream's own host and port, keeps the text between the body
 * tags and parses it with StreamStatus.parse. Any failure, a page with no body, or a bad status
 * line returns null.
 */
package com.mivorio.dev455392.app973210;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station status from its server's /7.html page. It reports the status,
 * or onError with the stream's address when the page can't be read.
 */
public class ShoutcastTask extends TrackInfoTask<String, StreamStatus> {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastTask(OnTrackInfoReady listener) {
        super(listener, true);
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        // Set before any work, so a null result always comes with the stream's address as the
        // error.
        error = urls[0];
        try {
            URL stream = new URL(urls[0]);
            // The absolute path "/7.html" replaces the stream's own path but keeps its scheme,
            // host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server answers with the stream itself unless the client reads as a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Cancelling stops the read early, and the part already read is still parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    page.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            Matcher body = BODY.matcher(page.toString("UTF-8"));
            // Parse errors such as NumberFormatException fall into the catch below and give null.
            return body.find() ? StreamStatus.parse(body.group(1)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void deliver(StreamStatus result) {
        listener.onTrackInfoReady(result);
    }
}
