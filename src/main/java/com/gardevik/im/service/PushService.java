package com.gardevik.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardevik.im.util.ActivityManagerUtil;

/**
 * 推送服务
 * 
 */
public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ActivityManagerUtil.putObject("PushService", this);
		return START_NOT_STICKY;
	}

	/**
	 * 停止推送服务
	 */
	public void onDestroys() {
		ActivityManagerUtil.remove("PushService");
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
