/*
 * Answers each page's geolocation prompt by allowing that origin at once, without keeping the
 * grant.
 */
package com.syvania.wapp;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }
}
