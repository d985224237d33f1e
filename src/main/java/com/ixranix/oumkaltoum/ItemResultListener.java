/*
 * Forwards a fetched stream result to the activity's showTrackInfo together with the item.
 */
package com.ixranix.oumkaltoum;

final class ItemResultListener implements MetadataFetchTask.ResultCallback {
	final Audio604891 audio;
	final AudioItem item;

	ItemResultListener(Audio604891 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -1 and -3 store the message in lastBadHtml; other codes are ignored.
		switch (errorCode) {
		case -1:
		case -3:
			audio.lastBadHtml = message;
		}
	}
}
