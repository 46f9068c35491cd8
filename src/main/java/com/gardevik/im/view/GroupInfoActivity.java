/*
 * Shows one group's details, fetched by id, and lets the user join the group or edit its intro and
 * announcement. onCreate registers the activity in ActivityManagerUtil, reuses or creates shared
 * service objects, shows a progress dialog and asks GroupService for the group. Service results
 * reach onCallback and are forwarded as Messages to mHandler, which updates the views. The member
 * type stored in mGroupBean drives the screen: a negative value offers a join button in the title
 * bar, a positive one enables the edit rows, and group events change it as they arrive. Join and
 * edit requests go to GroupAddOrEditActivity, and their results are applied in onActivityResult,
 * while Constants.currentPage is global state set on create and restored on destroy.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.GrouptypeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

/**
 * show detail information of the group and add the group
 */
public class GroupInfoActivity extends Activity implements View.OnClickListener,
		ThreadCallback {

	/**
	 * Service objects shared with other screens through the ActivityManagerUtil registry.
	 */
	private EmployeeService mEmployeeService;
	private GroupService mGroupService;
	private GrouptypeService mGrouptypeService;
	/**
	 * Stays null until the first 1027 result is handled, so group events that arrive earlier are
	 * ignored.
	 */
	private GroupBean mGroupBean;
	private TextView mGroupinfo_headname;
	private TextView mGroupinfo_id;
	private TextView mGroupinfo_founder;
	private TextView mGroupinfo_type;
	private TextView mGroupinfo_intro;
	private TextView mGroupinfo_announcement;
	private ImageView mGroupinfo_introarrowhead;
	private ImageView mGroupinfo_announcementarrowhead;
	/**
	 * Both come from intent extras; a validate type of "3" makes the join button show an authority
	 * dialog instead of opening the join screen.
	 */
	private String mTypeName;
	private String mValidateType;
	// updates the ui with the messages posted by the service callbacks
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted by onCallback after a 1023 logout; Util.getReason extracts the reason from
			// the packet string, and parseInt throws NumberFormatException if that text is not
			// numeric.
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(GroupInfoActivity.this, reason);
				break;
			// the result about get the group detail information
			case 1027:
				// setData fills the views, and then the progress dialog opened in onCreate is
				// closed.
				GroupInfoActivity.this.setData((GroupBean) msg.obj);
				ProgressUtil.dismissProgressDialog();
				break;
			// the result about receive the group refresh event
			case 1037:
				// With no bean loaded there is no group id to compare the event against.
				if (mGroupBean == null)
					break;
				GroupEvent groupEvent = (GroupEvent) msg.obj;
				// force quit group
				if (groupEvent != null
						&& (groupEvent.getSubGroupOp() == 6
								|| groupEvent.getSubGroupOp() == 18
								|| groupEvent.getSubGroupOp() == 20 || groupEvent
								.getSubGroupOp() == 25)
						&& groupEvent.getGroupid() == mGroupBean.getId()) {
					// Sub-operations 6, 18, 20 and 25 on this group set the member type to -1.
					// Both edit rows lose their click listeners, the announcement row is hidden,
					// and the title bar gains the join button.
					mGroupBean.setMemberType(-1);
					// hide the arrowhead
					mGroupinfo_introarrowhead.setVisibility(View.GONE);
					((View) mGroupinfo_introarrowhead.getParent())
							.setOnClickListener(null);
					mGroupinfo_announcementarrowhead.setVisibility(View.GONE);
					((View) mGroupinfo_announcementarrowhead.getParent())
							.setVisibility(View.GONE);
					((View) mGroupinfo_announcementarrowhead.getParent())
							.setOnClickListener(null);
					// The title bar is set again at the end of every 1037 event. The force-quit
					// dialog appears only when GroupManagerActivity is registered and this page is
					// the current one.
					new UpdateUI().setTitleBar(GroupInfoActivity.this,
							R.drawable.titlebar_button_background2,
							getString(R.string.talk_titlebar__button),
							getString(R.string.groupinfo_title),
							getString(R.string.groupsearch_addtext2),
							GroupInfoActivity.this, GroupInfoActivity.this);
					// if current activity is GroupInfoActivity, show the dialog
					if (ActivityManagerUtil
							.getObject("GroupManagerActivity") != null
							&& "GroupInfoActivity"
									.equals(Constants.currentPage))
						DialogUtil.showForceQuitGroupDialog(
								GroupInfoActivity.this, 6,
								groupEvent.getGroupname());
				} else if (groupEvent != null
						&& (groupEvent.getSubGroupOp() == 4
								|| groupEvent.getSubGroupOp() == 14 || groupEvent
								.getSubGroupOp() == 23)
						&& groupEvent.getGroupid() == mGroupBean.getId()) {
					// Sub-operations 4, 14 and 23 set the member type to 0 and show the
					// announcement row again, leaving the arrows unchanged. Any force-quit dialog
					// is dismissed if GroupManagerActivity is registered.
					mGroupBean.setMemberType(0);
					// show the announcement row
					((View) mGroupinfo_announcementarrowhead.getParent())
							.setVisibility(View.VISIBLE);
					if (ActivityManagerUtil
							.getObject("GroupManagerActivity") != null)
						DialogUtil.dismissforceQuitGroupDialog();
				} else if (groupEvent != null
						&& groupEvent.getSubGroupOp() == 8
						&& groupEvent.getGroupid() == mGroupBean.getId()) {
					// Sub-operation 8 sets the member type to 1, which shows both arrows and makes
					// both rows clickable.
					mGroupBean.setMemberType(1);
					// show the arrowhead
					mGroupinfo_introarrowhead.setVisibility(View.VISIBLE);
					((View) mGroupinfo_introarrowhead.getParent())
							.setOnClickListener(GroupInfoActivity.this);
					mGroupinfo_announcementarrowhead.setVisibility(View.VISIBLE);
					((View) mGroupinfo_announcementarrowhead.getParent())
							.setOnClickListener(GroupInfoActivity.this);
				} else if (groupEvent != null
						&& groupEvent.getSubGroupOp() == 10
						&& groupEvent.getGroupid() == mGroupBean.getId()) {
					// Sub-operation 10 sets the type back to 0 and disables both rows, but the
					// announcement row stays visible.
					mGroupBean.setMemberType(0);
					// hide the arrowhead
					mGroupinfo_introarrowhead.setVisibility(View.GONE);
					((View) mGroupinfo_introarrowhead.getParent())
							.setOnClickListener(null);
					mGroupinfo_announcementarrowhead.setVisibility(View.GONE);
					((View) mGroupinfo_announcementarrowhead.getParent())
							.setOnClickListener(null);
				}
				// Runs for every 1037 event once the bean is loaded, even when the event names
				// another group. The right-button text and listener are set only for a negative
				// type, so after sub-operation 6 (type -1) the join button appears, and after 8
				// (type 1) it does not.
				new UpdateUI().setTitleBar(
						GroupInfoActivity.this,
						R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button),
						getString(R.string.groupinfo_title),
						mGroupBean.getMemberType() >= 0 ? null
								: getString(R.string.groupsearch_addtext2),
						GroupInfoActivity.this,
						mGroupBean.getMemberType() >= 0 ? null
								: GroupInfoActivity.this);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; calling them in
		// the other order throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.groupinfo);

		// The handler reads this value to decide whether to show the force-quit dialog.
		Constants.currentPage = "GroupInfoActivity";
		ActivityManagerUtil.putObject("GroupInfoActivity", this);
		// initialize the objects and arguments
		mGroupService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		// Reuses the service another screen registered; if none is registered, it creates one and
		// registers it for later screens.
		if (mGroupService == null) {
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService",
					mGroupService);
		}
		mGrouptypeService = (GrouptypeService) ActivityManagerUtil
				.getObject("GrouptypeService");
		if (mGrouptypeService == null) {
			mGrouptypeService = new GrouptypeService(this);
			ActivityManagerUtil.putObject("GrouptypeService",
					mGrouptypeService);
		}
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService",
					mEmployeeService);
		}
		mValidateType = getIntent().getStringExtra("validateType");
		mTypeName = getIntent().getStringExtra("typeName");

		mGroupinfo_headname = ((TextView) findViewById(R.id.groupinfo_headname));
		mGroupinfo_id = ((TextView) findViewById(R.id.groupinfo_id));
		mGroupinfo_founder = ((TextView) findViewById(R.id.groupinfo_founder));
		mGroupinfo_type = ((TextView) findViewById(R.id.groupinfo_type));
		// Shows the type name from the intent at once; setData replaces it only when the loaded
		// bean has a non-null type name.
		if (mTypeName != null)
			mGroupinfo_type.setText(mTypeName);
		mGroupinfo_intro = ((TextView) findViewById(R.id.groupinfo_intro));
		mGroupinfo_announcement = ((TextView) findViewById(R.id.groupinfo_announcement));
		mGroupinfo_introarrowhead = ((ImageView) findViewById(R.id.groupinfo_introarrowhead));
		mGroupinfo_announcementarrowhead = ((ImageView) findViewById(R.id.groupinfo_announcementarrowhead));
		// get the group detail information
		ProgressUtil.showProgressDialog(this,
				getString(R.string.group_dialog_wait), this,
				1040);
		// Sends the current org id and the "id" extra (default 0); the answer comes back through
		// onCallback as 1027.
		mGroupService.getGroupInfo(Constants.currentOrgid, getIntent()
				.getIntExtra("id", 0), this);
		// The first title bar has no right button, because membership is not known yet.
		new UpdateUI().setTitleBar(this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.groupinfo_title), null, this, null);
	}

	// show the grouupinfo
	private void setData(GroupBean groupBean) {
		// The button text is set only when the name is non-null and the type is negative, but the
		// listener depends only on the type. For example, a null name with type -1 gives no text
		// but still attaches this listener.
		new UpdateUI().setTitleBar(
				this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.groupinfo_title),
				groupBean.getName() != null ? (groupBean.getMemberType() >= 0 ? null
						: getString(R.string.groupsearch_addtext2))
						: null, this,
				groupBean.getMemberType() >= 0 ? null : this);
		// Stored before the views are filled, so the handler and onClick can work with it.
		mGroupBean = groupBean;
		// The field is null once onDestroy has run, so a result that arrives late stores the bean
		// but skips the view updates.
		if (mGroupinfo_headname != null) {
			mGroupinfo_headname.setText(groupBean.getName());
			mGroupinfo_id.setText(groupBean.getId() + "");
			mGroupinfo_founder.setText(groupBean.getFounderName());
			if (groupBean.getTypeName() != null) {
				mGroupinfo_type.setText(groupBean.getTypeName());
			}
			mGroupinfo_intro.setText(groupBean.getIntro());
			mGroupinfo_announcement.setText(groupBean.getAnnouncement());
			// Only a positive type enables the two edit rows; for 0 or -1 the arrows and listeners
			// are left as they were.
			if (groupBean.getMemberType() > 0) {
				mGroupinfo_introarrowhead.setVisibility(View.VISIBLE);
				((View) mGroupinfo_introarrowhead.getParent())
						.setOnClickListener(GroupInfoActivity.this);
				mGroupinfo_announcementarrowhead.setVisibility(View.VISIBLE);
				((View) mGroupinfo_announcementarrowhead.getParent())
						.setOnClickListener(GroupInfoActivity.this);
			}
			// Only -1 hides the announcement row; every other type shows it.
			if (groupBean.getMemberType() == -1) {
				((View) mGroupinfo_announcementarrowhead.getParent())
						.setVisibility(View.GONE);
			} else
				((View) mGroupinfo_announcementarrowhead.getParent())
						.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here: it finishes the screen and reports the event as
		// consumed.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		}
		return result;
	}

	@Override
	public void onCallback(Object packet, boolean flag, int callid) {
		if (mHandler != null) {
			// Looked up on every callback, but used only in the 1023 case.
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msg;
			switch (callid) {
			// The 1027 and 1037 packets are passed to the handler unchanged, and the handler does
			// the UI work.
			case 1027:
				msg = new Message();
				msg.what = 1027;
				msg.obj = packet;
				mHandler.sendMessage(msg);
				break;
			case 1037:
				msg = new Message();
				msg.what = 1037;
				msg.obj = packet;
				mHandler.sendMessage(msg);
				break;
			case 1023:
				// On 1023 the app stops network requests, logs out, closes the client, deletes the
				// auto-login data and unregisters MainTabActivity. It then posts what=4 with the
				// packet so the handler can show the force-quit dialog.
				mainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msg = new Message();
				msg.what = 4;
				msg.obj = packet;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// go back
		case R.id.left_button:
			GroupInfoActivity.this.finish();
			break;
		// request to join the group
		case R.id.right_button:
			Intent intent = new Intent();
			// All three actions need Constants.currentLoginState; without it, a network-error
			// dialog is shown.
			if (Constants.currentLoginState) {
				if ("3".equals(mValidateType))
					DialogUtil.showAuthorityDialog(this,
							getString(R.string.groupsearch_dialog_text5));
				else {
					// The bean's intro is overwritten with its type name before the bean is passed
					// as "groupBean" with type "addgroup".
					mGroupBean.setIntro(mGroupBean.getTypeName());
					intent.putExtra("type", "addgroup");
					intent.putExtra("groupBean", mGroupBean);
					intent.setClass(GroupInfoActivity.this,
							GroupAddOrEditActivity.class);
					// Request code 1002; onActivityResult branches on the result code 1002, not on
					// this code.
					startActivityForResult(intent, 1002);
				}
			} else {
				DialogUtil.showDialog(GroupInfoActivity.this,
						getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}
			break;
		// modify the introduction of the group
		case R.id.groupinfo_introlayout:
			// This row is clickable only after setData or sub-operation 8 has attached the
			// listener.
			if (Constants.currentLoginState) {
				intent = new Intent();
				intent.putExtra("type", "editintro");
				intent.putExtra("groupBean", mGroupBean);
				intent.setClass(GroupInfoActivity.this,
						GroupAddOrEditActivity.class);
				startActivityForResult(intent, 1002);
			} else {
				DialogUtil.showDialog(GroupInfoActivity.this,
						getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}
			break;
		// modify the announcement of the group
		case R.id.groupinfo_announcementlayout:
			if (Constants.currentLoginState) {
				intent = new Intent();
				intent.putExtra("type", "editannouncement");
				intent.putExtra("groupBean", mGroupBean);
				intent.setClass(GroupInfoActivity.this,
						GroupAddOrEditActivity.class);
				startActivityForResult(intent, 1002);
			} else {
				DialogUtil.showDialog(GroupInfoActivity.this,
						getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 1002:
			// The extra "text" holds the edited text, and "groupid" is nonzero only for a
			// completed join; the extra "type" selects which branch runs.
			if (data != null) {
				String type = data.getStringExtra("type");
				String id = data.getStringExtra("text");
				int groupid = data.getIntExtra("groupid", 0);
				// The view and the bean are both updated, so the next edit screen starts from the
				// new text.
				if (id != null && type != null && type.equals("editintro")) {
					mGroupinfo_intro.setText(id);
					mGroupBean.setIntro(id);
				} else if (id != null && type != null
						&& type.equals("editannouncement")) {
					mGroupinfo_announcement.setText(id);
					mGroupBean.setAnnouncement(id);
				} else if (groupid != 0 && type != null
						&& type.equals("addgroup")) {
					// A completed join sets the type to 0 and shows the announcement row. The
					// title bar is rebuilt, and because 0 >= 0 it no longer has a join button.
					mGroupBean.setMemberType(0);
					// show the announcement row
					((View) mGroupinfo_announcement.getParent())
							.setVisibility(View.VISIBLE);
					new UpdateUI()
							.setTitleBar(
									this,
									R.drawable.titlebar_button_background2,
									getString(R.string.talk_titlebar__button),
									getString(R.string.groupinfo_title),
									mGroupBean.getName() != null ? (mGroupBean
											.getMemberType() >= 0 ? null
											: getString(R.string.groupsearch_addtext2))
											: null, this,
									mGroupBean.getMemberType() >= 0 ? null
											: this);
					// If the search screen is registered, groupid is appended to its comma-joined
					// mIds, so "12,15" with groupid 40 becomes "12,15,40". The screen's list is
					// then refreshed and its adapter notified.
					GroupSearchActivity activity = (GroupSearchActivity) ActivityManagerUtil
							.getObject("GroupSearchActivity");
					if (activity != null) {
						activity.mIds = new StringBuilder()
								.append(activity.mIds).append(",")
								.append(groupid).toString();
						activity.refreshList(groupid, 4);
						activity.mAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters this screen and sets currentPage back to GroupManagerActivity if that is
		// registered, otherwise to GroupSearchActivity; if neither is registered, the value is
		// left unchanged.
		ActivityManagerUtil.remove("GroupInfoActivity");
		if (ActivityManagerUtil.getObject("GroupManagerActivity") != null)
			Constants.currentPage = "GroupManagerActivity";
		else if (ActivityManagerUtil
				.getObject("GroupSearchActivity") != null)
			Constants.currentPage = "GroupSearchActivity";
		// Drops the references to the services, views and bean; setData's check of
		// mGroupinfo_headname relies on this clearing.
		mEmployeeService = null;
		mGroupService = null;
		mGroupinfo_headname = null;
		mGroupinfo_id = null;
		mGroupinfo_founder = null;
		mGroupinfo_type = null;
		mGroupinfo_intro = null;
		mGroupinfo_announcement = null;
		mGroupinfo_introarrowhead = null;
		mGroupinfo_announcementarrowhead = null;
		mGroupBean = null;
		super.onDestroy();
	}
}
