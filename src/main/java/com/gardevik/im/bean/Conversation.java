/*
 * Holds one row of the conversation list as a mutable record: who or what the conversation is
 * with, the latest content and its time, contact details, unread count and type markers. The
 * constructor fills everything except orgid and msgtype, which stay 0 until their setters run.
 */
package com.gardevik.im.bean;

public class Conversation {
	private int orgid;//org所属企业id
	private int msgtype;//消息类型
	private int id;
	private int headimg;
	private String name;
	private String content;
	private String talkdate;
	/**
	 * Several int fields here encode the kind of conversation in different ways, and the
	 * constructor stores each value as given, so callers must keep them consistent with one
	 * another.
	 */
	private int employee_id;//0为个人，1为群
	private String mobilephone;//群为0
	private String workphone;//群为0
	private String workemail;//群为0
	/**
	 * The broadcast and system-message values -1 and -2 match Constants.CONVERSATIONTYPE_BROADCASE
	 * and CONVERSATIONTYPE_SYSTEMSMG.
	 */
	private int sex;//1为男，2为女，0为群,-1为广播，-2为系统消息
	/**
	 * Stored exactly as passed; neither the constructor nor setNewnum rejects negative counts.
	 */
	private int newnum;//新消息个数
	/**
	 * The -1 and -2 markers repeat the same broadcast and system-message values used by sex.
	 */
	private int grouptype;//0 个人，1发Text，3无，-1 广播 -2 系统消息
	private String subname;//0为个人，1为-n人
	private int membertype;//0为群，1为成员

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getNewnum() {
		return newnum;
	}

	public void setNewnum(int newnum) {
		this.newnum = newnum;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getEmployee_id() {
		return employee_id;
	}

	public void setEmployee_id(int employee_id) {
		this.employee_id = employee_id;
	}

	public String getMobilephone() {
		return mobilephone;
	}

	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}

	public String getWorkphone() {
		return workphone;
	}

	public void setWorkphone(String workphone) {
		this.workphone = workphone;
	}

	public String getWorkemail() {
		return workemail;
	}

	public void setWorkemail(String workemail) {
		this.workemail = workemail;
	}

	public int getGrouptype() {
		return grouptype;
	}

	public void setGrouptype(int grouptype) {
		this.grouptype = grouptype;
	}

	public String getSubname() {
		return subname;
	}

	public void setSubname(String subname) {
		this.subname = subname;
	}

	public int getMembertype() {
		return membertype;
	}

	public void setMembertype(int membertype) {
		this.membertype = membertype;
	}

	/**
	 * The fourteen arguments are positional and include runs of ints (employee_id, sex, newnum,
	 * grouptype, membertype) and of strings, so swapping two of them still compiles and silently
	 * stores wrong values.
	 */
	public Conversation(int id,int headimg, String name, String content,
			String talkdate, int employee_id,String mobilephone,String workphone,String workemail,int sex,int newnum,int grouptype,String subname,int membertype) {
		super();
		this.id = id;
		this.headimg = headimg;
		this.name = name;
		this.content = content;
		this.talkdate = talkdate;
		this.employee_id = employee_id;		
		this.mobilephone = mobilephone;
		this.workphone = workphone;
		this.workemail = workemail;
		this.sex = sex;
		this.newnum = newnum;
		this.grouptype = grouptype;
		this.subname = subname;
		this.membertype = membertype;
	}
}
