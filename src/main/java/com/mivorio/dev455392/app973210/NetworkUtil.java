/*
 * Keeps one static ConnectivityManager, set by init, and answers network questions from it and
 * storage questions from Environment.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state, read without a Context: AudioCacheService hands over
 * the application context once when it is created. Until then no network is reported.
 */
public final class NetworkUtil {
    private static ConnectivityManager connectivityManager;

    private NetworkUtil() {
    }

    static void init(Context context) {
        // Taking the manager from the application context means the static field holds no
        // Activity.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A network is connected.
     */
    public static boolean isAvailable() {
        // Before init is called the manager is null, and this reports no network.
        final NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The external storage that holds the cached files is mounted.
     */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A network is connected and it is not metered, so queued files may be downloaded.
     */
    public static boolean isDownloadAllowed() {
        // isAvailable runs first and is false without a manager, so the metered check never runs
        // on null.
        return isAvailable() && !connectivityManager.isActiveNetworkMetered();
    }
}
