/*
 * Holds a time string and a quantity and orders entries by time, parsing both times with
 * "yyyy-MM-dd HH:mm" in compareTo.
 */
package com.telrevan.bus.bean;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BanciEntity implements Comparable<BanciEntity> {

	private String time;
	private int qty;

	public int getQty() {
		return qty;
	}

	public String getTime() {
		return time;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public void setTime(String time) {
		// Cut to 16 characters to fit that pattern; null input or input shorter than 16 characters
		// throws.
		this.time = time.substring(0, 16);
	}
	@Override
	public int compareTo(BanciEntity another) {
		if (another != null) {
			SimpleDateFormat formater = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			try {
				Date time1 = formater.parse(time);
				Date time2 =  formater.parse(another.getTime());
				return time1.compareTo(time2);
			} catch (ParseException e) {
				Log.e("时间排序", "排序内部错误");
				e.printStackTrace();
			}
		}
		// On a null argument or a parse failure, this entry ranks first.
		return -1;
	}

	@Override
	public String toString() {
		return time;
	}

}
