/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description, with artist,
 * album, year and shoutcast empty. Unlike ItemInfoCallback, it refreshes the view before the
 * fields are filled.
 */
package com.ixranix.oumkaltoum;

final class ItemPreparedRunnable implements Runnable {
    final Audio604891 audio;
    final AudioItem item;

    ItemPreparedRunnable(Audio604891 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio604891.resetTrackInfo(this.audio);
        Audio604891.refreshTrackInfoView(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio604891.updateTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
