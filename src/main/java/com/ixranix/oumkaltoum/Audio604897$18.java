/*
 * Runnable that shows track info for one item without any looked-up data. Title and description
 * come from the item, and every other track field is set to the empty string before dialog 2
 * replaces dialog 3.
 */
package com.ixranix.oumkaltoum;

final class Audio604897$18
implements Runnable {
    final /* synthetic */ Audio604897 owner;
    final /* synthetic */ AudioItem item;

    Audio604897$18(Audio604897 audio604897, AudioItem audioItem) {
        this.owner = audio604897;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio604897.access$5300(this.owner);
        // Here access$5500 runs before the fields are filled, whereas the TrackInfo callback calls
        // it after showingTrackInfo is set.
        Audio604897.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio604897.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
