/*
 * Shows the management screen for one group or discussion group, chosen by the grouptype extra (-3
 * for a group, -5 for a discussion group), and shapes its rows by the member type passed in.
 * onCreate reads the intent extras, reuses or creates the shared services through
 * ActivityManagerUtil, and wires the rows. Clicks either open other screens or, for the exit row,
 * go through showExitGroupConfirm to a service request. Service replies reach onCallback and are
 * reposted as Messages to mHandler, which updates views, the shared name maps and other open
 * screens. Each reply that calls showDialog ends in a button that closes related screens and feeds
 * a synthetic group event back through onCallback().
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.im.view.R;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.service.DiscussService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.widget.SlidingWidget;
import com.gardevik.im.widget.SlidingWidget.OnSelectedChangeListener;

import java.util.Map;

/**
 * Acts as the click listener for every row and the title bar button, and as the ThreadCallback
 * passed to each service request it makes.
 */
public class GroupManagerActivity extends Activity implements OnClickListener,ThreadCallback{
	
	/**
	 * Visibility and background of these rows depend on mMembertype, and group events handled in
	 * mHandler change them again later.
	 */
	private LinearLayout mGroupmanager_info,mGroupmanager_lookmember,mGroupmanager_invitemember,mGroupmanager_approval;
	private SlidingWidget mGroupmanager_receivermsg;
	private TextView mGroupmanager_exit,mGroupmanager_infotext1,mGroupmanager_infotext2;
	private View mGroupmanager_lookline;
	
	/**
	 * mGroupId and mGrouptype come from the intent and stay fixed; mMembertype and mGroupName are
	 * rewritten by group events and by the rename result, so later clicks use the updated values.
	 */
	private int mGroupId,mMembertype,mGrouptype;
	private String mGroupName;
	
	/**
	 * Services are shared with other screens through ActivityManagerUtil; onDestroy clears two of
	 * these fields, and mHandler checks mGroupService for null before reloading lists.
	 */
	private GroupService mGroupService;
	private DiscussService mDiscussService;
	private EmployeeService mEmployeeService;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, otherwise the
		// framework throws; UpdateUI then fills the title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.groupmanager);
		// currentPage is read by mHandler to decide whether a forced-quit dialog may be shown, and
		// onDestroy hands it back to the screen underneath.
		Constants.currentPage = "GroupManagerActivity";
		ActivityManagerUtil.putObject("GroupManagerActivity", this);
		
		// Missing extras default to 0; a grouptype of 0 matches neither -3 nor -5, which leaves
		// the title empty.
		mGroupId = getIntent().getIntExtra("id", 0);
		mMembertype = getIntent().getIntExtra("membertype", 0);
		mGroupName = getIntent().getStringExtra("name");
		mGrouptype = getIntent().getIntExtra("grouptype",0);
		String title = "";
		if(mGrouptype == -3){
			title = getString(R.string.groupinformation);
		}else if(mGrouptype == -5){
			title = getString(R.string.discumanager_title);
		}
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), title, null, this,null);
		
		// Each service is looked up by key first so the same instance is shared with other
		// screens; only the first screen that needs one creates and registers it.
		mGroupService = (GroupService)ActivityManagerUtil.getObject("GroupService");
		if(mGroupService == null){
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService", mGroupService);
		}
		mDiscussService = (DiscussService)ActivityManagerUtil.getObject("DiscussService");
		if(mDiscussService == null){
			mDiscussService = new DiscussService(this);
			ActivityManagerUtil.putObject("DiscussService", mDiscussService);
		}
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		
		mGroupmanager_info = (LinearLayout)findViewById(R.id.groupmanager_info);
		mGroupmanager_info.setOnClickListener(this);
		mGroupmanager_lookmember = (LinearLayout)findViewById(R.id.groupmanager_lookmember);
		mGroupmanager_lookmember.setOnClickListener(this);
		mGroupmanager_invitemember = (LinearLayout)findViewById(R.id.groupmanager_invitemember);
		mGroupmanager_invitemember.setOnClickListener(this);
		mGroupmanager_receivermsg = (SlidingWidget)findViewById(R.id.groupmanager_receivermsg);
		// Toggle for receiving messages: sel true sends config value 1 and false sends 4, then the
		// choice is stored locally per user and group and the list icons are refreshed. The
		// starting position comes from the same preference key and defaults to true.
		mGroupmanager_receivermsg.setOnSelectedChangeListener(new OnSelectedChangeListener() {
			@Override
			public void onSelected(boolean sel) {
				mGroupService.setGroupMsgCfg(Constants.currentOrgid, mGroupId, sel ? 1 : 4, GroupManagerActivity.this);
				if(mGrouptype == -3){//组
					saveState("receivergroupmsg", sel);
				}else if(mGrouptype == -5){//讨论组
					saveState("receiverdiscumsg", sel);
				}
				replaceStatus(sel);
			}
		}, getState(mGrouptype == -3 ? "receivergroupmsg" : "receiverdiscumsg"));
		
		mGroupmanager_approval = (LinearLayout)findViewById(R.id.groupmanager_approval);
		mGroupmanager_approval.setOnClickListener(this);
		// The talk history row only needs a listener, so it is kept in a local variable.
		LinearLayout mGroupmanager_talkhistory = (LinearLayout)findViewById(R.id.groupmanager_talkhistory);
		mGroupmanager_talkhistory.setOnClickListener(this);
		mGroupmanager_exit = (TextView)findViewById(R.id.groupmanager_exit);
		mGroupmanager_exit.setOnClickListener(this);
		
		mGroupmanager_lookline = findViewById(R.id.groupmanager_lookline);
		// Member type decides the layout. Values above 0 show the separator and invite row, with
		// the exit text chosen for 1 or 2. For 0, only the member row background and exit text are
		// set, and the other rows keep their layout defaults. Any negative value hides the member,
		// invite, approval, message-setting and exit rows.
		if(mMembertype > 0){//群主 or 管理员
			mGroupmanager_lookline.setVisibility(View.VISIBLE);
			mGroupmanager_lookmember.setBackgroundResource(R.drawable.groupinfo_item_bg1);
			mGroupmanager_invitemember.setVisibility(View.VISIBLE);
			mGroupmanager_invitemember.setBackgroundResource(R.drawable.groupinfo_item_bg3);
			if(mMembertype == 1){//管理员显示退出按钮
				mGroupmanager_exit.setText(getString(R.string.groupmanager_text4));
			}else if(mMembertype == 2){
				mGroupmanager_exit.setText(getString(R.string.groupmanager_text6));
			}
		}else if(mMembertype == 0){
			mGroupmanager_lookmember.setBackgroundResource(R.drawable.personaldata_signature_bg);
			mGroupmanager_exit.setText(getString(R.string.groupmanager_text4));
		}else{
			mGroupmanager_lookline.setVisibility(View.GONE);
			mGroupmanager_lookmember.setBackgroundResource(R.drawable.personaldata_signature_bg);
			mGroupmanager_invitemember.setVisibility(View.GONE);
			mGroupmanager_approval.setVisibility(View.GONE);
			mGroupmanager_lookmember.setVisibility(View.GONE);
			((View)(mGroupmanager_lookmember.getParent())).setVisibility(View.GONE);
			((View)(mGroupmanager_receivermsg.getParent())).setVisibility(View.GONE);
			mGroupmanager_exit.setVisibility(View.GONE);
		}
		// Discussion groups reuse the same layout with relabelled rows, show their name in
		// infotext2 and hide approval; this runs after the member-type branch, so its exit text
		// replaces the one set there.
		if(mGrouptype == -5){//讨论组
    		// These two views are looked up only for discussion groups; for groups the fields stay
    		// null, which is why the rename event in mHandler checks infotext2 before use.
    		mGroupmanager_infotext1 = (TextView)findViewById(R.id.groupmanager_infotext1);
    		mGroupmanager_infotext2 = (TextView)findViewById(R.id.groupmanager_infotext2);
    		mGroupmanager_infotext1.setText(getString(R.string.discueditname_text1));
    		mGroupmanager_infotext2.setText(mGroupName);
    		TextView mGroupmanager_lookmembertext = (TextView)findViewById(R.id.groupmanager_lookmembertext);
    		mGroupmanager_lookmembertext.setText(getString(R.string.discumanager_text2));
    		TextView mGroupmanager_invitemembertext = (TextView)findViewById(R.id.groupmanager_invitemembertext);
    		mGroupmanager_invitemembertext.setText(getString(R.string.discumanager_text3));
    		TextView mGroupmanager_receivermsgtext = (TextView)findViewById(R.id.groupmanager_receivermsgtext);
    		mGroupmanager_receivermsgtext.setText(getString(R.string.discumanager_text4));
    		mGroupmanager_exit.setText(getString(R.string.discumanager_text6));
    		
    		mGroupmanager_approval.setVisibility(View.GONE);
		}
	}
	
	//替换状态列表
	private void replaceStatus(boolean sel){
		// Patches the cached rows of an open GroupListActivity in place. The row whose id matches
		// gets the default icon when messages are received and the disturb icon otherwise, then
		// message 1 asks that screen to redraw. The conversation screen only gets message 1.
		// Screens not registered in ActivityManagerUtil are skipped.
		GroupListActivity groupListActivity = (GroupListActivity)ActivityManagerUtil.getObject("GroupListActivity");
		if(groupListActivity != null){
			for (Map<String, Object> map : groupListActivity.mAdapter.mDataList) {
				// Each row must carry an id whose string form parses as an int.
				int id = Integer.parseInt(map.get("id").toString());
				if(id == mGroupId){
					map.put("status", sel ? R.drawable.staff_status_default : R.drawable.grouplist_status_disturb);
				}
			}
			groupListActivity.mHandler.sendEmptyMessage(1);
		}
		ConversationActivity conversationActivity = (ConversationActivity)ActivityManagerUtil.getObject("ConversationActivity");
		if(conversationActivity != null){
			conversationActivity.mHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Back sets result 118 like the title bar button, so the caller sees the same code either way;
	 * other keys return false and are not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(118);
			finish();
			flag = true;
		}
		return flag;
	}

	/**
	 * Only packs obj and reqId into a Message for mHandler. The exception is reqId 1023, which
	 * first logs out, closes the client, clears auto-login and unregisters MainTabActivity, then
	 * posts what 4. Any other reqId is dropped.
	 */
	public void onCallback(Object obj, boolean reqOk, int reqId) {
		if (mHandler != null) {
			MainTabActivity mainTab = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			// A fresh Message per call; reqIds 1034 to 1045 keep their value as what, so the
			// handler switches on the same numbers.
			Message msg = new Message();
			switch (reqId) {
				case 1023:
					mainTab.mNetRequest = false;
					mEmployeeService.logout();
					mEmployeeService.clientClose();
					mEmployeeService.deleteAutoLogin(this);
					ActivityManagerUtil.remove("MainTabActivity");
					msg.what = 4;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case 1034:
					msg.what = 1034;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case 1035:
					msg.what = 1035;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case 1036:
					msg.what = 1036;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case 1037:
					msg.what = 1037;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
				case 1045:
					msg.what = 1045;
					msg.obj = obj;
					mHandler.sendMessage(msg);
					break;
			}
		}
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * its cases may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 4:
					String xmlStr = (String) msg.obj;
					// The reason is read out of the XML payload and has to parse as an int.
					int reason = Integer.parseInt(Util.getReason(xmlStr));
					DialogUtil.showForceQuitDialog(GroupManagerActivity.this, reason);
					break;
				case 1034:
					String result = (String) msg.obj;
					// A result of "0" counts as success, and a null result falls into the failure
					// branches. Success removes the id from Constants.groupNames and reloads the
					// group list before showing a dialog; failure only shows one. Member type 2
					// gets text3 or text4, every other type text1 or text2.
					if("0".equals(result) && mMembertype != 2){
						removeGroupById();
						if(mGroupService != null){
							mGroupService.getGroupList(Constants.currentOrgid, GroupManagerActivity.this);
						}
						showDialog(getString(R.string.groupmanager_dialog_text1));
					}else if(!"0".equals(result) && mMembertype != 2){
						showDialog(getString(R.string.groupmanager_dialog_text2));
					}else if("0".equals(result) && mMembertype == 2){
						removeGroupById();
						if(mGroupService != null){
							mGroupService.getGroupList(Constants.currentOrgid, GroupManagerActivity.this);
						}
						showDialog(getString(R.string.groupmanager_dialog_text3));
					}else if(!"0".equals(result) && mMembertype == 2){
						showDialog(getString(R.string.groupmanager_dialog_text4));
					}
					// The progress dialog opened by the confirm button is closed after the outcome
					// dialog is shown, on success and failure alike.
					ProgressUtil.dismissProgressDialog();
					break;
				// Shows only the text3 or text4 outcome, without touching cached names or lists.
				case 1035:
					result = (String) msg.obj;
					if("0".equals(result)){
						showDialog(getString(R.string.groupmanager_dialog_text3));
					}else{
						showDialog(getString(R.string.groupmanager_dialog_text4));
					}
					ProgressUtil.dismissProgressDialog();
					break;
				// On success, reloads the group or the discussion list, chosen by mGrouptype, and
				// shows nothing; both services must still be set.
				case 1036:
					result = (String) msg.obj;
					if("0".equals(result)){
						if(mGroupService != null && mDiscussService != null){
							if(mGrouptype == -3){
								mGroupService.getGroupList(Constants.currentOrgid, GroupManagerActivity.this);
							}else if(mGrouptype == -5){
								mDiscussService.getDiscuList(Constants.currentOrgid, GroupManagerActivity.this);
							}
						}
					}
					break;
				case 1037:
					// The op code decides the change, and only events whose groupid equals
					// mGroupId affect this screen. For example, op 8 for this group sets
					// mMembertype to 1, while op 10 sets it to 0 and hides approval.
					GroupEvent bean = (GroupEvent)msg.obj;
					if(bean != null){
						// These five ops put the screen into the removed state: mMembertype
						// becomes -1, and the approval, member, message-setting and exit rows are
						// hidden.
						if(bean.getSubGroupOp() == 6 || 
								bean.getSubGroupOp() == 41 || 
								bean.getSubGroupOp() == 18 || 
								bean.getSubGroupOp() == 20 || 
								bean.getSubGroupOp() == 25){
							if(bean.getGroupid() == mGroupId){
								mMembertype = -1;
								mGroupmanager_approval.setVisibility(View.GONE);
								mGroupmanager_lookmember.setVisibility(View.GONE);
								((View)(mGroupmanager_lookmember.getParent())).setVisibility(View.GONE);
								((View)(mGroupmanager_receivermsg.getParent())).setVisibility(View.GONE);
								mGroupmanager_exit.setVisibility(View.GONE);
								if(bean.getSubGroupOp() == 41 || bean.getSubGroupOp() == 40){
									mGroupmanager_info.setVisibility(View.GONE);
								}
								// The dialog is shown only while this screen is the current page;
								// it receives 6 for op 6 and 41 for every other op of this branch.
								if("GroupManagerActivity".equals(Constants.currentPage)){
									DialogUtil.showForceQuitGroupDialog(GroupManagerActivity.this, bean.getSubGroupOp() == 6 ? 6 : 41, bean.getGroupname());
								}
							}
						}else if(bean.getSubGroupOp() == 40){
							if(bean.getGroupid() == mGroupId){
								mMembertype = -1;
							}
						}else if(bean.getSubGroupOp() == 4 || bean.getSubGroupOp() == 14 || bean.getSubGroupOp() == 23){
							if(bean.getGroupid() == mGroupId){
								mMembertype = 0;
								mGroupmanager_approval.setVisibility(View.GONE);
								mGroupmanager_lookmember.setVisibility(View.VISIBLE);
								((View)(mGroupmanager_lookmember.getParent())).setVisibility(View.VISIBLE);
								((View)(mGroupmanager_receivermsg.getParent())).setVisibility(View.VISIBLE);
								mGroupmanager_exit.setVisibility(View.VISIBLE);
								mGroupmanager_exit.setText(getString(R.string.groupmanager_text4));
								mGroupmanager_exit.setOnClickListener(GroupManagerActivity.this);
								DialogUtil.dismissforceQuitGroupDialog();
							}
						}else if(bean.getSubGroupOp() == 10){
							if(bean.getGroupid() == mGroupId){
								mMembertype = 0;
								mGroupmanager_approval.setVisibility(View.GONE);
								mGroupmanager_lookmember.setVisibility(View.VISIBLE);
								((View)(mGroupmanager_lookmember.getParent())).setVisibility(View.VISIBLE);
								((View)(mGroupmanager_receivermsg.getParent())).setVisibility(View.VISIBLE);
								mGroupmanager_exit.setVisibility(View.VISIBLE);
								mGroupmanager_exit.setText(getString(R.string.groupmanager_text4));
								mGroupmanager_exit.setOnClickListener(GroupManagerActivity.this);
							}
						}else if(bean.getSubGroupOp() == 8){
							if(bean.getGroupid() == mGroupId){
								mMembertype = 1;
								mGroupmanager_lookmember.setVisibility(View.VISIBLE);
								((View)(mGroupmanager_lookmember.getParent())).setVisibility(View.VISIBLE);
								((View)(mGroupmanager_receivermsg.getParent())).setVisibility(View.VISIBLE);
								mGroupmanager_exit.setVisibility(View.VISIBLE);
								mGroupmanager_exit.setText(getString(R.string.groupmanager_text4));
								mGroupmanager_exit.setOnClickListener(GroupManagerActivity.this);
							}
						}else if(bean.getSubGroupOp() == 39){//修改组名
							if(bean.getGroupid() == mGroupId){
								mGroupName = bean.getGroupname();
								// For groups, infotext2 was never looked up, so only mGroupName
								// changes.
								if(mGroupmanager_infotext2 != null){
									mGroupmanager_infotext2.setText(mGroupName);
								}
							}
						}
					}
					break;
				// Handles discussion-group replies the same way case 1034 does for ordinary
				// members, but success removes the id from Constants.discuNames and reloads the
				// discussion list.
				case 1045:
					result = (String) msg.obj;
					if("0".equals(result)){
						removeDiscuById();
						mDiscussService.getDiscuList(Constants.currentOrgid, GroupManagerActivity.this);
						showDialog(getString(R.string.groupmanager_dialog_text1));
					}else if(!"0".equals(result)){
						showDialog(getString(R.string.groupmanager_dialog_text2));
					}
					ProgressUtil.dismissProgressDialog();
					break;
			}
		}
	};
	/**
	 * Non-cancelable one-button dialog. The button closes an open TalkActivity (first stopping its
	 * transfers and setting result 118), finishes GroupListActivity and this screen, then sends
	 * the synthetic group event. The same closing steps run whichever message is shown, failure
	 * texts included.
	 */
	private void showDialog(String message) {
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater().inflate(R.layout.login_dialog, null), "");
		dialog.setCancelable(false);
		TextView textView = (TextView)dialog.findViewById(R.id.login_dialogmessage);
		textView.setText(message);
		Button button = (Button)dialog.findViewById(R.id.login_dialogbutton);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
				if(talkActivity != null){
					DialogUtil.dismissPopupWindow();
					DialogUtil.cancelToast();
					talkActivity.stopUploadAndDownloadServer();
					talkActivity.setResult(118);
					talkActivity.finish();
				}
				GroupListActivity groupListActivity = (GroupListActivity)ActivityManagerUtil.getObject("GroupListActivity");
				if(groupListActivity != null){
					groupListActivity.finish();
				}
				GroupManagerActivity.this.finish();
				// finish only schedules destruction, so mGroupService is still set when this runs.
				onCallback();
			}
		});
	}
	
	/**
	 * membertype is captured when the dialog opens, so the confirm button uses that value. For
	 * groups, 2 gets the dissolve text and the dissolutionGroup request, and every other value
	 * gets the exit ones; discussion groups always use exitDiscu.
	 */
	private void showExitGroupConfirm(final int membertype) {
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater().inflate(R.layout.logout_confirm, null), "");
		Button okButton = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		TextView message = (TextView) dialog.findViewById(R.id.loginconfirm_msg);
		if(mGrouptype == -3){//组
			if(membertype == 2){
				message.setText(getString(R.string.groupmanager_text9));
			}else{
				message.setText(getString(R.string.groupmanager_text8));
			}
		}else if(mGrouptype == -5){//讨论组
			message.setText(getString(R.string.discumanager_text5));
		}
		okButton.setText(getString(R.string.login_dialogbutton));
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The progress dialog stays up until mHandler handles the reply; cases 1034, 1035
				// and 1045 dismiss it.
				ProgressUtil.showProgressDialog(GroupManagerActivity.this,getString(R.string.group_dialog_wait));
				if(mGrouptype == -3){//组
					if(membertype == 2){
						mGroupService.dissolutionGroup(Constants.currentOrgid, mGroupId, GroupManagerActivity.this);
					}else{
						mGroupService.exitGroup(Constants.currentOrgid, mGroupId, GroupManagerActivity.this);
					}
				}else if(mGrouptype == -5){//讨论组
					mDiscussService.exitDiscu(Constants.currentOrgid, mGroupId, GroupManagerActivity.this);
				}
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.loginconfirm_cancel);
		cancelButton.setText(getString(R.string.login_cancel));
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	//解散组或者离开组之后把回调通知到群聊界面 回调的参数跟显示界面完全匹配
	private void onCallback(){
		// Builds a one-item OnGroupMsg XML string with this group's id and name and userid -2,
		// ending with the [-&-] marker. It then feeds the string to GroupService.onCallback as
		// reqId 1037, the same path real group events take. subtype and subGroupOp are 6 and 16
		// for a group, and 40 and 40 for a discussion group.
		StringBuilder responseMsg = new StringBuilder();
		responseMsg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		responseMsg.append("<OnGroupMsg>");
		responseMsg.append("<item platid=\"").append(Constants.currentOrgid).append("\" ");
		responseMsg.append("groupid=\"").append(mGroupId).append("\" ");
		responseMsg.append("groupname=\"").append(mGroupName).append("\" ");
		responseMsg.append("subtype=\"").append(mGrouptype == -3 ? 6 : 40).append("\" ");
		responseMsg.append("subGroupOp=\"").append(mGrouptype == -3 ? 16 : 40).append("\" ");
		responseMsg.append("userid=\"").append(-2).append("\" ");
		responseMsg.append("/>");
		responseMsg.append("</OnGroupMsg>[-&-] ");
		mGroupService.onCallback(responseMsg.toString(), true, 1037);
	}
	private void removeGroupById(){
		// Passing an Integer selects remove(Object), so the entry for this id is removed, not an
		// element at position mGroupId.
		Constants.groupNames.remove(Integer.valueOf(mGroupId));
	}
	private void removeDiscuById(){
		Constants.discuNames.remove(Integer.valueOf(mGroupId));
	}

	/**
	 * Info, member, invite and exit rows first check Constants.currentLoginState and show a
	 * network error dialog when it is false; approval and talk history open without that check.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				setResult(118);
				finish();
				break;
			case R.id.groupmanager_info:
				// Groups open the info screen by id. Discussion groups open the editor to rename
				// and expect result code 1002 with type editdiscuname in onActivityResult.
				Intent i = new Intent();
				if (Constants.currentLoginState) {
					if(mGrouptype == -3){//组
						i.putExtra("id", mGroupId);
				    	i.setClass(this, GroupInfoActivity.class);
				    	startActivity(i);
					}else if(mGrouptype == -5){//讨论组
						i.putExtra("type", "editdiscuname");
						GroupBean groupBean = new GroupBean();
						groupBean.setId(mGroupId);
						groupBean.setName(mGroupName);
						i.putExtra("groupBean", groupBean);
						i.setClass(this, GroupAddOrEditActivity.class);
						startActivityForResult(i, 0);
					}
				} else {
					DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
				}
				break;
			case R.id.groupmanager_lookmember:
				if (Constants.currentLoginState) {
					i = new Intent();
					i.putExtra("id", mGroupId);
					// Passes the current mMembertype, which group events may have changed since
					// onCreate.
					i.putExtra("membertype", mMembertype);
					i.putExtra("grouptype", mGrouptype);
					i.setClass(GroupManagerActivity.this, GroupMemberActivity.class);
					startActivity(i);
				} else {
					DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
				}
				break;
			case R.id.groupmanager_invitemember:
				if (Constants.currentLoginState) {
					i = new Intent();
					i.putExtra("type", "invitemember");
					i.putExtra("id", mGroupId);
					i.putExtra("grouptype", mGrouptype);
					i.setClass(GroupManagerActivity.this, GroupSearchActivity.class);
					startActivity(i);
				} else {
					DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
				}
				break;
			case R.id.groupmanager_approval:
				i = new Intent();
				i.putExtra("id",mGroupId);
				i.setClass(GroupManagerActivity.this, GroupApprovalActivity.class);
				startActivity(i);
				break;
			case R.id.groupmanager_talkhistory:
				i = new Intent();
				i.setClass(this, TalkHistoryActivity.class);
				i.putExtra("name", mGroupName);
				i.putExtra("employee_id", mGroupId);
				// TalkService is taken from the registry and used directly, so it must have been
				// registered before this row is tapped.
				TalkService talkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
				i.putExtra("conversation_id", talkService.getConversationByEmployee(mGroupId, mGrouptype));
				i.putExtra("grouptype", mGrouptype);
				i.putExtra("membertype", mMembertype);
				startActivityForResult(i, 4);
				break;
			case R.id.groupmanager_exit:
				if(Constants.currentLoginState){
					// Uses the current member type, so a role change from an event alters which
					// confirmation and request follow.
					showExitGroupConfirm(mMembertype);
				}else{
					DialogUtil.showDialog(this,getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
				}
				break;
		}
	}
	
	//保存
    private void saveState(String type, boolean state){
    	// Keys combine type, user id and group id, for example receivergroupmsg_12_305, so each
    	// user's choice per group is kept apart in the private "im" preferences; commit writes
    	// synchronously.
    	SharedPreferences sharedPreferences = GroupManagerActivity.this.getSharedPreferences("im", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(type+"_"+Constants.currentUserid+"_"+(mGroupId), state);
        editor.commit();
    }
	//获取
    private boolean getState(String type){
    	SharedPreferences sharedPreferences = GroupManagerActivity.this.getSharedPreferences("im", Context.MODE_PRIVATE);
    	// With the default of true, a group that was never toggled starts with receiving switched
    	// on.
    	return sharedPreferences.getBoolean(type+"_"+Constants.currentUserid+"_"+(mGroupId), true);
    }

	/**
	 * Only result code 1002 with type editdiscuname is handled, and requestCode is not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case 1002:
				if(data != null && data.getStringExtra("type") != null && data.getStringExtra("type").equals("editdiscuname")){
					if(data.getStringExtra("text") != null){
						// Updates both the shown name and mGroupName, so talk history and the
						// synthetic event use the new name.
						mGroupmanager_infotext2.setText(data.getStringExtra("text"));
						mGroupName = data.getStringExtra("text");
					}
				}
				break;
		}
	}
	
	/**
	 * Unregisters this screen and hands currentPage back to a registered screen. It checks
	 * TalkActivity first, then GroupListActivity, and falls back to MainTabActivity.
	 */
	protected void onDestroy() {
		ActivityManagerUtil.remove("GroupManagerActivity");
		if(ActivityManagerUtil.getObject("TalkActivity") != null){
			Constants.currentPage = "TalkActivity";
		}else if(ActivityManagerUtil.getObject("GroupListActivity") != null){
			Constants.currentPage = "GroupListActivity";
		}else{
			Constants.currentPage = "MainTabActivity";
		}
		// With mGroupService null, mHandler skips group list reloads for replies that arrive after
		// destruction.
		mEmployeeService = null;
		mGroupService = null;
		super.onDestroy();
	}
	
}
