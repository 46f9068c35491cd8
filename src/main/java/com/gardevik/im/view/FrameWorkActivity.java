/*
 * Shows a grid of six app entries and, for the first entry, either launches an external activity
 * by intent action or offers to download and install its APK through DownloadApkService. onCreate
 * registers this activity and a shared EmployeeService in ActivityManagerUtil and registers
 * DownloadApkReceiver, but builds no layout. The layout is built by a later call to init(), whose
 * isFirst flag lets initFrameWorkUI run only once. The service reports by broadcast, and the
 * receiver turns each broadcast into a Message for handler. Handler updates the tapped cell's
 * DownloadImageView on the UI thread and, when the download completes, opens the APK for
 * installation; onStart re-checks installation and updates that same cell.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadApkService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ImageLoaderCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.widget.DownloadImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements OnItemClickListener for the grid and ImageLoaderCallback for the adapter; the image
 * callback is left empty here.
 */
public class FrameWorkActivity extends Activity implements AdapterView.OnItemClickListener,
		ImageLoaderCallback {

	/**
	 * Shared with other activities through ActivityManagerUtil under the key "EmployeeService",
	 * and passed to DialogUtil.confirmExit when back is pressed.
	 */
	public EmployeeService mEmployeeService;

	MainTabActivity mainTabActivity;
	/**
	 * Rows for the grid, each map holding name, version, icon, id and url keys; initApkList fills
	 * it and hands the list itself to MainBaseAdapter.
	 */
	List<Map<String, Object>> appList = new ArrayList<Map<String, Object>>();

	Vector<Map<String, Object>> apkList = new Vector<Map<String, Object>>();
	GridView framework_apklist__gallery;

	/**
	 * 以下变量是有关apk下载的变量
	 */
	public static final String DOWNLOAD_SERVICE = "com.gardevik.downloadapk";
	/**
	 * 程序开始下载。
	 */
	public static final String DOWNLOAD_SERVICE_START = "com.gardevik.startdownload";
	/**
	 * 程序下载完毕。
	 */
	public static final String DOWNLOAD_SERVICE_DONE = "com.gardevik.done";
	/**
	 * 程序下载失败。
	 */
	public static final String DOWNLOAD_SERVICE_FAILURE = "com.gardevik.failure";
	/**
	 * 发送以上广播须有的权限（签名级，只有本应用持有）。
	 */
	public static final String DOWNLOAD_PERMISSION = "com.gardevik.im.view.permission.DOWNLOAD_APK";
	/**
	 * 程序下载标志 开始下载中。
	 */
	public static final int SIGN_DOWNLOAD_START = 0;
	/**
	 * 程序下载标志 下载中。
	 */
	public static final int SIGN_DOWNLOADING = 1;
	/**
	 * 程序下载标志 下载完毕。
	 */
	public static final int SIGN_DOWNLOAD_DONE = 2;
	/**
	 * 程序下载标志 下载失败。
	 */
	public static final int SIGN_DOWNLOAD_FAILURE = 3;
	/**
	 * 程序下载标志 中断下载。
	 */
	public static final int SIGN_DOWNLOAD_INTERRUPT = 4;

	/**
	 * 下载服务需要用到的变量。
	 */
	String url = Constants.ClientUpdateServer + "/ClientFiles/Compass.apk";
	/**
	 * Grid cell last tapped at position 0; startDownload finds its progress view by tag, and
	 * onStart hides its count text once the app is installed.
	 */
	View viewTemp;
	/**
	 * Kept so stopDownload can stop the same service instance that startDownload started.
	 */
	Intent service;
	/**
	 * Progress widget inside viewTemp; it stays null until startDownload runs, which is why
	 * handler and onStart test it before use.
	 */
	DownloadImageView imageView;
	/**
	 * Set by the first progress message and cleared on completion or stop; while true, tapping the
	 * first cell asks whether to stop instead of launching.
	 */
	boolean isDownloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Marks this tab as current on the host MainTabActivity, if one has been registered.
		mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		if (mainTabActivity != null) {
			mainTabActivity.mCurrentTab = "FrameWorkActivity";
		}

		// Only the first instance is stored; a later instance never replaces it.
		if (ActivityManagerUtil.getObject("FrameWorkActivity") == null) {
			ActivityManagerUtil.putObject("FrameWorkActivity", this);
		}

		// Reuses the EmployeeService that another screen stored, or creates and stores one, so all
		// screens share a single instance.
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		// Makes the next init() call build the UI, and makes onStart skip the install check until
		// that has happened.
		isFirst = true;

		this.registerBroadcaseReciver();
	}

	/**
	 * Sets the host tab's title bar to the framework title, passing null for the other arguments.
	 */
	public void setTitle() {
		UpdateUI.newInstance().setTitleBar(
				(MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity"), 0, null,
				getString(R.string.title_framework), null, null, null);
	}

	/**
	 * Not called within this class; the first call after onCreate inflates the layout and fills
	 * the grid, and later calls do nothing.
	 */
	public void init() {
		if (appList == null) {
			appList = new ArrayList<Map<String, Object>>();
		}

		if (isFirst) {
			isFirst = false;
			initFrameWorkUI();
		}
	}

	boolean isFirst;

	public void initFrameWorkUI() {
		setContentView(R.layout.framework);

		initApkList();// 用于实现apk列表的内容，增加一些应用的使用功能。
	}

	/**
	 * 实现apk列表的内容的函数，用于增加一些应用的使用功能。
	 */
	private void initApkList() {
		// The six entries differ only in name and icon, while version, id and url are empty
		// strings; each call appends six more rows, so it depends on init's isFirst guard to run
		// once.
		Map<String, Object> tempMap = new HashMap<String, Object>();
		tempMap.put("name", "指南针");// 应用程序名
		tempMap.put("version", "");// 应用程序版本号
		tempMap.put("icon", R.drawable.framework_app_img1);// 应用程序图标
		tempMap.put("id", "");// 应用程序名称
		tempMap.put("url", "");// 应用程序的网络地址下载地址
		appList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", "指北针");// 应用程序名
		tempMap.put("version", "");// 应用程序版本号
		tempMap.put("icon", R.drawable.framework_app_img2);// 应用程序图标
		tempMap.put("id", "");// 应用程序名称
		tempMap.put("url", "");// 应用程序的网络地址下载地址
		appList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", "指东针");// 应用程序名
		tempMap.put("version", "");// 应用程序版本号
		tempMap.put("icon", R.drawable.framework_app_img3);// 应用程序图标
		tempMap.put("id", "");// 应用程序名称
		tempMap.put("url", "");// 应用程序的网络地址下载地址
		appList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", "指西针");// 应用程序名
		tempMap.put("version", "");// 应用程序版本号
		tempMap.put("icon", R.drawable.framework_app_img4);// 应用程序图标
		tempMap.put("id", "");// 应用程序名称
		tempMap.put("url", "");// 应用程序的网络地址下载地址
		appList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", "指东南针");// 应用程序名
		tempMap.put("version", "");// 应用程序版本号
		tempMap.put("icon", R.drawable.framework_app_img5);// 应用程序图标
		tempMap.put("id", "");// 应用程序名称
		tempMap.put("url", "");// 应用程序的网络地址下载地址
		appList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", "指西北针");// 应用程序名
		tempMap.put("version", "");// 应用程序版本号
		tempMap.put("icon", R.drawable.framework_app_img6);// 应用程序图标
		tempMap.put("id", "");// 应用程序名称
		tempMap.put("url", "");// 应用程序的网络地址下载地址
		appList.add(tempMap);

		framework_apklist__gallery = (GridView) this
				.findViewById(R.id.framework_apklist_gallery);

		// The adapter receives the row layout, the id list from getViewIds and appList; this
		// activity is set as its image-load listener.
		MainBaseAdapter tempAdapter = new MainBaseAdapter(this,
				R.layout.framework_list_item, getViewIds(), appList);

		tempAdapter.setImageLoadedListener(this);
		framework_apklist__gallery.setAdapter(tempAdapter);
		framework_apklist__gallery.setOnItemClickListener(this);
	}

	/**
	 * Returns the six view ids of framework_list_item in a fixed order for MainBaseAdapter.
	 */
	private List<Integer> getViewIds() {
		List<Integer> ret = new ArrayList<Integer>();
		ret.add(R.id.framework_list_imgurl);
		ret.add(R.id.framework_list_imgs);
		ret.add(R.id.framework_list_id);
		ret.add(R.id.framework_list_num);
		ret.add(R.id.framework_list_url);
		ret.add(R.id.framework_list_name);
		return ret;
	}

	/**
	 * Turns each of the four download actions into a handler Message; any other action is ignored
	 * and no message is sent.
	 */
	public class DownloadApkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			if (intent.getAction().equals(DOWNLOAD_SERVICE_START)) {
				message.what = SIGN_DOWNLOAD_START;
				Log.d("service", "start download!");
				handler.sendMessage(message);
			} else if (intent.getAction().equals(DOWNLOAD_SERVICE)) {
				message.what = SIGN_DOWNLOADING;
				Log.d("total",
						String.valueOf(intent.getIntExtra("totalsize", 0)));
				Log.d("position",
						String.valueOf(intent.getIntExtra("position", 0)));
				// Total and downloaded lengths both default to 0 when the extra is absent.
				message.arg1 = intent.getIntExtra("totalsize", 0);// 读取总长度。
				message.arg2 = intent.getIntExtra("position", 0);// 读取已下载长度。
				Log.d("service", "downloading!");
				handler.sendMessage(message);
			} else if (intent.getAction().equals(DOWNLOAD_SERVICE_DONE)) {
				message.what = SIGN_DOWNLOAD_DONE;
				// Path where the service saved the file; handler opens it for installation.
				String myTempFileDir = intent.getStringExtra("apkdir");// 获取存储文件的地址，用于进行对文件的打开。
				message.obj = myTempFileDir;
				Log.d("service", "download ok!");
				handler.sendMessage(message);
			} else if (intent.getAction().equals(DOWNLOAD_SERVICE_FAILURE)) {
				message.what = SIGN_DOWNLOAD_FAILURE;
				message.obj = intent.getStringExtra("apkname");
				Log.d("service", "download failure!");
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Created on the activity's thread, so all changes to imageView and all dialogs happen on the
	 * UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SIGN_DOWNLOAD_START:
				if (imageView != null) {
					imageView.setInformation("下载中");
					imageView.invalidate();
				}
				break;
			case SIGN_DOWNLOADING:
				isDownloading = true;
				int totalsize = msg.arg1;// 读取总长度。
				int position = msg.arg2;// 读取已下载长度。
				// Scales progress by 67 using integer division; for example, totalsize 2000 and
				// position 500 give 500*67/2000 = 16.
				int result = position * 67 / totalsize;
				// 重绘。
				if (imageView != null) {
					imageView.setProcess(result);
					imageView.invalidate();
				}
				break;
			case SIGN_DOWNLOAD_DONE:
				// Clears the flag before handing the file to the installer, so a later tap
				// launches the app instead of offering to stop.
				isDownloading = false;
				String myTempFileDir = (String) msg.obj;
				File apk = new File(myTempFileDir);
				openAndInstallApk(apk);
				break;
			case SIGN_DOWNLOAD_FAILURE:
				new AlertDialog.Builder(FrameWorkActivity.this)
						.setTitle("下载失败")
						.setMessage("由于网络原因下载应用失败，请稍后重试。")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			// Sent by onItemClick when the first cell is tapped during a download; 是 stops the
			// service and 否 leaves it running.
			case SIGN_DOWNLOAD_INTERRUPT:
				new AlertDialog.Builder(FrameWorkActivity.this)
						.setTitle("终止下载")
						.setMessage("应用下载尚未完成，您确定要终止下载吗?")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										stopDownload();
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}

		}
	};

	/**
	 * Requires startDownload to have run, because service is only assigned there.
	 */
	public void stopDownload() {
		isDownloading = false;
		stopService(service);
	}

	public void startDownload() {
		// Needs viewTemp from onItemClick; the service's broadcasts then drive handler, which
		// updates the view found here.
		imageView = (DownloadImageView) viewTemp
				.findViewWithTag("imageview");

		String url = this.url;

		// 启动服务 DownloadApkService.class
		service = new Intent(FrameWorkActivity.this,
				DownloadApkService.class);
		service.putExtra("url", url);
		service.putExtra("apkname", "指南针");
		startService(service);
	}

	/**
	 * 用于对服务下载后进行apk安装。
	 * 
	 * @param myTempFile
	 *            要安装的apk
	 */
	private void openAndInstallApk(File myTempFile) {
		// ACTION_VIEW on the file URI, with the MIME type from Util.getMIMEType, lets the system
		// choose the activity that opens the APK.
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = Util.getMIMEType(myTempFile);
		Log.d("filetype", type);
		intent.setDataAndType(Uri.fromFile(myTempFile), type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only position 0 does anything; taps on other cells are ignored.
		if (position == 0) {
			// The target is resolved by the action string alone; the bundle carries the EditText
			// text, or a default message when the box is empty.
			Intent intent = new Intent("com.script1");
			Bundle bundle = new Bundle();
			EditText et = (EditText) this
					.findViewById(R.id.framework_edittext);
			if (et.getText() != null
					&& !et.getText().toString().equals("")) {
				bundle.putString("key", et.getText().toString());
			} else {
				bundle.putString("key", "这是从广讯通传来的信息");
			}
			intent.putExtra("bundle", bundle);

			// Remembered so that startDownload and onStart can reach this cell's views.
			viewTemp = view;
			if (isDownloading) {
				handler.sendEmptyMessage(SIGN_DOWNLOAD_INTERRUPT);
			} else {
				// startActivity throws when no activity handles the action; the catch treats this
				// as the app not being installed and offers to download it.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Log.e("error", e.getMessage());
					new AlertDialog.Builder(this)
							.setTitle("安装应用")
							.setMessage("您尚未安装\"指南针\",是否现在下载安装?")
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											startDownload();
										}
									})
							.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		}
	}

	@Override
	public void imageLoaded(String imageUrl, ImageView imageView) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 用于注册广播接收器
	 */
	public void registerBroadcaseReciver() {
		// Only senders holding DOWNLOAD_PERMISSION reach the receiver; the null scheduler delivers
		// onReceive on the main thread.
		myDownloadApkReceiver = new DownloadApkReceiver();
		IntentFilter downloadapkFilter = new IntentFilter();
		downloadapkFilter.addAction(DOWNLOAD_SERVICE);
		downloadapkFilter.addAction(DOWNLOAD_SERVICE_DONE);
		downloadapkFilter.addAction(DOWNLOAD_SERVICE_FAILURE);
		downloadapkFilter.addAction(DOWNLOAD_SERVICE_START);
		registerReceiver(myDownloadApkReceiver, downloadapkFilter, DOWNLOAD_PERMISSION, null);
	}

	private DownloadApkReceiver myDownloadApkReceiver;

	@Override
	protected void onDestroy() {
		// Releases the receiver registered in onCreate.
		unregisterReceiver(myDownloadApkReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// There is no cell to update until init() has built the UI.
		if (isFirst)
			return;

		// If installed, hides the tapped cell's progress image and count text; otherwise resets it
		// to a not-installed label with zero progress. Both branches need imageView, so nothing
		// changes until a download has been started.
		boolean isInstalled = checkInstalled();
		if (isInstalled) {

			// 已安装，隐藏下载图片
			if (imageView != null) {
				imageView.setVisibility(View.GONE);

				TextView tv = (TextView) viewTemp
						.findViewById(R.id.framework_list_num);
				tv.setVisibility(View.GONE);
			}
		} else {
			// 显示未安装状态
			if (this.imageView != null) {

				this.imageView.setInformation("未安装");
				this.imageView.setProcess(0);
			}
		}

	}

	/**
	 * 判断是否安装
	 * 
	 * @return true，已经安装
	 */
	public boolean checkInstalled() {
		// Scans every package PackageManager reports, including uninstalled ones kept by
		// GET_UNINSTALLED_PACKAGES, for one fixed package name, and stops at the first match.
		boolean ret = false;
		PackageManager pm = this.getPackageManager();
		List<PackageInfo> pkgs = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo pkg : pkgs) {
			String packageName = pkg.packageName;

			if (packageName.equals("com.google.im.view")) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent to the exit confirmation; other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogUtil.confirmExit(mEmployeeService,
					(MainTabActivity) ActivityManagerUtil
							.getObject("MainTabActivity"));

			return true;
		}

		return false;
	}
}
