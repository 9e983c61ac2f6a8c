/*
 * Two shared static bounds for bitmap size, each 0 until something assigns them.
 */
package com.mivorio.dev455392.app973210;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public final class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {
    }
}
