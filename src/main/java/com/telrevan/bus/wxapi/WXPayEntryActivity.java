/*
 * The activity that WeChat SDK results arrive at. onCreate and onNewIntent pass the incoming
 * intent to an IWXAPI bound to Keys.APP_ID, which then calls onReq or onResp here. onResp sends
 * the payment result code out as a "wxPayCode" extra on a "wxPayCallBack" broadcast and closes the
 * activity. Requests are ignored.
 */
package com.telrevan.bus.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telrevan.bus.R;
import com.telrevan.bus.util.wxpay.Keys;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_failed);
        api = WXAPIFactory.createWXAPI(this, Keys.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity instance is reused, this keeps getIntent returning the newest intent
        // and not the one it was created with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 5: 支付结果的响应类型
        if (baseResp.getType() == 5) {
            // errCode is passed on as it is, and the receivers read it; other response types leave
            // the activity open.
            Intent intent = new Intent();
            intent.putExtra("wxPayCode", baseResp.errCode);
            intent.setAction("wxPayCallBack");
            sendBroadcast(intent);
            finish();
        }
    }
}
