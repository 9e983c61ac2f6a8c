/*
 * Static helpers that read single attributes from a context's theme through a one-entry
 * TypedArray, recycling it after each read, plus a helper that wraps a context in another theme.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a screen's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute such as colorPrimary names, or transparent without one. */
    public static int getAttrColor(Context context, int attr) {
        // The attribute array has one element, so the value is always at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }

    /** The resource a theme attribute such as toolbar_theme points to; 0 when it is missing. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static Context wrapTheme(Context context, int themeRes) {
        // Attributes read through the returned context resolve against themeRes.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of active controls and text on the theme's background. */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The primary colour softened by the theme's disabled alpha, for controls that are off. */
    public static int getSecondaryColor(Context context, int primary) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme defines no disabled alpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes: opaque white with an alpha of 0.5 becomes alpha 128 (255 × 0.5 =
        // 127.5, rounded up).
        return Color.argb(Math.round(Color.alpha(primary) * alpha), Color.red(primary),
                Color.green(primary), Color.blue(primary));
    }
}
