/*
 * Shows the received broadcasts as a list, with a header button that opens the history screen and
 * a title-bar button that opens the send screen if the user holds a broadcast permission. onCreate
 * gets the shared services from the ActivityManagerUtil registry, or creates and registers them,
 * builds the header, and loads the first page of rows through getData. Child screen results and
 * background service callbacks are routed into mHandler, which reloads the rows on the main thread
 * or shows the forced-quit dialog. onDestroy clears and nulls the handler, and onCallback checks
 * for null, so late callbacks are dropped.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.BroadcaseBean;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BroadCastActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {

	private ListView mBroadcast_listView;
	private LinearLayout mBroadcast_emptylayout;
	public MainBaseAdapter mBaseAdapter;
	/**
	 * Each row is a LinkedHashMap with the keys id, headimg, sendname, content and talkdate, built
	 * by getData; on reload the adapter's mDataList is pointed at the same new list.
	 */
	public List<Map<String, Object>> mDataList;
	private BroadcaseService mBroadcaseService;
	private EmployeeService mEmployeeService;
	/**
	 * Read only once, in onCreate, to choose the header button text; the handler asks the service
	 * again instead of using it.
	 */
	private int count;
	public Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.broadcast);

		// 上报当前所处activity
		Constants.currentPage = "BroadCastActivity";
		// 缓存BroadCastActivity
		ActivityManagerUtil.putObject("BroadCastActivity", this);

		// 缓存EmployeeService
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		// Reuses the registered instance so every screen works with the same EmployeeService; a
		// new one is created and registered only when none exists.
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		// 初始化标题栏
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.more_list_text2),
				getString(R.string.broadcast_titlebar_sendbutton), this, this);

		// 取得BroadcaseService
		mBroadcaseService = (BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService");
		if (mBroadcaseService == null) {
			mBroadcaseService = new BroadcaseService(this);
			ActivityManagerUtil.putObject("BroadcaseService", mBroadcaseService);
		}

		// 缓存BroadCastActivity
		if (ActivityManagerUtil.getObject("BroadCastActivity") == null) {
			ActivityManagerUtil.putObject("BroadCastActivity", this);
		}

		mBroadcast_listView = (ListView) this.findViewById(R.id.broadcast_listView);
		// The header button is built in code. A click opens BroadHistoryActivity with request code
		// 1 only when at least one row is loaded, so with an empty list it does nothing.
		button = new Button(this);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDataList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(BroadCastActivity.this, BroadHistoryActivity.class);
					BroadCastActivity.this.startActivityForResult(intent, 1);
				}
			}
		});

		// A zero count shows the empty-history text; any other count shows the load-more text.
		count = mBroadcaseService.getCount();
		if (count == 0) {
			button.setText(getString(R.string.broadcast_history_null)); // 空的 历史广播记录
		} else {
			button.setText(getString(R.string.broadcast_history_button)); // 加载更多
		}

		LinearLayout ll = new LinearLayout(this);

		button.setBackgroundResource(R.drawable.broadcast_historybutton_bg);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(R.color.black);
		button.setTextSize(16);

		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// The header height is in raw pixels and depends on the display height: a 1280-pixel-tall
		// screen gets 80, an 800-pixel one gets 60. The button must be added to ll first, because
		// the padding that follows is set through button.getParent().
		if (dMetrics.heightPixels > 1000) {
			ll.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
		} else {
			ll.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
		}
		((LinearLayout) button.getParent()).setPadding(50, 10, 50, 10);

		// The header takes list position 0, so every data row sits one position below its index in
		// mDataList, and onItemClick subtracts one.
		mBroadcast_listView.addHeaderView(ll);

		mDataList = getData();
		mBaseAdapter = new MainBaseAdapter(this, R.layout.broadcast_list_item, getViewIds(), mDataList);
		mBroadcast_listView.setAdapter(mBaseAdapter);
		mBroadcast_listView.setOnItemClickListener(this);

		mBroadcast_emptylayout = (LinearLayout) findViewById(R.id.broadcast_emptylayout);
		// Either the list or the empty layout is shown, never both; the handler repeats this check
		// after each reload.
		if (mDataList.size() > 0) {
			mBroadcast_emptylayout.setVisibility(View.GONE);
			mBroadcast_listView.setVisibility(View.VISIBLE);
		} else {
			mBroadcast_emptylayout.setVisibility(View.VISIBLE);
			mBroadcast_listView.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// Result code 118 is returned both here and on the back key.
			setResult(118);
			this.finish();
			break;
		// Sending is allowed if Constants.authority is set and any one of the seven scope keys
		// returns a non-null value; otherwise only the authority dialog is shown.
		case R.id.right_button:
			// 检查权限
			if (Constants.authority != null
					&& (Constants.authority.getNewsBroadcast("All") != null
							|| Constants.authority.getNewsBroadcast("DeptIC") != null
							|| Constants.authority.getNewsBroadcast("DeptOnlyC") != null
							|| Constants.authority.getNewsBroadcast("Dept") != null
							|| Constants.authority.getNewsBroadcast("User") != null
							|| Constants.authority.getNewsBroadcast("Role") != null || Constants.authority
							.getNewsBroadcast("RoleGroupIC") != null)) {
				Intent intent = new Intent();
				intent.setClass(this, BroadSendActivity.class);
				this.startActivityForResult(intent, 1);
			} else {
				DialogUtil.showAuthorityDialog(this, getString(R.string.authority_alert));
			}
			break;
		}
	}

	// 退出键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean tag = false;
		// Only the back key is consumed; for other keys false is returned, so the event is not
		// marked handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(118);
			finish();
			tag = true;
		}
		return tag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode: any child that returns result code 1 triggers a
		// reload through the handler, whether it was the history or the send screen, since both
		// use request code 1.
		switch (resultCode) {
		case 1:
			mHandler.sendEmptyMessage(1);
			break;

		}
	}

	/** 顺序与getData放入行的顺序一致：MainBaseAdapter按放入顺序把值填进这些控件 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.broadcast_list_id);
		viewIds.add(R.id.broadcast_list_imageView);
		viewIds.add(R.id.broadcast_list_textView_title);
		viewIds.add(R.id.broadcast_list_textView_content);
		viewIds.add(R.id.broadcast_list_textView_date);
		return viewIds;
	}

	/**
	 * Loads the first page only, from offset 0: 20 rows on a pad and 12 otherwise. The put order
	 * must match getViewIds, because the adapter fills the views in that order.
	 */
	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int num = Util.isPad(this) ? 20 : 12;
		List<BroadcaseBean> broadcaseBeans = mBroadcaseService.getScrollData(0, num, false);
		for (BroadcaseBean broadcaseBean : broadcaseBeans) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			// The id is stored as a string and parsed back with Integer.parseInt in onItemClick.
			map.put("id", broadcaseBean.getId() + "");
			map.put("headimg",
					broadcaseBean.getNotRead() == 1 ? R.drawable.broad_recived_new : R.drawable.broad_recived);
			map.put("sendname", broadcaseBean.getSendName());
			// Keeps only the text before the first newline, so "Hello\nWorld" shows as "Hello".
			map.put("content", broadcaseBean.getContent().split("\n")[0]); // 是否换行只取第一行内容
			map.put("talkdate", UpdateUI.parseDate(broadcaseBean.getTalkdate(), "other"));
			list.add(map);
		}
		return list;
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// A tap on position 3 opens the row at mDataList index 2, and position 0, the header, is
		// ignored. The id and icon are passed so the detail screen can mark the broadcast read.
		if (position > 0) {
			Intent intent = new Intent();
			intent.setClass(this, BroadDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(mDataList.get(position - 1).get("id").toString()));
			intent.putExtra("headimg", Integer.parseInt(mDataList.get(position - 1).get("headimg").toString()));
			this.startActivity(intent);

			// If the row still had the unread icon, it is switched to the read icon in both this
			// list and the adapter's list, so the row updates at once without reloading.
			if (R.drawable.broad_recived_new == Integer
					.parseInt(mDataList.get(position - 1).get("headimg").toString())) {
				mDataList.get(position - 1).put("headimg", R.drawable.broad_recived);
				mBaseAdapter.mDataList.get(position - 1).put("headimg", R.drawable.broad_recived);
				mBaseAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cases 1 and 1016 rebuild the rows from the service and hand the new list to the adapter
	 * before notifyDataSetChanged. Case 1 picks the header text by count, while 1016 always shows
	 * load-more.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (mBroadcaseService.getCount() == 0) {
					button.setText(getString(R.string.broadcast_history_null));// 空的
																				// 历史广播记录
				} else {
					button.setText(getString(R.string.broadcast_history_button)); // 加载更多
				}
				mDataList = getData();
				mBaseAdapter.mDataList = mDataList;
				if (mDataList.size() > 0) {
					mBroadcast_emptylayout.setVisibility(View.GONE);
					mBroadcast_listView.setVisibility(View.VISIBLE);
				} else {
					mBroadcast_emptylayout.setVisibility(View.VISIBLE);
					mBroadcast_listView.setVisibility(View.GONE);
				}
				mBaseAdapter.notifyDataSetChanged();
				break;
			case 1016:
				button.setText(getString(R.string.broadcast_history_button)); // 加载更多
				mDataList = getData();
				mBaseAdapter.mDataList = mDataList;
				if (mDataList.size() > 0) {
					mBroadcast_emptylayout.setVisibility(View.GONE);
					mBroadcast_listView.setVisibility(View.VISIBLE);
				} else {
					mBroadcast_emptylayout.setVisibility(View.VISIBLE);
					mBroadcast_listView.setVisibility(View.GONE);
				}
				mBaseAdapter.notifyDataSetChanged();
				break;
			case 4:
				String str = (String) msg.obj;
				// The reason code is extracted from the callback string and must parse as an
				// integer.
				int reason = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(BroadCastActivity.this, reason);
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	public void onCallback(Object object, boolean suc, int msgId) {
		// Runs on a service thread, so UI work is posted to mHandler. Message 1016 forwards the
		// sync payload. Message 1023 clears the network flag, logs out, closes the client, deletes
		// auto-login data and unregisters MainTabActivity, then posts message 4 to show the
		// dialog.
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			Message msg = new Message();
			switch (msgId) {
			// 接收到CP_SYNCBROADCASE广播后执行的方法
			case 1016:
				msg.what = 1016;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;

			// 用户在其他终端登录
			case 1023:
				mainTabActivity.mNetRequest = false;

				// 要清空mEmployeeService
				mEmployeeService.logout();
				// 关闭socket
				mEmployeeService.clientClose();

				// 要清空数据
				mEmployeeService.deleteAutoLogin(this);
				// 移除mainTabActivity
				ActivityManagerUtil.remove("MainTabActivity");

				msg.what = 4;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed and the handler is nulled before anything else, so a
		// callback arriving during teardown is not posted.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		// This screen is unregistered and the current page is reported as MainTabActivity, the
		// screen this one returns to.
		ActivityManagerUtil.remove("BroadCastActivity");
		// 上报当前所处activity
		Constants.currentPage = "MainTabActivity";
		// 释放资源
		if (mDataList != null) {
			mDataList.clear();
			mDataList = null;
		}
		mBroadcaseService = null;
		if (mBaseAdapter != null) {
			mBaseAdapter.onDestroy();
			mBaseAdapter = null;
		}
		count = 0;
		button = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
