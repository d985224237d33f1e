package com.ixranix.oumkaltoum;

/**
 * Receives the tags that StreamInfoTask or AssetInfoTask read, or null when the file has none or
 * can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
