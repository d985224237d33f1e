/*
 * Closes dialog 3, fills the owner's track fields from the item's title and description alone,
 * with empty artist, album, year and shoutcast, then shows dialog 2.
 */
package com.ixranix.oumkaltoum;

final class Audio604890TrackInfoFallbackTask implements Runnable {
	final Audio604890 owner;
	final AudioItem item;
	Audio604890TrackInfoFallbackTask(final Audio604890 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.startRefreshAnimation();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
