package com.ixranix.oumkaltoum;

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
 * Downloads a URL into a file over HTTP. The data goes to file + ".part", which is renamed onto
 * file only when complete, so an existing file is always whole.
 */
public class Downloader {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /**
         * The number of bytes between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long doneBytes);
    }

    /**
     * Fails with an IOException on a status other than 2xx or a content type in forbiddenTypes.
     * A stop asked by the listener returns with no file.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> forbiddenTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && forbiddenTypes != null
                    && forbiddenTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File part = new File(file.getPath() + ".part");
            boolean complete = false;
            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    long doneBytes = 0;
                    long nextReport = listener.getBufferSize();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        doneBytes += count;
                        if (doneBytes >= nextReport) {
                            if (listener.onProgress(doneBytes)) {
                                return;
                            }
                            nextReport = doneBytes + listener.getBufferSize();
                        }
                    }
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to rename " + part + " to " + file);
                }
                complete = true;
            }
            finally {
                // A stopped or failed download leaves no part behind
                if (!complete) {
                    part.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
