/*
 * Switches the owner Audio532252 from dialog 3 to dialog 2 for one AudioItem. It clears the
 * pending lookup, prepares the dialog, then overwrites all six track info fields before it sets
 * the flag and shows the dialog.
 */
package com.mivorio.dev455392.app973210;

/**
 * Used when no lookup result is available. Dialog 2 shows only the item's own title and
 * description.
 */
final class Audio532252ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio532252 owner;

    Audio532252ShowTrackInfoTask(Audio532252 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio532252.clearPendingTrackInfo(owner);

        // Here the dialog is prepared before the fields change, while Audio532252TrackInfoCallback
        // prepares it after filling them.
        Audio532252.prepareTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        // Every other field is cleared, so nothing from a previous track remains in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio532252.scrollTrackInfoToTop(owner);

        // The flag is already true when showDialog builds and prepares dialog 2.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
