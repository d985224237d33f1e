/*
 * Shows the track info dialog for one AudioItem with only its title and description, blanking the
 * artist, album, year and shoutcast fields after dialog 3 is removed.
 */
package com.ixranix.oumkaltoum;

final class Audio604895$18 implements Runnable {

    final Audio604895 owner;

    final AudioItem item;

    Audio604895$18(Audio604895 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio604895.access$5300(owner);
        Audio604895.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio604895.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
