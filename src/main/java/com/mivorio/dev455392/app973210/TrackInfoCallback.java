package com.mivorio.dev455392.app973210;

final class TrackInfoCallback
	implements ResultCallback
{
	TrackInfoCallback(Audio532272 audio, AudioItem audioItem)
	{
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		this$0.removeDialog(3);
		Audio532272.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null info still shows the dialog, with artist, album and genre blanked.
		if(info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio532272.access$5100(this$0);
		this$0.refreshInfoDialog = true;
		Audio532272.access$5500(this$0);
		// Every info field and refreshInfoDialog are set before the dialog is shown.
		this$0.showDialog(2);
	}

	final Audio532272 this$0;
	final AudioItem val$item;
}
