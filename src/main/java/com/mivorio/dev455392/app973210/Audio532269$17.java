package com.mivorio.dev455392.app973210;

/**
 * Lookup callback for one item. It closes dialog 3, fills the track fields and opens dialog 2.
 */
final class Audio532269$17 implements ResultCallback {

    //region Fields
    final AudioItem item;
    final Audio532269 owner;
    //endregion Fields

    //region Constructor (1)
    Audio532269$17(Audio532269 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    //endregion Constructor (1)

    //region Public Methods
    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audio532269.access$5300(owner);

        // Title and description always come from the item. A null result clears artist, album and
        // year, so values from an earlier track never show.
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // This path always leaves the Shoutcast field empty.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Audio532269.access$5100(owner);

        owner.showingTrackInfo = true;
        Audio532269.access$5500(owner);
        owner.showDialog(2);
    }
    //endregion Public Methods
}
