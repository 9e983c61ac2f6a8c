/*
 * Binds a Dialogs pick to one AudioItem of Audio532270. A pick is passed to showTrackInfo with
 * that item, and an error may leave its HTML in lastBadHtml.
 */
package com.mivorio.dev455392.app973210;

import android.content.DialogInterface;

final class Audio532270TrackPickListener implements Dialogs.PickListener {
	final Audio532270 outer;
	final AudioItem item;
	
	Audio532270TrackPickListener(Audio532270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void onPicked(StreamStatus pickedItem) {
        // Show track info
		outer.showTrackInfo(item, pickedItem);
    }

	@Override
    public final void onError(String html, int which) {
    	// The html is only recorded for the neutral and positive buttons. Any other button leaves
    	// lastBadHtml unchanged.
    	if (which == DialogInterface.BUTTON_NEUTRAL|| which == DialogInterface.BUTTON_POSITIVE) {
    		// Each matching call replaces the earlier HTML, and the listener never clears it.
    		outer.lastBadHtml = html;
    	}
    }
}
