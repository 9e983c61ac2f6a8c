package com.mivorio.dev455392.app973210;

final class TrackPickListener implements Dialogs.PickListener
{
	final Audio532272 this$0;
	final AudioItem val$item;
	
	TrackPickListener(Audio532272 audio, AudioItem audioItem)
	{
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void onPicked(StationStatus pickedItem)
	{
		this$0.showTrackInfo(val$item, pickedItem);
	}
	
	@Override
	public final void onError(String name, int id)
	{
		// Only ids -3 and -1 keep the failed page in lastBadHtml; -2 and any other id leave it
		// unchanged.
		switch (id)
		{
		case -3:
			this$0.lastBadHtml = name;
			break;
			
		case -1:
			this$0.lastBadHtml = name;
			break;
			
		case -2:
		default:
			return;
		}
	}
}
