/*
 * Fills the activity's track-info fields from a track lookup and replaces dialog 3 with dialog 2
 * to show them. Title and description come from the audio item in every case, shoutcast is
 * cleared, and artist, album and year come from the result or are set empty when it is null.
 */
package com.ixranix.oumkaltoum;

final class ItemInfoCallback implements TrackInfoListener {
    final Audio604891 audio;
    final AudioItem item;
    ItemInfoCallback(Audio604891 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio604891.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio604891.updateTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        Audio604891.refreshTrackInfoView(this.audio);
        this.audio.showDialog(2);
    }
}
