/*
 * Shows the owner's track-info dialog for an AudioItem with only its title and description,
 * leaving the artist, album, year and shoutcast fields blank.
 */
package com.ixranix.oumkaltoum;

final class ShowAudioItemTask implements Runnable {
  private final Audio604888 owner;
  private final AudioItem audioItem;

  ShowAudioItemTask(Audio604888 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.createTrackInfoDialog();
    // Unlike AudioInfoCallback, this prepares the dialog before the fields are filled.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
