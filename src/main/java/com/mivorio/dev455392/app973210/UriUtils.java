/*
 * Classifies and reformats the links the web page screen receives. The scheme checks, all
 * case-insensitive, decide whether a link is the app's own, loads in the WebView, or goes
 * elsewhere. The string helpers turn a link into a dialable tel: URI or into shorter text for
 * display.
 */
package com.mivorio.dev455392.app973210;

import android.net.Uri;

/**
 * Reads the links that the web page screen is asked to open.
 */
public final class UriUtils {
    /** The scheme of links into this app's own screens, as in mivorio://Audio532252. */
    static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Web and file pages load in the WebView itself. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme);
    }

    public static String getDisplayUrl(Uri uri) {
        // Decodes percent escapes, so a%20b shows as a b.
        return Uri.decode(uri.toString());
    }

    /** tel://123 and tel:123 both dial 123. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/"))
            number = number.substring(1);
        return Uri.parse("tel:" + number);
    }

    /** Drops the scheme and a trailing slash, so http://example.com/ reads example.com. */
    public static String formatForDisplay(String url) {
        String shown = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }
}
