/*
 * Reads tags off the main thread. doInBackground points a MediaMetadataRetriever at the first
 * argument and returns TrackInfo.read's result, or null on failure. onPostExecute passes that
 * result to the listener, so the listener gets either tags or null.
 */
package com.ixranix.oumkaltoum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (http or https URL) or a local file path.
 */
final class StreamInfoTask extends InfoTask<String> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                // Remote URLs go through the overload that takes request headers; the empty map
                // sends none.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs after both success and failure, so the retriever is freed either way.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
