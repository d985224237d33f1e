/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixranix.oumkaltoum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio604896 audio;
	
	TrackInfoErrorTask(Audio604896 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public void run()
	{
	    this.audio.removeDialog(3);
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
