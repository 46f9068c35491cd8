/*
 * Process-wide registry mapping names to activities, services and other objects, with every map
 * access locked on the class. Services add themselves when they start and remove themselves when
 * they stop. clearData drops everything except Service instances, clearDataAll drops everything,
 * and finishActivity removes and finishes every registered Activity.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.app.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 全局对象管理（界面、服务按名称保存，清除内存时用到）
 * 
 */
public class ActivityManagerUtil {

	/** 名称 -> 对象 */
	private static Map<String, Object> mObjects = new HashMap<String, Object>();

	/**
	 * 获取对象
	 * 
	 * @param name
	 * @return 未保存时返回null
	 */
	public static synchronized Object getObject(String name) {
		return mObjects.get(name);
	}

	/**
	 * 保存对象，同名时替换
	 * 
	 * @param name
	 * @param object
	 */
	public static synchronized void putObject(String name, Object object) {
		mObjects.put(name, object);
	}

	/**
	 * 移除对象
	 * 
	 * @param name
	 */
	public static synchronized void remove(String name) {
		mObjects.remove(name);
	}

	/**
	 * 注销时清除数据，仍在运行的android服务（如推送服务）保留，由服务自己移除
	 */
	public static synchronized void clearData() {
		Iterator<Map.Entry<String, Object>> iterator = mObjects.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			// instanceof is false for null, so null values are removed as well.
			if (!(entry.getValue() instanceof Service)) {
				iterator.remove();
			}
		}
	}

	/**
	 * 退出程序时清除全部数据
	 */
	public static synchronized void clearDataAll() {
		mObjects.clear();
	}

	/**
	 * 关闭所有保存的界面并移除
	 */
	public static void finishActivity() {
		// Activities are gathered under the lock and finished only after it is released, so
		// anything triggered by finish cannot change the map during the iteration.
		List<Activity> activities = new ArrayList<Activity>();
		synchronized (ActivityManagerUtil.class) {
			Iterator<Map.Entry<String, Object>> iterator = mObjects.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				if (entry.getValue() instanceof Activity) {
					activities.add((Activity) entry.getValue());
					iterator.remove();
				}
			}
		}
		for (Activity activity : activities) {
			activity.finish();
		}
	}
}
