/*
 * Searches employees by a typed query and lets the user tick recipients for a broadcast. Selection
 * state lives in mUserList of the BroadSendActivity found in the ActivityManagerUtil registry.
 * getData marks a row checked when its id is already in that list, and onItemClick toggles
 * membership through BroadSendActivity.toggleChoice, so changes take effect at once. search sends
 * the request to EmployeeService; the result arrives in onCallback as 1012 and is posted to
 * mHandler, which rebuilds mDataList and then refreshes the adapter. The right button only sets
 * result 111 and finishes.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择广播接收人员：按姓名或帐号搜索，点人员勾选或取消，选中的人员直接写入BroadSendActivity.mUserList，完成时返回结果码111
 */
public class UserChoiceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ThreadCallback {

	/** 搜索框 */
	private EditText mUserchoice_search;
	private EmployeeService mEmployeeService;
	private BroadSendActivity mBroadSendActivity;
	/** 搜索到的人员：id、name、deptname、arrowhead(勾选图标)，顺序与getViewIds一致 */
	private List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	private MainBaseAdapter mMainBaseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.userchoice);

		Constants.currentPage = "UserChoiceActivity";
		ActivityManagerUtil.putObject("UserChoiceActivity", this);

		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.userchoice_title),
				getString(R.string.sign_titlebar_rightbutton), this, this);

		// Looked up by name, so the broadcast page must have registered itself before this page
		// uses its list.
		mBroadSendActivity = (BroadSendActivity) ActivityManagerUtil.getObject("BroadSendActivity");
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		mUserchoice_search = (EditText) findViewById(R.id.userchoice_search);
		// The keyboard's search action runs the same search as the search button.
		mUserchoice_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.userchoice_head_deleteImageView).setOnClickListener(this);
		findViewById(R.id.userchoice_cancelbutton).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.userchoice_listView);
		// The adapter is handed mDataList itself, so getData refills that same list in place
		// instead of replacing it.
		mMainBaseAdapter = new MainBaseAdapter(this, R.layout.userchoice_list_item, getViewIds(), mDataList);
		listView.setAdapter(mMainBaseAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 搜索人员，结果为1012
	 */
	private void search() {
		// The offline check comes before the progress dialog, so no spinner is left waiting for a
		// request that was never sent.
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
			return;
		}
		ProgressUtil.showProgressDialog(this, getString(R.string.group_dialog_wait));
		mEmployeeService.searchUser(mUserchoice_search.getText().toString().trim(), 51, 0, this);
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.userchoice_list_id);
		viewIds.add(R.id.userchoice_list_textView_name);
		viewIds.add(R.id.userchoice_list_deptname);
		viewIds.add(R.id.userchoice_list_arrowhead);
		return viewIds;
	}

	private void getData(List<Employee> employees) {
		// Each search result replaces the previous rows entirely.
		mDataList.clear();
		for (Employee employee : employees) {
			// LinkedHashMap keeps the insertion order id, name, deptname, arrowhead that the
			// comment on mDataList relies on.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", employee.getUserid());
			map.put("name", employee.getUsername());
			map.put("deptname", employee.getDepartmentname());
			// A row shows the pressed check icon only when its user id is already in mUserList, so
			// earlier selections stay ticked across searches.
			map.put("arrowhead", BroadSendActivity.indexOf(mBroadSendActivity.mUserList, employee.getUserid()) >= 0
					? R.drawable.login_check_pressed : R.drawable.login_check_default);
			mDataList.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Map<String, Object> map = mDataList.get(position);
		String id = map.get("id").toString();
		// toggleChoice receives both the selection list and the row map, and notifyDataSetChanged
		// then redraws the rows. Nothing is buffered here, so leaving through the left button
		// keeps every toggle already made.
		BroadSendActivity.toggleChoice(mBroadSendActivity.mUserList, map, id, map.get("name"));
		mMainBaseAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// 选中的人员已在BroadSendActivity.mUserList中
			setResult(111);
			finish();
			break;
		case R.id.userchoice_cancelbutton:
			// This button runs the search again with the current text; the delete image below only
			// clears the box and leaves the list unchanged.
			search();
			break;
		case R.id.userchoice_head_deleteImageView:
			mUserchoice_search.setText("");
			break;
		}
	}

	/**
	 * 1012：搜索结果；4：强制下线
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1012:
				ProgressUtil.dismissProgressDialog();
				// The unchecked cast relies on the service passing a List of Employee for reply
				// 1012.
				getData((List<Employee>) msg.obj);
				mMainBaseAdapter.notifyDataSetChanged();
				break;
			case 4:
				ProgressUtil.dismissProgressDialog();
				DialogUtil.showForceQuitDialog(UserChoiceActivity.this,
						Integer.parseInt(Util.getReason((String) msg.obj)));
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	@Override
	public void onCallback(Object object, boolean suc, int msgId) {
		// mHandler is null after onDestroy, so late replies are ignored.
		if (mHandler != null) {
			Message msg = new Message();
			switch (msgId) {
			case 1012:
				msg.what = 1012;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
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

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("UserChoiceActivity");
		// 交还给发送广播页
		Constants.currentPage = "BroadSendActivity";
		// The adapter's own onDestroy runs before the reference is dropped.
		if (mMainBaseAdapter != null) {
			mMainBaseAdapter.onDestroy();
			mMainBaseAdapter = null;
		}
		mEmployeeService = null;
		mBroadSendActivity = null;
		super.onDestroy();
	}
}
