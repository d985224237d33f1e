package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio604892 owner;

	TrackInfoErrorRunnable(Audio604892 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
