/*
 * A sent message kept until it is confirmed, so it can be resent. The text constructor sets only
 * the recipient, text and send time. The file constructor adds the file id, guids, type, size and
 * duration. taskId and packageId are attached later through setters.
 */
package com.gardevik.im.bean;

/**
 * 待确认的发送消息（用于重发）
 */
public class Message {

	/**
	 * Null until setTaskId, because neither constructor sets it.
	 */
	private String taskId;
	private int toUserId;
	private String msg;
	private long sendTime;
	private String fileId;
	private String viewGuid;
	private String editGuid;
	private int fileType;
	private int fileSize;
	private int fileDuration;
	/**
	 * Null until setPackageId.
	 */
	private String packageId;

	/**
	 * 文本消息
	 */
	public Message(int toUserId, String msg, long sendTime) {
		// The file fields stay null or 0 for a text message.
		super();
		this.toUserId = toUserId;
		this.msg = msg;
		this.sendTime = sendTime;
	}

	/**
	 * 文件消息
	 */
	public Message(int toUserId, String msg, long sendTime, String fileId,
			String viewGuid, String editGuid, int fileType, int fileSize,
			int fileDuration) {
		super();
		this.toUserId = toUserId;
		this.msg = msg;
		this.sendTime = sendTime;
		this.fileId = fileId;
		this.viewGuid = viewGuid;
		this.editGuid = editGuid;
		this.fileType = fileType;
		this.fileSize = fileSize;
		this.fileDuration = fileDuration;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getToUserId() {
		return toUserId;
	}

	public String getMsg() {
		return msg;
	}

	public long getSendTime() {
		return sendTime;
	}

	public String getFileId() {
		return fileId;
	}

	public String getViewGuid() {
		return viewGuid;
	}

	public String getEditGuid() {
		return editGuid;
	}

	public int getFileType() {
		return fileType;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getFileDuration() {
		return fileDuration;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
}
