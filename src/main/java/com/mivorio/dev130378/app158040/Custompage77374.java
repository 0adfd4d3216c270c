/*
 * Hosts one WebView screen that loads a bundled asset page named by the launching intent, a saved
 * WebView state, or a default URL from resources, in that order of preference. A nested
 * WebViewClient routes each navigation: deep links and the tel, mailto, geo, market and
 * vnd.youtube schemes leave the WebView through intents, while other links open externally or load
 * in place depending on useNativeHandlers. A nested WebChromeClient answers page geolocation
 * prompts and keeps the pending callback and origin in fields until onRequestPermissionsResult
 * completes them. Page start and finish toggle pageLoading and the refresh menu item, and
 * lifecycle callbacks pause and resume both the WebView and cookie syncing.
 */
package com.mivorio.dev130378.app158040;

import android.Manifest;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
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

public class Custompage77374 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper is shared by every instance; here it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 means unset; onCreate replaces it with the theme accent color only while it still holds
     * -1.
     */
    int parentLevel = -1;
    private int pendingCode = -1;
    /**
     * When true, links that match no explicit scheme branch in handleUrl are opened outside the
     * WebView; when false, sms and smsto go through launchUri and ordinary links load in place.
     */
    private boolean useNativeHandlers = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page geolocation request is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * geoCallback and geoOrigin hold a pending WebView prompt while the runtime permission request
     * runs; onRequestPermissionsResult answers and clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name via reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        // Resolving the method by name at runtime means a WebView without it only raises
        // NoSuchMethodException; that, access and invocation failures are all ignored, so the
        // WebView just keeps running.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) { }
        }
    }

    // Returns true if the path of the given URL has no parent-folder segments
    private static boolean hasNoParentSegments(String url) {
        // Uri decodes each segment, so any segment equal to ".." rejects the URL; for example
        // "/a/../b" gives segments a, .., b and returns false.
        for (String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment))
                return false;
        }
        return true;
    }

    /**
     * Expanding the refresh action view is how loading is shown; onPageFinished collapses it.
     * Before the menu exists refreshItem is null, and onCreateOptionsMenu applies the state later
     * from pageLoading.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Custompage77374_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Custom Page"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
          return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (this.parentLevel == -1)
                this.parentLevel = ThemeColors.getAccentColor(this);

            setToolbarTitle(R.string.Custompage77374_activity_title);
            // getInstance() in onPause, onResume and onPageFinished relies on CookieSyncManager
            // having been created, so this runs before any page loads.
            CookieSyncManager.createInstance(this);
            this.webView = (WebView) findViewById(R.id.webView1);
            this.webView.setWebChromeClient(new ChromeClient());
            // Geolocation is switched on only when the flag is set; otherwise the WebView default
            // stays.
            if (geolocationEnabled)
                this.webView.getSettings().setGeolocationEnabled(true);
            this.webView.setWebViewClient(new WebClient());
            // JavaScript, script-opened windows, and database and DOM storage are enabled so pages
            // relying on them work inside the WebView.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.webView.getSettings().setLightTouchEnabled(true);
            this.webView.getSettings().setDatabaseEnabled(true);
            // The database path is the app's own databases folder, built from the package name.
            this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
            this.webView.getSettings().setDomStorageEnabled(true);
            // Mixed-content mode and third-party cookie acceptance exist only from API 21, hence
            // the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
            if (Build.VERSION.SDK_INT > 7)
                this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            // zoomEnabled drives pinch zoom, zoom support, overview mode and wide viewport
            // together, while the on-screen zoom buttons stay hidden regardless.
            this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
            this.webView.getSettings().setDisplayZoomControls(false);
            this.webView.getSettings().setSupportZoom(zoomEnabled);
			this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
			this.webView.getSettings().setUseWideViewPort(zoomEnabled);
            this.webView.setDownloadListener(new DownloadListener() {
                @Override
                public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Downloads are handed to another app as a VIEW intent typed with the server's
                    // MIME type; if no app takes it, the URL goes to EmailSender.openUrl instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    final Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, mimetype);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException t) {
                        EmailSender.openUrl(webView.getContext(), url);
                    }
                }
            });

            String initialUrl = "";
            Intent intent = this.getIntent();
            if (intent != null) {
                initialUrl = intent.getStringExtra("com.mivorio.dev130378.app158040.NAVIGATION_PAGE");
            }
            // Preference order is a valid extra page, then restored state, then the default
            // content string; an extra still present on recreation wins over saved state,
            // reloading that page.
            if (initialUrl != null && !initialUrl.equals("")
                    && hasNoParentSegments("file:///android_asset/Custompage77374" + initialUrl)) {
                initialUrl = "file:///android_asset/Custompage77374" + initialUrl;
                this.webView.loadUrl(initialUrl);
            }
            else if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            }
            else {
                this.webView.loadUrl(this.getString(R.string.Custompage77374_webview_content));
            }
    		// A banner is loaded into contentAdLayout here, and onDelayedAdLoad repeats the same
    		// call.
    		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.BANNER, false);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate(R.menu.webview_options_menu, menu);
            // The item is kept so the page callbacks can expand and collapse it; if a load is
            // already running, its loading state is shown at once.
            refreshItem = menu.findItem(R.id.refresh);
            if (pageLoading)
                updateRefreshIcon();
            return super.onCreateOptionsMenu(menu);
        }
    
        @Override
    public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
			AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.BANNER, false);
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back walks the WebView history first; only when there is no earlier page does the
            // key reach the default handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
 
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.refresh:
                    // Guarded because a refresh with no WebView still counts as handled.
                    if (webView != null) {
                        webView.reload();
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here is undone in onResume, so the two must
        // stay paired.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending prompt is handled here; any other result, or one arriving
        // after the prompt was cleared, goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            // Location is allowed only when every result is granted; an empty results array, as
            // from an interrupted request, counts as denial. The final false asks the WebView not
            // to remember the decision.
            if (grantResults.length > 0) {
                allow = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allow, false);
            // Clearing both fields ends the pending prompt so a later result cannot answer it
            // twice.
            geoCallback = null;
            geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saves the WebView back/forward list into the bundle; onCreate restores it when no
            // navigation page extra is given.
            this.webView.saveState(outState);
        }
 
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String dbName, long quota, long estimatedDB, long currentUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota overflow is granted twice the estimated size, e.g. an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDB * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Permission is granted immediately only when fine and coarse location are both
                // held; otherwise the runtime flow below starts.
                if (ContextCompat.checkSelfPermission(Custompage77374.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage77374.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else {
                    // Stored before asking, so the dialog listeners and onRequestPermissionsResult
                    // can answer the same prompt.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When a rationale should be shown, a dialog explains first: OK requests both
                    // permissions, while Cancel or dismissal denies without asking.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage77374.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage77374.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage77374.this);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage77374.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the pending origin without requesting
                                        // permissions; the fields stay set until a later prompt
                                        // overwrites them.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        builder.setMessage(getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
                    }
                    else
                        ActivityCompat.requestPermissions(Custompage77374.this, locationPermissions, 1);
                }
            }
            else {
                // With geolocation disabled the page is always refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * Most recent URL routed through handleUrl or the launch helpers; an about:blank
         * navigation uses it to redo the last step.
         */
        String lastUrl = "";

        /**
         * Builds the intent through EmailSender.buildIntent with the scheme as action; any
         * exception from building or starting it shows a toast and returns false.
         */
        private boolean launchUri(Uri uri, String action) {
            lastUrl = uri.toString();
            try {
                Intent intent = EmailSender.buildIntent(uri, action);
                startActivity(intent);
                return true;
            } catch (Exception t) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorResourceId of 0 makes a failed launch silent; the return value reports whether
         * startActivity succeeded.
         */
        private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception t) {
                if (errorResourceId != 0)
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app consumed the navigation and false to let the WebView load it.
         * Order matters: internal deep links first, then tel, sms and smsto only when native
         * handlers are off, the other fixed schemes, and finally the generic fallback.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isInternalUri(uri)) {
                if (!EmailSender.openDeepLink(Custompage77374.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
            // The phone number is extracted and rebuilt into a new Uri, then opened with
            // ACTION_DIAL, which shows the dialer rather than placing a call.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentUtils.createIntent(UriUtils.getPhoneNumber(uri),
                        5432), R.string.dialer_not_available);
                return true;
            }

            if (!useNativeHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentUtils.createIntent(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUtils.createIntent(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUtils.createIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUtils.createIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUtils.createIntent(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With native handlers on, unsupported URIs are left to the WebView, and anything else
            // is converted to its fallback form and opened externally.
            if (useNativeHandlers) {
                Uri actualUri = null;
                try {
                    if (UriUtils.isUnsupportedUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    actualUri = IntentUtils.toFallbackUri(uri);
                    url = actualUri.toString();
                    try {
                        EmailSender.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                }
                // Reached only when the try block threw; an unsupported URI uses its display text,
                // a built fallback URI is named in its own toast, and otherwise the original URI's
                // name is shown.
                String malformedUrlMsg;
                if (UriUtils.isUnsupportedUri(uri)) {
                    malformedUrlMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayName(uri)));
                }
                else {
                    if (actualUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(actualUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    else
                        malformedUrlMsg = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                }
                Toast.makeText(getApplicationContext(), malformedUrlMsg, Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
                return false;
            // about:blank: re-handle the last app link, or reload the last URL
            else if ("about:blank".equalsIgnoreCase(url)) {
                // The scheme list below mirrors the branches handled above; any other last URL is
                // simply reloaded in the WebView.
                uri = Uri.parse(lastUrl);
                boolean appLink = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    appLink = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                if (appLink) {
                    handleUrl(view, uri);
                    return true;
                }
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            else {
                // Ordinary URLs are recorded and returned false so the WebView loads them itself.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ overload passes the request's Uri straight through; the older overload
            // below parses a string first.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed (true) so nothing loads, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @Override
        public final void onLoadResource (WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // A finished load clears the flag, collapses the refresh item and flushes cookies to
            // storage.
            pageLoading = false;
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before updateRefreshIcon so a menu created later in the load still
            // sees it.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
    }

}
