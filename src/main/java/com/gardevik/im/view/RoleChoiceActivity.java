/*
 * Lets the user browse a tree of roles one level at a time and tick roles for a broadcast. Each
 * level is requested from RoleService by parent id. The reply arrives on a service thread through
 * onCallback as 10050, and mHandler rebuilds mDataList on the UI thread. mParentIds works as a
 * stack of visited group ids for back navigation. Ticks are read from and written to
 * BroadSendActivity's mRoleList, so BroadSendActivity must already be registered in
 * ActivityManagerUtil when this screen opens.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Role;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.RoleService;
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
 * 选择广播接收角色：点角色组进入下一层，点角色勾选或取消，选中的角色直接写入BroadSendActivity.mRoleList，完成时返回结果码111
 */
public class RoleChoiceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ThreadCallback {

	/** 每层取的角色数 */
	private static final int PAGE_SIZE = 100;

	/** 角色服务，JNIAPI.callbackRoles按"RoleService"取得 */
	private RoleService mRoleService;
	private EmployeeService mEmployeeService;
	/**
	 * Looked up by registry name and used without a null check in getData and onItemClick.
	 */
	private BroadSendActivity mBroadSendActivity;
	/** 当前层的角色：id、img、title、leaf(类型，1为角色组)、arrowhead(勾选图标)，顺序与getViewIds一致 */
	private List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	private MainBaseAdapter mMainBaseAdapter;
	private LinearLayout mDept_emptylayout;
	/** 进入过的角色组id，最后一个为当前层，0为顶层 */
	private List<Integer> mParentIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.department);

		// Marks this page as current; onDestroy hands the mark back to BroadSendActivity.
		Constants.currentPage = "RoleChoiceActivity";
		ActivityManagerUtil.putObject("RoleChoiceActivity", this);

		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.rolechoice_title),
				getString(R.string.sign_titlebar_rightbutton), this, this);

		mBroadSendActivity = (BroadSendActivity) ActivityManagerUtil.getObject("BroadSendActivity");
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		// 角色的回复只交给登记为"RoleService"的对象
		mRoleService = (RoleService) ActivityManagerUtil.getObject("RoleService");
		if (mRoleService == null) {
			mRoleService = new RoleService();
			ActivityManagerUtil.putObject("RoleService", mRoleService);
		}

		// The shared department layout is reused, and its group frame is hidden here.
		findViewById(R.id.group_framelayout).setVisibility(View.GONE);
		mDept_emptylayout = (LinearLayout) findViewById(R.id.dept_emptylayout);
		ListView listView = (ListView) findViewById(R.id.group_listView);
		// The adapter is given mDataList itself, which getData clears and refills in place instead
		// of replacing it.
		mMainBaseAdapter = new MainBaseAdapter(this, R.layout.rolechoice_list_item, getViewIds(), mDataList);
		listView.setAdapter(mMainBaseAdapter);
		listView.setOnItemClickListener(this);

		// Seeds the stack with the top level, 0, which back never pops.
		mParentIds.add(0);
		getRoles(0);
	}

	/**
	 * 取角色组下的角色，结果为10050
	 */
	private void getRoles(int parentId) {
		ProgressUtil.showProgressDialog(this, getString(R.string.group_dialog_wait));
		// Asks for up to PAGE_SIZE roles from offset 0, so only that first batch of each level is
		// loaded.
		mRoleService.getRoles(parentId, PAGE_SIZE, 0, this);
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.rolechoice_list_id);
		viewIds.add(R.id.rolechoice_list_imageView);
		viewIds.add(R.id.rolechoice_list_textView);
		viewIds.add(R.id.rolechoice_list_ischild);
		viewIds.add(R.id.rolechoice_list_arrowhead);
		return viewIds;
	}

	/**
	 * 角色行；角色组不能勾选（MainBaseAdapter按leaf为"1"隐藏勾选图标）
	 */
	private void getData(List<Role> roles) {
		mDataList.clear();
		for (Role role : roles) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", role.getId());
			// Type "1" marks a role group; every other type is shown as a single role.
			map.put("img", "1".equals(role.getType()) ? R.drawable.role_group : R.drawable.role);
			map.put("title", role.getName());
			map.put("leaf", role.getType());
			// The tick comes from whether the id is already in mRoleList, so ticks survive leaving
			// and re-entering a level.
			map.put("arrowhead", BroadSendActivity.indexOf(mBroadSendActivity.mRoleList, role.getId()) >= 0
					? R.drawable.login_check_pressed : R.drawable.login_check_default);
			mDataList.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Map<String, Object> map = mDataList.get(position);
		// The stored id is an object, so it is read back as text; groups then parse it to an int.
		String id = map.get("id").toString();
		if ("1".equals(map.get("leaf"))) {
			// 角色组，进入下一层
			mParentIds.add(Integer.parseInt(id));
			getRoles(Integer.parseInt(id));
		} else {
			// Ticking or unticking changes mRoleList directly; the adapter refresh then redraws
			// the tick images.
			BroadSendActivity.toggleChoice(mBroadSendActivity.mRoleList, map, id, map.get("title"));
			mMainBaseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 返回上一层，已在顶层时关闭
	 */
	private void back() {
		// Example: the stack [0, 5, 9] pops to [0, 5] and reloads group 5. At [0], the screen
		// closes.
		if (mParentIds.size() > 1) {
			mParentIds.remove(mParentIds.size() - 1);
			getRoles(mParentIds.get(mParentIds.size() - 1));
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			back();
			break;
		case R.id.right_button:
			// 选中的角色已在BroadSendActivity.mRoleList中
			setResult(111);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key behaves like the title bar's back button: it goes up one level before
			// closing.
			back();
			return true;
		}
		return false;
	}

	/**
	 * 10050：一层角色；4：强制下线
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10050:
				ProgressUtil.dismissProgressDialog();
				getData((List<Role>) msg.obj);
				// The empty placeholder is shown only when a level has no roles.
				mDept_emptylayout.setVisibility(mDataList.size() == 0 ? View.VISIBLE : View.GONE);
				mMainBaseAdapter.notifyDataSetChanged();
				break;
			case 4:
				ProgressUtil.dismissProgressDialog();
				DialogUtil.showForceQuitDialog(RoleChoiceActivity.this,
						Integer.parseInt(Util.getReason((String) msg.obj)));
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	@Override
	public void onCallback(Object object, boolean suc, int msgId) {
		// Replies arrive on a service thread and are handed to mHandler, so list changes happen on
		// the UI thread.
		if (mHandler != null) {
			Message msg = new Message();
			switch (msgId) {
			case 10050:
				msg.what = 10050;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			// 用户在其他终端登录
			case 1023:
				// Fetched from the registry at this moment and used without a null check.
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
		// Drops queued messages. Setting mHandler to null makes later replies in onCallback do
		// nothing.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("RoleChoiceActivity");
		// 交还给发送广播页
		Constants.currentPage = "BroadSendActivity";
		if (mMainBaseAdapter != null) {
			mMainBaseAdapter.onDestroy();
			mMainBaseAdapter = null;
		}
		mRoleService = null;
		mEmployeeService = null;
		mBroadSendActivity = null;
		super.onDestroy();
	}
}
