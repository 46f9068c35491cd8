/*
 * Shows the workbench grid of light apps with their pending counts. The list first comes from
 * MainTabActivity's cached list or the local OfficeService store. A refresh, from the title bar or
 * at start-up when this is the first tab, fetches from the portal server on a background thread,
 * replaces the stored list, then requests each app's count. Counts come back on a service thread
 * through onCallback as 1026, are merged into mCollAppInfos by module sign, and mHandler redraws
 * on the UI thread. Shared objects are passed between screens by name through the
 * ActivityManagerUtil registry.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.AsyncImageLoader;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ImageLoaderCallback;
import com.gardevik.im.service.OfficeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作台标签页：显示门户的轻应用及其待办数量，点击在ShortcutBrowser中打开应用
 */
public class OfficeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ImageLoaderCallback, ThreadCallback {

	/** 轻应用信息，含待办数量 */
	public List<CollAppInfo> mCollAppInfos;
	/** 为1时有新的待办数量，updateUI刷新界面 */
	public int isResult;
	/** 网络错误提示框是否正在显示 */
	public boolean isShowing;

	/**
	 * Taken from the registry and may be null; most uses below check for that, apart from the
	 * fetch thread and the callback paths.
	 */
	private MainTabActivity mMainTabActivity;
	private EmployeeService mEmployeeService;
	private OfficeService mOfficeService;
	private AsyncImageLoader mAsyncImageLoader;
	/** 轻应用列表 */
	private GridView mOffice_app_gallery;
	private MainBaseAdapter mBaseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		if (mMainTabActivity != null) {
			mMainTabActivity.mCurrentTab = "OfficeActivity";
		}
		ActivityManagerUtil.putObject("OfficeActivity", this);

		// The service is shared between screens by its registry name; it is created and registered
		// only when no other screen has done so.
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mOfficeService = (OfficeService) ActivityManagerUtil.getObject("OfficeService");
		if (mOfficeService == null) {
			mOfficeService = new OfficeService(this);
			ActivityManagerUtil.putObject("OfficeService", mOfficeService);
		}
		mAsyncImageLoader = new AsyncImageLoader();

		setContentView(R.layout.office);
		mOffice_app_gallery = (GridView) findViewById(R.id.office_app_gallery);
		// The adapter starts empty. Per row it fills the two view ids with the row map's first two
		// values, name then count, which relies on the LinkedHashMap insertion order in
		// showCollAppInfos.
		mBaseAdapter = new MainBaseAdapter(this, R.layout.office_list_item, getViewIds(),
				new ArrayList<Map<String, Object>>());
		mBaseAdapter.setImageLoadedListener(this);
		mOffice_app_gallery.setAdapter(mBaseAdapter);
		mOffice_app_gallery.setOnItemClickListener(this);

		setTitle();
		// init shows cached or stored data straight away, so the grid is filled before any network
		// fetch finishes.
		init();
		// 启动时即显示工作台，MainTabActivity不获取轻应用，由本页获取
		if (mMainTabActivity != null && mMainTabActivity.getSysSetTabState("systemset_tabselect_num") == 2) {
			// Only in this start-up case does the page fetch on creation; otherwise the list from
			// init stays until the refresh button is pressed.
			loadCollAppInfo();
		}
	}

	/**
	 * 标题栏在MainTabActivity上，右边为刷新
	 */
	public void setTitle() {
		// The title bar belongs to MainTabActivity; its right button is wired to this onClick and
		// triggers a refresh.
		UpdateUI.newInstance().setTitleBar(mMainTabActivity, R.drawable.titlebar_button_background2, null,
				getString(R.string.tab_shortcut), getString(R.string.shortcutbrowser_refresh), null, this);
	}

	/**
	 * 显示已有的轻应用：MainTabActivity已获取的（含待办数量），否则本地保存的
	 */
	public void init() {
		if (mMainTabActivity != null && mMainTabActivity.mCollAppInfos != null) {
			mCollAppInfos = mMainTabActivity.mCollAppInfos;
		} else {
			// Fallback to the locally saved list when MainTabActivity holds none.
			mCollAppInfos = mOfficeService.getCollAppInfoByType(0);
		}
		showCollAppInfos();
	}

	/**
	 * 有新的待办数量时刷新界面，可在任意线程调用
	 */
	public void updateUI() {
		// The flag is reset before posting, so one change yields one redraw. mHandler is null
		// after onDestroy, which turns late calls into no-ops.
		if (isResult == 1 && mHandler != null) {
			isResult = 0;
			mHandler.sendEmptyMessage(2);
		}
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.office_list_name);
		viewIds.add(R.id.office_list_num);
		return viewIds;
	}

	/**
	 * 列表数据：名称和待办数量依次填入文本，img_url由imageLoaded加载图标
	 */
	private void showCollAppInfos() {
		if (mBaseAdapter == null || mCollAppInfos == null) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (CollAppInfo collAppInfo : mCollAppInfos) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("name", collAppInfo.getAppName());
			// The count is stored as text, so a count of 3 becomes "3".
			map.put("num", collAppInfo.getCount() + "");
			// A null icon URL becomes "", which imageLoaded skips.
			map.put("img_url", collAppInfo.getIconUrl() == null ? "" : collAppInfo.getIconUrl());
			list.add(map);
		}
		mBaseAdapter.mDataList = list;
		mBaseAdapter.notifyDataSetChanged();
	}

	/**
	 * 从门户获取轻应用，保存到本地，再逐个获取待办数量
	 */
	private void loadCollAppInfo() {
		// When offline, nothing is fetched and only the network error dialog is shown.
		if (!Constants.currentLoginState) {
			showNetError();
			return;
		}
		ProgressUtil.showProgressDialog(this, getString(R.string.group_dialog_wait));
		// Copied to locals so the thread does not read the fields that onDestroy sets to null.
		final OfficeService officeService = mOfficeService;
		final MainTabActivity mainTabActivity = mMainTabActivity;
		new Thread() {
			@Override
			public void run() {
				super.run();
				List<CollAppInfo> collAppInfos = NetworkUtil.getCollAppInfo(OfficeActivity.this,
						mainTabActivity.getState("server_adress"), mainTabActivity.getState("server_port"));
				// This flag is saved whether or not the fetch returned anything.
				DialogUtil.saveState(OfficeActivity.this, "office_icon", true);
				// The stored list is replaced only by a non-empty reply. On an empty or failed
				// reply, the old stored list is read back and shown again.
				if (collAppInfos != null && collAppInfos.size() > 0) {
					// 清空本地数据
					if (officeService.getCount() > 0) {
						officeService.deleteAll();
					}
					officeService.save(collAppInfos);
				}
				// 先换成新列表再取数量，数量回来时更新的就是显示的列表
				List<CollAppInfo> newInfos = officeService.getCollAppInfoByType(0);
				// This page and MainTabActivity share the same list object, so count updates made
				// in onCallback show up in both.
				mCollAppInfos = newInfos;
				mainTabActivity.mCollAppInfos = newInfos;
				Handler handler = mHandler;
				if (handler != null) {
					// Message 1 dismisses the progress dialog and redraws the grid with the new
					// list.
					handler.sendEmptyMessage(1);
				}
				// Count requests go out from this background thread after the redraw has been
				// posted.
				getOfficeCount(newInfos);
			}
		}.start();
	}

	/**
	 * 获取各应用的待办数量，结果为1026
	 */
	private void getOfficeCount(List<CollAppInfo> collAppInfos) {
		EmployeeService employeeService = mEmployeeService;
		if (employeeService == null || collAppInfos == null) {
			return;
		}
		for (CollAppInfo collAppInfo : collAppInfos) {
			// Apps with a blank count URL get no request, so their count stays as stored.
			if (collAppInfo.getCountUrl() != null && !collAppInfo.getCountUrl().trim().equals("")) {
				// Each request answers asynchronously in onCallback with msgId 1026, one reply per
				// app.
				employeeService.getOfficeCount(collAppInfo.getCountUrl(), Constants.currentToken, this);
			}
		}
	}

	private void showNetError() {
		// The dialog is shown only while isShowing is false; this method sets the flag and never
		// clears it.
		if (!isShowing) {
			isShowing = true;
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
			loadCollAppInfo();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!Constants.currentLoginState) {
			showNetError();
			return;
		}
		// The position indexes mCollAppInfos directly, because showCollAppInfos builds the rows in
		// the same order.
		CollAppInfo collAppInfo = mCollAppInfos.get(position);
		Intent intent = new Intent();
		intent.setClass(this, ShortcutBrowser.class);
		intent.putExtra("url", collAppInfo.getUrl());
		intent.putExtra("title", collAppInfo.getAppName());
		intent.putExtra("type", "office");
		intent.putExtra("id", collAppInfo.getId());
		intent.putExtra("headimg", collAppInfo.getHeadimg());
		// Request code 1; onActivityResult looks only at the result code.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从应用返回后，重新获取待办数量
		if (resultCode == 1 && Constants.currentLoginState && mCollAppInfos != null) {
			getOfficeCount(mCollAppInfos);
		}
	}

	@Override
	public void imageLoaded(String imageUrl, ImageView imageView) {
		if (imageUrl != null && !imageUrl.equals("")) {
			mAsyncImageLoader.loadDrawable(imageUrl, imageView);
		}
	}

	/**
	 * 1：获取到轻应用；2：待办数量有变化；4：强制下线
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				ProgressUtil.dismissProgressDialog();
				showCollAppInfos();
				break;
			case 2:
				showCollAppInfos();
				break;
			case 4:
				String str = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(OfficeActivity.this, reason);
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	@Override
	public void onCallback(Object object, boolean suc, int msgId) {
		if (mHandler != null) {
			Message msg = new Message();
			switch (msgId) {
			// 待办数量，按应用标识更新
			case 1026:
				// Example: the current counts are [0, 0, 0], and a reply carries the second app's
				// sign with count 5. That entry becomes 5 and the counts read [0, 5, 0], so
				// isHaveMsg is true and the tab badge is shown. Once all counts are 0 again, the
				// badge is hidden. The check covers the whole list, not only the updated entry.
				CollAppInfo countInfo = (CollAppInfo) object;
				if (countInfo != null && countInfo.getAppModuleSign() != null && mCollAppInfos != null) {
					boolean isHaveMsg = false;
					for (CollAppInfo collAppInfo : mCollAppInfos) {
						if (countInfo.getAppModuleSign().equals(collAppInfo.getAppModuleSign())) {
							collAppInfo.setCount(countInfo.getCount());
						}
						if (collAppInfo.getCount() > 0) {
							isHaveMsg = true;
						}
					}
					// 标签上的角标
					if (isHaveMsg) {
						mMainTabActivity.showNewOfficemsg();
					} else {
						mMainTabActivity.hideNewOfficemsg();
					}
					mHandler.sendEmptyMessage(2);
				}
				break;
			// 用户在其他终端登录
			case 1023:
				// The user logged in elsewhere: this stops network requests, logs out, closes the
				// client, removes auto-login and unregisters the main tab. The raw object is then
				// passed as message 4, where the reason is parsed from it.
				mMainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");

				msg.what = 4;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		}
	}

	// 退出键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key asks to confirm exiting the app instead of just closing this tab.
			DialogUtil.confirmExit(mEmployeeService, mMainTabActivity);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			// Drops queued messages. Setting mHandler to null makes later callbacks, updateUI
			// calls and posts from the fetch thread do nothing.
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
		ActivityManagerUtil.remove("OfficeActivity");
		if (mBaseAdapter != null) {
			mBaseAdapter.onDestroy();
			mBaseAdapter = null;
		}
		mCollAppInfos = null;
		mEmployeeService = null;
		mOfficeService = null;
		mAsyncImageLoader = null;
		mMainTabActivity = null;
		super.onDestroy();
	}
}
