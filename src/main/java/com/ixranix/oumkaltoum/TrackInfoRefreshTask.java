/*
 * Shows track info for one item without fetched details: dialog 3 is dismissed, title and
 * description come from the item, and artist, album, genre and comment are blanked before dialog 2
 * is shown.
 */
package com.ixranix.oumkaltoum;

final class TrackInfoRefreshTask implements Runnable
{
	final Audio604896 audio;
	final AudioItem item;
	
	TrackInfoRefreshTask(Audio604896 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run()
	{
	    this.audio.removeDialog(3);
	    this.audio.finishTrackInfoRefresh();
	    this.audio.resetTrackInfoDialog();
	    this.audio.trackTitle = item.title;
	    this.audio.trackAlbum = (this.audio.trackArtist = this.audio.trackGenre = "");
	    this.audio.trackComment = "";
	    this.audio.trackDescription = item.description;
	    this.audio.refreshTrackInfoViews();
	    this.audio.showingTrackInfo = true;
	    this.audio.showDialog(2);
	}
}
