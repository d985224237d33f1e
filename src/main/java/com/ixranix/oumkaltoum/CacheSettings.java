package com.ixranix.oumkaltoum;

/**
 * The cache settings: downloaded files are kept, and queued downloads are resumed.
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
