/*
 * Handles metadata fetch results for one item, passing a successful StreamInfo to the owner's
 * showTrackInfo and saving the URL in lastBadHtml for status -3 or -1.
 */
package com.ixranix.oumkaltoum;

final class Audio604890ItemLoadListener implements MetadataFetchTask.ResultCallback {
	final Audio604890 owner;
	final AudioItem item;
	Audio604890ItemLoadListener(final Audio604890 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		if(status == -3 ||
				status == -1) {
			owner.lastBadHtml = url;
		}
	}
}
