package com.ixranix.oumkaltoum;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status line (/7.html) of a live stream's SHOUTcast server: current listeners,
 * status, peak, max and unique listeners, bitrate and song title. A failure reaches onError with
 * the stream's URL and a code: -1 the page is no status line, -2 a network error that may pass,
 * -3 an HTTP error, an unusable URL or audio in place of the page. onResult(StreamInfo.empty())
 * follows every onError, so the caller always gets a result.
 */
final class MetadataFetchTask extends InfoTask<String> {

    interface ResultCallback {
        void onResult(StreamInfo info);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;

    MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            final URL stream = new URL(url);
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                return -3;
            }
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            try {
                // A SHOUTcast server sends the stream itself to agents other than browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                final String type = connection.getContentType();
                if (connection.getResponseCode() != 200 || (type != null && type.startsWith("audio/"))) {
                    return -3;
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                final StringBuilder page = new StringBuilder();
                for (String line; page.length() < 8192 && (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                try {
                    // The title may hold commas, so it takes the rest of the line.
                    return new StreamInfo(Html.fromHtml(page.toString()).toString().trim().split(",", 7));
                } catch (RuntimeException e) {
                    return -1;
                }
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            return -3;
        } catch (IOException e) {
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamInfo) {
            callback.onResult((StreamInfo) result);
        } else {
            callback.onError(url, (Integer) result);
            callback.onResult(StreamInfo.empty());
        }
    }
}
