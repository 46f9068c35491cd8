/*
 * One system message. Every field except appCode is set once in the constructor; appCode is
 * attached later through setAppCode.
 */
package com.gardevik.im.bean;

/**
 * 系统消息
 */
public class SystemMessageBean {

	private int id;
	private String sendName;
	private String msgContent;
	private String msgTitle;
	private String msgUrl;
	/**
	 * Stored as an int flag rather than a boolean.
	 */
	private int notRead;//1为未读
	/**
	 * Kept as a text timestamp; nothing here parses it.
	 */
	private String talkdate;
	/**
	 * Null until setAppCode, because the constructor does not take it.
	 */
	private String appCode;//应用标识

	public SystemMessageBean(int id, String sendName, String msgContent,
			String msgTitle, String msgUrl, int notRead, String talkdate) {
		super();
		this.id = id;
		this.sendName = sendName;
		this.msgContent = msgContent;
		this.msgTitle = msgTitle;
		this.msgUrl = msgUrl;
		this.notRead = notRead;
		this.talkdate = talkdate;
	}

	public int getId() {
		return id;
	}

	public String getSendName() {
		return sendName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public int getNotRead() {
		return notRead;
	}

	public String getTalkdate() {
		return talkdate;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
}
