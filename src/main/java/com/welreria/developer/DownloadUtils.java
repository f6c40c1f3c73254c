package com.welreria.developer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP part of FileDownloader: opens the connection, checks its content type and copies the
 * body to a file.
 */
public final class DownloadUtils {

    /**
     * Told of a download's progress by {@link #download}.
     */
    public interface ProgressListener {
        /** Bytes to read between two {@link #onProgress} calls; asked after {@link #setTotalBytes}. */
        int getUpdateThreshold();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        /** The length of the body, or -1 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Opens an HTTP(S) connection to uri with the given Accept and User-Agent headers (each left out
     * when null). Returns null when uri is not an HTTP(S) URL.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout)
            throws IOException {
        // A malformed uri throws MalformedURLException, which is an IOException. Non-HTTP schemes
        // such as file: give null.
        URLConnection connection = new URL(uri).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        httpConnection.setConnectTimeout(connectTimeout);
        httpConnection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            httpConnection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            httpConnection.setRequestProperty("User-Agent", userAgent);
        }
        return httpConnection;
    }

    /**
     * Whether the response's MIME type (without parameters such as charset) is one of mimeTypes,
     * compared without case. A response without a content type is acceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off and the rest is compared without case. Example: "Audio/MPEG;
        // charset=UTF-8" gives "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (contentType.equals(mimeType.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file "to", telling listener of the progress each time another
     * threshold of bytes has been read. The body is written to a ".part" file beside it that is
     * renamed when complete, so "to" never holds part of a download. A cancel from the listener, or
     * an error, deletes the part file; a cancel returns false.
     */
    public static boolean download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        // The part file sits beside the target. Example: "/cache/a.mp3" is written as
        // "/cache/a.mp3.part".
        File part = new File(to.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            // getContentLength is an int and gives -1 when the length is unknown or too large for
            // an int.
            listener.setTotalBytes(connection.getContentLength());
            // The threshold is asked for after setTotalBytes, so the listener may derive it from
            // the total.
            int threshold = listener.getUpdateThreshold();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long reportedBytes = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                // Progress is reported at most once per read. With an 8192-byte buffer and a
                // threshold of 65536, that is about every eighth full read. A threshold of 0 or
                // less reports after every read.
                if (progressBytes - reportedBytes >= threshold) {
                    reportedBytes = progressBytes;
                    if (listener.onProgress(progressBytes)) {
                        // A cancel returns through finally. complete is still false, so the part
                        // file is deleted.
                        return false;
                    }
                }
            }
            // The stream is closed before the rename so all bytes are in the file. It is set to
            // null so finally does not close it twice.
            out.close();
            out = null;
            // A failed rename is an error, so the part file is deleted and "to" is left untouched.
            if (!part.renameTo(to)) {
                throw new IOException("Unable to save " + to.getPath());
            }
            complete = true;
            return true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // The connection is disconnected on every path, including cancel and error.
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
