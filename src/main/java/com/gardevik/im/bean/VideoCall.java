/*
 * An immutable call request with the target user id and two int flags, where 1 means video and
 * sound respectively.
 */
package com.gardevik.im.bean;

/**
 * 视频/语音通话请求
 */
public class VideoCall {

	private int userId;
	private int isVedio;//1为视频
	private int isSound;//1为语音

	/**
	 * Both flags are passed as ints, so a caller can set both, or neither.
	 */
	public VideoCall(int userId, int isVedio, int isSound) {
		super();
		this.userId = userId;
		this.isVedio = isVedio;
		this.isSound = isSound;
	}

	public int getUserId() {
		return userId;
	}

	public int getIsVedio() {
		return isVedio;
	}

	public int getIsSound() {
		return isSound;
	}
}
