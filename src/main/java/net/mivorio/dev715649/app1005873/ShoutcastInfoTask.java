/*
 * Derives the /7.html address from a stream address, downloads that page in the background, cuts
 * it down to its body and hands the result to ShoutcastInfo.parse. A server that cannot be reached
 * yields the shared empty status. Text that does not parse makes onPostExecute report the stream
 * address as a bad response instead.
 */
package net.mivorio.dev715649.app1005873;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page (/7.html) of the SHOUTCAST server behind a live stream.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Ten seconds, used for the connect and for each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives the server's status, or the stream address when the server answered with something
     * that is not a status page.
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onBadResponse(String uri);
    }

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes fields set in the
     * background visible to onPostExecute.
     */
    private String streamUri;
    private boolean badResponse;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * A server that cannot be reached gives the empty status; a reply that is not seven
     * comma-separated values is a bad response.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        HttpURLConnection connection = null;
        try {
            // Only scheme, host and port are kept: a stream at host:8000/stream leads to
            // host:8000/7.html.
            URL statusUrl = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The servers answer browsers with the status line and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops once 64 KiB are held, and the chunk that crosses that mark can add
                // up to 4,095 bytes more. A server that sends audio instead of the page therefore
                // cannot keep the task reading.
                for (int n; (n = in.read(buffer)) != -1 && body.size() < 65536; ) {
                    body.write(buffer, 0, n);
                }
            }
            String text = body.toString("UTF-8");
            String lower = text.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            // Unless both tags are found in that order, the whole reply is parsed, so a bare
            // status line also works.
            if (start >= 0 && end > start) {
                text = text.substring(start + "<body>".length(), end);
            }
            ShoutcastInfo info = ShoutcastInfo.parse(text);
            // Only a reply that arrived and failed to parse counts as bad; a network failure never
            // sets this flag.
            badResponse = info == null;
            return info;
        } catch (IOException | IllegalArgumentException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (badResponse) {
            listener.onBadResponse(streamUri);
        } else {
            listener.onShoutcastInfo(info);
        }
    }
}
