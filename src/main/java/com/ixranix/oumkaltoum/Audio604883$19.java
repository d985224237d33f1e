/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604883$19 implements Runnable {
	final Audio604883 owner;
	
	Audio604883$19(Audio604883 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
