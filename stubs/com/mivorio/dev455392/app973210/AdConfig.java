/*
 * One placement: CONTENT.
 */
package com.mivorio.dev455392.app973210;

/**
 * Stand-in for the ad network's settings: only the banner placement that the screens name.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
