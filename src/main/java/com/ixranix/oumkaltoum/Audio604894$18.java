/*
 * Fallback for one item that closes dialog 3, cancels the pending request and shows dialog 2 with
 * only the item's title and description, blanking every other track field.
 */
package com.ixranix.oumkaltoum;

final class Audio604894$18 implements Runnable {
	final Audio604894 outer;
	final AudioItem item;
	Audio604894$18(Audio604894 outer, AudioItem item) {this.outer = outer;this.item = item;}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
