/*
 * Builds and starts intents for links: plain URLs go to a browser, sms schemes to a new message,
 * and app links to one of this package's own activities, chosen by the link's host.
 */
package com.mivorio.dev455392.app973210;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links that the web page screen does not load itself to the app that takes them.
 */
public final class LinkHandler {
    private LinkHandler() {
    }

    /** Throws ActivityNotFoundException when no browser takes the URL. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** sms and smsto links open a new message to their number; other schemes are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The match is case-sensitive, so a scheme of "SMS" gets ACTION_VIEW.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's screen that a link such as mivorio://Custompage869646/page.html names; the
     * path becomes the screen's page. False when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty())
            return false;
        // The host is used as the class's simple name, so host About names the activity
        // packageName.About.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        // resolveActivity returns null when no such activity is declared in the manifest, so no
        // start is tried.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null)
            return false;
        // The path keeps its leading slash, as in /page.html; with no path the screen gets no page
        // extra.
        if (uri.getPath() != null && !uri.getPath().isEmpty())
            intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", uri.getPath());
        activity.startActivity(intent);
        return true;
    }
}
