/*
 * Handles a metadata fetch for one AudioItem. A result goes to Audio604885.access$3300 with the
 * owner and item. For error codes -3 or -1 the returned HTML is kept in owner.lastBadHtml, and
 * other codes are ignored.
 */
package com.ixranix.oumkaltoum;

final class Audio604885$16 implements MetadataFetchTask.ResultCallback {
    final Audio604885 owner;
    final AudioItem item;

    Audio604885$16(final Audio604885 audio604885, final AudioItem item) {
        this.owner = audio604885;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        Audio604885.access$3300(owner, item, result);
    }

    @Override
    public final void onError(final String html, final int errCode) {
        if (errCode == -3 ||
                errCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
