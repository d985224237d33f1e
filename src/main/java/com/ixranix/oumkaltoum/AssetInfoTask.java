/*
 * Reads a packaged asset's tags with MediaMetadataRetriever in doInBackground, then onPostExecute
 * passes the TrackInfo, or null on failure, to the listener.
 */
package com.ixranix.oumkaltoum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which it closes.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length mark the asset's slice of
            // the file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or read gives the listener null.
            return null;
        } finally {
            try {
                // If close throws IOException, release is skipped.
                files[0].close();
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
