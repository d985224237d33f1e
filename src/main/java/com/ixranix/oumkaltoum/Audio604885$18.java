/*
 * Removes dialog 3 and sets the owner's title and description from the item, with empty artist,
 * album, year and shoutcast. Unlike the TrackInfoCallback path, access$5500 runs before the fields
 * are set, and dialog 2 is then shown.
 */
package com.ixranix.oumkaltoum;

final class Audio604885$18 implements Runnable {
    final Audio604885 owner;
    final AudioItem item;

    Audio604885$18(final Audio604885 audio604885, final AudioItem item) {
        this.owner = audio604885;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio604885.access$5300(owner);
        Audio604885.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Audio604885.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
