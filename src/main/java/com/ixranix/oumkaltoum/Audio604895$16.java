/*
 * Receives the result of a StreamInfoLoader request for one AudioItem and hands it back to its
 * Audio604895 owner.
 */
package com.ixranix.oumkaltoum;

final class Audio604895$16 implements StreamInfoLoader.LoadCallback {
    final Audio604895 owner;

    final AudioItem item;

    Audio604895$16(Audio604895 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        Audio604895.access$3300(owner, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the returned string in owner.lastHtml; other codes are
        // ignored.
        if (i == -3 || i == -1)
            owner.lastHtml = s;
    }
}
