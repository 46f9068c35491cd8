/*
 * One chat-history row. Personal chats, groups, broadcasts, system messages and requests are all
 * stored here and told apart by the employee_id and grouptype codes; the row also carries
 * file-transfer fields. The constructors fill different subsets, and everything else is set
 * through setters, starting at 0, null or false. The message constructor stamps the current local
 * time when no talkdate is given.
 */
package com.gardevik.im.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 聊天记录
 */
public class TalkHistory {

	private int id;
	private int headimg;
	private String name;
	private String content;
	private String talkdate;
	private int employee_id;//对方id，-1为广播，-2为系统消息，-4为申请
	private int orgid;//所属企业id
	private int msgtype;//消息类型
	/**
	 * Defaults to 0, which is neither documented value, until setSex runs.
	 */
	private int sex;//1为男，-1为女
	private int num;//临时图片在消息中的序号
	private int newnum;//新消息个数
	private int readreplystatus;//阅读回执状态
	private int groupid;
	private String groupname;
	/**
	 * The same group kinds are coded as negative numbers here and as 0 for a personal chat.
	 */
	private int grouptype;//0个人，-3群，-5讨论组
	private String subname;
	private int memberType;//群成员类型
	/**
	 * An int here, while fileType is a String.
	 */
	private int fileId;
	private String viewGuid;
	private String editGuid;
	private String fileType;
	private String filePath;
	private String packid;
	private int fileSize;
	private int fileState;//文件状态
	private String tempGuid;//临时图片guid
	/**
	 * Defaults to false, so a row counts as received unless setIsoneself(true) is called.
	 */
	private boolean isoneself;//是否自己发送

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	private String formatDate(){
		// A new formatter on each call, because SimpleDateFormat is not thread-safe; the time uses
		// the device's local time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	public TalkHistory() {
		super();
	}

	/**
	 * talkdate为null时取当前时间（自己发送的消息）
	 */
	public TalkHistory(int id, int headimg, String name, String content,
			String talkdate, int employee_id) {
		super();
		this.id = id;
		this.headimg = headimg;
		this.name = name;
		this.content = content;
		// A non-null talkdate is kept as given, so a date loaded from storage is not overwritten;
		// null means the message is being created now.
		this.talkdate = talkdate==null?formatDate():talkdate;
		this.employee_id = employee_id;
	}

	/**
	 * 文件信息
	 */
	public TalkHistory(int fileId, String viewGuid, String editGuid,
			String fileType, String filePath, String packid) {
		// talkdate stays null here, unlike the message constructor, because only the file fields
		// are set.
		super();
		this.fileId = fileId;
		this.viewGuid = viewGuid;
		this.editGuid = editGuid;
		this.fileType = fileType;
		this.filePath = filePath;
		this.packid = packid;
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

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getNewnum() {
		return newnum;
	}

	public void setNewnum(int newnum) {
		// The new-message count is set from outside; nothing here increments it.
		this.newnum = newnum;
	}

	public int getReadreplystatus() {
		return readreplystatus;
	}

	public void setReadreplystatus(int readreplystatus) {
		this.readreplystatus = readreplystatus;
	}

	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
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

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public String getViewGuid() {
		return viewGuid;
	}

	public void setViewGuid(String viewGuid) {
		this.viewGuid = viewGuid;
	}

	public String getEditGuid() {
		return editGuid;
	}

	public void setEditGuid(String editGuid) {
		this.editGuid = editGuid;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getPackid() {
		return packid;
	}

	public void setPackid(String packid) {
		this.packid = packid;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileState() {
		return fileState;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	public String getTempGuid() {
		return tempGuid;
	}

	public void setTempGuid(String tempGuid) {
		this.tempGuid = tempGuid;
	}

	public boolean isIsoneself() {
		return isoneself;
	}

	public void setIsoneself(boolean isoneself) {
		this.isoneself = isoneself;
	}
}
