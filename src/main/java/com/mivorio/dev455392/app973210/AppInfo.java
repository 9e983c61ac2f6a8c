/*
 * Returns the app's name for user-facing texts, either from a given string resource id or from the
 * application label.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;

/**
 * The app's own name, for texts that speak of the app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getDefaultId(Context context) {
        // labelRes is 0 when the manifest label is not a string resource, and getName then falls
        // back to the loaded label.
        return context.getApplicationInfo().labelRes;
    }

    /** The name that the string resource id holds, or the app's label without one. */
    public static String getName(Context context, int id) {
        // Any id of 0 or below uses loadLabel.
        if (id > 0)
            return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
