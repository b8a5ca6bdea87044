/*
 * Holds the five string fields of a WeChat Pay prepay order (prepay id, partner id, nonce,
 * signature and timestamp), each with a plain getter and setter and no checks, so an absent field
 * stays null.
 */
package com.telrevan.bus.bean;

/**
 * 微信支付预支付单
 */
public class WXOrderEntity {
	private String prepayid;
	private String partnerid;
	private String noncestr;
	private String sign;
	private String timestamp;

	public String getPrepayid() {
		return prepayid;
	}

	public void setPrepayid(String prepayid) {
		this.prepayid = prepayid;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public void setNoncestr(String noncestr) {
		this.noncestr = noncestr;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
