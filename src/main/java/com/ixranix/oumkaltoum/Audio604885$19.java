/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as context.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class Audio604885$19 implements Runnable {
    final Audio604885 owner;

    Audio604885$19(final Audio604885 audio604885) {
        this.owner = audio604885;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
