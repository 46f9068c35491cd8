/*
 * Screen for composing and sending a broadcast. Chooser activities edit the public department,
 * role and user lists directly; onCreate registers this instance in ActivityManagerUtil for that,
 * and onActivityResult redraws the names. send validates the input, builds the message text, id
 * arrays and config, shows the ProgressUtil dialog and hands the job to EmployeeService. The
 * service answers through onCallback, which posts to mHandler so the UI reacts on the main thread.
 * onDestroy unregisters the instance and clears the lists.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.widget.NumericWheelAdapter;
import com.gardevik.im.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发送广播：主题、内容、接收者（部门、角色、人员，分别由DepChoiceActivity、RoleChoiceActivity、UserChoiceActivity选择）、
 * 有效天数和发送选项，发送成功返回结果码1
 */
public class BroadSendActivity extends Activity implements View.OnClickListener, ThreadCallback {

	/** 有效天数的最大值 */
	private static final int MAX_DAYS = 30;
	/** 打开选择页（部门、角色、人员）的请求码 */
	private static final int REQUEST_CHOICE = 111;

	/** 选中的接收部门，DepChoiceActivity直接修改：id(String)、name(String)、leaf(int，1为含下级部门) */
	public List<Map<String, Object>> mDepList = new ArrayList<Map<String, Object>>();
	/** 选中的接收角色，RoleChoiceActivity直接修改：id(String)、name(String) */
	public List<Map<String, Object>> mRoleList = new ArrayList<Map<String, Object>>();
	/** 选中的接收人员，UserChoiceActivity直接修改：id(String)、name(String) */
	public List<Map<String, Object>> mUserList = new ArrayList<Map<String, Object>>();

	/** 主题 */
	private EditText mBroadsend_theme;
	/** 内容 */
	private EditText mBroadsend_content;
	/** 接收部门、角色、人员 */
	private TextView mBroadsend_receivedep, mBroadsend_receiverole, mBroadsend_receiveuser;
	/** 有效天数 */
	private TextView mBroadsend_daystextview;
	/** 离线用户、消息提醒选项 */
	private CheckBox mBroadsend_set_offline, mBroadsend_set_msg;
	/** 当前选择的有效天数 */
	private int mDays = 1;
	private EmployeeService mEmployeeService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.broadsend);

		// 上报当前所处activity
		Constants.currentPage = "BroadSendActivity";
		// 缓存BroadSendActivity，DepChoiceActivity从这里取mDepList
		ActivityManagerUtil.putObject("BroadSendActivity", this);

		// The service is shared with other screens through ActivityManagerUtil; it is created and
		// registered here only if none exists.
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.broadsend_title),
				getString(R.string.sign_titlebar_sendbutton), this, this);

		mBroadsend_theme = (EditText) findViewById(R.id.broadsend_theme);
		mBroadsend_content = (EditText) findViewById(R.id.broadsend_content);
		mBroadsend_receivedep = (TextView) findViewById(R.id.broadsend_receivedep);
		mBroadsend_receiverole = (TextView) findViewById(R.id.broadsend_receiverole);
		mBroadsend_receiveuser = (TextView) findViewById(R.id.broadsend_receiveuser);
		mBroadsend_daystextview = (TextView) findViewById(R.id.broadsend_daystextview);
		mBroadsend_daystextview.setText(getString(R.string.broadsend_date) + "\uff1a" + mDays + getString(R.string.broadsend_days));
		mBroadsend_set_offline = (CheckBox) findViewById(R.id.broadsend_set_offline);
		mBroadsend_set_msg = (CheckBox) findViewById(R.id.broadsend_set_msg);
		((LinearLayout) findViewById(R.id.broadsend_adddep_layout)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.broadsend_addrole_layout)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.broadsend_adduser_layout)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.broadsend_adddays_layout)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// left_button and right_button belong to the title bar that UpdateUI set up with this as
		// the listener.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			send();
			break;
		case R.id.broadsend_adddep_layout:
			// All three choosers share one request code, and onActivityResult refreshes all three
			// receiver lines whichever one closed.
			startActivityForResult(new Intent(this, DepChoiceActivity.class), REQUEST_CHOICE);
			break;
		case R.id.broadsend_addrole_layout:
			startActivityForResult(new Intent(this, RoleChoiceActivity.class), REQUEST_CHOICE);
			break;
		case R.id.broadsend_adduser_layout:
			startActivityForResult(new Intent(this, UserChoiceActivity.class), REQUEST_CHOICE);
			break;
		case R.id.broadsend_adddays_layout:
			showDaysDialog();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择页关闭后当前页面交还本页面；选择页直接修改了选中列表，返回键退出时也要刷新
		Constants.currentPage = "BroadSendActivity";
		// The result code and data are ignored, because the choosers have already changed the
		// lists directly.
		mBroadsend_receivedep.setText(getNames(mDepList));
		mBroadsend_receiverole.setText(getNames(mRoleList));
		mBroadsend_receiveuser.setText(getNames(mUserList));
	}

	/**
	 * 选择页（RoleChoiceActivity、UserChoiceActivity）中的一项在已选列表中的位置，未选为-1
	 */
	static int indexOf(List<Map<String, Object>> chosenList, String id) {
		// Linear scan comparing with equals, so a stored id matches only if it is a String equal
		// to id.
		for (int i = 0; i < chosenList.size(); i++) {
			if (id.equals(chosenList.get(i).get("id"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 选择页勾选或取消一项：已选的从已选列表中移除，未选的以id、name加入，并更新该行的勾选图标(arrowhead)
	 */
	static void toggleChoice(List<Map<String, Object>> chosenList, Map<String, Object> row, String id,
			Object name) {
		// Toggling the same id twice restores both the list and the row icon. The row map is
		// changed in place.
		int index = indexOf(chosenList, id);
		if (index >= 0) {
			chosenList.remove(index);
			row.put("arrowhead", R.drawable.login_check_default);
		} else {
			Map<String, Object> choice = new HashMap<String, Object>();
			choice.put("id", id);
			choice.put("name", name);
			chosenList.add(choice);
			row.put("arrowhead", R.drawable.login_check_pressed);
		}
	}

	/**
	 * 名称，以逗号分隔
	 */
	private String getNames(List<Map<String, Object>> list) {
		StringBuffer sb = new StringBuffer();
		for (Map<String, Object> map : list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			// Every entry needs a non-null name, or toString throws.
			sb.append(map.get("name").toString());
		}
		return sb.toString();
	}

	/**
	 * 全部接收者（部门、角色、人员）的名称
	 */
	private String getReceiverNames() {
		// Copies first so that adding roles and users leaves mDepList untouched; names come out as
		// departments, then roles, then users.
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(mDepList);
		all.addAll(mRoleList);
		all.addAll(mUserList);
		return getNames(all);
	}

	/**
	 * 选中项的id
	 */
	private int[] getIds(List<Map<String, Object>> list) {
		int[] ids = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// Ids are stored as objects and parsed with parseInt, so a non-numeric id throws
			// NumberFormatException.
			ids[i] = Integer.parseInt(list.get(i).get("id").toString());
		}
		return ids;
	}

	/**
	 * 有效天数选择框
	 */
	private void showDaysDialog() {
		View daysView = getLayoutInflater().inflate(R.layout.broadsend_daysdialog, null);
		final Dialog dialog = DialogUtil.showDialog(this, daysView, "coversation");
		TextView broadsend_daysdialog_title = (TextView) dialog.findViewById(R.id.broadsend_daysdialog_title);
		broadsend_daysdialog_title.setText(getString(R.string.broadsend_date));
		final WheelView wheel = (WheelView) dialog.findViewById(R.id.broadsend_daysdialog);
		// Wheel values run from 1 to MAX_DAYS, so the index for mDays is mDays - 1.
		wheel.setAdapter(new NumericWheelAdapter(1, MAX_DAYS, "broadsend_days", null));
		wheel.setCurrentItem(mDays - 1);
		// The cyclic wheel wraps from MAX_DAYS back to 1.
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		Button broadsend_daysdialog_cancel = (Button) dialog.findViewById(R.id.broadsend_daysdialog_cancel);
		broadsend_daysdialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button broadsend_daysdialog_ok = (Button) dialog.findViewById(R.id.broadsend_daysdialog_ok);
		broadsend_daysdialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Reads the chosen label back from the adapter and parses it, so the label must
				// consist of digits only.
				mDays = Integer.parseInt(wheel.getAdapter().getItem(wheel.getCurrentItem()));
				mBroadsend_daystextview.setText(getString(R.string.broadsend_date) + "\uff1a" + mDays + getString(R.string.broadsend_days));
			}
		});
	}

	/**
	 * 发送广播。消息第一行是"接收者：名称"，第二行是主题，之后是内容，与接收方的解析一致
	 */
	private void send() {
		String theme = mBroadsend_theme.getText().toString().trim();
		String content = mBroadsend_content.getText().toString().trim();
		// Checks run in order: empty theme or content, then no receiver, then not logged in. The
		// first one that fails shows its message and nothing is sent.
		if (theme.length() == 0 || content.length() == 0) {
			DialogUtil.showToast(this, getString(R.string.broadsend_null));
			return;
		}
		if (mDepList.size() + mRoleList.size() + mUserList.size() == 0) {
			DialogUtil.showToast(this, getString(R.string.broadsend_receivertoast));
			return;
		}
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
			return;
		}
		// Example: receivers A and B, theme T and content C give three lines: the receiver label
		// with a colon and "A,B", then "T", then "C".
		String msg = getString(R.string.broadsend_receiver) + "\uff1a" + getReceiverNames() + "\n" + theme + "\n"
				+ content;
		// 每个部门为{部门id, 是否含下级部门}
		int[][] depIds = new int[mDepList.size()][];
		for (int i = 0; i < mDepList.size(); i++) {
			Map<String, Object> map = mDepList.get(i);
			// leaf is parsed like the id, so both must be numeric; an entry with id "12" and leaf
			// 1 becomes {12, 1}.
			depIds[i] = new int[] { Integer.parseInt(map.get("id").toString()),
					Integer.parseInt(map.get("leaf").toString()) };
		}
		// 发送配置：有效天数、离线用户是否接收、是否消息提醒
		int[] cfg = new int[] { mDays, mBroadsend_set_offline.isChecked() ? 1 : 0,
				mBroadsend_set_msg.isChecked() ? 1 : 0 };
		// No cancel callback is passed. The dialog is dismissed in mHandler when what is 10160 or
		// 4.
		ProgressUtil.showProgressDialog(this, getString(R.string.group_dialog_wait));
		// The result arrives later through onCallback with msgId 10160.
		mEmployeeService.sendBroadMsg(msg, depIds, getIds(mRoleList), getIds(mUserList), cfg, this);
	}

	/**
	 * 10160：发送结果，失败时obj为发送失败的接收者；4：强制下线
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10160:
				ProgressUtil.dismissProgressDialog();
				// An arg1 of 1 means success: the screen returns result code 1 and closes.
				if (msg.arg1 == 1) {
					DialogUtil.showToast(BroadSendActivity.this, getString(R.string.broadsend_success));
					setResult(1);
					finish();
				} else if (msg.obj != null && !"".equals(msg.obj)) {
					DialogUtil.showDialog(BroadSendActivity.this, getString(R.string.broadsend_failure2) + msg.obj,
							getString(R.string.login_dialogbutton));
				} else {
					DialogUtil.showDialog(BroadSendActivity.this, getString(R.string.broadsend_failure),
							getString(R.string.login_dialogbutton));
				}
				break;
			case 4:
				ProgressUtil.dismissProgressDialog();
				String str = (String) msg.obj;
				// getReason returns either digits or "0", so parseInt always gets a number here.
				int reason = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(BroadSendActivity.this, reason);
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	@Override
	public void onCallback(Object object, boolean suc, int msgId) {
		// mHandler is null after onDestroy, so callbacks that arrive late are dropped.
		if (mHandler != null) {
			Message msg = new Message();
			switch (msgId) {
			case 10160:
				msg.what = 10160;
				msg.arg1 = suc ? 1 : 0;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			// 用户在其他终端登录
			case 1023:
				// A login elsewhere ends this session. It clears mNetRequest, logs out, closes the
				// client, removes auto-login and unregisters the main tab, then shows the reason
				// through what 4.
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
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed before the handler is nulled, so no queued result reaches a
		// finished screen.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("BroadSendActivity");
		// 交还给广播列表
		Constants.currentPage = "BroadCastActivity";
		// The lists are cleared in place, which also empties them for anything holding these same
		// list objects.
		mDepList.clear();
		mRoleList.clear();
		mUserList.clear();
		mEmployeeService = null;
		super.onDestroy();
	}
}
