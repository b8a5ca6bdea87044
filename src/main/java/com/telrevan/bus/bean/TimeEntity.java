/*
 * Pairs a time string with a seat count. Both come from the two-argument constructor or the
 * setters and are returned unchanged, with no trimming or parsing.
 */
package com.telrevan.bus.bean;

public class TimeEntity {

	private String time;
	private int seats;

	public TimeEntity() {
	}

	public TimeEntity(String time, int seats) {
		this.time =  time;
		this.seats = seats;
	}

	public int getSeats() {
		return seats;
	}

	public String getTime() {
		return time;
	}

	public void setSeats(int seats) {
		this.seats = seats;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
