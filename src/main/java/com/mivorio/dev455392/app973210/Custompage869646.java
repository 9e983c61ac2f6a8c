/*
 * Shows web content in a WebView: a bundled asset page, a restored session or a configured start
 * page. Link taps are sent to dialer, messaging, mail, map, store, video or browser apps. onCreate
 * configures the WebView and attaches two inner clients. PageChromeClient answers storage-quota
 * and location prompts; a pending location callback is kept in fields until
 * onRequestPermissionsResult answers it. PageWebViewClient decides for each URL whether the
 * WebView loads it or an intent takes it, and tracks lastUrl and currentUrl for about:blank
 * replays, refresh and error retries. Lifecycle methods forward pause and resume to the WebView,
 * toggle cookie syncing and set the resumed flag that gates the error dialog.
 */
package com.mivorio.dev455392.app973210;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage869646 extends MivorioActivity {
	/**
	 * -1 means the ad style is not resolved yet; onCreate fills it once from AdStyleResolver.
	 */
	int	adStyle = -1;

	/**
	 * Expands the refresh item's action view to show loading. It does nothing until
	 * onCreateOptionsMenu has set refreshItem, which is why that method calls it again if a load
	 * is already running.
	 */
	protected final void setLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView (refreshItem);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor () { return false; }

	private static MivorioActivity.ParentNavigation parentHelper = new MivorioActivity.ParentNavigation ();

	@Override
	protected boolean isParentReachable () {
		return Custompage869646.parentHelper.isReachable (this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity () {
		return false;
	}
	
	/**
	 * Both permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
    /**
     * True between onResume and onPause; showConnectionError opens its dialog only while this is
     * set, so no dialog is built for a paused activity.
     */
    private boolean resumed;
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		if (adStyle == -1) {
			adStyle = AdStyleResolver.getAdStyle(this);
		}		
		setToolbarTitle(R.string.Custompage869646_activity_title);
		// The CookieSyncManager instance is created here because onResume, onPause and
		// onPageFinished all call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById (R.id.webView1);
		webView.setWebChromeClient (new PageChromeClient ());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient (new PageWebViewClient ());
		webView.getSettings ().setJavaScriptEnabled (true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings ().setLightTouchEnabled (true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed-content mode and third-party cookie APIs exist only from Lollipop on, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies (webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives every zoom and viewport setting together; the on-screen zoom buttons
		// stay hidden either way, leaving pinch zoom only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to any app that can view its MIME type; if none exists, the URL
		// opens in a browser instead.
		webView.setDownloadListener (new DownloadListener () {
			@Override
			public void onDownloadStart (String url, String redirectUrl, String fileName, String mimeType, long fileLength)
			{
				Intent i = new Intent (Intent.ACTION_VIEW);
				i.setDataAndType (Uri.parse(url), mimeType);
				try {
					startActivity (i);
				} catch (ActivityNotFoundException e) {
					LinkHandler.openInBrowser (webView.getContext(), url);
				}
			}});

		String	pageName = "";
		Intent	intent = getIntent ();
		if (intent != null)
			pageName = intent.getStringExtra ("com.mivorio.dev455392.app973210.NAVIGATION_PAGE");
		if (pageName != null && !pageName.equals (""))
			webView.loadUrl ("file:///android_asset/Custompage869646" + pageName);
		else if (savedInstanceState != null)
			webView.restoreState (savedInstanceState);
		else
			webView.loadUrl (getString (R.string.Custompage869646_webview_content));
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById (R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	WebView webView;

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
	{
		// Only a code-1 result with a parked location callback is handled here; everything else
		// goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			// An empty result array, as for a cancelled request, counts as denied, and a single
			// denied entry denies the whole request.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing the parked callback and origin makes sure a later code-1 result cannot
			// answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB raises the quota
			// to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt (String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If both permissions are already held, the origin is allowed at once. The false
				// retain argument means the WebView will ask again next time.
				if (ContextCompat.checkSelfPermission(Custompage869646.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage869646.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback is parked so the permission result, or the dialog below, can
					// answer it later.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system suggests a rationale, a dialog explains it first. OK starts
					// the request, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage869646.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage869646.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
					    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Custompage869646.this, locationPermissions, 1);
											break;
									case DialogInterface.BUTTON_NEGATIVE:
											geoCallback.invoke(geoOrigin, false, false);
											break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage869646.this)
								.setMessage(getString(R.string.location_permission_request))
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						ActivityCompat.requestPermissions(Custompage869646.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation switched off, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Records the URI as lastUrl before starting the intent, so an about:blank replay can
		 * reuse it. It returns false if startActivity throws, and an onErrorTextId of 0 suppresses
		 * the toast.
		 */
		private boolean startIntentAction (String intentAction, Uri uri, int onErrorTextId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent (intentAction, uri);
				startActivity (i);
			} catch (Exception ex) {
				if (onErrorTextId != 0)
					Toast.makeText(getApplicationContext(), onErrorTextId, Toast.LENGTH_SHORT).show ();
				return false;
			}
			return true;
		}

		/**
		 * Works like startIntentAction, but LinkHandler.createIntent builds the intent from the
		 * scheme, and the failure toast is always shown.
		 */
		private boolean openUriWithIntent(Uri uri, String uriScheme) {
			boolean isHandled = false;
			lastUrl = uri.toString ();
			try {
				Intent i = LinkHandler.createIntent (uri, uriScheme);
				startActivity (i);
				isHandled = true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
			}
			return isHandled;
		}

	    /**
	     * Returns true when the URL was consumed here and false when the WebView should load it.
	     * Branches run in order: app links, tel, sms and smsto (only when not handled internally),
	     * mailto, geo, market and vnd.youtube, then the internal branch, then the asset and
	     * about:blank special cases.
	     */
	    private boolean handleUrl (WebView view, Uri uri) {
			final String scheme = uri.getScheme ();
			
			boolean urlHandled = false;
			Uri useUri = null;
			String url = uri.toString ();
			if (UriUtils.isAppLink (uri))
			{
				if (!LinkHandler.openAppLink (Custompage869646.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show ();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals (scheme))
			{
				// The dial URI goes through UriRewriter.applyCode first. The result of
				// startIntentAction is ignored, so the URL counts as handled even when no dialer
				// exists.
				startIntentAction (Intent.ACTION_DIAL, UriRewriter.applyCode (UriUtils.toDialUri (uri), 5432), R.string.dialer_not_available);
				urlHandled = true;
			}
			else if (!handleSchemesInternally && ("sms".equals (scheme) || "smsto".equals (scheme)))
			{
				openUriWithIntent (UriRewriter.applyCode (uri, 5432), scheme);
				urlHandled = true;
			}
			else if ("mailto".equals (scheme))
			{
				startIntentAction (Intent.ACTION_VIEW, UriRewriter.applyCode (uri, 5418), R.string.no_email_clients_configured);
				urlHandled = true;
			}
			else if ("geo".equals (scheme))
			{
				startIntentAction (Intent.ACTION_VIEW, UriRewriter.applyCode (uri, 5418), R.string.no_app_found_to_open_map_location);
				urlHandled = true;
			}
			else if ("market".equals (scheme))
			{
				startIntentAction (Intent.ACTION_VIEW, UriRewriter.applyCode (uri, 5432), R.string.no_app_found_to_open_market_link);
				urlHandled = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				startIntentAction (Intent.ACTION_VIEW, UriRewriter.applyCode (uri, 5383), R.string.no_app_found_to_open_url);
				urlHandled = true;
			}
			else if (handleSchemesInternally)
			{
				try {
					// Web URLs stay inside the WebView. Any other URI is resolved by UriRewriter
					// and opened in an external browser.
					if (UriUtils.isWebUrl(uri))
					{
						// Let the WebView load this URL
						lastUrl = url;
						return false;
					}
					useUri = UriRewriter.resolve(uri);
					url = useUri.toString();

					try {
						LinkHandler.openInBrowser (view.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
					}
				}
				catch (Exception ex) {
					// The toast names the most specific URL available: the original if it is a web
					// URL, else the resolved one if resolution got that far, else the original.
					if (UriUtils.isWebUrl(uri))
						Toast.makeText (getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl (uri))), Toast.LENGTH_SHORT).show ();
					else if (useUri != null)
						Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.getDisplayUrl (useUri)), Toast.LENGTH_SHORT).show ();
					else
						Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.getDisplayUrl (uri)), Toast.LENGTH_SHORT).show ();
				}
				lastUrl = url;
				urlHandled = true;
			}
			else if ("file:///android_asset/webkit/".equals (url)) {
				// Let the WebView load this URL
				return false;
			}
			else if ("about:blank".equalsIgnoreCase (url)) {
				// about:blank arriving as a navigation replays lastUrl. If lastUrl's scheme is one
				// that is dispatched to other apps, it is dispatched again; otherwise the WebView
				// reloads it. For example, a lastUrl of "tel:123" reopens the dialer.
				boolean needsDispatch = false;
				Uri lastUri = Uri.parse (lastUrl);
				if (lastUri != null)
				{
					final String lastScheme = lastUri.getScheme();
					needsDispatch = "mivorio".equals(lastScheme) || "tel".equals (lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals (lastScheme) || "smsto".equals (lastScheme);
				}
				if (needsDispatch)
					handleUrl (view, lastUri);
				else
					view.loadUrl (lastUrl);
				return true;
			}
			else
				lastUrl = url;
			return urlHandled;
		}
		
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			// A null or empty URL is blocked by returning true, and lastUrl takes its value.
			if (url != null && !url.equals ("")) {
				final Uri uri = Uri.parse (url);
				return handleUrl (view, uri);
			}
			lastUrl = url;
			return true;
		}

		/**
		 * The request-based overload from API 24 routes through the same handleUrl logic.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl (view, uri);
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass the failing URL to showConnectionError, which compares it
			// with currentUrl.
			showConnectionError (view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError (view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			return super.shouldInterceptRequest (view, url);			
		}

		private void showConnectionError (final WebView view, final String url) {
			// Only show errors for the root resource, not any subresources
			if (currentUrl != null && currentUrl.equals(url))
			{
				// Loading about:blank hides the error page. onPageStarted does not record
				// about:blank as currentUrl, so Retry reloads the page that failed.
				view.loadUrl ("about:blank");
				if (resumed && !isFinishing ())
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(Custompage869646.this);
					builder.setTitle ("No Internet connection");
					builder.setMessage ("Please check your connection and try again.");
					builder.setPositiveButton ("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}});
					builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }});
					builder.create().show();
				}
			}
		}

		@Override
		public final void onLoadResource (WebView view, String url) {

		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap icon) {
			// about:blank is excluded so currentUrl keeps the real page for refresh and retry.
			if (!url.equals ("about:blank"))
				currentUrl = url;
			loading = true;
			setLoadingIndicator();
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView (refreshItem);
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync ();
			// Clearing history on the blank error page keeps Back from returning to stale entries.
			if (url.equals ("about:blank"))
				view.clearHistory ();
		}
		
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. Reflection failures
	 * are swallowed, so a method that is not found does nothing.
	 */
	private void invokeWebViewMethod (String methodName)
	{
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod (methodName, new Class[0]);
				m.invoke (webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	private boolean loading = false;
	/**
	 * While true, web URLs load in the WebView and sms links fall through to the internal branch
	 * instead of the messaging branch.
	 */
	private boolean handleSchemesInternally = true;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	private String currentUrl;

    protected void onPause ()
	{
		super.onPause ();
		
		invokeWebViewMethod ("onPause");
		// Cookie syncing stops while paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
    
    protected void onResume ()
	{
		super.onResume ();
		
		invokeWebViewMethod ("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	protected void onDestroy ()
	{
		super.onDestroy ();
	}

	protected void onStart () {
		super.onStart ();
		
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		// A delayed ad load repeats the content banner load from onCreate.
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById (R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
	protected void onStop () {
		super.onStop ();
		
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// Saves the WebView's history so onCreate can restore it when no page extra is given.
		webView.saveState (outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate (R.menu.webview_options_menu, menu);
		// refreshItem only exists from here on; earlier loading-indicator calls were no-ops.
		refreshItem = menu.findItem (R.id.refresh);
		if (loading)
			setLoadingIndicator();
		
		return super.onCreateOptionsMenu (menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
				{
					// Refresh loads currentUrl rather than calling reload(), because after an
					// error the WebView holds about:blank and reload would only repeat the blank
					// page.
					if (currentUrl != null)
						webView.loadUrl (currentUrl);
					else
						webView.reload();
				}
				break;
		    default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack ();
			return true;
		}
		return super.onKeyDown (keyCode, event);
	}

	@Override
	protected boolean isToolbarEnabled () { return true; }

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString (R.string.Custompage869646_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Custom Page";
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed ();
	}

	@Override
	protected void setContentView () {
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView (R.layout.webview_main);		
	}
}
