/*
 * Hosts the web client in a single WebView. onCreate inflates the layout and calls onReady, which
 * turns on JavaScript, DOM storage and geolocation, sets a custom user agent, registers the Chrome
 * and view clients, exposes MyJavascriptInterface to pages as nativeApp and loads the configured
 * home URL. Native screens started through that bridge report back here in onActivityResult, which
 * runs the page's callback with a JSON result when both the js_callback and json_result extras are
 * present. Back presses walk the WebView history first, and the app exits only on a second press
 * within three seconds.
 */
package com.syvania.wapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // mWebView must be assigned before onReady, which dereferences it straight away.
        mWebView=findViewById(R.id.wv_view);
        onReady();
    }
    private static final int REQ_CODE_PERMISSION = 1001;
    private static final int REQ_CODE_WXPAY = 2001;
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * at the history root always shows the hint.
     */
    private long lastBackPressedTime = 0;
    /**
     * Returns the installed versionName, or an empty string if the lookup throws, so the user
     * agent then reads "xjpz2207/ (...)".
     */
    private String getAppVersion(){
        try{
            return getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        }catch (Exception e){

        }
        return "";
    }
    private String getSysVersion(){
        return "Android: " + Build.VERSION.RELEASE
                + "; API: " + Build.VERSION.SDK_INT
                + "; " + Build.BRAND
                + " " + Build.MODEL;
    }
    private void onReady() {
        // With versionName 1.0_794 on API 33 this gives e.g. "xjpz2207/1.0_794 (Android: 13; API:
        // 33; brand model)".
        String userAgent = BuildConfig.APP_NAME + "/" + getAppVersion() + " (" + getSysVersion() + ")";

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUserAgentString(userAgent);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        // The bridge is registered before loadUrl so the home page can call nativeApp from its
        // first script.
        mWebView.addJavascriptInterface(new MyJavascriptInterface(MainActivity.this, mWebView), "nativeApp");

        // Load the home page
        mWebView.loadUrl(BuildConfig.APP_HOME_URL);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1001, which the bridge's permission requests use, is handled here; any other
        // code goes to the superclass.
        switch (requestCode) {
            case REQ_CODE_PERMISSION: {
                // One toast is shown per denied permission, so denying two of three location
                // permissions shows it twice.
                for (int gr : grantResults) {
                    if (gr != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(MainActivity.this, "运行所需权限不足", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.hasExtra("js_callback") && data.hasExtra("json_result")) {
            // Callback "payResult" with result {"status":"success"} gives the script var
            // a=payResult;a({"status":"success"});.
            final String js = "var a=" + data.getStringExtra("js_callback") + ";a(" + data.getStringExtra("json_result") + ");";
            // The script is posted to the WebView's thread and URI-encoded before it is loaded as
            // a javascript: URL.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + Uri.encode(js));
                }
            });
        } else {
            // Results without both extras fall through to default handling, and so does a null
            // data intent.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // A press at t=0 shows the hint and a press at t=2500 exits, but a press at t=3500
            // only restarts the window and shows the hint again.
            if (currentTimeMillis - lastBackPressedTime > 3000) {
                lastBackPressedTime = currentTimeMillis;
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }
}
