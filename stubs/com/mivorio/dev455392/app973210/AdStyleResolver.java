/*
 * Always returns style 0.
 */
package com.mivorio.dev455392.app973210;

import android.app.Activity;

/**
 * Stand-in for the ad network's style lookup: there is one plain style, 0.
 */
public final class AdStyleResolver {
    private AdStyleResolver() {
    }

    public static int getAdStyle(Activity activity) {
        return 0;
    }
}
