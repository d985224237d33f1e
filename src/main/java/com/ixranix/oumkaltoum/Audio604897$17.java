/*
 * Track-info callback for one item. When info arrives, it fills the owner's track fields, taking
 * title and description from the item and artist, album and year from the TrackInfo. It then shows
 * dialog 2 in place of dialog 3.
 */
package com.ixranix.oumkaltoum;

final class Audio604897$17
implements TrackInfoCallback {
    final /* synthetic */ Audio604897 owner;
    final /* synthetic */ AudioItem item;

    Audio604897$17(Audio604897 audio604897, AudioItem audioItem) {
        this.owner = audio604897;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio604897.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year instead of keeping an earlier track's
        // values.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            Audio604897 audio604897 = this.owner;
            audio604897.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Shoutcast is cleared whether or not info was found.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio604897.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio604897.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
