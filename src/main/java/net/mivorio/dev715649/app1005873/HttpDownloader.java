/*
 * One static method opens the connection, checks the status and the content type, and then copies
 * the body into the file in 8 KB reads. Progress goes to an optional listener, which can also stop
 * the download. The file is opened only after the checks pass and is removed on any failure or
 * stop, and the connection is always disconnected in the finally block.
 */
package net.mivorio.dev715649.app1005873;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection.
 */
public final class HttpDownloader {
    /**
     * Follows a download. setTotalBytes comes first, then onProgress each time another
     * getProgressInterval() bytes have been read.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports; asked again after each report. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesRead);

        /** The response's content length, or 0 when the server gives none. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs uri with the given Accept header (none when null) and writes the body to file. A
     * response that is not 2xx, or whose MIME type is listed in unacceptableMimeTypes, throws an
     * IOException before the file is written. A failed or stopped download leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // 30 s to connect and 30 s for any single read; either timeout throws an IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request. For example, a 404 or a 304 throws here, while a
            // 204 goes on.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
                }
            }
            if (listener != null) {
                // getContentLength gives -1 when the length is unknown, which is passed on as 0.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                // Without a listener the first report falls at Long.MAX_VALUE, which bytesRead
                // never reaches, so the listener is never called.
                long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    // Example with an interval of 65536: a report comes on the first read that
                    // brings the total to 65536 or more, say exactly 65536, and the next report at
                    // 131072 or later.
                    if (bytesRead >= nextReport) {
                        stopped = listener.onProgress(bytesRead);
                        nextReport = bytesRead + listener.getProgressInterval();
                    }
                }
            } catch (IOException e) {
                // The streams are already closed at this point, so the partial file can be deleted
                // before the error is rethrown.
                file.delete();
                throw e;
            }
            if (stopped) {
                // A stopped download returns normally; only the missing file tells the caller that
                // it did not finish.
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
