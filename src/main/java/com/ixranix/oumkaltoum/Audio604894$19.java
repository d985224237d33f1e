/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604894$19 implements Runnable {
	final Audio604894 outer;
	Audio604894$19(Audio604894 outer) {this.outer = outer;}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
