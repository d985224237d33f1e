package com.ixranix.oumkaltoum;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file as StreamInfoTask and AssetInfoTask read them; "" for a missing tag.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /** The tags of the retriever's data source, or null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo(retriever);
        return (info.title + info.artist + info.album + info.year + info.genre).length() > 0 ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
