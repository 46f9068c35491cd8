/*
 * Static network helpers: resolving a host, checking connectivity, reading the app version,
 * fetching the workbench app list, reading streams as UTF-8, checking an XML reply for an md5
 * marker, and placing a call. getCollAppInfo and isReturnXml both parse with SaxParse and
 * MyDefaultHandler, then walk the handler's flat list of node maps. getCollAppInfo fetches through
 * NetworkConnector and treats its two marker strings as failure.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.AsyncImageLoader;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.NetworkConnector;
import com.gardevik.im.service.SaxParse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 网络相关工具
 * 
 */
public class NetworkUtil {

	private static final String TAG = "NetworkUtil";

	/**
	 * 解析服务器地址（域名或IP）
	 * 
	 * @param host
	 * @return IP地址，解析失败返回null
	 */
	public static String getServerIP(String host) {
		try {
			// An IP literal is returned as is; a host name may need a DNS lookup, which blocks the
			// calling thread.
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 网络是否可用
	 * 
	 * @param context
	 * @param tag
	 *            调用者，写日志用，可为null
	 * @return
	 */
	public static boolean isAvailable(Context context, String tag) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Counts only a connected network, not one that is still connecting.
		boolean available = info != null && info.isConnected();
		if (tag != null) {
			Log.i(tag, "network available : " + available);
		}
		return available;
	}

	/**
	 * 获取当前版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从服务器获取工作台轻应用列表，图标保存到本地
	 * 
	 * @param context
	 * @param address
	 *            服务器地址
	 * @param port
	 *            服务器端口
	 * @return 应用列表，请求失败返回null
	 */
	public static List<CollAppInfo> getCollAppInfo(Context context, String address, String port) {
		// GET http://<address>:<port>/WebService/IM/Office/MobileOfficeService.aspx?os=GetAppList&nPlatID=<orgid>&nUserID=<userid>
		String url = "http://" + address + ":" + port
				+ "/WebService/IM/Office/MobileOfficeService.aspx?os=GetAppList&nPlatID=" + Constants.currentOrgid
				+ "&nUserID=" + Constants.currentUserid;
		// Sent as a GET with no form body.
		String response = NetworkConnector.doPost("GET", url, null);
		if (Constants.NET_ERROR.equals(response) || Constants.NET_TIMEOUT.equals(response)) {
			return null;
		}
		List<CollAppInfo> list = new ArrayList<CollAppInfo>();
		try {
			MyDefaultHandler handler = new MyDefaultHandler();
			SaxParse.newInstance().parse(response, handler);
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			Map<String, String> app = null;
			String iconUrl = null;
			// The node list is flat. A map with appModuleSign starts a new app, and the maps after
			// it belong to that app until the next one. For example [A, icon1, icon1b, B, icon2]
			// gives A with icon1 and B with icon2.
			for (Map<String, String> map : handler.getNodeList()) {
				if (map.get("appModuleSign") != null) {
					if (app != null) {
						list.add(newCollAppInfo(app, iconUrl));
					}
					app = map;
					iconUrl = null;
				} else if (app != null && iconUrl == null && map.get("IconFile") != null) {
					// 图标节点在列表中会出现多次，只取第一次完整的内容
					String icon = map.get("IconFile").trim();
					// A value equal to the tag name itself, or a blank one, is skipped, and a
					// later node is tried.
					if (!"IconFile".equals(icon) && icon.length() > 0) {
						// The decoded bytes are saved by the loader, and its returned path becomes
						// the icon URL. Once iconUrl is set, later icon nodes for the same app are
						// ignored.
						iconUrl = asyncImageLoader.download(Base64.decode(icon, 0, icon.length()));
					}
				}
			}
			if (app != null) {
				list.add(newCollAppInfo(app, iconUrl));
			}
		} catch (Exception e) {
			// Any parse or decode error discards the whole list.
			e.printStackTrace();
			return null;
		}
		return list;
	}

	private static CollAppInfo newCollAppInfo(Map<String, String> app, String iconUrl) {
		return new CollAppInfo(app.get("appModuleSign"), app.get("appName"), app.get("url"), iconUrl,
				app.get("countUrl"));
	}

	/**
	 * 按UTF-8将输入流读为字符串，读完后关闭输入流
	 * 
	 * @param is
	 * @return
	 */
	public static String convertStreamToString(InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len = -1;
		try {
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// Decoding after every byte is read keeps multibyte characters intact. A read error
			// returns null, and the stream is closed either way.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 返回内容是否有新数据
	 * 
	 * @param xml
	 * @return 有新数据时返回其md5，md5为空（数据未变化）或无法解析时返回null
	 */
	public static String isReturnXml(String xml) {
		try {
			MyDefaultHandler handler = new MyDefaultHandler();
			SaxParse.newInstance().parse(xml, handler);
			for (Map<String, String> map : handler.getNodeList()) {
				String md5 = map.get("md5");
				// The first node with a non-blank md5 wins, trimmed. A blank md5 means unchanged
				// and gives null, and parse errors are only logged.
				if (md5 != null && !"".equals(md5.trim())) {
					return md5.trim();
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "isReturnXml : " + e.getMessage());
		}
		return null;
	}

	/**
	 * 拨打电话
	 * 
	 * @param context
	 * @param number
	 */
	public static void callPhone(Activity context, String number) {
		// ACTION_CALL places the call directly instead of opening the dialer, which requires the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		context.startActivity(intent);
	}
}
