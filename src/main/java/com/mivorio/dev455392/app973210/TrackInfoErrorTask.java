/*
 * A Runnable that calls removeDialog(3) on the owner and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev455392.app973210;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable
{

	TrackInfoErrorTask(Audio532272 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio532272 owner;
}
