package com.ixranix.oumkaltoum;

/**
 * Receives the result of a track info request for an AudioItem.
 */
final class Audio604893$16 implements TrackInfoRequest.Listener {

	final Audio604893 this$0;
	final AudioItem item;

	Audio604893$16(Audio604893 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		this$0.showTrackInfo(item, trackDetails);
	}

	/**
	 * Only error codes -3 and -1 record the URL; all other codes are ignored.
	 */
	@Override
	public final void onError(String requestedUrl, int error) {
		// remember the URL only for these two error codes
		if (error == -3 || error == -1) {
			this$0.lastFetchedUrl = requestedUrl;
		}
	}
}
