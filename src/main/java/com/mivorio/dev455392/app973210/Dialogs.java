/*
 * Holds the listener that a pick dialog calls back, either with the picked status or with a button
 * code when it closes without a pick.
 */
package com.mivorio.dev455392.app973210;

/**
 * Callbacks of the screens' pick dialogs.
 */
public final class Dialogs {
    private Dialogs() {
    }

    public interface PickListener {
        /** An item was picked. */
        void onPicked(StreamStatus picked);

        /** The dialog closed without a pick, through the button code given. */
        void onError(String html, int code);
    }
}
