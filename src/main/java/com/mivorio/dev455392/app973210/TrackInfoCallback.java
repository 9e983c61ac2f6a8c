package com.mivorio.dev455392.app973210;

final class TrackInfoCallback
	implements ResultCallback
{
	TrackInfoCallback(Audio532272 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio532272.clearPendingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio532272.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		Audio532272.prepareTrackInfoDialog(owner);
		// Every info field and showingTrackInfo are set before the dialog is shown.
		owner.showDialog(2);
	}

	final Audio532272 owner;
	final AudioItem item;
}
