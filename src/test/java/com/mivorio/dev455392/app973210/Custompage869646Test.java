/*
 * Opens the Custompage869646 screen under Robolectric and exercises its WebView: the page loaded
 * at start, how the WebViewClient sends links and downloads to other apps or to this app's own
 * screens, the refresh indicator, back navigation, the connection-error dialog and the geolocation
 * prompt. Other apps are faked by registering activities and intent filters with the shadow
 * package manager. checkActivities(true) makes startActivity throw when nothing resolves, which
 * drives the toast and fallback paths. Started intents are read back from the shadow activity one
 * at a time.
 */
package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage869646Test {
    private static final String PAGE = "file:///android_asset/Custompage869646/index.html";

    private static Intent launcherIntent() {
        // ServiceHost.launcher builds this intent for the screen's name, and tests add extras to
        // it to open other pages.
        return ServiceHost.launcher("Custompage869646");
    }

    private ActivityController<Custompage869646> controller;
    private Custompage869646 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() {
        // With activity checking on, an intent that no registered activity can handle makes
        // startActivity throw ActivityNotFoundException, as it would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller = Robolectric.buildActivity(Custompage869646.class, launcherIntent()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        // The client comes from the shadow, so tests can call its callbacks directly without
        // loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Registers a fake activity in another package that accepts the given action and scheme with
     * the default and browsable categories, so the screen's intent resolves. For https the filter
     * also requires the audio/mpeg type, which matches the typed intent that a download sends.
     */
    private void acceptIntents(String action, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        if (scheme.equals("https"))
            filter.addDataType("audio/mpeg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        ComponentName app = new ComponentName("other.app", "other.app." + scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private Intent nextStarted() {
        // Removes and returns the oldest started intent not yet read, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheStringsPageThenAnExtraPageOrTheSavedState() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        Intent withPage = launcherIntent().putExtra(
                "com.mivorio.dev455392.app973210.NAVIGATION_PAGE", "/about.html");
        WebView other = Robolectric.buildActivity(Custompage869646.class, withPage).setup().get()
                .findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage869646/about.html", shadowOf(other).getLastLoadedUrl());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        WebView restored = Robolectric.buildActivity(Custompage869646.class, launcherIntent())
                .setup(state).get().findViewById(R.id.webView1);
        // When restored from saved state, the screen loads no URL of its own.
        assertNull(shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void webLinksLoadInThePageAndOtherSchemesGoToTheirApps() throws Exception {
        // https links stay in the WebView: false lets the view load them, and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertNull(nextStarted());

        // Each pair holds a link and the action its intent must carry; tel is the only one that
        // uses ACTION_DIAL.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL},
                {"sms:+15550100", Intent.ACTION_VIEW},
                {"mailto:a@example.com", Intent.ACTION_VIEW},
                {"geo:1,2", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
                {"ftp://example.com/a.txt", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            String scheme = Uri.parse(link[0]).getScheme();
            // A handler is registered before each link, so starting the intent succeeds instead of
            // throwing.
            acceptIntents(link[1], scheme);
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = nextStarted();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], Uri.parse(link[0]), started.getData());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsTheScreensToast() {
        // No app is registered here, so each link is still handled (true), but the failure shows a
        // message that matches the kind of link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:1,2"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenTheAppsScreenOrShowTheFailure() {
        // An app link names a screen as its host and a page as its path. The screen opens with
        // that path in NAVIGATION_PAGE.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Custompage869646/about.html"));
        Intent started = nextStarted();
        assertEquals(Custompage869646.class.getName(), started.getComponent().getClassName());
        assertEquals("/about.html", started.getStringExtra("com.mivorio.dev455392.app973210.NAVIGATION_PAGE"));

        // An unknown screen starts nothing, and the toast shows the URL that failed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadGoesToAnAppForItsTypeOrElseToTheBrowser() throws Exception {
        android.webkit.DownloadListener downloads = shadowOf(webView).getDownloadListener();
        acceptIntents(Intent.ACTION_VIEW, "https");
        // When an app takes audio/mpeg over https, the download opens as a typed view intent and
        // not as a browsable one.
        downloads.onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 10);
        Intent started = nextStarted();
        assertEquals("audio/mpeg", started.getType());
        assertFalse(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Activity checking is turned off only while the second screen is built. It is then turned
        // on again, so the download below must resolve to the registered browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Custompage869646 fresh = Robolectric.buildActivity(Custompage869646.class, launcherIntent()).setup().get();
        WebView view = fresh.findViewById(R.id.webView1);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("https");
        ComponentName app = new ComponentName("a.browser", "a.browser.Main");
        shadowOf(fresh.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(fresh.getPackageManager()).addIntentFilterForActivity(app, browser);
        // No app takes application/x-none, so the download falls back to a browsable view of its
        // URL, which the fake browser accepts.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.com/b.xyz", "", "", "application/x-none", 1);
        started = shadowOf(fresh).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://example.com/b.xyz"), started.getData());
    }

    @Test
    public void refreshReloadsAndTheIndicatorRunsWhileAPageLoads() {
        assertTrue(shadowOf(activity).getOptionsMenu() != null);
        android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while a page loads and collapsed when the
        // page finishes.
        client.onPageStarted(webView, "https://example.com/", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "https://example.com/");
        assertFalse(refresh.isActionViewExpanded());

        webView.loadUrl("about:blank");
        // Refresh reloads the URL the client saw in its page callbacks, not about:blank, which was
        // loaded on the view directly.
        activity.onOptionsItemSelected(refresh);
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    private void pressBack() {
        // Both the down and the up event are dispatched, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        // With two history entries, the first back goes back one page. With only one left, the
        // second back leaves the screen.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage869646/about.html");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        // isFinishing is checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedMainPageShowsTheConnectionDialogAndRetryReloadsIt() {
        client.onPageStarted(webView, "https://example.com/", null);
        // An error on the URL that just started blanks the view and shows the connection dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button retries by reloading the URL that failed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withGeolocationOffEveryLocationPromptIsDenied() {
        // A one-element array lets the anonymous callback write the answer. It starts as true, so
        // the assert proves the prompt was answered with false.
        final boolean[] answer = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
    }
}
