package com.ixranix.oumkaltoum;

/**
 * A SHOUTcast server's status, from its /7.html line. empty() stands for "no status" and is
 * compared by identity.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(new String[] { "0", "0", "0", "0", "0", "0", "" });

    final int currentListeners;
    // 0 when the server has no source, else 1.
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The seven fields of the status line in its order; a missing or non-numeric figure throws a
     * RuntimeException.
     */
    StreamInfo(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
