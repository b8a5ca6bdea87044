/*
 * Serializable summary of an order: addresses, serial number, status code and status text, type,
 * paid money, remaining seconds and time. Values are stored and returned unchanged except
 * paidMoney, which getPaidMoney passes through StringUtils.formatMoney on each read.
 */
package com.telrevan.bus.bean;

import com.telrevan.bus.util.StringUtils;

import java.io.Serializable;

public class OrderEntity implements Serializable{

	private String fromPlaceAddress;
	private long orderSerial;
	private int orderStatus;
	private int orderType;
	private String paidMoney;
	/**
	 * An int here, while OrderDetailEntity keeps remaining seconds as a String.
	 */
	private int remainSeconds;
	/**
	 * Set independently of orderStatus; nothing here derives one from the other or keeps them in
	 * step.
	 */
	private String statusDesc;
	/**
	 * Stored and returned whole; unlike in OrderDetailEntity, no 16-character trim is applied.
	 */
	private String time;
	private String toPlaceAddress;

	public OrderEntity() {
	}

	public String getFromPlaceAddress() {
		return fromPlaceAddress;
	}
	public long getOrderSerial() {
		return orderSerial;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public int getOrderType() {
		return orderType;
	}
	public String getPaidMoney() {
		return StringUtils.formatMoney(paidMoney);
	}
	public int getRemainSeconds() {
		return remainSeconds;
	}
	public String getStatusDesc() {
		return statusDesc;
	}
	public String getTime() {
		return time;
	}
	public String getToPlaceAddress() {
		return toPlaceAddress;
	}
	public void setFromPlaceAddress(String fromPlaceAddress) {
		this.fromPlaceAddress = fromPlaceAddress;
	}

	public void setOrderSerial(long orderSerial) {
		this.orderSerial = orderSerial;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public void setPaidMoney(String paidMoney) {
		this.paidMoney = paidMoney;
	}
	public void setRemainSeconds(int remainSeconds) {
		this.remainSeconds = remainSeconds;
	}
	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setToPlaceAddress(String toPlaceAddress) {
		this.toPlaceAddress = toPlaceAddress;
	}


}
