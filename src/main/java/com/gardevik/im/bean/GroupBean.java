/*
 * A Serializable group or discussion-group record filled through setters. receiveType, memberType
 * and validateType hold the current user's receive mode, the user's role in the group and the join
 * rule as codes. getCount returns userCount, so the bean can be read where person-list code
 * expects a count.
 */
package com.gardevik.im.bean;

import java.io.Serializable;

/**
 * 群/讨论组
 */
public class GroupBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int receiveType;//消息接收方式，4为免打扰
	private int memberType;//当前用户在群中的类型，2为群主，-1为已退出
	private String founderId;//创建者id
	private String founderName;
	private String typeName;//群分类
	private String intro;//简介
	private String announcement;//公告
	/**
	 * userIds and userCount are stored separately, and the count is not derived from the id
	 * string, so the two can disagree if only one of them is set.
	 */
	private String userIds;//成员id，逗号分隔
	private int userCount;//成员数
	/**
	 * This is a String while the other codes are ints, so compare it with "3" as text.
	 */
	private String validateType;//加入验证方式，3为拒绝加入

	public GroupBean() {
		super();
	}

	public GroupBean(int memberType) {
		// Builds a placeholder that carries only the member type, such as -1 for a group the user
		// has left; every other field stays null or 0.
		super();
		this.memberType = memberType;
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

	public int getReceiveType() {
		return receiveType;
	}

	public void setReceiveType(int receiveType) {
		this.receiveType = receiveType;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getFounderId() {
		return founderId;
	}

	public void setFounderId(String founderId) {
		this.founderId = founderId;
	}

	public String getFounderName() {
		return founderName;
	}

	public void setFounderName(String founderName) {
		this.founderName = founderName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getAnnouncement() {
		return announcement;
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	/**
	 * 成员数（人员列表中的count）
	 */
	public int getCount() {
		// Reads the same field as getUserCount.
		return userCount;
	}

	public String getValidateType() {
		return validateType;
	}

	public void setValidateType(String validateType) {
		this.validateType = validateType;
	}
}
