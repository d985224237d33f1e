package com.ixranix.oumkaltoum;

/**
 * One record of the audio cache: the item's state, whether its file is kept, the file's path
 * ("" when none) and the stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * A fresh record, so nobody can change a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
