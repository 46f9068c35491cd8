/*
 * Collects the reason for a decision on a group request and sends it. onCreate reads the request's
 * extras, sets the input limit and counter, and takes shared services and the approval list screen
 * from the ActivityManagerUtil registry. The right title button sends the text through
 * GroupService with this activity as the ThreadCallback. onCallback forwards the reply with id
 * 1031 to mHandler, which stores an operate type for the list screen's current _id, refreshes that
 * screen and closes or shows a dialog. The list screen must be registered before this screen
 * opens, because the handler and the dialog use its fields directly.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.GroupapproveService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;

public class GroupRefuseReasonActivity extends Activity implements OnClickListener,ThreadCallback{
	private GroupService mGroupService;//群组service层接口
	private EmployeeService mEmployeeService;//服务service层接口
	private GroupApprovalActivity mGroupApprovalActivity;
	private GroupapproveService mGroupapproveService;
	
	private EditText editText;
	private int status; //审批的状态
	private String appid; // 加群申请的appid
	private int groupOp;//此申请的群操作
	private int groupid;//申请的群id
	private final int MAXNUM = 30;//输入的最多字符串
	private final int GROUPEVENT_APP_MAXNUM = 50;//输入的最多字符串
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this screen as current; the handler sets it back to "GroupApprovalActivity" once a
		// reply arrives.
		Constants.currentPage = "GroupRefuseReasonActivity";
		// Registers itself under its class name; onDestroy removes the same key.
		ActivityManagerUtil.putObject("GroupRefuseReasonActivity", this);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.grouprefusereason);
		// Without extras every field keeps its default: groupOp 0 gives the 30-character limit and
		// the request path with a null appid.
		if(getIntent().getExtras()!=null){
			appid = getIntent().getExtras().getString("appid");
			status = getIntent().getExtras().getInt("status");
			groupOp = getIntent().getExtras().getInt("groupop");
			groupid = getIntent().getExtras().getInt("groupid");
		}
		
		editText = (EditText)findViewById(R.id.groupaddoredit_input);
		editText.setHint(getString(R.string.grouprefuse_hint));
		// groupOp 1 is the group case that is sent with groupid and allows 50 characters; any
		// other value allows 30.
		if(groupOp == 1){
			editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(GROUPEVENT_APP_MAXNUM)});
		}else{
			editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(MAXNUM)});
		}
		
		
		final TextView sign_textView = (TextView)findViewById(R.id.groupaddoredit_num);
		if(groupOp == 1){
			// The field is still empty here, so the counter starts at the full limit, for example
			// 50 when groupOp is 1.
			sign_textView.setText(getString(R.string.sign_edittext1)+(GROUPEVENT_APP_MAXNUM-editText.getText().toString().trim().length()));
		}else{
			sign_textView.setText(getString(R.string.sign_edittext1)+(MAXNUM-editText.getText().toString().trim().length()));
		}
		editText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts the untrimmed length, e.g. 12 characters typed with groupOp 1 shows 38;
				// the LengthFilter keeps the result from going below zero.
				if(groupOp == 1){
					sign_textView.setText(getString(R.string.sign_edittext1)+(GROUPEVENT_APP_MAXNUM-s.length()));
				}else{
					sign_textView.setText(getString(R.string.sign_edittext1)+(MAXNUM-s.length()));
				}
			}
			
		});
		
		// Services are shared through the registry: an existing instance is reused, otherwise one
		// is made and registered for later screens.
		mGroupService = (GroupService) ActivityManagerUtil
		.getObject("GroupService");
		if (mGroupService == null) {
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService", mGroupService);
		}
			
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		
		// The approval list screen whose _id, groupEventList and myAdapter are read and written by
		// the handler and the dialog.
		mGroupApprovalActivity = (GroupApprovalActivity) ActivityManagerUtil
		.getObject("GroupApprovalActivity");
		
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		
		if (mGroupapproveService == null) {
			mGroupapproveService = new GroupapproveService(this);
			ActivityManagerUtil.putObject("GroupapproveService", mGroupapproveService);
		}
		
		UpdateUI titleInfo = new UpdateUI();
		titleInfo.setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.groupapproval_text10), 
				getString(R.string.groupapproval_text11),this,this);
	}
	
	/**
	 * Runs on the main thread, so list and dialog updates from a callback happen here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1031:
				// msg.obj must be a numeric string. 0 stores type 2 and closes; 1 stores 3; 2
				// stores 4; 404 stores 5; any other code only shows a generic dialog.
				int ret = Integer.parseInt((String) msg.obj);
				if (ret == 0) {
				    mGroupapproveService.updataOperateType(mGroupApprovalActivity._id, 2);
				    mGroupApprovalActivity.groupEventList = mGroupapproveService.getGroupEventList();
				    mGroupApprovalActivity.sortData();
				    mGroupApprovalActivity.myAdapter.notifyDataSetChanged();
					finish();
				} else if (ret == 1) {
                    mGroupapproveService.updataOperateType(mGroupApprovalActivity._id, 3);
				    // For code 1 the message depends on subGroupOp of the list entry found at the
				    // position of _id.
				    if ((mGroupApprovalActivity.groupEventList.get(mGroupApprovalActivity.getPositionById(mGroupApprovalActivity._id))).getSubGroupOp() == 1){
					    showDialog(getString(R.string.groupapprove_dialogtext2));
				    }else{
				    	showDialog(getString(R.string.groupapprove_dialogtext1));
				    }
				}else if(ret == 2){
				       mGroupapproveService.updataOperateType(mGroupApprovalActivity._id, 4);
					   showDialog(getString(R.string.groupapprove_dialogtext2));
				}else if(ret == 404){
					   mGroupapproveService.updataOperateType(mGroupApprovalActivity._id, 5);
					   showDialog(getString(R.string.groupapprove_dialogtext6));
				}else{
					showDialog(getString(R.string.groupapprove_dialogtext3));
				}
				// Every code reaches this point, so the progress dialog is always closed.
				Constants.currentPage = "GroupApprovalActivity";
				ProgressUtil.dismissProgressDialog();
				break;
			}
		}
	};

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// The reply may come from a worker thread, so it is posted to mHandler; only call id 1031
		// is forwarded.
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msg = new Message();
			switch (callid) {
			case 1031:
				msg.what = 1031;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		DialogUtil.dismissPopupWindow();
		switch (v.getId()) {
		case R.id.left_button:
			DialogUtil.dismissPopupWindow();
			finish();
			break;
		case R.id.right_button:
			// When offline, a dialog is shown and no request or progress dialog is started.
			if (!Constants.currentLoginState) {
				DialogUtil.showDialog(this,
						getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
				return;
			}
			ProgressUtil.showProgressDialog(this,
					getString(R.string.groupapprove_dialogtext4));
			// Only an empty field is rejected; text of spaces is sent.
			if((editText.getText().toString()!=null)&&(!editText.getText().toString().equalsIgnoreCase(""))){
				// The group case sends groupid through approvalGroup; otherwise appid goes through
				// approvalGroupRequest, both with the status and the reason.
				if(groupOp == 1){
					mGroupService.approvalGroup(Constants.currentOrgid, groupid, status,
							editText.getText().toString(), this);
				}else{
					mGroupService.approvalGroupRequest(Constants.currentOrgid, appid, status,
							editText.getText().toString(), this);
				}
				
			}else{
				// Because this message equals the hint, the dialog's button only dismisses it and
				// the screen stays open.
				showDialog(getString(R.string.grouprefuse_hint));
				ProgressUtil.dismissProgressDialog();
				return;
			}
			
			break;
		default:
			DialogUtil.dismissPopupWindow();
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		// Removes the key registered in onCreate.
		ActivityManagerUtil.remove("GroupRefuseReasonActivity");
		mEmployeeService = null;
		mGroupService = null;
		DialogUtil.dismissPopupWindow();
		super.onDestroy();
	}

	/**
	 * The button dismisses the dialog; for any message other than the hint it also reloads the
	 * approval list from the service, sorts it, refreshes the adapter and closes this screen.
	 */
	private void showDialog(final String message) {
		final Dialog dialog = DialogUtil.showDialog(this,
				getLayoutInflater().inflate(R.layout.login_dialog, null), "");
		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);
		login_dialogmessage.setText(message);
		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if ((message != null)&&(!message.equalsIgnoreCase(getString(R.string.grouprefuse_hint)))){
					mGroupApprovalActivity.groupEventList = mGroupapproveService.getGroupEventList();
					mGroupApprovalActivity.sortData();
				    mGroupApprovalActivity.myAdapter.notifyDataSetChanged();
					finish();
				}
			}
		});
	}
}
