/*
 * Runs Robolectric tests of MainActivity: its WebView setup, back-button handling, the JavaScript
 * interface registered as "nativeApp", and the geolocation prompt. start() builds a fresh activity
 * for each test and keeps both its WebView shadow and the interface object. pageCallback is a
 * shared helper that PaymentTest and UploadImageActivityTest also use. It waits for the
 * "javascript:" URL through which the activity hands a result to the page, then parses that URL.
 */
package com.syvania.wapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;
    private MyJavascriptInterface nativeApp;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so the home page load and
        // the interface registration have already happened.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.mWebView);
        nativeApp = (MyJavascriptInterface) webView.getJavascriptInterface("nativeApp");
    }

    // Runs the main looper until the page's callback is loaded; returns its result
    static Map<?, ?> pageCallback(MainActivity main, String callback) throws InterruptedException {
        // The loop idles the main looper every 10 ms, for at most 3000 rounds (about 30 s),
        // because results can be posted from background threads.
        String js = "";
        for (int i = 0; i < 3000 && !js.startsWith("javascript:"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            js = Uri.decode(shadowOf(main.mWebView).getLastLoadedUrl());
        }
        // The URL must have the form "javascript:var a=<callback>;a(<json>)" plus one closing
        // character. For example, "javascript:var a=onPay;a({...});" yields "{...}" once the two
        // last characters are dropped.
        assertTrue(js, js.startsWith("javascript:var a=" + callback + ";a("));
        // Reloading the home page replaces the last loaded URL, so a later call waits for a new
        // callback instead of returning this one again.
        main.mWebView.loadUrl(BuildConfig.APP_HOME_URL);
        // The JSON is parsed into a TreeMap so keys print in sorted order, which gives stable
        // strings such as "{errStr=..., status=fail}".
        return new Gson().fromJson(js.substring(js.indexOf("a(") + 2, js.length() - 2), TreeMap.class);
    }

    @Test
    public void startLoadsHomePageWithSettingsAndClients() {
        assertEquals(BuildConfig.APP_HOME_URL, webView.getLastLoadedUrl());
        WebSettings settings = activity.mWebView.getSettings();
        assertEquals("utf-8", settings.getDefaultTextEncodingName());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().startsWith("xjpz2207/1.0_794 (Android: "));
        assertTrue(webView.getWebViewClient() instanceof MyWebViewClient);
        assertTrue(webView.getWebChromeClient() instanceof MyWebChromeClient);
    }

    @Test
    public void backGoesBackThenNeedsASecondPress() {
        // With two history entries, the first back press goes back. The second press only shows
        // the toast, and only a third press finishes the activity.
        webView.pushEntryToHistory(BuildConfig.APP_HOME_URL);
        webView.pushEntryToHistory("https://app.example/next");
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showToastShowsALongToast() {
        nativeApp.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void clearHistoryRunsOnTheUiThread() {
        // clearHistory is posted to the main looper, so the WebView sees it only after the looper
        // is idled.
        nativeApp.clearHistory();
        assertFalse(webView.wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.wasClearHistoryCalled());
    }

    @Test
    public void permissionRequestsAndDeniedAnswer() {
        ShadowActivity shadow = shadowOf(activity);
        nativeApp.requestLocationPermission();
        assertEquals("[android.permission.ACCESS_COARSE_LOCATION, android.permission.ACCESS_FINE_LOCATION, "
                + "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS]",
                Arrays.toString(shadow.getLastRequestedPermission().requestedPermissions));
        nativeApp.requestStoragePermission();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals("[android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_EXTERNAL_STORAGE]",
                Arrays.toString(request.requestedPermissions));
        // Grant results use Android's values, 0 for granted and -1 for denied. All granted shows
        // no toast, and one denial shows the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, -1});
        assertEquals("运行所需权限不足", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationPromptIsGranted() {
        StringBuilder answer = new StringBuilder();
        // The prompt is answered with the origin, allow set to true and retain set to false.
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example",
                (origin, allow, retain) -> answer.append(origin + " " + allow + " " + retain));
        assertEquals("https://app.example true false", answer.toString());
    }
}
