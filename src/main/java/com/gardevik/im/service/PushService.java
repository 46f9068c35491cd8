/*
 * Keeps an MQTT connection to the push server and shows each incoming payload as a status-bar
 * notification. Every start registers the service in ActivityManagerUtil. The first start that has
 * an intent builds the client from the intent extras, then connects and subscribes on a background
 * thread. mClient is shared by the start path, that thread and onDestroys, which disconnects,
 * unregisters and stops the service.
 */
package com.gardevik.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.view.R;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 推送服务：以设备号连接推送服务器（MQTT），订阅本设备的主题，收到的每条提醒显示为状态栏通知
 * 
 */
public class PushService extends Service implements MqttCallback {

	private MqttClient mClient;
	private int mNotificationId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ActivityManagerUtil.putObject("PushService", this);
		if (intent != null && mClient == null) {
			connect(intent.getStringExtra("device_id"), "tcp://" + intent.getStringExtra("pushserver_ip") + ":"
					+ intent.getIntExtra("pushserver_port", 0));
		}
		// The system will not recreate the service after killing it, so the connection comes back
		// only when something starts the service again.
		return START_NOT_STICKY;
	}

	/**
	 * 在新线程中连接推送服务器并订阅以设备号为名的主题
	 */
	private void connect(final String deviceId, String serverUri) {
		try {
			// The device id is used both as the MQTT client id and as the topic name.
			mClient = new MqttClient(serverUri, deviceId, new MemoryPersistence());
		} catch (MqttException e) {
			e.printStackTrace();
			return;
		}
		// The callback is set before connecting, so messages arriving right after the subscribe
		// are delivered.
		mClient.setCallback(this);
		new Thread() {
			@Override
			public void run() {
				try {
					mClient.connect();
					// Subscribes with QoS 1.
					mClient.subscribe(deviceId, 1);
				} catch (MqttException e) {
					e.printStackTrace();
					// Clearing the client lets the next onStartCommand try to connect again.
					mClient = null;
				}
			}
		}.start();
	}

	/**
	 * 收到提醒：显示通知，点击打开应用
	 */
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String text = new String(message.getPayload(), "UTF-8");
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setTicker(text)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setContentIntent(contentIntent)
				.setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++mNotificationId, notification);
	}

	public void connectionLost(Throwable cause) {
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * 停止推送服务
	 */
	public void onDestroys() {
		if (mClient != null) {
			try {
				mClient.disconnect();
				mClient.close();
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		ActivityManagerUtil.remove("PushService");
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
