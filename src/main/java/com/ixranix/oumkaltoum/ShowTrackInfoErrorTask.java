/*
 * Removes the owner's dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
  private final Audio604888 owner;

  ShowTrackInfoErrorTask(Audio604888 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
