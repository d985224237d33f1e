/*
 * Result callback that passes the loaded StreamInfo, together with the item it was requested for,
 * to the owner's showTrackInfo.
 */
package com.ixranix.oumkaltoum;

final class Audio604883$16 implements StreamInfoLoader.ResultCallback {
	final Audio604883 owner;
	final AudioItem item;
	
	Audio604883$16(Audio604883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo si) {
		owner.showTrackInfo(item, si);
	}
	
	@Override
    public final void onError(String body, int reason) {
 	    // Any other reason code leaves lastBadHtml as it was.
 	    if(reason == -3 || reason == -1) {
 	    	owner.lastBadHtml = body;
 	    }
    }
}
