/*
 * One join or approval event for a group or discussion group. It is built either when the event
 * arrives, stamped with the device's current local time, or when it is read back from the local
 * database together with its row id. The arrival constructor never sets id, so a new event reports
 * 0. The database constructor never sets sendname or userId, so a loaded event has null and 0
 * there.
 */
package com.gardevik.im.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 群/讨论组事件（申请、审批）
 */
public class GroupEvent {

	private int id;//本地_id
	private int platid;
	private int groupid;
	private String groupname;
	private int subType;//处理状态
	private int subGroupOp;//事件类型
	private String appid;//申请id
	private String sendname;
	private int userId;
	private String content;
	private String reason;//申请内容/理由
	private String approveDate;
	private int grpCate;//群类别

	/**
	 * 收到事件时创建，日期取当前时间
	 */
	public GroupEvent(int platid, int groupid, String groupname, int subType,
			int subGroupOp, String appid, String sendname, int userId,
			String content, String reason, int grpCate) {
		super();
		this.platid = platid;
		this.groupid = groupid;
		this.groupname = groupname;
		this.subType = subType;
		this.subGroupOp = subGroupOp;
		this.appid = appid;
		this.sendname = sendname;
		this.userId = userId;
		this.content = content;
		this.reason = reason;
		this.grpCate = grpCate;
		// A new formatter on each call, because SimpleDateFormat is not thread-safe; it uses the
		// device clock and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.approveDate = sdf.format(new Date());
	}

	/**
	 * 从数据库读取
	 */
	public GroupEvent(int id, int platid, int groupid, int subType,
			int subGroupOp, String appid, String groupname, String content,
			String reason, String approveDate, int grpCate) {
		// groupname comes after appid here but after groupid in the other constructor, so check
		// the String order when calling either one.
		super();
		this.id = id;
		this.platid = platid;
		this.groupid = groupid;
		this.subType = subType;
		this.subGroupOp = subGroupOp;
		this.appid = appid;
		this.groupname = groupname;
		this.content = content;
		this.reason = reason;
		this.approveDate = approveDate;
		this.grpCate = grpCate;
	}

	public int getId() {
		return id;
	}

	public int getPlatid() {
		return platid;
	}

	public int getGroupid() {
		return groupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public int getSubType() {
		return subType;
	}

	public int getSubGroupOp() {
		return subGroupOp;
	}

	public String getAppid() {
		return appid;
	}

	public int getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public String getReason() {
		return reason;
	}

	public String getApproveDate() {
		return approveDate;
	}

	public int getGrpCate() {
		return grpCate;
	}
}
