/*
 * Removes dialog 3 from the owning Audio604893 and shows a long toast saying track info was
 * unavailable.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604893$19 implements Runnable {

	final Audio604893 this$0;

	Audio604893$19(Audio604893 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
