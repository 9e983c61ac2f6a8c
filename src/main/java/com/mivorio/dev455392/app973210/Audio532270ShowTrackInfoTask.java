/*
 * Moves the owner Audio532270 from dialog 3 to dialog 2 for one AudioItem. It clears the pending
 * lookup, prepares the dialog, then sets the title and description from the item and blanks
 * artist, album, year and Shoutcast.
 */
package com.mivorio.dev455392.app973210;

final class Audio532270ShowTrackInfoTask implements Runnable {
	final Audio532270 outer;
	final AudioItem item;
	Audio532270ShowTrackInfoTask(Audio532270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        // This is the fallback shown with only the item's title and description. The fields are
        // cleared so values from a previous track do not remain.
        outer.removeDialog(3);
    	Audio532270.clearPendingTrackInfo(outer);
        // The dialog is prepared before the fields change here, the reverse of the order in
        // Audio532270TrackInfoCallback.
        Audio532270.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio532270.scrollTrackInfoToTop(outer); 		
        // The flag is already true when showDialog builds and prepares dialog 2.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
