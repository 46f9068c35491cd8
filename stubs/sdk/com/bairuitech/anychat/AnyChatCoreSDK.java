/*
 * Stand-in for the video SDK (com.bairuitech.anychat): a device and renderer, with no video. It has only the
 * members VideoCallActivity calls. There is no server: the "server" is this process, a registry of the logged-in
 * SDK instances and of the rooms they are in, so two parties (two instances in one process) that enter the same
 * room meet. Each call changes that state and the answer goes back, as the SDK posts it, through the registered
 * AnyChatBaseEvent on the main Looper: Connect -> OnAnyChatConnectMessage, Login -> OnAnyChatLoginMessage,
 * EnterRoom -> OnAnyChatEnterRoomMessage then OnAnyChatOnlineUserMessage (the users already in the room), and to
 * those users OnAnyChatUserAtRoomMessage(id, true); leaving the room (LeaveRoom, Logout, Release) sends them
 * OnAnyChatUserAtRoomMessage(id, false). The capture devices are the platform's cameras; a camera that is opened
 * reports state 2 and a video size, and SetVideoPos only records where the video would be drawn.
 */
package com.bairuitech.anychat;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnyChatCoreSDK {

	/** 未连接服务器时登录 */
	private static final int ERROR_NOTCONNECT = 2;
	/** 未登录时进入房间 */
	private static final int ERROR_NOTLOGIN = 3;
	/** 用户不在同一房间 */
	private static final int ERROR_NOTINROOM = 4;
	/** 没有这个采集设备 */
	private static final int ERROR_NODEVICE = 5;

	/** 选项：是否应用本地视频的宽高参数 */
	private static final int OPTION_APPLYPARAM = 35;
	/** 选项：本地视频宽度 */
	private static final int OPTION_WIDTHCTRL = 38;
	/** 选项：本地视频高度 */
	private static final int OPTION_HEIGHTCTRL = 39;
	/** 不应用参数时的视频大小 */
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 240;

	/** 摄像头状态：没有设备 */
	private static final int CAMERA_NODEVICE = 0;
	/** 摄像头状态：关闭 */
	private static final int CAMERA_CLOSE = 1;
	/** 摄像头状态：打开 */
	private static final int CAMERA_OPEN = 2;

	/** 进程内的服务器状态都由这个锁保护 */
	private static final Object sLock = new Object();
	/** 已登录的用户：用户id -> 实例 */
	private static final Map<Integer, AnyChatCoreSDK> sUsers = new HashMap<Integer, AnyChatCoreSDK>();
	/** 房间：房间号 -> 按进入顺序的用户 */
	private static final Map<Integer, List<AnyChatCoreSDK>> sRooms = new HashMap<Integer, List<AnyChatCoreSDK>>();
	/** 下一个分配的用户id */
	private static int sNextUserId = 1;
	/** SDK选项，进程内共用 */
	private static final Map<Integer, Integer> sOptions = new HashMap<Integer, Integer>();

	/** 事件经主线程的Looper送出 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private AnyChatBaseEvent mBaseEvent;
	private boolean isInit;
	private boolean isConnect;
	/** 0表示未登录 */
	private int mUserId;
	private String mUserName;
	/** -1表示不在房间中 */
	private int mRoomId = -1;
	private int mCameraState = CAMERA_NODEVICE;
	private String mCurCapture;
	/** 本方接收的其他用户的视频和音频 */
	private Set<Integer> mRecvVideo = new HashSet<Integer>();
	private Set<Integer> mRecvAudio = new HashSet<Integer>();
	/** 用户id -> 显示视频的Surface */
	private Map<Integer, Surface> mVideoPos = new HashMap<Integer, Surface>();

	public void SetBaseEvent(AnyChatBaseEvent event) {
		mBaseEvent = event;
	}

	public static int SetSDKOptionInt(int optname, int value) {
		synchronized (sLock) {
			sOptions.put(optname, value);
		}
		return 0;
	}

	/**
	 * 初始化，之后才能连接
	 */
	public int InitSDK(int osver, int flags) {
		isInit = true;
		mCameraState = EnumVideoCapture().length > 0 ? CAMERA_CLOSE : CAMERA_NODEVICE;
		return 0;
	}

	/**
	 * 连接服务器：初始化过且地址和端口有效时成功
	 */
	public int Connect(String address, int port) {
		isConnect = isInit && address != null && address.length() > 0 && port > 0 && port < 65536;
		final boolean success = isConnect;
		post(new Runnable() {
			public void run() {
				if (mBaseEvent != null) {
					mBaseEvent.OnAnyChatConnectMessage(success);
				}
			}
		});
		return 0;
	}

	/**
	 * 登录：分配一个进程内唯一的用户id
	 */
	public int Login(String username, String password) {
		final int userId;
		final int errorCode;
		synchronized (sLock) {
			if (!isConnect) {
				userId = 0;
				errorCode = ERROR_NOTCONNECT;
			} else {
				if (mUserId == 0) {
					mUserId = sNextUserId++;
				}
				mUserName = username;
				sUsers.put(mUserId, this);
				userId = mUserId;
				errorCode = 0;
			}
		}
		post(new Runnable() {
			public void run() {
				if (mBaseEvent != null) {
					mBaseEvent.OnAnyChatLoginMessage(userId, errorCode);
				}
			}
		});
		return 0;
	}

	/**
	 * 进入房间：本方收到进入结果和房间中已有的用户数，已在房间中的用户收到本方进入
	 */
	public int EnterRoom(final int roomId, String password) {
		final int errorCode;
		List<AnyChatCoreSDK> others = new ArrayList<AnyChatCoreSDK>();
		synchronized (sLock) {
			if (mUserId == 0) {
				errorCode = ERROR_NOTLOGIN;
			} else {
				leaveRoom();
				List<AnyChatCoreSDK> room = sRooms.get(roomId);
				if (room == null) {
					room = new ArrayList<AnyChatCoreSDK>();
					sRooms.put(roomId, room);
				}
				others.addAll(room);
				room.add(this);
				mRoomId = roomId;
				errorCode = 0;
			}
		}
		post(new Runnable() {
			public void run() {
				if (mBaseEvent != null) {
					mBaseEvent.OnAnyChatEnterRoomMessage(roomId, errorCode);
				}
			}
		});
		if (errorCode == 0) {
			final int userNum = others.size();
			post(new Runnable() {
				public void run() {
					if (mBaseEvent != null) {
						mBaseEvent.OnAnyChatOnlineUserMessage(userNum, roomId);
					}
				}
			});
			final int userId = mUserId;
			for (AnyChatCoreSDK other : others) {
				other.postUserAtRoom(userId, true);
			}
		}
		return 0;
	}

	/**
	 * 房间中除本方以外的用户，按进入顺序
	 */
	public int[] GetOnlineUser() {
		synchronized (sLock) {
			List<AnyChatCoreSDK> room = sRooms.get(mRoomId);
			if (room == null) {
				return new int[0];
			}
			int[] userIds = new int[room.size() - 1];
			int i = 0;
			for (AnyChatCoreSDK user : room) {
				if (user != this) {
					userIds[i++] = user.mUserId;
				}
			}
			return userIds;
		}
	}

	/**
	 * 打开或关闭摄像头：-1或本方id是本地摄像头，其他id是接收该用户的视频
	 */
	public int UserCameraControl(int userId, int open) {
		synchronized (sLock) {
			if (userId == -1 || userId == mUserId) {
				if (mCameraState == CAMERA_NODEVICE) {
					return ERROR_NODEVICE;
				}
				mCameraState = open == 1 ? CAMERA_OPEN : CAMERA_CLOSE;
				return 0;
			}
			if (find(userId) == null) {
				return ERROR_NOTINROOM;
			}
			if (open == 1) {
				mRecvVideo.add(userId);
			} else {
				mRecvVideo.remove(userId);
			}
			return 0;
		}
	}

	/**
	 * 打开或关闭声音：-1或本方id是本地麦克风，其他id是接收该用户的音频
	 */
	public int UserSpeakControl(int userId, int open) {
		synchronized (sLock) {
			if (userId == -1 || userId == mUserId) {
				return 0;
			}
			if (find(userId) == null) {
				return ERROR_NOTINROOM;
			}
			if (open == 1) {
				mRecvAudio.add(userId);
			} else {
				mRecvAudio.remove(userId);
			}
			return 0;
		}
	}

	/**
	 * 视频采集设备，即本机的摄像头
	 */
	public String[] EnumVideoCapture() {
		int num = Camera.getNumberOfCameras();
		String[] captures = new String[num];
		for (int i = 0; i < num; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			captures[i] = "Camera" + i + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? ":front" : ":back");
		}
		return captures;
	}

	public int SelectVideoCapture(String capture) {
		for (String name : EnumVideoCapture()) {
			if (name.equals(capture)) {
				mCurCapture = capture;
				return 0;
			}
		}
		return ERROR_NODEVICE;
	}

	/**
	 * 当前的采集设备，未选择时是第一个
	 */
	public String GetCurVideoCapture() {
		if (mCurCapture != null) {
			return mCurCapture;
		}
		String[] captures = EnumVideoCapture();
		return captures.length > 0 ? captures[0] : "";
	}

	/**
	 * 摄像头状态：0没有设备，1关闭，2打开
	 */
	public int GetCameraState(int userId) {
		synchronized (sLock) {
			AnyChatCoreSDK user = find(userId);
			return user == null ? CAMERA_NODEVICE : user.mCameraState;
		}
	}

	/**
	 * 视频宽度，摄像头未打开时为0
	 */
	public int GetUserVideoWidth(int userId) {
		return getVideoSize(userId, OPTION_WIDTHCTRL, DEFAULT_WIDTH);
	}

	/**
	 * 视频高度，摄像头未打开时为0
	 */
	public int GetUserVideoHeight(int userId) {
		return getVideoSize(userId, OPTION_HEIGHTCTRL, DEFAULT_HEIGHT);
	}

	/**
	 * 记录显示该用户视频的位置；没有视频，不绘制
	 */
	public int SetVideoPos(int userId, Surface surface, int left, int top, int right, int bottom) {
		synchronized (sLock) {
			if (find(userId) == null) {
				return ERROR_NOTINROOM;
			}
			mVideoPos.put(userId, surface);
			return 0;
		}
	}

	/**
	 * 已登录用户的名称，-1是本方，未知的用户为空串
	 */
	public String GetUserName(int userId) {
		synchronized (sLock) {
			AnyChatCoreSDK user = userId == -1 ? this : sUsers.get(userId);
			return user == null || user.mUserName == null ? "" : user.mUserName;
		}
	}

	/**
	 * 离开房间：-1或当前房间号
	 */
	public int LeaveRoom(int roomId) {
		synchronized (sLock) {
			if (mRoomId == -1 || (roomId != -1 && roomId != mRoomId)) {
				return ERROR_NOTINROOM;
			}
			leaveRoom();
			return 0;
		}
	}

	/**
	 * 注销：离开所在的房间，不再是已登录用户
	 */
	public int Logout() {
		synchronized (sLock) {
			leaveRoom();
			if (mUserId != 0) {
				sUsers.remove(mUserId);
				mUserId = 0;
			}
			if (mCameraState == CAMERA_OPEN) {
				mCameraState = CAMERA_CLOSE;
			}
		}
		return 0;
	}

	/**
	 * 释放：注销并断开，之后不再送出事件
	 */
	public int Release() {
		Logout();
		isConnect = false;
		isInit = false;
		mBaseEvent = null;
		mHandler.removeCallbacksAndMessages(null);
		return 0;
	}

	/**
	 * 离开当前房间并通知房间中的其他用户，调用时持有sLock
	 */
	private void leaveRoom() {
		if (mRoomId == -1) {
			return;
		}
		List<AnyChatCoreSDK> room = sRooms.get(mRoomId);
		room.remove(this);
		if (room.isEmpty()) {
			sRooms.remove(mRoomId);
		}
		for (AnyChatCoreSDK other : room) {
			other.mRecvVideo.remove(mUserId);
			other.mRecvAudio.remove(mUserId);
			other.mVideoPos.remove(mUserId);
			other.postUserAtRoom(mUserId, false);
		}
		mRecvVideo.clear();
		mRecvAudio.clear();
		mVideoPos.clear();
		mRoomId = -1;
	}

	/**
	 * -1或本方id是本方，否则是同一房间中的用户，调用时持有sLock
	 */
	private AnyChatCoreSDK find(int userId) {
		if (userId == -1 || (userId != 0 && userId == mUserId)) {
			return this;
		}
		List<AnyChatCoreSDK> room = sRooms.get(mRoomId);
		if (room != null) {
			for (AnyChatCoreSDK user : room) {
				if (user.mUserId == userId) {
					return user;
				}
			}
		}
		return null;
	}

	private int getVideoSize(int userId, int option, int defaultSize) {
		synchronized (sLock) {
			AnyChatCoreSDK user = find(userId);
			if (user == null || user.mCameraState != CAMERA_OPEN) {
				return 0;
			}
			Integer apply = sOptions.get(OPTION_APPLYPARAM);
			Integer size = sOptions.get(option);
			return apply != null && apply == 1 && size != null ? size : defaultSize;
		}
	}

	private void postUserAtRoom(final int userId, final boolean enter) {
		post(new Runnable() {
			public void run() {
				if (mBaseEvent != null) {
					mBaseEvent.OnAnyChatUserAtRoomMessage(userId, enter);
				}
			}
		});
	}

	private void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
