/*
 * Receives the lookup result for one AudioItem and moves the owner Audio532252 from dialog 3 to
 * dialog 2. The item supplies the title and description, and the result supplies artist, album and
 * year.
 */
package com.mivorio.dev455392.app973210;

/**
 * Lookup callback for one item. It closes dialog 3, fills the track info fields and opens dialog
 * 2.
 */
final class Audio532252TrackInfoCallback implements ResultCallback {

    final AudioItem item;
    final Audio532252 owner;

    Audio532252TrackInfoCallback(Audio532252 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.removeDialog(3);

        // The pending lookup is cleared before any field is written.
        Audio532252.clearPendingTrackInfo(owner);

        // Title and description always come from the item. A null result clears artist, album and
        // year, so values from an earlier track never show.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // The result's values are copied as they are, so a null artist in the TrackInfo stays
            // null on the owner.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path always leaves the Shoutcast field empty.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio532252.scrollTrackInfoToTop(owner);

        owner.showingTrackInfo = true;
        // The dialog is prepared only after every field and the flag are set, just before
        // showDialog(2).
        Audio532252.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
