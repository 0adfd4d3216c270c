package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String START_PAGE = "file:///android_asset/Custompage77374/index.html";
    private static final String ABOUT_PAGE = "file:///android_asset/Custompage77374/about.html";

    /** Opens the web page from the home screen's list, as a user does. */
    private static Custompage77374 openFromHome() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        int position = Arrays.asList(entries).indexOf("Custompage77374");
        list.performItemClick(null, position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage77374.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Custompage77374.class, started).setup().get();
    }

    private static ShadowWebView web(Custompage77374 page) {
        return shadowOf(page.webView);
    }

    @Test
    public void homeOpensThePageWhichLoadsItsStartPageAndUpGoesHome() throws Exception {
        Custompage77374 page = openFromHome();
        assertEquals(START_PAGE, web(page).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open("Custompage77374/index.html")) {
            assertTrue(in.read() > 0);
        }
        assertEquals("Mivorio Web Page", page.getTitle().toString());

        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Home000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void navigationPageExtraOpensThatAssetPageButNoParentFolder() {
        Intent intent = new Intent().putExtra(EmailSender.EXTRA_NAVIGATION_PAGE, "/about.html");
        Custompage77374 page = Robolectric.buildActivity(Custompage77374.class, intent).setup().get();
        assertEquals(ABOUT_PAGE, web(page).getLastLoadedUrl());

        intent.putExtra(EmailSender.EXTRA_NAVIGATION_PAGE, "/../../databases/x");
        page = Robolectric.buildActivity(Custompage77374.class, intent).setup().get();
        assertEquals(START_PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePage() {
        Custompage77374 page = openFromHome();
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, web(page).getReloadInvocations());
    }

    @Test
    public void backGoesToThePreviousPageThenLeaves() {
        Custompage77374 page = openFromHome();
        WebViewClient client = web(page).getWebViewClient();
        web(page).pushEntryToHistory(START_PAGE);
        // an asset page link is loaded by the WebView itself, into its history
        assertFalse(client.shouldOverrideUrlLoading(page.webView, ABOUT_PAGE));
        web(page).pushEntryToHistory(ABOUT_PAGE);

        pressBack(page);
        assertEquals(1, web(page).getGoBackInvocations());
        assertEquals(START_PAGE, page.webView.getOriginalUrl());
        assertFalse(page.isFinishing());

        pressBack(page);
        assertEquals(1, web(page).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    private static void pressBack(Custompage77374 page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mailtoAndTelLinksStartTheirApps() {
        Custompage77374 page = openFromHome();
        WebViewClient client = web(page).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mailto:radio@example.com?subject=Hi"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:radio@example.com?subject=Hi"), mail.getData());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:+1 (555) 010-0"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertEquals(START_PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void otherLinksAreRoutedByScheme() {
        Custompage77374 page = openFromHome();
        WebViewClient client = web(page).getWebViewClient();

        for (String url : new String[] {"geo:0,0?q=studio", "market://details?id=x", "vnd.youtube:abc", "https://www.example.com/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(page.webView, url));
            Intent intent = shadowOf(page).getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // an intent: link opens its browser fallback page
        assertTrue(client.shouldOverrideUrlLoading(page.webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"));
        assertEquals("https://example.com/scan", shadowOf(page).getNextStartedActivity().getDataString());
        // one without a fallback page can't be opened
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open intent://scan"));
    }

    @Test
    public void internalLinksOpenTheAppsScreens() {
        Custompage77374 page = openFromHome();
        WebViewClient client = web(page).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://Custompage77374/about.html"));
        Intent screen = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage77374.class.getName(), screen.getComponent().getClassName());
        assertEquals("/about.html", screen.getStringExtra(EmailSender.EXTRA_NAVIGATION_PAGE));

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://NoSuchScreen"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
        assertEquals(START_PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        Custompage77374 page = openFromHome();
        web(page).getDownloadListener().onDownloadStart("https://example.com/song.mp3", "agent", null, "audio/mpeg", 1000);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/song.mp3", intent.getDataString());
        assertEquals("audio/mpeg", intent.getType());
    }

    @Test
    public void geolocationPromptIsDeniedWhileGeolocationIsOff() {
        Custompage77374 page = openFromHome();
        final Object[] answer = new Object[3];
        web(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals("https://example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }
}
