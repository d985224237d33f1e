/*
 * Adapts a MetadataFetchTask result for Audio604892: a result goes with the stored item to
 * showTrackInfo, and an error message is kept only for codes -3 and -1.
 */
package com.ixranix.oumkaltoum;

final class MetadataLoadCallback
implements MetadataFetchTask.ResultCallback
{
	final Audio604892 owner;
	final AudioItem item;

	MetadataLoadCallback(Audio604892 owner, AudioItem item)
	{
		this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onError(String msg, int code)
	{
		if (code == -3 || code == -1)
			this.owner.lastBadHtml = msg;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		Audio604892.showTrackInfo(this.owner, this.item, info);
	}
}
