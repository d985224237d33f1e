/*
 * Runnable that shows the track-info dialog using only the item's title and description, with the
 * artist, album, year and shoutcast fields blank.
 */
package com.ixranix.oumkaltoum;

final class Audio604883$18 implements Runnable {
	final Audio604883 owner;
	final AudioItem item;
	
	Audio604883$18(Audio604883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
        // Unlike the TrackInfo callback, this shows the layout before the fields are filled.
        owner.showTrackInfoLayout();
    	
        // Fill in audio info data fields.
       	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackType();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
