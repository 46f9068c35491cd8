/*
 * Lists group notifications from GroupapproveService, newest first and optionally limited to one
 * group, and lets the user agree to, refuse or ignore pending create-group, join-group and
 * discussion-invite requests. agree and refuse store the notice's id in _id and send a request
 * through GroupService or DiscussService, passing this activity as the ThreadCallback. onCallback
 * forwards results to mHandler, which turns the server code into the notice's processing state,
 * shows a dialog and reloads the list. Services come from the ActivityManagerUtil registry and are
 * created and registered there only when absent, so other screens share the same instances.
 * Refusals of group requests go through GroupRefuseReasonActivity, and Constants.currentPage
 * decides which screen receives the 1031 result.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.service.DiscussService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.GroupapproveService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群通知：加群申请、建群申请、讨论组邀请的审批，以及其他群事件的通知
 * 处理状态(subtype)：0未处理，1已忽略，2已处理，3已被他人处理，4已失效，5群已不存在
 */
public class GroupApprovalActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/** 同意 */
	private final int STATUS_AGREE = 1;
	/** 拒绝 */
	private final int STATUS_REFUSE = 2;
	/** 当前操作的通知的_id */
	public int _id;
	/** 通知列表 */
	public List<GroupEvent> groupEventList = new ArrayList<GroupEvent>();
	/**
	 * Reads groupEventList directly, so every reassignment of that list has to be followed by
	 * notifyDataSetChanged, as refresh does.
	 */
	public MyAdapter myAdapter;
	private GroupapproveService mGroupapproveService;
	private GroupService mGroupService;
	private DiscussService mDiscussService;
	private EmployeeService mEmployeeService;
	private TalkService mTalkService;
	/** 只显示该群的通知，0为全部 */
	private int mGroupId;
	/**
	 * Shown only while groupEventList is empty; showEmpty updates it after the first load in
	 * onCreate and after each refresh.
	 */
	private LinearLayout mEmptyLayout;

	/**
	 * Created with the activity, so handleMessage runs on the activity's thread and may touch
	 * views; onCallback posts every service result here instead of handling it itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				// Message 4 comes only from the 1023 branch of onCallback; the reason code is
				// parsed out of the packet text and passed to the forced-quit dialog.
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(GroupApprovalActivity.this, reason);
				break;
			// 同意的结果：0成功，1已被他人处理，2已失效，404群已不存在
			case 1031:
			case 1050:
				ProgressUtil.dismissProgressDialog();
				// _id still holds the notice chosen in agree or refuse, so the result is applied
				// to that notice; for example ret 2 stores subtype 4, and the row then shows the
				// invalid text from getStateText.
				int ret = Integer.parseInt((String) msg.obj);
				if (ret == 0) {
					mGroupapproveService.updataOperateType(_id, 2);
				} else if (ret == 1) {
					mGroupapproveService.updataOperateType(_id, 3);
					// For a create-group request (subGroupOp 1), the handled-by-someone-else case
					// shows the same message as the expired case below.
					if (groupEventList.get(getPositionById(_id)).getSubGroupOp() == 1) {
						DialogUtil.showAuthorityDialog(GroupApprovalActivity.this,
								getString(R.string.groupapprove_dialogtext2));
					} else {
						DialogUtil.showAuthorityDialog(GroupApprovalActivity.this,
								getString(R.string.groupapprove_dialogtext1));
					}
				} else if (ret == 2) {
					mGroupapproveService.updataOperateType(_id, 4);
					DialogUtil.showAuthorityDialog(GroupApprovalActivity.this,
							getString(R.string.groupapprove_dialogtext2));
				} else if (ret == 404) {
					mGroupapproveService.updataOperateType(_id, 5);
					DialogUtil.showAuthorityDialog(GroupApprovalActivity.this,
							getString(R.string.groupapprove_dialogtext6));
				} else {
					// Any other code leaves the stored subtype unchanged, so the notice stays
					// pending and the user can try again.
					DialogUtil.showAuthorityDialog(GroupApprovalActivity.this,
							getString(R.string.groupapprove_dialogtext3));
				}
				// Runs in every branch so the row's state text matches what was just written to
				// storage.
				refresh();
				break;
			// 收到新的群通知
			case 1037:
				refresh();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView for the custom title bar that UpdateUI fills in below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.groupapproval);
		// 审批结果(1031)按当前页面分发到本页面或拒绝理由页面
		Constants.currentPage = "GroupApprovalActivity";
		ActivityManagerUtil.putObject("GroupApprovalActivity", this);
		// Each service is taken from the shared registry and only created and registered when
		// missing.
		mGroupapproveService = (GroupapproveService) ActivityManagerUtil
				.getObject("GroupapproveService");
		if (mGroupapproveService == null) {
			mGroupapproveService = new GroupapproveService(this);
			ActivityManagerUtil.putObject("GroupapproveService", mGroupapproveService);
		}
		mGroupService = (GroupService) ActivityManagerUtil.getObject("GroupService");
		if (mGroupService == null) {
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService", mGroupService);
		}
		mDiscussService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (mDiscussService == null) {
			mDiscussService = new DiscussService(this);
			ActivityManagerUtil.putObject("DiscussService", mDiscussService);
		}
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// 会话列表中群通知的未读数清零
		mTalkService.updata(Constants.CONVERSATIONTYPE_APPROVE, 0);
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.groupapproval_text5), null, this, null);

		// An id of 0, which is also the default when the extra is absent, means all groups; any
		// other value makes sortData filter by group.
		mGroupId = getIntent().getIntExtra("id", 0);
		mEmptyLayout = (LinearLayout) findViewById(R.id.groupapprove_emptylayout);
		ListView listView = (ListView) findViewById(R.id.myListView);
		if (mGroupId == 0) {
			groupEventList = mGroupapproveService.getGroupEventList();
		} else {
			groupEventList = mGroupapproveService.getGroupEventListByGroupId(mGroupId);
		}
		// Sorting also applies the group filter, so it has to run before the adapter first reads
		// the list.
		sortData();
		myAdapter = new MyAdapter(this);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(this);
		showEmpty();
	}

	/**
	 * 重新读取通知并刷新列表
	 */
	private void refresh() {
		// Always reloads every notice; sortData applies the group filter again, so a screen opened
		// for one group stays limited to that group.
		groupEventList = mGroupapproveService.getGroupEventList();
		sortData();
		myAdapter.notifyDataSetChanged();
		showEmpty();
	}

	private void showEmpty() {
		mEmptyLayout.setVisibility(groupEventList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 新的通知在前；从群管理页面打开时只保留该群的通知
	 */
	public void sortData() {
		// Builds a new filtered list and then replaces groupEventList, rather than removing
		// entries from it in place.
		if (mGroupId != 0) {
			List<GroupEvent> list = new ArrayList<GroupEvent>();
			for (GroupEvent event : groupEventList) {
				if (event.getGroupid() == mGroupId) {
					list.add(event);
				}
			}
			groupEventList = list;
		}
		Collections.sort(groupEventList, new Comparator<GroupEvent>() {
			@Override
			public int compare(GroupEvent lhs, GroupEvent rhs) {
				// Sorts by local id in descending order: ids 7, 3 and 12 come out as 12, 7, 3.
				return rhs.getId() - lhs.getId();
			}
		});
	}

	/**
	 * 取得_id对应的通知在列表中的位置，没有时为-1
	 */
	public int getPositionById(int _id) {
		// Linear scan over the current sorted list; positions change after every refresh, so look
		// the position up again instead of keeping an index.
		for (int i = 0; i < groupEventList.size(); i++) {
			if (groupEventList.get(i).getId() == _id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 需要审批的通知：建群申请(1)、加群申请(12)、讨论组邀请(36)
	 */
	private boolean isApproval(GroupEvent event) {
		return event.getSubGroupOp() == 1 || event.getSubGroupOp() == 12
				|| event.getSubGroupOp() == 36;
	}

	/**
	 * 处理状态的文字
	 */
	private String getStateText(int subType) {
		// Subtypes 2 and 3 share one text; 4, 5 and any other value fall through to the invalid
		// text.
		switch (subType) {
		case 0:
			return getString(R.string.groupapproval_text1);
		case 1:
			return getString(R.string.groupapproval_text2);
		case 2:
		case 3:
			return getString(R.string.groupapprove_dispose);
		default:
			return getString(R.string.groupapprove_invalid);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GroupEvent event = groupEventList.get(position);
		// Only pending approvals (subtype 0) open the dialog; plain notices and requests that were
		// already ignored, handled or expired do nothing.
		if (isApproval(event) && event.getSubType() == 0) {
			showApprovalDialog(event);
		}
	}

	/**
	 * 底部弹出同意、拒绝、忽略
	 */
	private void showApprovalDialog(final GroupEvent event) {
		// The three handlers capture event, so each choice acts on the notice that was tapped even
		// if the list is reloaded while the dialog is open.
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.groupapproval_popwin_dialog, null), "groupapproval");
		TextView agree = (TextView) dialog.findViewById(R.id.popwin_text0);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				agree(event);
			}
		});
		TextView refuse = (TextView) dialog.findViewById(R.id.popwin_text1);
		refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				refuse(event);
			}
		});
		TextView ignore = (TextView) dialog.findViewById(R.id.popwin_text2);
		ignore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Ignoring only updates the local record: subtype 1 is stored and no request is
				// sent.
				mGroupapproveService.updataOperateType(event.getId(), 1);
				refresh();
			}
		});
	}

	/**
	 * 同意申请
	 */
	private void agree(GroupEvent event) {
		// Without a login, no request is sent and _id keeps its previous value.
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
			return;
		}
		// Set before the request is sent so the 1031/1050 handler can find the notice when the
		// result arrives.
		_id = event.getId();
		ProgressUtil.showProgressDialog(this, getString(R.string.groupapprove_dialogtext4));
		if (event.getSubGroupOp() == 1) {
			mGroupService.approvalGroup(Constants.currentOrgid, event.getGroupid(),
					STATUS_AGREE, "", this);
		} else if (event.getSubGroupOp() == 12) {
			mGroupService.approvalGroupRequest(Constants.currentOrgid,
					event.getAppid(), STATUS_AGREE, "", this);
		} else {
			// The remaining case is the discussion invite (36), accepted with 1; refuse makes the
			// same call with 0.
			mDiscussService.discuAgreeJoinRequest(Constants.currentOrgid,
					event.getGroupid(), 1, this);
		}
	}

	/**
	 * 拒绝申请：群的申请填写拒绝理由，讨论组邀请直接拒绝
	 */
	private void refuse(GroupEvent event) {
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
			return;
		}
		_id = event.getId();
		if (event.getSubGroupOp() == 36) {
			ProgressUtil.showProgressDialog(this, getString(R.string.groupapprove_dialogtext4));
			mDiscussService.discuAgreeJoinRequest(Constants.currentOrgid,
					event.getGroupid(), 0, this);
		} else {
			// A group request needs a reason, which GroupRefuseReasonActivity collects; its result
			// is not read here, and onActivityResult only restores currentPage.
			Intent intent = new Intent();
			intent.putExtra("appid", event.getAppid());
			intent.putExtra("status", STATUS_REFUSE);
			intent.putExtra("groupop", event.getSubGroupOp());
			intent.putExtra("groupid", event.getGroupid());
			intent.setClass(this, GroupRefuseReasonActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拒绝理由页面关闭后当前页面交还本页面
		Constants.currentPage = "GroupApprovalActivity";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// The title-bar back button and the Back key both finish with result code 118 for the
			// caller.
			setResult(118);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(118);
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onCallback(Object packet, boolean flag, int callid) {
		// Only callback ids 1031, 1050, 1037 and 1023 are acted on; all others are dropped.
		if (mHandler != null) {
			Message msg;
			switch (callid) {
			case 1031:
			case 1050:
			case 1037:
				msg = new Message();
				msg.what = callid;
				msg.obj = packet;
				mHandler.sendMessage(msg);
				break;
			case 1023:
				// Session teardown happens here before the message is posted; the handler then
				// only shows the dialog.
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity");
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
	protected void onDestroy() {
		ActivityManagerUtil.remove("GroupApprovalActivity");
		// Gives currentPage back to the group management screen if it is still registered, and
		// otherwise to the main tabs.
		if (ActivityManagerUtil.getObject("GroupManagerActivity") != null) {
			Constants.currentPage = "GroupManagerActivity";
		} else {
			Constants.currentPage = "MainTabActivity";
		}
		mGroupService = null;
		mDiscussService = null;
		mEmployeeService = null;
		mTalkService = null;
		super.onDestroy();
	}

	/**
	 * 通知列表，直接读取groupEventList
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return groupEventList.size();
		}

		@Override
		public Object getItem(int position) {
			return groupEventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view below is set on each call, including hiding the
			// reason and state, so values from an earlier row don't remain.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.myinflater, null);
			}
			GroupEvent event = groupEventList.get(position);
			ImageView headimg = (ImageView) convertView.findViewById(R.id.myheadimg);
			TextView title = (TextView) convertView.findViewById(R.id.texttopleft);
			TextView date = (TextView) convertView.findViewById(R.id.approvedate);
			TextView content = (TextView) convertView.findViewById(R.id.myjoin);
			TextView reason = (TextView) convertView.findViewById(R.id.reason);
			TextView state = (TextView) convertView.findViewById(R.id.approvaltextview);
			headimg.setBackgroundResource(R.drawable.groupapprove);
			title.setText(event.getGroupname());
			date.setText(event.getApproveDate());
			content.setText(event.getContent());
			// A null, empty or whitespace-only reason hides the line instead of showing the prefix
			// text alone.
			if (event.getReason() != null && !"".equals(event.getReason().trim())) {
				reason.setText(getString(R.string.groupapproval_text3) + event.getReason());
				reason.setVisibility(View.VISIBLE);
			} else {
				reason.setVisibility(View.GONE);
			}
			if (isApproval(event)) {
				state.setText(getStateText(event.getSubType()));
				state.setVisibility(View.VISIBLE);
			} else {
				state.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
