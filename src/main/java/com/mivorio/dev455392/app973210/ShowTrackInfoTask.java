package com.mivorio.dev455392.app973210;

final class ShowTrackInfoTask
	implements Runnable
{

	ShowTrackInfoTask(Audio532272 audio, AudioItem audioItem)
	{
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio532272.clearPendingTrackInfo(this$0);
		Audio532272.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio532272.scrollTrackInfoToTop(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio532272 this$0;
	final AudioItem val$item;
}
