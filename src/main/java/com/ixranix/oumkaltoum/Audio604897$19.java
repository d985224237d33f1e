/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604897$19
implements Runnable {
    final /* synthetic */ Audio604897 owner;

    Audio604897$19(Audio604897 audio604897) {
        this.owner = audio604897;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
