/*
 * Runnable that opens dialog 2 for an AudioItem without fetched details: it removes dialog 3,
 * cancels both fetch alarms, takes title and description from the item and blanks the other
 * fields.
 */
package com.ixranix.oumkaltoum;

final class Audio604893$18 implements Runnable {

	final Audio604893 this$0;
	final AudioItem item;

	Audio604893$18(Audio604893 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelExpiredTrackInfoFetchAlarm();
		this$0.cancelTrackInfoFetchAlarm();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.postTrackInfoFetchAlarm();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
