package com.syvania.wapp;

import android.webkit.WebViewClient;

// The default WebViewClient behaviour: links open inside the app's WebView
public class MyWebViewClient extends WebViewClient {
}
