/*
 * Stand-in for the video SDK (com.bairuitech.anychat): a device and renderer, with no video. This is the
 * SDK's state-change event interface. The app implements it but never registers it, so the stand-in has
 * no call that delivers these events.
 */
package com.bairuitech.anychat;

/**
 * 状态变化事件：麦克风、摄像头、聊天模式、活动状态、P2P连接
 */
public interface AnyChatStateChgEvent {

	public void OnAnyChatMicStateChgMessage(int dwUserId, boolean bOpenMic);

	public void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState);

	public void OnAnyChatChatModeChgMessage(int dwUserId, boolean bPublicChat);

	public void OnAnyChatActiveStateChgMessage(int dwUserId, int dwState);

	public void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState);
}
