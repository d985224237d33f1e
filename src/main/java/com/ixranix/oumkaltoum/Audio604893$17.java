/*
 * Callback that fills the owning Audio604893's track info fields for an AudioItem and then opens
 * dialog 2; title and description always come from the item, while artist, album and year come
 * from the TrackInfo.
 */
package com.ixranix.oumkaltoum;

/**
 * Shows the track info dialog once the TrackInfo for an AudioItem has arrived.
 */
final class Audio604893$17 implements TrackInfoCallback {

	final Audio604893 this$0;
	final AudioItem item;

	Audio604893$17(Audio604893 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.cancelExpiredTrackInfoFetchAlarm();
		this$0.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.postTrackInfoFetchAlarm();
		this$0.showingTrackInfo = true;
		this$0.cancelTrackInfoFetchAlarm();
		this$0.showDialog(2);
	}

}
