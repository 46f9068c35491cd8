/*
 * A mutable presence record for one person, with an id, a state word and a mobile type code, all
 * set through setters.
 */
package com.gardevik.im.bean;

/**
 * 人员在线状态
 */
public class StaffState {

	private String id;
	/**
	 * Online、Disturb、Leave、Hide、Offline
	 */
	private String state;
	private int mobileType;//3为android，2为iphone

	/**
	 * state stays null and mobileType stays 0 until they are set; 0 matches neither documented
	 * device code.
	 */
	public StaffState() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getMobileType() {
		return mobileType;
	}

	public void setMobileType(int mobileType) {
		this.mobileType = mobileType;
	}
}
