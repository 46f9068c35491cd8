package com.gardevik.im.bean;

/**
 * 禁止隐身的时间段（每天 from 到 to，HH:mm 或 HH:mm:ss）
 */
public class HideDate {

	private String from;
	private String to;

	public HideDate(String from, String to) {
		super();
		this.from = from;
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}
}
