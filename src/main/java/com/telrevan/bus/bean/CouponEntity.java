/*
 * Serializable coupon record. Most setters store values as given. The begin-time and expire-time
 * setters instead pass their input, with the patterns "yyyy-MM-dd" and "yyyy年MM月dd日", to
 * StringUtils.StringPattern and store only its result, so those getters never return the raw text.
 */
package com.telrevan.bus.bean;

import com.telrevan.bus.util.StringUtils;

import java.io.Serializable;

public class CouponEntity implements Serializable{

	/**
	 * Holds the converted begin time, not the text the setter received.
	 */
	private String beginTIme;
	private String minMoneyLimit;
	private boolean enable;
	/**
	 * Cash, discount and minMoneyLimit are strings kept and returned unchanged, with none of the
	 * money formatting the order beans apply.
	 */
	private String cash;
	private String discount;
	private String expireTime;
	private int id;
	private String name;
	private String type;

	public CouponEntity() {
	}

	public String getBeginTIme() {
		return beginTIme;
	}

	public void setBeginTIme(String beginTIme) {
		this.beginTIme = StringUtils.StringPattern(beginTIme, "yyyy-MM-dd", "yyyy年MM月dd日");
	}

	public String getMinMoneyLimit() {
		return minMoneyLimit;
	}

	public void setMinMoneyLimit(String minMoneyLimit) {
		this.minMoneyLimit = minMoneyLimit;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getCash() {
		return cash;
	}

	public String getDiscount() {
		return discount;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setCash(String cash) {
		this.cash = cash;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = StringUtils.StringPattern(expireTime, "yyyy-MM-dd", "yyyy年MM月dd日");
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
