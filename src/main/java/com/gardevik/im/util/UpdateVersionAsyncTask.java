/*
 * Checks a server for a newer app version in the background and shows an update dialog on the main
 * thread. doInBackground builds the service address from the activity's saved server host and
 * port, sends a GET and parses the XML reply into node maps. It turns the first node that carries
 * download, version and agreement numbers into a VersionBean. onPostExecute compares that bean
 * with the saved agreement number and the running version code, then drops its references to the
 * activity.
 */
package com.gardevik.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.VersionBean;
import com.gardevik.im.service.MultiPartFormOutputStream;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.UpdateManager;
import com.gardevik.im.view.MainTabActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 升级检查异步线程
 */
public class UpdateVersionAsyncTask extends AsyncTask<String, Void, VersionBean> {

	private MainTabActivity mActivity;
	private String versionCode;
	private UpdateManager um;
	private String address;
	private String port;

	public UpdateVersionAsyncTask(MainTabActivity activity, String versionCode) {
		this.mActivity = activity;
		this.versionCode = versionCode;
		this.um = new UpdateManager(activity);
	}

	@Override
	protected VersionBean doInBackground(String... params) {
		// Host and port are kept in fields so that onPostExecute can pass them on to the notice
		// dialog.
		address = mActivity.getState("server_adress");
		port = mActivity.getState("server_port");
		String url = "http://" + address + ":" + port
				+ "/WebService/IM/VersionUpdate/MobileVersionUpdateService.aspx?Type=Android&AppId=GARDEVIK.GTP.GXT";
		try {
			URL aUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(aUrl, "GET", null);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setConnectTimeout(10 * 1000);
            int resCode = conn.getResponseCode();
			// Only an HTTP 200 reply is parsed; any other code, or any exception, ends in a null
			// result and no dialog.
			if (resCode == 200) {
				InputStream is = conn.getInputStream();

				String formatResponse = NetworkUtil.convertStreamToString(is);

				SaxParse cp = SaxParse.newInstance();
				MyDefaultHandler dhandler = new MyDefaultHandler();
				cp.parse(formatResponse, dhandler);

				List<Map<String, String>> nodeList = dhandler.getNodeList();

				// The first node holding DownPath, VersionSn and VersionAgreeSn wins, and later
				// nodes are ignored.
				for (Map<String, String> map : nodeList) {
					String downPath = null;
					String versionSn = null;
					String versionAgreeSn = null;
					String versionInfo = null;
					if (map.get("DownPath") != null && map.get("VersionSn") != null
							&& map.get("VersionAgreeSn") != null) {
						downPath = map.get("DownPath").toString();
						versionSn = map.get("VersionSn").toString();
						versionAgreeSn = map.get("VersionAgreeSn").toString();
						versionInfo = map.get("VersionInfo").toString();

						VersionBean vb = new VersionBean();
						vb.setDownPath(downPath);
						vb.setVersionAgreeSn(versionAgreeSn);
						vb.setVersionInfo(versionInfo);
						vb.setVersionSn(versionSn);
						return vb;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(VersionBean result) {
		SharedPreferences sharedPref = mActivity.getSharedPreferences("version_info", Context.MODE_PRIVATE);
		// A missing saved value counts as "1". If the server sends "2", then 1.0 < 2.0 and the
		// forced-update dialog is shown.
		String versionAgreeSnTemp = sharedPref.getString("versionAgreeSn", "1");
		float versionAgreeSn = Float.parseFloat(versionAgreeSnTemp.toString());
		if (result != null) {
			// The download address is built from Constants.ClientUpdateServer, not from the
			// returned DownPath.
			UpdateManager.apkUrl = Constants.ClientUpdateServer + "/ClientFiles/GardevikIM.apk";
			um.versionAgreeSnNew = result.getVersionAgreeSn();
			if (versionAgreeSn < Float.parseFloat(result.getVersionAgreeSn())) {// 强制升级，协议代码发生改变
				mActivity.showUpdateDialog(result.getVersionInfo());
			} else {
				// The optional notice is checked only when no forced update applies; for example,
				// version "1.5" against "1.6" shows it. Both values must parse as floats.
				if (Float.parseFloat(versionCode) < Float.parseFloat(result.getVersionSn())) {// 提示升级，版本代码发生改变
					mActivity.showNoticeDialog(result.getVersionSn(), result.getVersionInfo(), address, port);
				}
			}
		}
		// The references are cleared so that the finished task no longer holds on to the activity.
		mActivity = null;
		um = null;
		versionCode = null;
		address = null;
		port = null;
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
