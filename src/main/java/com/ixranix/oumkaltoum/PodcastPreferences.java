package com.ixranix.oumkaltoum;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {

    // The screens only stream, so every screen plays with the stream player.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
