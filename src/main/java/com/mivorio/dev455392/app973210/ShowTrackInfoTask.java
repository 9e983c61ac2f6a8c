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
		Audio532272.access$5300(this$0);
		Audio532272.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio532272.access$5100(this$0);
		this$0.refreshInfoDialog = true;
		this$0.showDialog(2);
	}

	final Audio532272 this$0;
	final AudioItem val$item;
}
