/*
 * Removes dialog 3 and fills the owner's track fields, with title and description taken from the
 * item. A null result sets artist, album and year to empty strings, and shoutcast is always
 * cleared. Then showingTrackInfo is set and dialog 2 is shown, with the access$5300, access$5100
 * and access$5500 calls placed around the field updates.
 */
package com.ixranix.oumkaltoum;

final class Audio604885$17 implements TrackInfoCallback {
    final Audio604885 owner;
    final AudioItem item;

    Audio604885$17(final Audio604885 audio604885, final AudioItem item) {
        this.owner = audio604885;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);

        Audio604885.access$5300(owner);
        owner.trackTitle = item.title;
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Audio604885.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio604885.access$5500(owner);
        owner.showDialog(2);
    }
}
