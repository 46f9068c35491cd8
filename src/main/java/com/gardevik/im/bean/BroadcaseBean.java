/*
 * Holds one broadcast message as a mutable record: id, header image number, sender, content,
 * timestamp text, receiver, unread count and an organisation id. The constructor sets every field
 * except the organisation id, which stays 0 until setOrgid is called.
 */
package com.gardevik.im.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BroadcaseBean {

	private int id;
	private int headimg;
	private String sendName;
	private String content;
	private String talkdate;
	private String receiver;
	private int notRead;
	private int orgid;
	
	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	/**
	 * Builds a new formatter on every call, so no formatter instance is shared, and formats the
	 * device clock in the default time zone as year-month-day hour:minute:second.
	 */
	private String formatDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	public BroadcaseBean(int id, int headimg, String sendName, String content,
			String talkdate, String receiver,int notRead) {
		super();
		this.id = id;
		this.headimg = headimg;
		this.sendName = sendName;
		this.content = content;
		// Only null triggers the current-time fallback; an empty string is stored unchanged, and
		// setTalkdate applies no fallback.
		this.talkdate = talkdate==null?formatDate():talkdate;
		this.receiver = receiver;
		this.notRead = notRead;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getHeadimg() {
		return headimg;
	}
	public void setHeadimg(int headimg) {
		this.headimg = headimg;
	}
	public String getSendName() {
		return sendName;
	}
	public void setSendName(String sendName) {
		this.sendName = sendName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTalkdate() {
		return talkdate;
	}
	public void setTalkdate(String talkdate) {
		this.talkdate = talkdate;
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public int getNotRead() {
		return notRead;
	}
	public void setNotRead(int notRead) {
		this.notRead = notRead;
	}
	
}
