/*
 * Fills the owner's track-info fields from the item and a TrackInfo, then removes dialog 3, shows
 * the info layout and opens dialog 2.
 */
package com.ixranix.oumkaltoum;

final class Audio604883$17 implements TrackInfoCallback {
	final Audio604883 owner;
	final AudioItem item;
	
	Audio604883$17(Audio604883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo audioInfo) {
    	owner.removeDialog(3);
    	
    	owner.clearTrackInfo();
    	
        // Fill in audio info data fields.
       	owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the title and description from the item
        // and empty artist, album and year.
        if(audioInfo != null) {
        	owner.trackInfoArtist = audioInfo.artist;
        	owner.trackInfoAlbum = audioInfo.album;
        	owner.trackInfoYear = audioInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackType();
        owner.showingTrackInfo = true;
        owner.showTrackInfoLayout();
        owner.showDialog(2);
    }
}
