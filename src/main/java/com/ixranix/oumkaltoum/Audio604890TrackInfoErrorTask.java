/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604890TrackInfoErrorTask implements Runnable {
	final Audio604890 owner;
	Audio604890TrackInfoErrorTask(final Audio604890 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
