/*
 * Relays metadata fetch results for one AudioItem to its owner: a result shows track info, error
 * codes -1 and -3 record the failing URL, and other codes are ignored.
 */
package com.ixranix.oumkaltoum;

final class AudioItemCallback implements MetadataFetchTask.ResultCallback {
  private final Audio604888 owner;
  private final AudioItem audioItem;
  
  AudioItemCallback(Audio604888 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(StreamInfo info) {
    owner.showTrackInfo(audioItem, info);
  }

  @Override
  public final void onError(String url, int code) {
    switch (code) {
    case -1:
    case -3:
    {
      owner.lastFailedUrl = url;
      break;
    }
    }
  }
}
