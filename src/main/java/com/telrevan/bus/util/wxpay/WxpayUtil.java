/*
 * Opens the WeChat Pay payment screen from order fields passed in by the caller. The constructor
 * creates an IWXAPI bound to Keys.APP_ID and registers it. pay then checks the WeChat app before
 * building a PayReq from its arguments plus fixed package and extra values, and sends it.
 */
package com.telrevan.bus.util.wxpay;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WxpayUtil {

	private IWXAPI api;

	private Context context;

	public WxpayUtil(Context context) {
		this.context = context;
		api = WXAPIFactory.createWXAPI(context, Keys.APP_ID);
		api.registerApp(Keys.APP_ID);
	}

	/**
	 * 拉起微信支付界面
	 * 
	 * @param prepay_id
	 * @param partnerid
	 * @param nonceStr
	 * @param sign
	 * @param timestamp
	 */
	public void pay(String prepay_id, String partnerid, String nonceStr, String sign,
					String timestamp) {
		// Installation is checked before API support, so each failure gets its own toast, and in
		// both cases no request is sent.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "您没有安装微信", Toast.LENGTH_SHORT).show();
		} else if (!api.isWXAppSupportAPI()) {
			Toast.makeText(context, "当前版本不支持支付功能", Toast.LENGTH_SHORT).show();
		} else {
			api.registerApp(Keys.APP_ID);
			PayReq req = new PayReq();
			req.appId = Keys.APP_ID;
			req.partnerId = partnerid;
			req.prepayId = prepay_id;
			req.nonceStr = nonceStr;
			req.timeStamp = timestamp;
			req.packageValue = "Sign=WXPay";
			req.extData = "app data";
			req.sign = sign;
			api.sendReq(req);
		}

	}

}
