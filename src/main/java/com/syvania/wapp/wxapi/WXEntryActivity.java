/*
 * Receives WeChat SDK callbacks for operations other than payment. onCreate builds an IWXAPI with
 * the configured app id and passes the launching intent to handleIntent, which delivers the
 * outcome to onResp. onResp shows a toast for success, cancellation or failure, adding the error
 * code on failure, and then finishes.
 */
package com.syvania.wapp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.syvania.wapp.BuildConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APPID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "操作被取消", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "操作失败(" + resp.errCode + ")", Toast.LENGTH_SHORT).show();
                break;
        }
        finish();
    }

    /**
     * Incoming requests are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq req) {
    }
}
