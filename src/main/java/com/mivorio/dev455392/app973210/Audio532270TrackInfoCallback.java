/*
 * Receives the lookup result for one AudioItem and moves the owner Audio532270 from dialog 3 to
 * dialog 2. It fills the owner's track info fields from the item and the TrackInfo before showing
 * the dialog.
 */
package com.mivorio.dev455392.app973210;

final class Audio532270TrackInfoCallback implements ResultCallback {
	final Audio532270 outer;
	final AudioItem item;
	
	Audio532270TrackInfoCallback(Audio532270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void onResult(TrackInfo trackInfo) {
		// Show the track info
        outer.removeDialog(3);
    	// The pending lookup is cleared before any field is written.
    	Audio532270.clearPendingTrackInfo(outer);
        // The title always comes from the item, never from the TrackInfo.
        outer.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year are blank, and only the title and
        // description from the item remain.
        if (trackInfo != null) {
            // The values are copied as they are, so a null field in the TrackInfo stays null on
            // the owner.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, whatever the result holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio532270.scrollTrackInfoToTop(outer); 		
        outer.showingTrackInfo = true;
        // The dialog is prepared after the fields are set, so it shows this track's values.
        Audio532270.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
