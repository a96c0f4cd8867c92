/*
 * Runs a WeChat payment for the bridge and reports the outcome to the caller. onCreate reads the
 * payment fields from the launching intent, checks them and sends a PayReq. The WeChat app later
 * answers through onNewIntent, whose handleIntent call reaches onResp. Every path that ends the
 * payment goes through postPayResult, which returns the js_callback name and a JSON result to
 * MainActivity and finishes. jsCallback is stored before any check, so even the early failures can
 * name the page's callback.
 */
package com.syvania.wapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Stays null when onCreate returned early; onNewIntent checks for this before handling an
     * intent.
     */
    private IWXAPI wxapi;
    private String jsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dumpIntent(getIntent());
        Intent reqIntent = getIntent();
        jsCallback = reqIntent.getStringExtra("js_callback");
        // Only the presence of appId is checked; the other fields are copied as given and may be
        // null.
        if (!reqIntent.hasExtra("appId")) {
            Toast.makeText(this, "参数有误", Toast.LENGTH_SHORT).show();
            Map<String, String> output = new HashMap<>();
            output.put("status", "fail");
            output.put("errStr", "参数有误");
            // Returning right after posting keeps the later steps from running without an appId.
            postPayResult(new Gson().toJson(output));
            return;
        }
        wxapi = WXAPIFactory.createWXAPI(this, reqIntent.getStringExtra("appId"));
        // If the WeChat app is missing, no request is sent and the page gets a fail result
        // instead.
        if (!wxapi.isWXAppInstalled()) {
            Toast.makeText(this, "未安装微信客户端", Toast.LENGTH_SHORT).show();

            Map<String, String> output = new HashMap<>();
            output.put("status", "fail");
            output.put("errStr", "未安装微信客户端");
            postPayResult(new Gson().toJson(output));
            return;
        }
        PayReq req = new PayReq();
        req.appId = reqIntent.getStringExtra("appId");
        req.partnerId = reqIntent.getStringExtra("partnerId");
        req.prepayId = reqIntent.getStringExtra("prepayId");
        req.nonceStr = reqIntent.getStringExtra("nonceStr");
        req.timeStamp = reqIntent.getStringExtra("timeStamp");
        req.packageValue = reqIntent.getStringExtra("packageValue");
        req.sign = reqIntent.getStringExtra("sign");
        // The answer does not come back from sendReq; it arrives later through onNewIntent.
        wxapi.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(">>>", "onNewIntent");
        dumpIntent(intent);
        if (wxapi != null) {
            wxapi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(">>>", req.openId);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses post a result; other response types leave the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Map<String, String> output = new HashMap<>();
            // Success carries only status; a failure also carries errCode, turned into a string by
            // concatenation, and errStr.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                output.put("status", "success");
            } else {
                output.put("status", "fail");
                output.put("errCode", "" + resp.errCode);
                output.put("errStr", resp.errStr);
            }
            postPayResult(new Gson().toJson(output));
        }
    }

    // Logs only the extra keys; values carry payment credentials
    private void dumpIntent(Intent i) {

        // A launch without extras yields a null bundle and logs nothing.
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(">>>", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(">>>", "[" + key + "]");
            }
            Log.e(">>>", "Dumping Intent end");
        }
    }

    /**
     * RESULT_OK is set for failures too; MainActivity reads only the extras, so the page learns
     * the outcome from the JSON status.
     */
    protected void postPayResult(String jsonResult) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("js_callback", jsCallback);
        resultIntent.putExtra("json_result", jsonResult);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
