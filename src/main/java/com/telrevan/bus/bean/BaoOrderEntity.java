/*
 * Serializable record of a chartered-vehicle order: status and type codes, car type, route,
 * departure time, passenger count, serial number, remaining seconds and three money amounts.
 * Setters store each value exactly as given. Only the three money getters change a value on read,
 * passing the stored string through StringUtils.formatMoney on each call.
 */
package com.telrevan.bus.bean;

import com.telrevan.bus.util.StringUtils;

import java.io.Serializable;

/**
 * 包车订单实体
 */
public class BaoOrderEntity implements Serializable{
	
	private int orderStatus;//  orderStatus 订单状态
	private String carTypeName;// carTypeName 车辆名字
	private int orderType ;// orderType 订单类型
	private String totalMoney;// totalMoney 订单总金额
	private int qty ;// qty 包车人数
	/**
	 * Seconds left, held as an int snapshot; nothing here counts it down, so it changes only
	 * through the setter.
	 */
	private int remainSeconds;// 订单剩余秒数
	private String deductMoney;// deductMoney 优惠金额
	/**
	 * Kept as a long, unlike the int status and type codes.
	 */
	private long orderSerial;// orderSerial 订单编号
	private String time;// time 出发时间
	private String paidMoney;// paidMoney 支付金额
	private String routeName;// 订单车辆路线
	public String getCarTypeName() {
		return carTypeName;
	}
	public String getDeductMoney() {
		// Formatting happens on read, so the field keeps the raw string the setter received.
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
		return  StringUtils.formatMoney(paidMoney);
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
		return  StringUtils.formatMoney(totalMoney);
	}
	public void setCarTypeName(String carTypeName) {
		this.carTypeName = carTypeName;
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
