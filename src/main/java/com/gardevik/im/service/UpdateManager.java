/*
 * Downloads the APK at the static apkUrl on a worker thread while a progress dialog is shown, then
 * saves the new agreement version and opens the package installer. The worker thread does not
 * touch the views. It only posts message codes to mHandler, which updates the dialog on the thread
 * that created this object. mProgressValue and mInterceptFlag are shared between the two threads:
 * the worker writes the progress, and the cancel button sets the flag. apkUrl and
 * versionAgreeSnNew must be set before calling showDownloadDialog.
 */
package com.gardevik.im.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.view.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 客户端升级：下载新版本安装包并安装
 * 
 */
public class UpdateManager {

	/** 安装包地址 */
	public static String apkUrl;

	/** 服务器返回的协议版本号，下载完成后保存到本地 */
	public static String versionAgreeSnNew;

	/**
	 * Message codes sent from the download thread to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private static final int DOWN_ERROR = 3;

	private Context mContext;

	private Dialog mDownloadDialog;

	private ProgressBar mProgress;

	/** 下载进度 0-100 */
	private int mProgressValue;

	/** 取消下载 */
	private boolean mInterceptFlag;

	/** 安装包保存路径 */
	private String mSaveFileName;

	/**
	 * The Handler binds to the looper of the constructing thread, so UpdateManager must be created
	 * on a thread that has one.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(mProgressValue);
				break;
			case DOWN_OVER:
				mDownloadDialog.dismiss();
				// The version is saved before the installer opens, so it is recorded even if the
				// user then leaves the installer.
				saveVersionAgreeSn();
				installApk();
				break;
			case DOWN_ERROR:
				mDownloadDialog.dismiss();
				DialogUtil.showToast(mContext, mContext.getString(R.string.downloadfile_error));
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 显示下载进度框并开始下载
	 */
	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.updateTitle));
		View view = LayoutInflater.from(mContext).inflate(R.layout.updateprogress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mProgress.setMax(100);
		builder.setView(view);
		builder.setNegativeButton(mContext.getString(R.string.updateCancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mInterceptFlag = true;
			}
		});
		mDownloadDialog = builder.create();
		// Back cannot close the dialog; only the cancel button can, and that button also stops the
		// download.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();

		downloadApk();
	}

	/**
	 * 下载安装包到SD卡
	 */
	private void downloadApk() {
		// Reset so the same instance can download again after a cancel.
		mInterceptFlag = false;
		mProgressValue = 0;
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(apkUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(30 * 1000);
					conn.connect();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						mHandler.sendEmptyMessage(DOWN_ERROR);
						return;
					}
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File file = new File(Environment.getExternalStorageDirectory() + "/GardevikIM/update/"
							+ apkUrl.substring(apkUrl.lastIndexOf("/") + 1));
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					mSaveFileName = file.getPath();
					FileOutputStream fos = new FileOutputStream(file);

					long count = 0;
					byte[] buf = new byte[8 * 1024];
					int numread = -1;
					// The flag is checked before each read, so a cancel takes effect within one 8
					// KB chunk.
					while (!mInterceptFlag && (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						// If the length is unknown (-1), no progress is posted. Otherwise a
						// message goes out only when the whole percent changes, for example 1 MB
						// of 4 MB gives 25.
						if (length > 0) {
							int progress = (int) (count * 100 / length);
							if (progress != mProgressValue) {
								mProgressValue = progress;
								mHandler.sendEmptyMessage(DOWN_UPDATE);
							}
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					// On cancel, no message is posted because the cancel button has already
					// dismissed the dialog.
					if (mInterceptFlag) {
						// 取消下载时删除不完整的安装包
						file.delete();
					} else {
						mHandler.sendEmptyMessage(DOWN_OVER);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWN_ERROR);
				}
			}
		}.start();
	}

	/**
	 * 保存已升级到的协议版本号，UpdateVersionAsyncTask据此判断是否强制升级
	 */
	private void saveVersionAgreeSn() {
		SharedPreferences sp = mContext.getSharedPreferences("version_info", Context.MODE_PRIVATE);
		sp.edit().putString("versionAgreeSn", versionAgreeSnNew).commit();
	}

	/**
	 * 安装下载的安装包
	 */
	private void installApk() {
		File apkfile = new File(mSaveFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
