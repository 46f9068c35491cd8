/*
 * Shows the More tab's menu and starts the matching screen for each row; for switch user, it asks
 * for confirmation, then ends the session and returns to login. MainTabActivity hosts it and may
 * call onCreate again on each tab switch, so the title bar and current tab are refreshed every
 * time, but the list is built only once. Rows are maps from getData shown by MainBaseAdapter, and
 * clicks are dispatched by title. The only service callback handled is 1023, which tears down the
 * session and posts message 4 to show the forced-quit dialog.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.PushService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * "更多"标签页：文件管理、广播、系统消息、群审批、提醒设置和切换用户。
 * 切换到本标签时MainTabActivity会再次调用onCreate
 */
public class MoreActivity extends Activity implements AdapterView.OnItemClickListener, ThreadCallback {

	/**
	 * Looked up again on each onCreate; the title bar is drawn on it, and switchUser and the Back
	 * key use it.
	 */
	private MainTabActivity mMainTabActivity;
	private EmployeeService mEmployeeService;
	/** 功能列表 */
	private ListView mMore_listView;
	private MainBaseAdapter mBaseAdapter;
	/**
	 * The same list that is passed to the adapter, so onItemClick reads titles by position from
	 * what is displayed.
	 */
	private List<Map<String, Object>> mDataList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 上报当前所处activity
		Constants.currentPage = "MoreActivity";
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		if (mMainTabActivity != null) {
			// The tab host's record of the current tab is updated only when the host is
			// registered.
			mMainTabActivity.mCurrentTab = "MoreActivity";
		}
		ActivityManagerUtil.putObject("MoreActivity", this);

		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		/** 设置title **/
		UpdateUI.newInstance().setTitleBar(mMainTabActivity, R.drawable.titlebar_button_background2, null,
				getString(R.string.tab_more), null, null, null);

		// 再次调用时列表已建好
		if (mMore_listView == null) {
			// The layout, adapter and listener are set up once; later onCreate calls keep the
			// existing views.
			setContentView(R.layout.more);
			mMore_listView = (ListView) findViewById(R.id.more_listView);
			mDataList = getData();
			mBaseAdapter = new MainBaseAdapter(this, R.layout.more_list_item, getViewIds(), mDataList);
			mMore_listView.setAdapter(mBaseAdapter);
			mMore_listView.setOnItemClickListener(this);
		}
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.more_list_headimg);
		viewIds.add(R.id.more_list_textView_title);
		viewIds.add(R.id.more_list_arrows);
		return viewIds;
	}

	/**
	 * 列表项：图标(Integer)、标题(String)、箭头(Integer)，按视图的顺序放入；切换用户只有标题
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(getItem(R.drawable.more_filemanager_img, getString(R.string.more_list_text13)));
		list.add(getItem(R.drawable.more_broadcast_img, getString(R.string.more_list_text2)));
		list.add(getItem(R.drawable.more_systemmsg_img, getString(R.string.more_list_text10)));
		// 启用群功能时才有群审批
		if (Constants.groupMode) {
			list.add(getItem(R.drawable.more_groupapproval_img, getString(R.string.groupapproval_text5)));
		}
		list.add(getItem(R.drawable.more_systemset_img, getString(R.string.more_list_text6)));
		// This row has no headimg or arrows keys, so it holds only the title.
		Map<String, Object> switchMap = new LinkedHashMap<String, Object>();
		switchMap.put("title", getString(R.string.account_manager_switch));
		list.add(switchMap);
		return list;
	}

	private Map<String, Object> getItem(int headimg, String title) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("headimg", headimg);
		map.put("title", title);
		// Insertion order headimg, title, arrows matches getViewIds.
		map.put("arrows", R.drawable.groupperation_arrowhead);
		return map;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Matching by title rather than by position is needed because the group approval row
		// exists only in group mode and shifts the rows after it; without it, the settings row is
		// at position 3 instead of 4.
		String title = mDataList.get(position).get("title").toString();
		Intent intent = new Intent();
		if (getString(R.string.more_list_text13).equals(title)) {
			intent.setClass(this, MyFileManageActivity.class);
			startActivity(intent);
		} else if (getString(R.string.more_list_text2).equals(title)) {
			intent.setClass(this, BroadCastActivity.class);
			// Screens started for a result bring currentPage back here in onActivityResult; the
			// file manager and reminder screens are started without one.
			startActivityForResult(intent, 0);
		} else if (getString(R.string.more_list_text10).equals(title)) {
			intent.setClass(this, SystemMessageActivity.class);
			startActivityForResult(intent, 0);
		} else if (getString(R.string.groupapproval_text5).equals(title)) {
			intent.setClass(this, GroupApprovalActivity.class);
			startActivityForResult(intent, 0);
		} else if (getString(R.string.more_list_text6).equals(title)) {
			intent.setClass(this, RemindActivity.class);
			startActivity(intent);
		} else if (getString(R.string.account_manager_switch).equals(title)) {
			showSwitchUserConfirm();
		}
	}

	/**
	 * 切换用户确认框
	 */
	private void showSwitchUserConfirm() {
		Util.showConfirmDialog(this, getString(R.string.account_manager_switch2), getString(R.string.login_cancel),
				getString(R.string.login_dialogbutton), new View.OnClickListener() {
					public void onClick(View v) {
						switchUser();
					}
				});
	}

	/**
	 * 切换用户：停止推送，清除设备令牌和本机保存的用户信息，注销并关闭连接，关闭所有界面后回到登录界面
	 */
	private void switchUser() {
		// Push is stopped first, then the device token is cleared, the user is logged out and
		// local user data is deleted before the connection closes.
		PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
		if (pushService != null) {
			pushService.onDestroys();
		}
		// The device's ANDROID_ID identifies which device token to clear.
		String deviceno = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		mEmployeeService.clearMobileDeviceToken(deviceno);
		mMainTabActivity.mNetRequest = false;
		Constants.currentLoginState = false;
		mEmployeeService.logout();
		mEmployeeService.deleteUserInfo(this);
		mEmployeeService.clientClose();
		// All registered screens are finished and the registry is cleared before LoginActivity
		// starts in a new, cleared task.
		ActivityManagerUtil.finishActivity();
		ActivityManagerUtil.clearData();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 子页面关闭后当前页面交还本页面
		Constants.currentPage = "MoreActivity";
	}

	/**
	 * 4：强制下线
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String str = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(MoreActivity.this, reason);
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	@Override
	public void onCallback(Object object, boolean suc, int msgId) {
		// mHandler is null after onDestroy, so callbacks that arrive later are dropped, including
		// the 1023 teardown.
		if (mHandler != null) {
			Message msg = new Message();
			switch (msgId) {
			// 用户在其他终端登录
			case 1023:
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
				mainTabActivity.mNetRequest = false;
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
			// Back asks through confirmExit instead of just closing the tab.
			DialogUtil.confirmExit(mEmployeeService, mMainTabActivity);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed and the handler is set to null so a queued forced-quit
		// message cannot run on a destroyed screen.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("MoreActivity");
		if (mBaseAdapter != null) {
			mBaseAdapter.onDestroy();
			mBaseAdapter = null;
		}
		mDataList = null;
		mMore_listView = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
