/*
 * Fills the track-info fields of audio when details arrive for one item, then shows dialog 2.
 * Title and description come from the item; artist, album and genre come from info, or are blank
 * when info is null; the comment is always cleared.
 */
package com.ixranix.oumkaltoum;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio604896 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio604896 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
	    this.audio.removeDialog(3);
	    this.audio.finishTrackInfoRefresh();
	    this.audio.trackTitle = item.title;
	    if (info != null)
	    {
	        this.audio.trackArtist = info.artist;
	        this.audio.trackAlbum = info.album;
	        this.audio.trackGenre = info.genre;
	    }
	    else
	    {
	        this.audio.trackArtist = "";
	        this.audio.trackAlbum = "";
	        this.audio.trackGenre = "";
	    }
	    this.audio.trackComment = "";
	    this.audio.trackDescription = item.description;
	    // Views are refreshed only after every field is set, so they never show a mix of old and
	    // new values.
	    this.audio.refreshTrackInfoViews();
	    this.audio.showingTrackInfo = true;
	    this.audio.resetTrackInfoDialog();
	    this.audio.showDialog(2);
	}
}
