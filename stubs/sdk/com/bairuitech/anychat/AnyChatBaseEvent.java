/*
 * Stand-in for the video SDK (com.bairuitech.anychat): a device and renderer, with no video. This is the
 * SDK's base event interface; AnyChatCoreSDK delivers these events on the main Looper.
 */
package com.bairuitech.anychat;

/**
 * 基本事件：连接、登录、进入房间、在线用户、用户进出房间
 */
public interface AnyChatBaseEvent {

	/** 连接服务器的结果 */
	public void OnAnyChatConnectMessage(boolean bSuccess);

	/** 登录的结果，dwUserId为分配的用户id，dwErrorCode为0表示成功 */
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode);

	/** 进入房间的结果，dwErrorCode为0表示成功 */
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode);

	/** 进入房间后，房间中已有的其他用户数 */
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId);

	/** 其他用户进入(bEnter为true)或离开房间 */
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter);
}
