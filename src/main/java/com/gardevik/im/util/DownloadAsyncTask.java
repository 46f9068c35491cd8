/*
 * Fetches a user's info XML from the URL passed to execute, takes the Base64 image from its pic
 * element, saves it as that user's avatar and opens PhotoActivity on it. onPreExecute shows a
 * progress dialog and onPostExecute dismisses it. The saved path is also stored in
 * SharedPreferences, under a file name and key both built from the user id.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.gardevik.im.service.AsyncImageLoader;
import com.gardevik.im.view.PhotoActivity;
import com.gardevik.im.view.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下载用户头像，完成后打开图片查看界面
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, String> {

	private Activity mActivity;

	/** 用户ID，头像按此命名并缓存 */
	private String mUserId;

	public DownloadAsyncTask(Activity activity, String userId) {
		this.mActivity = activity;
		this.mUserId = userId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ProgressUtil.showProgressDialog(mActivity, mActivity.getString(R.string.group_dialog_wait));
	}

	/**
	 * 请求用户基本信息，取pic节点中的Base64图片保存到本地
	 * 
	 * @return 头像路径，没有头像或失败时返回null
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String userInfo = NetworkUtil.convertStreamToString(conn.getInputStream());
				// Matches the first pic element lazily, with or without a CDATA wrapper; DOTALL
				// lets the data span lines. For example "<pic><![CDATA[abc]]></pic>" gives "abc".
				Matcher matcher = Pattern.compile("<pic>\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</pic>",
						Pattern.DOTALL).matcher(userInfo);
				// An empty or whitespace-only pic counts as no avatar, so null is returned and the
				// toast is shown.
				if (matcher.find() && matcher.group(1).trim().length() > 0) {
					String imageBase = matcher.group(1).trim();
					String path = new AsyncImageLoader().downloadUserImage(
							Base64.decode(imageBase, 0, imageBase.length()), mUserId);
					SharedPreferences sp = mActivity.getSharedPreferences(mUserId + "user_image",
							Context.MODE_PRIVATE);
					sp.edit().putString(mUserId + "user_image", path).commit();
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ProgressUtil.dismissProgressDialog();
		if (result != null) {
			Intent intent = new Intent(mActivity, PhotoActivity.class);
			intent.putExtra("filePath", result);
			intent.putExtra("type", "lookOrEdit_img");
			mActivity.startActivity(intent);
		} else {
			DialogUtil.showToast(mActivity, mActivity.getString(R.string.userimage_notexist));
		}
		// Dropped so the finished task no longer holds the activity.
		mActivity = null;
		super.onPostExecute(result);
	}
}
