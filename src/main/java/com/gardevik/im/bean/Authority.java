/*
 * Holds the current user's broadcast scopes and stealth settings, and decides whether "now" falls
 * inside a window in which stealth is barred. isBetween estimates server time by taking the clock
 * part of loginTime and adding the time elapsed since the reading passed to setUptimeMillis.
 * setLoginTime and setUptimeMillis must therefore both be called before isBetween whenever any
 * window has been added.
 */
package com.gardevik.im.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.SystemClock;

/**
 * 当前用户的权限：广播发送范围、隐身设置
 */
public class Authority {

	/** 一天的秒数 */
	private static final int DAY_SECONDS = 24 * 60 * 60;

	/** 广播权限：范围(All、DeptIC、DeptOnlyC、Dept、User、Role、RoleGroupIC) -> 值 */
	private Map<String, String> newsBroadcast = new HashMap<String, String>();
	/** 是否允许随时隐身 */
	private boolean allowStealth;
	/** 获取隐身设置时服务器的时间 */
	private String loginTime;
	/** 收到服务器时间时的开机时长(换算为SystemClock.elapsedRealtime，含休眠时间) */
	private long uptimeMillis;
	/** 不允许隐身的时间段 */
	private List<HideDate> dates = new ArrayList<HideDate>();

	public Authority() {
		super();
	}

	public void putNewsBroadcast(String scope, String value) {
		newsBroadcast.put(scope, value);
	}

	/**
	 * 有该范围的广播权限时返回非null
	 */
	public String getNewsBroadcast(String scope) {
		return newsBroadcast.get(scope);
	}

	public boolean isAllowStealth() {
		return allowStealth;
	}

	public void setAllowStealth(boolean allowStealth) {
		this.allowStealth = allowStealth;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public void setUptimeMillis(long uptimeMillis) {
		// Moves an uptimeMillis reading, which excludes deep sleep, onto the elapsedRealtime base
		// by adding the sleep time so far, so the later subtraction counts time asleep. This
		// assumes the reading was taken just before the call. Example: a reading of 5000 with 2000
		// ms of sleep so far stores 7000.
		this.uptimeMillis = uptimeMillis + (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());
	}

	public void addDate(HideDate date) {
		dates.add(date);
	}

	/**
	 * 当前时间（服务器时间加上之后经过的时长）是否在某个时间段内
	 */
	public boolean isBetween() {
		boolean between = false;
		// With no windows the result is false, and loginTime is never read, so it may still be
		// null.
		if (dates.size() > 0) {
			long elapsed = (SystemClock.elapsedRealtime() - uptimeMillis) / 1000;
			// Example: a loginTime of "23:50:00" gives 85800 s; adding 900 elapsed seconds gives
			// 86700, and the modulo wraps this to 300, which is 00:05:00.
			int now = (int) ((getSecondOfDay(loginTime) + elapsed) % DAY_SECONDS);
			for (HideDate date : dates) {
				int from = getSecondOfDay(date.getFrom());
				int to = getSecondOfDay(date.getTo());
				// 结束早于开始时表示跨过零点
				if (from <= to ? (now >= from && now <= to) : (now >= from || now <= to)) {
					between = true;
					break;
				}
			}
		}
		return between;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"、"HH:mm:ss" 或 "HH:mm" 中的时刻换算为当天的秒数
	 */
	private int getSecondOfDay(String time) {
		String clock = time.trim();
		// Only the text after the last space is used, so a date prefix is dropped. Missing fields
		// count as 0, so "08:30" gives 30600. Fields after the third are ignored, and a
		// non-numeric part throws NumberFormatException.
		String[] parts = clock.substring(clock.lastIndexOf(" ") + 1).split(":");
		int seconds = 0;
		for (int i = 0; i < 3; i++) {
			seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
		}
		return seconds;
	}
}
