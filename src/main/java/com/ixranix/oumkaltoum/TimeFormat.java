package com.ixranix.oumkaltoum;

import java.util.Locale;

/**
 * Formats a play time for the player's time texts.
 */
public final class TimeFormat {

    // Milliseconds as m:ss; a negative time shows as 0:00.
    public static String format(final long millis) {
        final long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
