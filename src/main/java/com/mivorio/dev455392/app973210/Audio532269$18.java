package com.mivorio.dev455392.app973210;

/**
 * Used when no lookup result is available. Dialog 2 shows only the item's own title and
 * description.
 */
final class Audio532269$18 implements Runnable {

    //region Fields
    final AudioItem item;
    final Audio532269 owner;
    //endregion Fields

    //region Constructor (1)
    Audio532269$18(Audio532269 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    //endregion Constructor (1)

    //region Public Methods
    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio532269.access$5300(owner);

        Audio532269.access$5500(owner);

        owner.trackTitle = item.title;
        // Every other field is cleared, so nothing from a previous track remains in the dialog.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Audio532269.access$5100(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    //endregion Public Methods
}
