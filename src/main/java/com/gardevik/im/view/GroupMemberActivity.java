/*
 * Shows the member list of a group or discussion and lets a member of higher rank remove
 * lower-ranked members. Service calls report back through onCallback, which forwards each result
 * to mHandler as a Message keyed by the same call id, so list and dialog work runs on the main
 * thread. The handler builds one map per member row into mAdapter.mDataList, then rewrites the
 * avatar and status drawables from presence data and reorders the rows. Presence is kept in the
 * rows only as drawable ids, so the grouping helpers read the "headimg" and "status" values back
 * to tell which rows are online. The three services are looked up in the shared
 * ActivityManagerUtil registry and are created only when absent.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.bean.StaffState;
import com.gardevik.im.service.DiscussService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.OnClickListeners;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 组成员
 */
public class GroupMemberActivity extends Activity implements OnClickListener, OnClickListeners, ThreadCallback {
	/**
	 * Looked up by name in onCreate and created and registered only when the registry has none, so
	 * other screens use the same service instances.
	 */
	private EmployeeService mEmployeeService;
	private GroupService mGroupService;
	private DiscussService mDiscussService;

	/**
	 * Its mDataList holds one map per member row, with keys such as "id", "membertype", "headimg",
	 * "status" and "mobile"; clicks and handler cases rewrite these maps in place and then call
	 * notifyDataSetChanged.
	 */
	private MainBaseAdapter mAdapter;

	/**
	 * mMembertype is the viewer's rank in this group; a row can be removed only when its
	 * membertype is lower. Group events set it to -1, 0 or 1. mGrouptype -3 selects the group
	 * title and GroupService, and -5 the discussion title and DiscussService; any other value
	 * leaves the title empty and sends no delete request.
	 */
	private int mGroupId,mMembertype,mGrouptype;
	/**
	 * True while rows show delete images; the right button flips it, and getData and a rank drop
	 * to 0 or less reset it.
	 */
	private boolean isEditUI;
	/**
	 * Numeric ids of the rows built by the last getData call, passed to setUserListState;
	 * onDestroy sets it to null, hence the null checks in getData.
	 */
	private List<Integer> userids;
	/**
	 * Row index of the latest delete tap; handler case 1 removes this index once a delete result
	 * reports "0".
	 */
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.groupmember);

		// Handler case 1037 shows the forced-quit dialog only while this value still names this
		// screen; onDestroy changes it.
		Constants.currentPage = "GroupMemberActivity";
		ActivityManagerUtil.putObject("GroupMemberActivity", this);
		mGroupService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (mGroupService == null) {
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService",
					mGroupService);
		}
		mDiscussService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (mDiscussService == null) {
			mDiscussService = new DiscussService(this);
			ActivityManagerUtil.putObject("DiscussService",
					mDiscussService);
		}
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService",
					mEmployeeService);
		}
		userids = new ArrayList<Integer>();
		isEditUI = false;
		// Each extra defaults to 0 when the starting Intent lacks it.
		mGroupId = getIntent().getIntExtra("id", 0);
		mMembertype = getIntent().getIntExtra("membertype", 0);
		mGrouptype = getIntent().getIntExtra("grouptype", 0);
		String rightbutton = null;
		if (mMembertype > 0) {
			rightbutton = getString(R.string.groupmember_titleright);
		}
		String title="";
		if(mGrouptype==-3) {
			title=getString(R.string.groupperation_text1);
		}else if(mGrouptype==-5){
			title=getString(R.string.discumember_text1);
		}
		new UpdateUI().setTitleBar(this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				title, rightbutton, this, this);

		ListView groupmember_listview = (ListView) findViewById(R.id.groupmember_listview);
		// The adapter starts empty; the view id order from getViewIds has to match the key order
		// that getData puts into each row map.
		mAdapter = new MainBaseAdapter(this, R.layout.groupmember_list_item,
				getViewIds(), new ArrayList<Map<String, Object>>());
		mAdapter.setImageViewListener(this);
		groupmember_listview.setAdapter(mAdapter);
		// This progress dialog is dismissed by handler case 1019, once presence data has been
		// applied.
		ProgressUtil.showProgressDialog(this,getString(R.string.group_dialog_wait),this, 1040);
		// The member list comes back through onCallback; handler case 1008 turns it into rows.
		mGroupService.getGroupUserList(Constants.currentOrgid, mGroupId, this);
	}

	/**
	 * True when any row, the viewer's own included, has a lower membertype than mMembertype; for
	 * example, with rank 2 and rows ranked 2 and 1, the second row returns true.
	 */
	private boolean isAuthority(){
		for (Map<String, Object> map :mAdapter.mDataList) {
			if(map.get("membertype")!=null) {
				// Membertype is stored as a decimal string by getData; a non-numeric value would
				// make parseInt throw NumberFormatException.
				if(mMembertype>Integer.parseInt(map.get("membertype").toString())) return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:// 左上角按钮
			finish();
			break;
		case R.id.right_button:// 右上角按钮
			// With no login, the network error dialog is shown instead of toggling edit mode.
			if (Constants.currentLoginState) {
				if(isAuthority()) {
					String title="";
					if(mGrouptype==-3) {
						title=getString(R.string.groupperation_text1);
					}else if(mGrouptype==-5){
						title=getString(R.string.discumember_text1);
					}
					// The first press enters edit mode and the next leaves it; each press rebuilds
					// the title bar so the right button text matches the mode.
					if (mAdapter.mDataList.size() > 0 && !isEditUI) {
						isEditUI = true;
						String rightbutton = null;
						if (mMembertype > 0) {
							rightbutton = getString(R.string.sign_titlebar_rightbutton);
						}
						new UpdateUI().setTitleBar(this,
								R.drawable.titlebar_button_background2,
								getString(R.string.talk_titlebar__button),
								title,
								rightbutton, this, this);
						// Only rows ranked below the viewer and not the viewer's own row get a
						// delete image; the id is compared as a string, which is how getData
						// stores it.
						for (Map<String, Object> map :mAdapter.mDataList) {
							if(map.get("membertype")!=null) {
								if(Integer.parseInt(map.get("membertype").toString())<mMembertype&&!Constants.currentUserid.equals(map.get("id"))){
									map.put("deleteimg", true);
									map.put("deletebutton", false);
								}
							}
						}
						mAdapter.notifyDataSetChanged();
					} else if (mAdapter.mDataList.size() > 0 && isEditUI) {
						isEditUI = false;
						String rightbutton = null;
						if (mMembertype > 0) {
							rightbutton = getString(R.string.groupmember_titleright);
						}
						new UpdateUI().setTitleBar(this,
								R.drawable.titlebar_button_background2,
								getString(R.string.talk_titlebar__button),
								title,
								rightbutton, this, this);
						// Leaving edit mode clears the delete image on the same set of rows that
						// entering it marked.
						for (Map<String, Object> map :mAdapter.mDataList) {
							if(map.get("membertype")!=null) {
								if(Integer.parseInt(map.get("membertype").toString())<mMembertype&&!Constants.currentUserid.equals(map.get("id"))){
									map.put("deleteimg", false);
									map.put("deletebutton", false);
								}
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}else {
					showDialog(getString(R.string.groupmember_dialog_text5));
				}
			} else {
				DialogUtil.showDialog(this,
						getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}
			break;
		default:
			break;
		}
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();

		// 与行数据放入的顺序一致：适配器按放入顺序把文字、图片依次填进这些控件
		viewIds.add(R.id.groupmember_list_userid);
		viewIds.add(R.id.groupmember_list_name);
		viewIds.add(R.id.groupmember_list_sign);
		viewIds.add(R.id.groupmember_list_headimg);
		viewIds.add(R.id.groupmember_list_status);
		viewIds.add(R.id.groupmember_list_mobile);
		viewIds.add(R.id.groupmember_list_membertypename);
		viewIds.add(R.id.groupmember_list_membertype);
		return viewIds;
	}

	/**
	 * Builds one LinkedHashMap per employee, so keys keep insertion order for the adapter. It also
	 * refills userids and decides the right button text. Each call resets edit mode, because the
	 * rebuilt rows carry no delete images.
	 */
	public List<Map<String, Object>> getData(List<Employee> employees) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (userids != null) userids.clear();
		String right = null;
		for (Employee employee : employees) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			// Stored as a string so it can be compared with Constants.currentUserid by equals.
			map.put("id", employee.getUserid() + "");
			map.put("name", employee.getUsername());
			map.put("sign", employee.getDepartmentname());
			// The viewer's own row gets the staff_myheadimg avatars; other rows start on the
			// offline pair gravatar2/gravatar3, chosen by sex "0". Case 1019 later maps gravatar2
			// to gravatar and gravatar3 to gravatar1 when the member is online.
			if(employee.getUserid().equals(Constants.currentUserid)) map.put("headimg", "0".equals(employee.getSex())?R.drawable.staff_myheadimg1:R.drawable.staff_myheadimg2);
			else map.put("headimg", "0".equals(employee.getSex())?R.drawable.conversation_gravatar2:R.drawable.conversation_gravatar3);
			map.put("deleteimg", false);
			map.put("deletebutton", false);
			map.put("status", R.drawable.staff_status_default);
			map.put("mobile", R.drawable.staff_status_default);
			// Rank 0 shows no rank label.
			if(employee.getMemberType()==0) map.put("membertypename", "");
			else map.put("membertypename", employee.getMemberTypeName());
			map.put("membertype", employee.getMemberType()+"");
			list.add(map);
			// parseInt throws if a user id is not numeric.
			if (userids != null) userids.add(Integer.parseInt(employee.getUserid()));
			// The right button text is set as soon as any other member ranks below the viewer; for
			// example, with viewer rank 1 and another member at 0 it is shown, and if all others
			// are at 1 or above it stays null.
			if (!Constants.currentUserid.equals(employee.getUserid())
					&& mMembertype > employee.getMemberType()) {
				right = getString(R.string.groupmember_titleright);
			}
		}
		isEditUI = false;
		String title="";
		if(mGrouptype==-3) {
			title=getString(R.string.groupperation_text1);
		}else if(mGrouptype==-5){
			title=getString(R.string.discumember_text1);
		}
		new UpdateUI().setTitleBar(this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				title, right, this, this);
		return list;
	}

	/**
	 * Same test as isAuthority but skips the viewer's own row; it parses every row's membertype.
	 */
	private boolean isManager(){
		for (Map<String, Object> map :mAdapter.mDataList) {
			if (!Constants.currentUserid.equals(map.get("id"))&&mMembertype>Integer.parseInt(map.get("membertype").toString())) return true;
		}
		return false;
	}

	@Override
	public void onCallback(Object content, boolean success, int callid) {
		if (mHandler != null) {
			// Used only in case 1023; it is read from the registry by name.
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msg = new Message();
			switch (callid) {
			case 1008:
				msg.what = 1008;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 1023:
				// The session is torn down here, before the message is posted, and then case 4
				// shows the forced-quit dialog from the reason text.
				mainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msg.what = 4;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 1019:
				msg.what = 1019;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 1032:
				msg.what = 1032;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 1044:
				msg.what = 1044;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 1037:
				msg.what = 1037;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Replaces all rows with freshly built ones, then asks EmployeeService for the
			// presence of the ids just collected in userids.
			case 1008:
				if (mAdapter != null && mAdapter.mDataList != null) {
					mAdapter.mDataList = getData((List<Employee>) msg.obj);
					mAdapter.notifyDataSetChanged();
					mEmployeeService.setUserListState(userids, GroupMemberActivity.this);
				}
				break;
			// msg.obj is a List of StaffState and may be null.
			case 1019:
				if (mAdapter != null && mAdapter.mDataList != null) {
					List<StaffState> staffStates=(List<StaffState>) msg.obj;
					// With no presence data, every other member is shown offline: gravatar or
					// gravatar2 becomes gravatar2, anything else gravatar3. The viewer's own row
					// gets the pair chosen by Constants.currentSex.
					if(staffStates==null){
						for (Map<String, Object> map :mAdapter.mDataList) {
							int headimg=Integer.parseInt(map.get("headimg").toString());
							if(!map.get("id").toString().equals(Constants.currentUserid)){
								map.put(
										"headimg",
										headimg== R.drawable.conversation_gravatar
												||headimg== R.drawable.conversation_gravatar2?
												R.drawable.conversation_gravatar2
												: R.drawable.conversation_gravatar3);
							}else{
								if("男".equals(Constants.currentSex)){
									map.put("headimg", R.drawable.conversation_gravatar2);
								}else{
									map.put("headimg", R.drawable.conversation_gravatar3);
								}
							}
							map.put("status", R.drawable.staff_status_default);
							map.put("mobile", R.drawable.staff_status_default);
						}
					}else{
						// Each other member's state comes from isContains type 0. Online, Disturb,
						// Leave and Hide switch the avatar to the online pair and set the matching
						// status icon and terminal icon. Offline or no entry restore the offline
						// pair. Example: a row on gravatar2 with state "Leave" ends on gravatar
						// with the leave status icon.
						for (Map<String, Object> map :mAdapter.mDataList) {
							int headimg = Integer.parseInt(map.get("headimg").toString());
							if (map.get("id")==null||!map.get("id").toString().equals(Constants.currentUserid)) {
								if ("Online".equals(isContains(0, staffStates, map.get("id").toString()))) {
									map.put(
											"headimg",
											headimg== R.drawable.conversation_gravatar
											||headimg== R.drawable.conversation_gravatar2?
											R.drawable.conversation_gravatar
											: R.drawable.conversation_gravatar1);
									map.put("status", R.drawable.staff_status_default);
									putMobile(staffStates, map);
								}else if ("Disturb".equals(isContains(0, staffStates, map.get("id").toString()))) {
									map.put(
											"headimg",
											headimg== R.drawable.conversation_gravatar
													||headimg== R.drawable.conversation_gravatar2?
													R.drawable.conversation_gravatar
													: R.drawable.conversation_gravatar1);
									map.put("status", R.drawable.staff_status_busy);
									putMobile(staffStates, map);
								}else if ("Leave".equals(isContains(0, staffStates, map.get("id").toString()))) {
									map.put(
											"headimg",
											headimg== R.drawable.conversation_gravatar
													||headimg== R.drawable.conversation_gravatar2?
													R.drawable.conversation_gravatar
													: R.drawable.conversation_gravatar1);
									map.put("status", R.drawable.staff_status_leave);
									putMobile(staffStates, map);
								}else if ("Hide".equals(isContains(0, staffStates, map.get("id").toString()))) {
									map.put(
											"headimg",
											headimg== R.drawable.conversation_gravatar
													||headimg== R.drawable.conversation_gravatar2?
													R.drawable.conversation_gravatar
													: R.drawable.conversation_gravatar1);
									map.put("status", R.drawable.staff_status_hide);
									putMobile(staffStates, map);
								}else if ("Offline".equals(isContains(0, staffStates, map.get("id").toString()))) {
									map.put(
											"headimg",
											headimg== R.drawable.conversation_gravatar
													||headimg== R.drawable.conversation_gravatar2?
													R.drawable.conversation_gravatar2
													: R.drawable.conversation_gravatar3);
									map.put("status", R.drawable.staff_status_default);
									map.put("mobile", R.drawable.staff_status_default);
								}else if(isContains(0, staffStates, map.get("id").toString())==null){
									map.put(
											"headimg",
											headimg== R.drawable.conversation_gravatar
													||headimg== R.drawable.conversation_gravatar2?
													R.drawable.conversation_gravatar2
													: R.drawable.conversation_gravatar3);
									map.put("status", R.drawable.staff_status_default);
									map.put("mobile", R.drawable.staff_status_default);
								}
							} else {
								// The viewer's own row takes its status from
								// ConversationActivity's imgId, showing hide only when that icon
								// is hide; ConversationActivity must be in the registry here, or
								// the cast and field read fail.
								if("男".equals(Constants.currentSex)){
									map.put("headimg", R.drawable.staff_myheadimg1);
								}else{
									map.put("headimg", R.drawable.staff_myheadimg2);
								}
								map.put("status", ((ConversationActivity)ActivityManagerUtil.getObject("ConversationActivity")).imgId != R.drawable.staff_status_hide ?
										R.drawable.staff_status_default:R.drawable.staff_status_hide);
								map.put("mobile", R.drawable.staff_mobile_android);
							}
						}
						// All ten lists are built before clear(), so no row is lost. Each row
						// falls into exactly one status, and rows from getData have no
						// "isDirectUnder" key, so they all land in the "0" lists. The result is
						// Online, Disturb, Leave, Hide, then Offline, each sorted by numeric id.
						List<Map<String,Object>> online_1=getListByDirect(getListByStatu(mAdapter.mDataList, "Online"), "1");
						List<Map<String,Object>> online_0=getListByDirect(getListByStatu(mAdapter.mDataList, "Online"), "0");
						List<Map<String,Object>> disturb_1=getListByDirect(getListByStatu(mAdapter.mDataList, "Disturb"), "1");
						List<Map<String,Object>> disturb_0=getListByDirect(getListByStatu(mAdapter.mDataList, "Disturb"), "0");
						List<Map<String,Object>> leave_1=getListByDirect(getListByStatu(mAdapter.mDataList, "Leave"), "1");
						List<Map<String,Object>> leave_0=getListByDirect(getListByStatu(mAdapter.mDataList, "Leave"), "0");
						List<Map<String,Object>> hide_1=getListByDirect(getListByStatu(mAdapter.mDataList, "Hide"), "1");
						List<Map<String,Object>> hide_0=getListByDirect(getListByStatu(mAdapter.mDataList, "Hide"), "0");
						List<Map<String,Object>> offline_1=getListByDirect(getListByStatu(mAdapter.mDataList, "Offline"), "1");
						List<Map<String,Object>> offline_0=getListByDirect(getListByStatu(mAdapter.mDataList, "Offline"), "0");
						mAdapter.mDataList.clear();
						mAdapter.mDataList.addAll(orderById(online_1));
						mAdapter.mDataList.addAll(orderById(online_0));
						mAdapter.mDataList.addAll(orderById(disturb_1));
						mAdapter.mDataList.addAll(orderById(disturb_0));
						mAdapter.mDataList.addAll(orderById(leave_1));
						mAdapter.mDataList.addAll(orderById(leave_0));
						mAdapter.mDataList.addAll(orderById(hide_1));
						mAdapter.mDataList.addAll(orderById(hide_0));
						mAdapter.mDataList.addAll(orderById(offline_1));
						mAdapter.mDataList.addAll(orderById(offline_0));
					}
					// Runs in both branches, so the viewer's own row is moved to the top even
					// without presence data.
					order(mAdapter.mDataList);
					mAdapter.notifyDataSetChanged();
				}
				ProgressUtil.dismissProgressDialog();
				break;
			// msg.obj is a status string; "0" shows the success text and posts what 1 to drop the
			// row at mPosition, and any other value shows the failure text.
			case 1032:
				String status1 = (String) msg.obj;
				ProgressUtil.dismissProgressDialog();
				if ("0".equals(status1)) {
					showDialog(getString(R.string.groupmember_dialog_text2));
					mHandler.sendEmptyMessage(1);
				} else {
					showDialog(getString(R.string.groupmember_dialog_text1));
				}
				break;
			case 1044:
				String status = (String) msg.obj;
				ProgressUtil.dismissProgressDialog();
				if ("0".equals(status)) {
					showDialog(getString(R.string.groupmember_dialog_text2));
					mHandler.sendEmptyMessage(1);
				} else {
					showDialog(getString(R.string.groupmember_dialog_text1));
				}
				break;
			case 4:
				// Util.getReason must yield a numeric string, or parseInt throws before the dialog
				// is shown.
				String reason = (String) msg.obj;
				String s = Util.getReason(reason);
				int flag = Integer.parseInt(s);
				DialogUtil.showForceQuitDialog(GroupMemberActivity.this, flag);
				break;
			case 1:
				if (mAdapter != null && mAdapter.mDataList != null) {
					// Removes the row recorded by the last delete tap.
					mAdapter.mDataList.remove(mPosition);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 1037:
				// Only events for mGroupId act. Ops 6, 18, 20, 25 and 41 drop the rank to -1 and
				// show the forced-quit dialog if this screen is current. Ops 4, 14 and 23 set rank
				// 0 and close that dialog. Op 10 sets rank 0 and reloads; op 8 sets rank 1 and
				// reloads; ops 11, 7, 5, 37, 38 and 9 only reload.
				GroupEvent groupEvent = (GroupEvent) msg.obj;
				if (groupEvent != null) {
					if ((groupEvent.getSubGroupOp() == 6 || groupEvent.getSubGroupOp() == 18
							|| groupEvent.getSubGroupOp() == 20 || groupEvent.getSubGroupOp() == 25)
							&& groupEvent.getGroupid() == mGroupId) {
						mMembertype=-1;
						if("GroupMemberActivity".equals(Constants.currentPage))
							DialogUtil.showForceQuitGroupDialog(GroupMemberActivity.this, 6, groupEvent.getGroupname());
					}else if(groupEvent.getSubGroupOp()==41&&groupEvent.getGroupid()==mGroupId){
						mMembertype=-1;
						if("GroupMemberActivity".equals(Constants.currentPage))
							DialogUtil.showForceQuitGroupDialog(GroupMemberActivity.this, 41, groupEvent.getGroupname());
					}else if ((groupEvent.getSubGroupOp() ==4 || groupEvent.getSubGroupOp() == 14
							|| groupEvent.getSubGroupOp() == 23) && groupEvent.getGroupid() == mGroupId) {
						mMembertype=0;
						DialogUtil.dismissforceQuitGroupDialog();
					}else if ((groupEvent.getSubGroupOp()==10)&&groupEvent.getGroupid() == mGroupId) {
						mMembertype=0;
						new UpdateUI().setTitleBar(GroupMemberActivity.this,
								R.drawable.titlebar_button_background2,
								getString(R.string.talk_titlebar__button),
								getString(R.string.groupperation_text1),
								null, GroupMemberActivity.this, null);
						mGroupService.getGroupUserList(Constants.currentOrgid, mGroupId, GroupMemberActivity.this);
					}else if ((groupEvent.getSubGroupOp()==8)&& groupEvent.getGroupid() == mGroupId) {
						mMembertype=1;
						// Checks the rows already loaded, before the reload requested next
						// returns.
						if(isManager())
							new UpdateUI().setTitleBar(GroupMemberActivity.this,
									R.drawable.titlebar_button_background2,
									getString(R.string.talk_titlebar__button),
									getString(R.string.groupperation_text1),
									getString(R.string.groupmember_titleright), GroupMemberActivity.this, GroupMemberActivity.this);
						mGroupService.getGroupUserList(Constants.currentOrgid, mGroupId, GroupMemberActivity.this);
					}else if ((groupEvent.getSubGroupOp() == 11
							|| groupEvent.getSubGroupOp() == 7
							|| groupEvent.getSubGroupOp() == 5
							|| groupEvent.getSubGroupOp() == 37
							|| groupEvent.getSubGroupOp() == 38
							|| groupEvent.getSubGroupOp() ==9)
							&& groupEvent.getGroupid() == mGroupId) {
						mGroupService.getGroupUserList(Constants.currentOrgid, mGroupId, GroupMemberActivity.this);
					}
				}
				// Runs after every 1037 event; once the rank is 0 or less, any open edit mode is
				// closed and all delete flags are cleared.
				if(mMembertype<=0&&mAdapter.mDataList.size()>0){
					isEditUI=false;
					for(Map<String, Object> map:mAdapter.mDataList){
						map.put("deleteimg", false);
						map.put("deletebutton", false);
					}
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}

	};

	/**
	 * Takes a String, so it does not replace Activity's showDialog(int). It inflates the shared
	 * login dialog layout, sets the message, and closes the dialog on its button.
	 */
	private void showDialog(String message) {

		View v = getLayoutInflater().inflate(R.layout.login_dialog, null);

		final Dialog dialog = DialogUtil.showDialog(this, v, "");

		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);

		login_dialogmessage.setText(message);

		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void OnClick(int userId, String name,int position, String leftbutton) {
		if (Constants.currentLoginState) {
			// Recorded before the checks, so a refused tap still overwrites the previous index.
			mPosition = position;
			if(Constants.currentUserid.equals(mAdapter.mDataList.get(position).get("id")))
				showDialog(getString(R.string.groupmember_dialog_text3));
			else if(mMembertype>Integer.parseInt(mAdapter.mDataList.get(position).get("membertype").toString())){
			// Unlike the dialog in onCreate, this one is opened without a callback or call id;
			// cases 1032 and 1044 dismiss it.
			ProgressUtil.showProgressDialog(GroupMemberActivity.this,
					getString(R.string.group_dialog_wait));
			if(mGrouptype==-3) {
				mGroupService.deleteGroupmember(Constants.currentOrgid,
						mGroupId, userId + "", this);
			}else if(mGrouptype==-5){
				mDiscussService.deleteDiscumember(Constants.currentOrgid,
						mGroupId, userId + "", this);
			}
			}else {
				showDialog(getString(R.string.groupmember_dialog_text4));
			}
		} else {
			DialogUtil.showDialog(this,
					getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
		}
	}

	@Override
	public void OnClick(int id, ProgressBar progressBar,
			ImageView... imageView) {
		//GroupMemberActivity暂无此方法实现
	}

	@Override
	public void OnClick(String str) {
		//GroupMemberActivity暂无此方法实现
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen and consumes the key; other keys return false, which marks
			// them as not handled here.
			finish();
			return true;
		}
		return false;
	}

	/**
	 * 更新签名
	 */
	private void editSign() {
		// Only the viewer's own row changes; the "sign" column otherwise holds the department name
		// from getData.
		for (Map<String, Object> map : mAdapter.mDataList) {
			if (Constants.currentSign != null && Constants.currentUserid.equals(map.get("id"))) {
				map.put("sign", Constants.currentSign);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode only, so any request that returns 118 refreshes the viewer's
		// sign.
		switch (resultCode) {
			case 118:
				editSign();
				mAdapter.notifyDataSetChanged();
				break;
		}
	}
	/**
	 * 获得在线/离线列表
	 * @param statu Online/Disturb/Leave/Hide/Offline
	 */
	private List<Map<String, Object>> getListByStatu(List<Map<String, Object>> srclist,String statu) {
		// Status is read back from drawable ids. Online needs the default status plus an online
		// avatar or one of the viewer's own avatars; Offline needs the default status plus
		// gravatar2 or gravatar3. The viewer's own row with the default status therefore counts as
		// Online.
		List<Map<String, Object>> tarlist=new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : srclist) {
			int headimg=Integer.parseInt(map.get("headimg").toString());
			int status=Integer.parseInt(map.get("status").toString());
			if("Online".equals(statu)&&status==R.drawable.staff_status_default
					&&(headimg==R.drawable.conversation_gravatar||
					headimg	==R.drawable.conversation_gravatar1||
					headimg==R.drawable.staff_myheadimg1||
					headimg==R.drawable.staff_myheadimg2)) tarlist.add(map);
			else if("Disturb".equals(statu)&&status==R.drawable.staff_status_busy) tarlist.add(map);
			else if("Leave".equals(statu)&&status==R.drawable.staff_status_leave) tarlist.add(map);
			else if("Hide".equals(statu)&&status==R.drawable.staff_status_hide) tarlist.add(map);
			else if("Offline".equals(statu)&&status==R.drawable.staff_status_default
					&&(headimg==R.drawable.conversation_gravatar2||headimg==R.drawable.conversation_gravatar3)) tarlist.add(map);
		}
		return tarlist;
	}
	/**
	 * 获得直属列表
	 * @param isDirectUnder1 直属1/非直属0
	 */
	private List<Map<String, Object>> getListByDirect(List<Map<String, Object>> srclist,String isDirectUnder1) {
		// A row without an "isDirectUnder" key counts as "0"; a present value matches only if it
		// equals the given string.
		List<Map<String, Object>> tarlist=new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : srclist) {
			if((map.get("isDirectUnder")==null&&"0".equals(isDirectUnder1))
					||(map.get("isDirectUnder")!=null&&isDirectUnder1.equals(map.get("isDirectUnder"))))
				tarlist.add(map);
		}
		return tarlist;
	}
	/**
	 * 数组ID按升序排列
	 * @param list
	 */
	private List<Map<String, Object>> orderById(List<Map<String, Object>> list){
		// Bubble sort in place by numeric id, which returns the same list. Example: ids 30, 4, 12
		// become 4, 30, 12 and then 4, 12, 30. With a string compare, "12" would sort before "4".
		int len = list.size();
		for (int i = 0; i < len - 1; i++) {
			for (int j = 0; j < len - 1 - i; j++) {
				Map<String, Object> map1 = list.get(j);
				Map<String, Object> map2 = list.get(j + 1);
				if (Integer.parseInt(map1.get("id").toString()) > Integer.parseInt(map2.get("id").toString())) {
					list.set(j, map2);
					list.set(j + 1, map1);
				}
			}
		}
		return list;
	}
	/**
	 * 自己放第一位
	 * @param dataList
	 */
	private void order( List<Map<String, Object>> dataList){
		// Slot 0 is a placeholder for the viewer's own row. When that row is found, the
		// placeholder is replaced and the adapter gets the new list; when it is not found, the
		// adapter list is left as it was.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(new HashMap<String, Object>());
		Map<String, Object> temp = null;
		for (Map<String, Object> map : dataList) {
			if(Constants.currentUserid.equals(map.get("id"))){
				temp = map;
			}else{
				list.add(map);
			}
		}
		if(temp != null){
			list.set(0, temp);
			mAdapter.mDataList=list;
		}
	}

	/**
	 * 设置终端登录图标
	 * @param staffStates
	 * @param map
	 */
	private void putMobile(List<StaffState> staffStates, Map<String, Object> map) {
		// Uses an isContains type 1 lookup: mobile type 3 shows the Android icon and 2 the iPhone
		// icon. Any other value leaves the row's mobile icon unchanged.
		if("android".equals(isContains(1,staffStates,map.get("id").toString()))){
			map.put("mobile", R.drawable.staff_mobile_android);
		}else if("iphone".equals(isContains(1,staffStates,map.get("id").toString()))){
			map.put("mobile", R.drawable.staff_mobile_iphone);
		}
	}

	/**
	 * 判断好友列表是否存在该成员id
	 * 不存在为离线
	 */
	private String isContains(int type,List<StaffState> staffStates,String userId){
		// Returns the first recognised value among entries whose id matches. A match with an
		// unrecognised state or mobile type lets the loop go on to later entries, and null means
		// nothing matched.
		for (StaffState staffState : staffStates) {
			if(userId.equals(staffState.getId())){
				//循环列表存在此成员时
				if(type==0){//在线状态
					if("Online".equals(staffState.getState())) return "Online";
					else if("Disturb".equals(staffState.getState())) return "Disturb";
					else if("Leave".equals(staffState.getState())) return "Leave";
					else if("Hide".equals(staffState.getState())) return "Hide";
					else if("Offline".equals(staffState.getState())) return "Offline";
				}else if(type==1){//终端登录
					if(staffState.getMobileType() == 3) return "android";
					else if(staffState.getMobileType() == 2) return "iphone";
				}
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Drops references, detaches the adapter and removes this screen from the registry.
		mGroupId = 0;
		isEditUI = false;
		mEmployeeService = null;
		mGroupService = null;
		mPosition = 0;
		if (userids != null) {
			userids.clear();
			userids = null;
		}
		if (mAdapter != null) {
			mAdapter.onDestroy();
			mAdapter = null;
		}
		ActivityManagerUtil.remove("GroupMemberActivity");
		// Once the page name changes, case 1037 no longer treats this screen as current.
		Constants.currentPage = "GroupManagerActivity";
		super.onDestroy();
	}
}
