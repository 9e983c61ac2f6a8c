package com.mivorio.dev455392.app973210;

final class TrackPickListener implements Dialogs.PickListener
{
	final Audio532272 owner;
	final AudioItem item;
	
	TrackPickListener(Audio532272 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onPicked(StreamStatus pickedItem)
	{
		owner.showTrackInfo(item, pickedItem);
	}
	
	@Override
	public final void onError(String html, int id)
	{
		// Only ids -3 and -1 keep the failed page in lastBadHtml; -2 and any other id leave it
		// unchanged.
		switch (id)
		{
		case -3:
			owner.lastBadHtml = html;
			break;
			
		case -1:
			owner.lastBadHtml = html;
			break;
			
		case -2:
		default:
			return;
		}
	}
}
