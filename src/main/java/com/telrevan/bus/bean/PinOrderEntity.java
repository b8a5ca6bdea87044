/*
 * Serializable record of a carpool order, as its field comments describe. It holds status and type
 * codes, route, time, passenger count, serial number, remaining seconds and three money amounts.
 * Setters store values as given, while getDeductMoney, getPaidMoney and getTotalMoney pass the
 * stored string through StringUtils.formatMoney on every read, so the fields themselves stay raw.
 */
package com.telrevan.bus.bean;

import com.telrevan.bus.util.StringUtils;

import java.io.Serializable;

public class PinOrderEntity implements Serializable {

	private int orderStatus;// orderStatus 订单状态
	private int orderType;//订单车型类型
	private String totalMoney;// totalMoney 订单总金额
	/**
	 * An int snapshot; nothing here decrements it, so it changes only through setRemainSeconds.
	 */
	private int remainSeconds;// 剩余秒数
	private String deductMoney;//deductMoney 优惠金额
	private long orderSerial;//orderSerial 订单编号
	/**
	 * Stored and returned unchanged, with no trim, unlike in BanciEntity and OrderDetailEntity.
	 */
	private String time;//拼车时间
	private int qty;//qty 拼车人数
	private String paidMoney;//paidMoney 实付金额
	private String routeName;//routeName 路线名字
	public String getDeductMoney() {
		return StringUtils.formatMoney(deductMoney);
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
	public int getQty() {
		return qty;
	}
	public int getRemainSeconds() {
		return remainSeconds;
	}
	public String getRouteName() {
		return routeName;
	}
	public String getTime() {
		return time;
	}
	public String getTotalMoney() {
		// Feeding this result back into setTotalMoney would make the next read run formatMoney
		// over text that is already formatted.
		return StringUtils.formatMoney(totalMoney);
	}
	public void setDeductMoney(String deductMoney) {
		this.deductMoney = deductMoney;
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
	public void setQty(int qty) {
		this.qty = qty;
	}
	public void setRemainSeconds(int remainSeconds) {
		this.remainSeconds = remainSeconds;
	}
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}

}
