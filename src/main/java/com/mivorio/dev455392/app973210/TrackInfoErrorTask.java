package com.mivorio.dev455392.app973210;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable
{

	TrackInfoErrorTask(Audio532272 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio532272 this$0;
}
