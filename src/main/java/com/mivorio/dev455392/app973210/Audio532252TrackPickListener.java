/*
 * Binds a Dialogs pick to one AudioItem of Audio532252. A picked StreamStatus goes to
 * showTrackInfo with that item, and an error may leave its HTML on the owner.
 */
package com.mivorio.dev455392.app973210;

/**
 * Pick callback bound to one AudioItem. A successful pick goes to the owner together with that
 * item.
 */
final class Audio532252TrackPickListener implements Dialogs.PickListener {

    final AudioItem item;
    final Audio532252 owner;

    Audio532252TrackPickListener(Audio532252 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onPicked(StreamStatus picked) {
        owner.showTrackInfo(item, picked);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML on the owner. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // A later matching error replaces the stored HTML, and nothing here clears it.
            owner.lastBadHtml = html;
        }
    }
}
