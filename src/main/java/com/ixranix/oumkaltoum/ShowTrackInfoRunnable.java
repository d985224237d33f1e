/*
 * Runnable that shows dialog 2 for one item on Audio604892 after removing dialog 3 and clearing
 * the lookup. It fills the title and description from the item, blanks the artist, album, year and
 * shoutcast fields, resets the scroll and sets showingTrackInfo.
 */
package com.ixranix.oumkaltoum;

final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio604892 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio604892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio604892.clearTrackInfoLookup(this.owner);
		Audio604892.updateTrackInfoViews(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio604892.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
