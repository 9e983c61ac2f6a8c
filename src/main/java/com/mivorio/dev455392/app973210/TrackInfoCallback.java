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
	public final void onResult(TrackInfo info)
	{
		this$0.removeDialog(3);
		Audio532272.clearPendingTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null info still shows the dialog, with artist, album and year blanked.
		if(info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio532272.scrollTrackInfoToTop(this$0);
		this$0.showingTrackInfo = true;
		Audio532272.prepareTrackInfoDialog(this$0);
		// Every info field and showingTrackInfo are set before the dialog is shown.
		this$0.showDialog(2);
	}

	final Audio532272 this$0;
	final AudioItem val$item;
}
