/*
 * Callback bound to one Audio604897 and one AudioItem for a MetadataFetchTask. A result is
 * forwarded with both to access$3300, and an error keeps the page text only for two codes.
 */
package com.ixranix.oumkaltoum;

final class Audio604897$16
implements com.ixranix.oumkaltoum.MetadataFetchTask.ResultCallback {
    final /* synthetic */ com.ixranix.oumkaltoum.Audio604897 owner;
    final /* synthetic */ com.ixranix.oumkaltoum.AudioItem item;

    Audio604897$16(com.ixranix.oumkaltoum.Audio604897 audio604897, com.ixranix.oumkaltoum.AudioItem audioItem) {
        this.owner = audio604897;
        this.item = audioItem;
    }

    @Override
    public final void onResult(com.ixranix.oumkaltoum.StreamInfo streamInfo) {
        com.ixranix.oumkaltoum.Audio604897.access$3300(this.owner, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the html in the owner's lastBadHtml; every other code is
        // dropped with no action.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
            return;
        }
        return;
    }
}
