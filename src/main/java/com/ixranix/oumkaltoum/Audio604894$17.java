/*
 * Callback for one item's track-info lookup: it closes dialog 3, cancels the pending request,
 * fills the outer object's track fields from the result, then shows dialog 2.
 */
package com.ixranix.oumkaltoum;

final class Audio604894$17 implements TrackInfoCallback {
	final Audio604894 outer;
	final AudioItem item;
	Audio604894$17(Audio604894 outer, AudioItem item) {this.outer = outer;this.item = item;}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
