/*
 * A broadcast receiver that, for each intent it gets, creates a WeChat API object with no app id
 * and registers Keys.APP_ID on it.
 */
package com.telrevan.bus.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrevan.bus.util.wxpay.Keys;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付注册广播
 *
 */

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //微信支付平台申请到的appid
        WXAPIFactory.createWXAPI(context, null).registerApp(Keys.APP_ID);
    }

}
