package com.ixranix.oumkaltoum;

/**
 * The cache service as the screens hold it. Its listener hears every change of a cached item.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
