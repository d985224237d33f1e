package com.ixranix.oumkaltoum;

import java.util.Locale;

/**
 * The type of a track, named in the screens' Audio6048xx_track_types arrays by the lower-case
 * constant name (README): an asset file, a remote file, a live stream, or a remote playlist file
 * whose tracks the playlist manager fetches when it expands the playlist.
 */
public enum AudioStreamSource {
    ASSET,
    REMOTE,
    LIVE,
    PLAYLIST;

    /** A live stream: no download, cache or ringtone, and its status comes from the server. */
    public boolean isLive() {
        return this == LIVE;
    }

    /** The type named by a word of the track-type arrays. */
    static AudioStreamSource forType(String type) {
        return valueOf(type.trim().toUpperCase(Locale.US));
    }
}
