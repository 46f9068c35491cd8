/*
 * Stands in for the other party's video client in a call (the same client as the app's VideoCallActivity, running
 * on the other user's device): it connects through the video SDK stand-in to the video server at the IM server's
 * address, logs in and enters the call's room (room 1, the room every client of this app uses), and leaves when the
 * call ends on the IM server (hang-up, rejection) or when the app's client leaves the room. ImServer starts one when
 * the other party calls the logged-in user (ImServer.call) or answers a call from them (ImServer.answerCall).
 */
package standin;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;

public class VideoPeer implements AnyChatBaseEvent {

	/** 通话房间，与应用的通话界面相同 */
	private static final int ROOM = 1;

	private final AnyChatCoreSDK mSdk = new AnyChatCoreSDK();
	private final String mName;

	/** 对方(用户名name)连接视频服务器并进入通话房间 */
	VideoPeer(String name, String host, int port) {
		mName = name;
		mSdk.SetBaseEvent(this);
		mSdk.InitSDK(0, 0);
		mSdk.Connect(host, port);
	}

	/** 对方结束通话：离开房间并断开 */
	void leave() {
		mSdk.Release();
	}

	public void OnAnyChatConnectMessage(boolean bSuccess) {
		if (bSuccess) {
			mSdk.Login(mName, "");
		}
	}

	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		if (dwErrorCode == 0) {
			mSdk.EnterRoom(ROOM, "");
		}
	}

	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
	}

	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
	}

	/** 应用一方离开房间时，对方的通话也结束 */
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		if (!bEnter) {
			leave();
		}
	}
}
