/*
 * Bridges page scripts to native features. Pages call these @JavascriptInterface methods through
 * the nativeApp object, and results return by evaluating a JavaScript function named by the
 * caller, passing it a JSON argument. Alipay payments run on a new thread and call execute
 * directly. WeChat payment and image upload instead start a native activity carrying a js_callback
 * extra, and the host activity's onActivityResult injects the same kind of callback once that
 * activity finishes. Overloads without a callback name default to payResult, and permission
 * requests use code 1001 so the host's result handler recognizes them.
 */
package com.syvania.wapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.syvania.wapp.wxapi.WXPayEntryActivity;

import java.util.HashMap;
import java.util.Map;

public class MyJavascriptInterface {
    /**
     * The host activity, used to show toasts, start activities for results and request
     * permissions.
     */
    private final Activity context;
    private final WebView webView;
    private static final int REQ_CODE_PERMISSION = 1001;
    public MyJavascriptInterface(Activity context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Builds the same script shape as MainActivity's result handling; the call arrives off the UI
     * thread, so loadUrl is posted onto the WebView's thread.
     */
    private void execute(String callback, String jsonResult) {
        final String js = "var a=" + callback + ";a(" + jsonResult + ");";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + Uri.encode(js));
            }
        });
    }
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void clearHistory() {
        // Bridge calls arrive on a background thread while WebView methods must run on the
        // WebView's own thread, hence the post.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public void alipay(String info) {
        alipay(info, "payResult");
    }

    @JavascriptInterface
    public void alipay(final String info, final String callback) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the payment flow ends, which is why this work runs on its own
                // thread and not on the bridge thread.
                PayTask alipay = new PayTask(context);
                Map<String, String> result = alipay.payV2(info, true);
                Map<String, String> output = new HashMap<>();
                // Only "9000" counts as success; any other value is reported as fail together with
                // the raw resultStatus.
                if ("9000".equals(result.get("resultStatus"))) {
                    output.put("status", "success");
                } else {
                    output.put("status", "fail");
                    output.put("resultStatus", result.get("resultStatus"));
                }
                Gson gson = new Gson();
                String resultJson = gson.toJson(output);
                execute(callback, resultJson);
            }
        };

        Thread payThread = new Thread(runnable);
        payThread.start();
    }

    /**
     * The wxpay overloads forward to wxPay, so pages can use either spelling.
     */
    @JavascriptInterface
    public void wxpay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
        wxpay(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, "payResult");
    }

    @JavascriptInterface
    public void wxpay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String callback) {
        wxPay(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, callback);
    }

    @JavascriptInterface
    public void wxPay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
        wxPay(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, "payResult");
    }

    @JavascriptInterface
    public void wxPay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String callback) {
        // Every payment field is passed through as an extra; WXPayEntryActivity builds the PayReq
        // from these and hands js_callback back with its result.
        Intent reqIntent = new Intent();
        reqIntent.setClass(context, WXPayEntryActivity.class);
        reqIntent.putExtra("appId", appId);
        reqIntent.putExtra("partnerId", partnerId);
        reqIntent.putExtra("prepayId", prepayId);
        reqIntent.putExtra("nonceStr", nonceStr);
        reqIntent.putExtra("timeStamp", timeStamp);
        reqIntent.putExtra("packageValue", packageValue);
        reqIntent.putExtra("sign", sign);
        reqIntent.putExtra("js_callback", callback);
        // Request code 0 is never checked; MainActivity decides by the js_callback and json_result
        // extras instead.
        context.startActivityForResult(reqIntent, 0);
    }
    @JavascriptInterface
    public void uploadImage(String callback, String url, String fieldName) {
        Intent reqIntent = new Intent();
        reqIntent.setClass(context, UploadImageActivity.class);
        reqIntent.putExtra("js_callback", callback);
        reqIntent.putExtra("upload_url", url);
        // A null field name falls back to "image"; the only difference from uploadImageNeedCrop is
        // that crop is false here.
        reqIntent.putExtra("field_name", fieldName == null ? "image" : fieldName);
        reqIntent.putExtra("crop", false);
        context.startActivityForResult(reqIntent, 0);
    }

    @JavascriptInterface
    public void uploadImageNeedCrop(String callback, String url, String fieldName) {
        Intent reqIntent = new Intent();
        reqIntent.setClass(context, UploadImageActivity.class);
        reqIntent.putExtra("js_callback", callback);
        reqIntent.putExtra("upload_url", url);
        reqIntent.putExtra("field_name", fieldName == null ? "image" : fieldName);
        reqIntent.putExtra("crop", true);
        context.startActivityForResult(reqIntent, 0);
    }
    @JavascriptInterface
    public void requestLocationPermission() {
        // Code 1001 matches MainActivity's REQ_CODE_PERMISSION, whose handler shows a toast for
        // each denial.
        context.requestPermissions(new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
        },REQ_CODE_PERMISSION);
    }
    @JavascriptInterface
    public void requestStoragePermission() {
        context.requestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        },REQ_CODE_PERMISSION);
    }
}
