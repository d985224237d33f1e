/*
 * Fills the owner's track info fields for one AudioItem from a TrackInfo result, then replaces
 * dialog 3 with dialog 2.
 */
package com.ixranix.oumkaltoum;

final class Audio604895$17 implements TrackInfoCallback {
    final Audio604895 owner;

    final AudioItem item;

    Audio604895$17(Audio604895 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio604895.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog never shows
        // values from an earlier item.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio604895.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio604895.access$5500(owner);
        owner.showDialog(2);
    }
}
