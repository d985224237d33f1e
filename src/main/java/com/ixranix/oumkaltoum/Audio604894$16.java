/*
 * Callback for one item's stream-info fetch: results go to the outer object's handleStreamInfo,
 * and some status reports keep the HTML.
 */
package com.ixranix.oumkaltoum;

final class Audio604894$16 implements StreamInfoFetcher.ResultCallback {
	final Audio604894 outer;
	final AudioItem item;
	Audio604894$16(Audio604894 outer, AudioItem item) {this.outer = outer;this.item = item;}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		outer.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String html, int trackInfoRetryAttempts) {
		// Only attempt values -3 and -1 store the HTML on the outer object; any other value is
		// ignored.
		switch (trackInfoRetryAttempts) {
			case -3:
			case -1: {
				outer.lastFetchedHtml = html;
			}
		}
	}
}
