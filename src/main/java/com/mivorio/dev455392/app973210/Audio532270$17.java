package com.mivorio.dev455392.app973210;

final class Audio532270$17 implements ResultCallback {
	final Audio532270 outer;
	final AudioItem item;
	
	Audio532270$17(Audio532270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void onResult(TrackInfo trackInfo) {
		// Show the track info
        outer.removeDialog(3);
    	outer.stopTrackInfoLoading();
        outer.trackTitle = item.title;
        // With a null trackInfo, artist, album and year are blank, and only the title and
        // description from the item remain.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews(); 		
        outer.showingTrackInfo = true;
        // The dialog is prepared after the fields are set, so it shows this track's values.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
