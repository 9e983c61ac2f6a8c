package com.mivorio.dev455392.app973210;

/**
 * The attribute sets the app's own views read by index.
 */
public final class Styleables {
    private Styleables() {
    }

    public static final class Attrs {
        /** 0 adjustFlags, 1 heightRatio, 2 ratioAnchor, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attrs() {
        }
    }
}
