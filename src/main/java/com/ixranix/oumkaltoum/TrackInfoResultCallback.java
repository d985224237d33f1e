/*
 * Listener that puts a TrackInfo lookup result into Audio604892's track-info fields and shows
 * dialog 2. It first removes dialog 3 and clears the lookup, then fills the title and description
 * from the item, and refreshes the views only after every field is set.
 */
package com.ixranix.oumkaltoum;

final class TrackInfoResultCallback
implements TrackInfoListener
{
	final Audio604892 owner;
	final AudioItem item;

	TrackInfoResultCallback(Audio604892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		this.owner.removeDialog(3);
		Audio604892.clearTrackInfoLookup(this.owner);
		this.owner.trackInfoTitle = this.item.title;

		// A null result blanks artist, album and year, so values from an earlier track are never
		// shown.
		if (result != null)
		{
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Audio604892.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		Audio604892.updateTrackInfoViews(this.owner);
		this.owner.showDialog(2);
	}
}
