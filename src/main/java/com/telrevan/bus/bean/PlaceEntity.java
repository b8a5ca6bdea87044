package com.telrevan.bus.bean;

import java.io.Serializable;

/**
 * 自定义位置实体
 */
public class PlaceEntity implements Serializable {

	private String name;
	private String address;
	/**
	 * The constructor takes longitude (x) before latitude (y); passing them the other way round
	 * silently swaps the point.
	 */
	private double x;
	private double y;

	/**
	 * Leaves both coordinates at 0.0 and name and address null.
	 */
	public PlaceEntity() {
	}
	
	/**
	 * 根据四个参数构造
	 */
	public PlaceEntity(String name, String address, double x, double y) {
		this.name = name;
		this.address = address;
		this.x = x;
		this.y = y;
	}

	/**
	 * 获取详细地址
	 * @return
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * 获取位置名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取经度
	 * @return
	 */
	public double getX() {
		return x;
	}

	/**
	 * 获取纬度
	 * @return
	 */
	public double getY() {
		return y;
	}

	/**
	 * 设置详细地址
	 * @param address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 设置位置名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置经度
	 * @param x
	 */
	public void setX(double x) {
		this.x = x;
	}

	/**
	 * 设置纬度
	 * @param y
	 */
	public void setY(double y) {
		this.y = y;
	}
}
