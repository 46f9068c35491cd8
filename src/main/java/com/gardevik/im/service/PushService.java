package com.gardevik.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardevik.im.util.ActivityManagerUtil;

/**
 * 推送服务，保存推送服务器地址、设备号和当前用户
 * 
 */
public class PushService extends Service {

	/** 设备号 */
	private String mDeviceId;

	/** 推送服务器IP */
	private String mPushServerIp;

	/** 推送服务器端口 */
	private int mPushServerPort;

	/** 当前用户ID */
	private String mCurrentUserId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mDeviceId = intent.getStringExtra("device_id");
		mPushServerIp = intent.getStringExtra("pushserver_ip");
		mPushServerPort = intent.getIntExtra("pushserver_port", 0);
		mCurrentUserId = intent.getStringExtra("currentuserid");
		ActivityManagerUtil.putObject("PushService", this);
		return START_NOT_STICKY;
	}

	/**
	 * 停止推送服务
	 */
	public void onDestroys() {
		ActivityManagerUtil.remove("PushService");
		mDeviceId = null;
		mPushServerIp = null;
		mPushServerPort = 0;
		mCurrentUserId = null;
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
