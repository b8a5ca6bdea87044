/*
 * Detail record of a single order. Every String field starts as "", so its getter returns an empty
 * string rather than null until a setter stores something else; numeric fields start at 0. Values
 * are stored and returned unchanged except time, which getTime trims on read. The money fields
 * come back raw, without the StringUtils.formatMoney step the other order beans apply.
 */
package com.telrevan.bus.bean;

public class OrderDetailEntity {

	private String carType = "";
	private String contact= "";
	private String deductMoney= "";
	private String fromPlaceAddress= "";
	private String paidMoney= "";
    private String refundMoney = "";
    private int refundStatus;
	/**
	 * The remaining seconds are a String here, while the other order beans use an int.
	 */
	private String remainSeconds= "";
	private String routeName= "";
	private String time= "";
	private String toPlaceAddress= "";
	private String totalMoney= "";
	private int orderStatus ;//  orderStatus 订单状态
	private int orderType ;
	/**
	 * Kept as a long; status, type and payment type are int codes that this class gives no meaning
	 * to.
	 */
	private long orderSerial;
    private int pmntType; //支付方式
	/**
	 * A raw long, stored and returned with no conversion.
	 */
	private long payTime;
	private int qty;

	public OrderDetailEntity() {
	}

	public String getCarType() {
		return carType;
	}


	public String getContact() {
		return contact;
	}


	public String getDeductMoney() {
		return deductMoney;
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
		return paidMoney;
	}

    public String getRefundMoney() {
        return refundMoney;
    }

    public int getRefundStatus(){
        return this.refundStatus;
    }


	public String getRemainSeconds() {
		return remainSeconds;
	}


	public String getRouteName() {
		return routeName;
	}


	public String getTime() {
		// Trims to the first 16 characters, the "yyyy-MM-dd HH:mm" part, on every call while the
		// full value stays stored. A value that is null or shorter than 16 is returned as it is.
		if (time == null || time.length() < 16) {
			return time;
		}
		return time.substring(0, 16);
	}


	public String getToPlaceAddress() {
		return toPlaceAddress;
	}


	public String getTotalMoney() {
		return totalMoney;
	}


	/**
	 * Setters accept null and replace the "" default, after which the getter returns null.
	 */
	public void setCarType(String carType) {
		this.carType = carType;
	}


	public void setContact(String contact) {
		this.contact = contact;
	}


	public void setDeductMoney(String deductMoney) {
		this.deductMoney = deductMoney;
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

    /**
     * Refund money and refund status are set independently; nothing here keeps them consistent.
     */
    public void setRefundMoney(String refundMoney){
        this.refundMoney = refundMoney;
    }

    public void setRefundStatus(int refundStatus){
        this.refundStatus = refundStatus;
    }


	public void setRemainSeconds(String remainSeconds) {
		this.remainSeconds = remainSeconds;
	}


	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}


	/**
	 * Stores the full value, null included; the trim to 16 characters happens only in getTime, so
	 * a short or null value is later returned as it is.
	 */
	public void setTime(String time) {
		this.time = time;
	}


	public void setToPlaceAddress(String toPlaceAddress) {
		this.toPlaceAddress = toPlaceAddress;
	}


	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}

    public int getPmntType() {
        return pmntType;
    }

    public void setPmntType(int pmntType) {
        this.pmntType = pmntType;
    }

	public long getPayTime() {
		return payTime;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}
}
