/*
 * A Runnable that fills the owner's track-info fields from an AudioItem's title and description,
 * blanks artist, album, year and shoutcast, sets showingTrackInfo and then calls showDialog(2).
 */
package com.mivorio.dev455392.app973210;

final class ShowTrackInfoTask
	implements Runnable
{

	ShowTrackInfoTask(Audio532272 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio532272.clearPendingTrackInfo(owner);
		Audio532272.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio532272.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio532272 owner;
	final AudioItem item;
}
