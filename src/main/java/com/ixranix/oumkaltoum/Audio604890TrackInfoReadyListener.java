/*
 * Closes dialog 3 and fills the owner's track fields from the item plus the TrackInfo's artist,
 * album and year; a null info gives empty strings instead. It then marks track info as showing,
 * starts the refresh animation and opens dialog 2.
 */
package com.ixranix.oumkaltoum;

final class Audio604890TrackInfoReadyListener implements TrackInfoCallback {
	final Audio604890 owner;
	final AudioItem item;
	Audio604890TrackInfoReadyListener(final Audio604890 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackTitle = item.title;
		if(info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
