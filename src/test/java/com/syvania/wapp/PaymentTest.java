/*
 * Tests that the payment entry points of the "nativeApp" interface answer the page through
 * pageCallback. alipay is driven directly. The wxPay calls go through a started
 * WXPayEntryActivity, whose result is handed back to MainActivity by hand. WXPayEntryActivity and
 * WXEntryActivity are also fed response objects directly, to check the JSON and toasts they
 * produce. Calls that omit the callback name answer the page's "payResult" callback.
 */
package com.syvania.wapp;

import static com.syvania.wapp.MainActivityTest.pageCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.syvania.wapp.wxapi.WXEntryActivity;
import com.syvania.wapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private MainActivity main;
    private MyJavascriptInterface nativeApp;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nativeApp = (MyJavascriptInterface) shadowOf(main.mWebView).getJavascriptInterface("nativeApp");
    }

    /**
     * Returns the js_callback extra followed by the parsed json_result of the activity's result
     * intent, for example "onPay {status=success}".
     */
    private static String answer(Activity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        return result.getStringExtra("js_callback") + " " + new Gson().fromJson(result.getStringExtra("json_result"), TreeMap.class);
    }

    @Test
    public void alipayAnswersThePageCallback() throws Exception {
        // Past 3 s of uptime PayTask answers as on a phone without Alipay, not 5000 (repeated request)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        nativeApp.alipay("app_id=1&method=alipay.trade.app.pay", "onPay");
        assertEquals("{resultStatus=4000, status=fail}", pageCallback(main, "onPay").toString());
        // Without a callback argument, the answer goes to "payResult".
        nativeApp.alipay("app_id=1&method=alipay.trade.app.pay");
        assertEquals("fail", pageCallback(main, "payResult").get("status"));
    }

    @Test
    public void wxPayAnswersThePageCallback() throws Exception {
        String[] keys = {"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign", "js_callback"};
        nativeApp.wxPay("appId1", "partnerId1", "prepayId1", "nonceStr1", "timeStamp1", "packageValue1", "sign1", "js_callback1");
        // wxPay only starts WXPayEntryActivity for a result; the eight arguments travel as string
        // extras named in keys.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WXPayEntryActivity.class.getName(), request.getComponent().getClassName());
        for (String key : keys) {
            assertEquals(key + "1", request.getStringExtra(key));
        }
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, request).setup().get();
        // In the test environment the pay activity answers and finishes during setup. Its result
        // is then delivered to main as the system would deliver it, and main forwards it to the
        // page.
        assertTrue(pay.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals("{errStr=未安装微信客户端, status=fail}", pageCallback(main, "js_callback1").toString());

        // The seven-argument wxpay has no callback argument and uses "payResult".
        nativeApp.wxpay("appId1", "partnerId1", "prepayId1", "nonceStr1", "timeStamp1", "packageValue1", "sign1");
        assertEquals("payResult", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("js_callback"));
    }

    @Test
    public void wxPayAnswersPayRespAndMissingArguments() {
        Intent request = new Intent(main, WXPayEntryActivity.class).putExtra("appId", "wx1").putExtra("js_callback", "onPay");
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, request).setup().get();
        PayResp resp = new PayResp();
        // A fresh PayResp has errCode 0 and is reported as success. Setting errCode -2 with an
        // errStr reports both fields alongside "fail".
        pay.onResp(resp);
        assertEquals("onPay {status=success}", answer(pay));
        resp.errCode = -2;
        resp.errStr = "cancelled";
        pay.onResp(resp);
        assertEquals("onPay {errCode=-2, errStr=cancelled, status=fail}", answer(pay));

        // With appId removed, the activity answers a parameter error during setup, without any
        // response arriving.
        request.removeExtra("appId");
        pay = Robolectric.buildActivity(WXPayEntryActivity.class, request).setup().get();
        assertEquals("onPay {errStr=参数有误, status=fail}", answer(pay));
    }

    @Test
    public void wxEntryToastsWeChatsAnswerAndCloses() {
        String[] toasts = {"操作成功", "操作被取消", "操作失败(-4)"};
        for (int i = 0; i < 3; i++) {
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            SendAuth.Resp resp = new SendAuth.Resp();
            // errCode runs 0, -2 and -4. The first two map to fixed messages, and the third shows
            // the code in parentheses; each entry activity finishes after answering.
            resp.errCode = -2 * i;
            entry.onResp(resp);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(entry.isFinishing());
        }
    }
}
