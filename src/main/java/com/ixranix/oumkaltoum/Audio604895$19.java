/*
 * Removes the owner's dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604895$19 implements Runnable {

    Audio604895$19(Audio604895 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
                .show();
    }

    final Audio604895 owner;
}
