/*
 * Fills the owner's track-info fields from an AudioItem and the result of a TrackInfo lookup, then
 * shows the dialog.
 */
package com.ixranix.oumkaltoum;

final class AudioInfoCallback implements TrackInfoCallback {
  private final Audio604888 owner;
  private final AudioItem audioItem;

  AudioInfoCallback(Audio604888 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(TrackInfo info) {
    owner.removeDialog(3);
    owner.createTrackInfoDialog();
    owner.trackInfoTitle = audioItem.title;
    
    // A null result still shows the dialog, with artist, album and year left blank.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    
    owner.trackInfoShoutcast = "";
    
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
