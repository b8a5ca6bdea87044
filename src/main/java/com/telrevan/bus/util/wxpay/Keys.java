package com.telrevan.bus.util.wxpay;

/**
 * 微信支付Keys
 */
public class Keys {

	/**
	 * 微信支付APPID
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

}
