/*
 * Receives the outcome of a metadata fetch for one item: a result retries file selection with the
 * returned stream info, and errors -3 and -1 store the reported item in audio.pendingAudioItem.
 */
package com.ixranix.oumkaltoum;

final class FileSelectionListener implements MetadataFetchTask.ResultCallback {
	final Audio604896 audio;
	final AudioItem item;
	
	FileSelectionListener(Audio604896 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(StreamInfo source) {
		audio.retryFileSelection(item, source);
	}
	@Override
	public void onError(String audioItem, int result) {
		switch (result) {
			// Only these two results remember the item.
			case -3:
			case -1:
				this.audio.pendingAudioItem = audioItem;
				return;
			default:
				return;
		}
	}
}
