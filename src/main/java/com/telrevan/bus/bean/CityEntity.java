/*
 * A serializable city with an id, a name, a centre point and a service area given as a list of
 * corner points. Equality and hashing both rest on the id alone, and first() pulls the first city
 * out of a list where other entries are mixed in.
 */
package com.telrevan.bus.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 开通城市，x 经度，y 纬度，area 服务范围的各个顶点
 */
public class CityEntity implements Serializable {
	private int id;
	private String name;
	private double x;
	private double y;
	private List<AreaEntity> area;

	/** 首字母与其下城市依次排列的列表中的第一个城市，没有城市时为null */
	public static CityEntity first(List<Object> cities) {
		// Scans in list order and skips anything that is not a CityEntity, so ["A", cityA1, "B",
		// cityB1] gives cityA1; a null list throws on iteration.
		for (Object item : cities) {
			if (item instanceof CityEntity) {
				return (CityEntity) item;
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public List<AreaEntity> getArea() {
		return area;
	}

	public void setArea(List<AreaEntity> area) {
		this.area = area;
	}

	/**
	 * Two cities with the same id are equal whatever their names or areas, and hashCode returns
	 * that same id to agree with this.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof CityEntity && ((CityEntity) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public static class AreaEntity implements Serializable {
		private double x;
		private double y;

		public double getX() {
			return x;
		}

		public void setX(double x) {
			this.x = x;
		}

		public double getY() {
			return y;
		}

		public void setY(double y) {
			this.y = y;
		}
	}
}
