/*
 * One form serves four edits, chosen by the "type" extra: a join request for a group, the group's
 * intro, its announcement, or a discussion group's name. onCreate picks the title, hint, prefilled
 * text and character limit for the mode. The right title button checks the text, shows a progress
 * dialog and sends the request through GroupService or DiscussService. Results reach onCallback,
 * which relays them to mHandler. A "0" result returns the type and text to the caller with code
 * 1002; any other result shows an error dialog. Matching group events can raise a force-quit-group
 * dialog, and a 1023 callback forces logout.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.service.DiscussService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

/**
 * 申请加入群、修改群简介/群公告、修改讨论组名称
 * type: addgroup、editintro、editannouncement、editdiscuname
 */
public class GroupAddOrEditActivity extends Activity implements
		View.OnClickListener, ThreadCallback {
	/** 申请理由最多字数 */
	private final int ADDGROUP_MAXNUM = 30;
	/** 群简介、群公告最多字数 */
	private final int INFO_MAXNUM = 100;
	/** 讨论组名称最多字数 */
	private final int DISCUNAME_MAXNUM = 20;
	private GroupService mGroupService;
	private DiscussService mDiscussService;
	private EmployeeService mEmployeeService;
	/** 页面类型 */
	private String mType;
	/** 所操作的群或讨论组 */
	private GroupBean mGroupBean;
	/** 输入框 */
	private EditText mInput;
	/** 已提交的文字，成功后返回给上一页面 */
	private String mText;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(GroupAddOrEditActivity.this, reason);
				break;
			// 申请加群、修改群资料、修改讨论组名称的结果，"0"为成功
			case 1029:
			case 1030:
			case 1047:
				// The progress dialog shown in onClick is dismissed before either outcome. On "0"
				// the caller gets result code 1002 with "type" and "text". Only a join request
				// also carries "groupid" and shows a toast.
				ProgressUtil.dismissProgressDialog();
				if ("0".equals(msg.obj)) {
					Intent intent = new Intent();
					intent.putExtra("type", mType);
					intent.putExtra("text", mText);
					if ("addgroup".equals(mType)) {
						intent.putExtra("groupid", mGroupBean.getId());
						DialogUtil.showToast(GroupAddOrEditActivity.this,
								getString(R.string.groupaddoredit_text4));
					}
					setResult(1002, intent);
					finish();
				} else {
					DialogUtil.showDialog(GroupAddOrEditActivity.this,
							getString(R.string.groupaddoredit_text3),
							getString(R.string.login_dialogbutton));
				}
				break;
			// 群事件：本人被移出群、群被解散/删除/停用、退出讨论组、被取消管理员时关闭本页面
			case 1037:
				GroupEvent groupEvent = (GroupEvent) msg.obj;
				// Acts only when the event's group id equals this page's group (compared with ==)
				// and this page is current. In editdiscuname only op 41 reacts. Other modes pass
				// code 6 for op 6, 18, 20 or 25, and pass 10 for op 10 except in addgroup. For
				// example, editintro with op 18 shows code 6, while addgroup with op 10 shows
				// nothing.
				if (groupEvent != null
						&& groupEvent.getGroupid() == mGroupBean.getId()
						&& "GroupAddOrEditActivity".equals(Constants.currentPage)) {
					int op = groupEvent.getSubGroupOp();
					if ("editdiscuname".equals(mType)) {
						if (op == 41) {
							DialogUtil.showForceQuitGroupDialog(
									GroupAddOrEditActivity.this, 41,
									groupEvent.getGroupname());
						}
					} else if (op == 6 || op == 18 || op == 20 || op == 25) {
						DialogUtil.showForceQuitGroupDialog(
								GroupAddOrEditActivity.this, 6,
								groupEvent.getGroupname());
					} else if (op == 10 && !"addgroup".equals(mType)) {
						DialogUtil.showForceQuitGroupDialog(
								GroupAddOrEditActivity.this, 10,
								groupEvent.getGroupname());
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.groupaddoredit);
		Constants.currentPage = "GroupAddOrEditActivity";
		ActivityManagerUtil.putObject("GroupAddOrEditActivity", this);
		mGroupService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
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
		// mType picks the mode. Any value other than addgroup, editintro or editannouncement, null
		// included, takes the discussion-name branch both here and in onClick.
		mType = getIntent().getStringExtra("type");
		mGroupBean = (GroupBean) getIntent().getSerializableExtra("groupBean");

		TextView nameView = (TextView) findViewById(R.id.groupaddoredit_name);
		TextView introView = (TextView) findViewById(R.id.groupaddoredit_intro);
		mInput = (EditText) findViewById(R.id.groupaddoredit_input);
		final TextView numView = (TextView) findViewById(R.id.groupaddoredit_num);
		nameView.setText(mGroupBean.getName());

		String title;
		String rightText = getString(R.string.groupaddoredit_rightbutton1);
		// maxNum is final so the TextWatcher below can capture it.
		final int maxNum;
		if ("addgroup".equals(mType)) {
			// 申请加群时群简介位置显示群类型
			title = getString(R.string.join_group);
			rightText = getString(R.string.groupapproval_text6);
			introView.setText(mGroupBean.getIntro());
			mInput.setHint(getString(R.string.groupaddoredit_hint3));
			maxNum = ADDGROUP_MAXNUM;
		} else if ("editintro".equals(mType)) {
			title = getString(R.string.groupaddoredit_text1);
			introView.setVisibility(View.GONE);
			mInput.setHint(getString(R.string.groupaddoredit_hint1));
			// Prefill happens before setFilters, so setInputText's own cut is what limits existing
			// text. For example, a 120-character intro keeps its first 100 characters.
			setInputText(mGroupBean.getIntro(), INFO_MAXNUM);
			maxNum = INFO_MAXNUM;
		} else if ("editannouncement".equals(mType)) {
			title = getString(R.string.groupaddoredit_text2);
			introView.setVisibility(View.GONE);
			mInput.setHint(getString(R.string.groupaddoredit_hint2));
			setInputText(mGroupBean.getAnnouncement(), INFO_MAXNUM);
			maxNum = INFO_MAXNUM;
		} else {
			title = getString(R.string.discueditname_text1);
			introView.setVisibility(View.GONE);
			mInput.setHint(getString(R.string.discueditname_hint1));
			setInputText(mGroupBean.getName(), DISCUNAME_MAXNUM);
			maxNum = DISCUNAME_MAXNUM;
		}
		mInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxNum) });
		// The counter shows the characters left after the prefill. A 100 limit with a 37-character
		// announcement shows 63.
		numView.setText(getString(R.string.sign_edittext1)
				+ (maxNum - mInput.getText().length()));
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after every edit from the same maxNum, so the counter stays in step
				// with the LengthFilter.
				numView.setText(getString(R.string.sign_edittext1)
						+ (maxNum - s.length()));
			}
		});
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), title, rightText,
				this, this);
	}

	/**
	 * 输入框中填入原有内容（超出字数的部分截掉）
	 */
	private void setInputText(String text, int maxNum) {
		if (text != null) {
			mInput.setText(text.length() > maxNum ? text.substring(0, maxNum) : text);
			// Places the cursor at the end of the prefilled text.
			mInput.setSelection(mInput.getText().length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// When offline, nothing is sent and no progress dialog appears.
			if (!Constants.currentLoginState) {
				DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
				return;
			}
			// The trimmed text is stored before sending, because mHandler's success branch returns
			// mText rather than rereading the input.
			mText = mInput.getText().toString().trim();
			// Only the discussion name must be non-empty; an empty join reason, intro or
			// announcement is sent as it is.
			if ("editdiscuname".equals(mType) && "".equals(mText)) {
				DialogUtil.showAuthorityDialog(this,
						getString(R.string.discueditname_hint1));
				return;
			}
			// Shown before the request; mHandler dismisses it when case 1029, 1030 or 1047
			// arrives.
			ProgressUtil.showProgressDialog(this,
					getString(R.string.group_dialog_wait));
			if ("addgroup".equals(mType)) {
				mGroupService.addGROUP(Constants.currentOrgid,
						mGroupBean.getId(), mText, this);
			} else if ("editintro".equals(mType)) {
				// Intro and announcement use the same request and differ only in the tag, Remark
				// or Notice.
				mGroupService.editGroupInfo(getGroupInfoXml("Remark", mText), this);
			} else if ("editannouncement".equals(mType)) {
				mGroupService.editGroupInfo(getGroupInfoXml("Notice", mText), this);
			} else {
				mDiscussService.editDiscuName(Constants.currentOrgid,
						mGroupBean.getId(), mText, this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 修改群资料的请求内容，与群资料(1027)的返回格式相同，如
	 * &lt;GroupInfo platid="1" id="12"&gt;&lt;Remark&gt;简介&lt;/Remark&gt;&lt;/GroupInfo&gt;
	 */
	private String getGroupInfoXml(String tag, String text) {
		// The text is HTML-encoded so characters such as < and & are escaped. For example, tag
		// Notice with text "R&D" yields <Notice>R&amp;D</Notice> inside the GroupInfo element that
		// carries platid and id.
		return new StringBuilder().append("<GroupInfo platid=\"")
				.append(Constants.currentOrgid).append("\" id=\"")
				.append(mGroupBean.getId()).append("\"><").append(tag)
				.append(">").append(TextUtils.htmlEncode(text)).append("</")
				.append(tag).append("></GroupInfo>").toString();
	}

	@Override
	public void onCallback(Object packet, boolean flag, int callid) {
		// Result and group-event callids are relayed unchanged as msg.what so mHandler's cases
		// match them. The UI work then runs on the thread that created the activity.
		if (mHandler != null) {
			Message msg;
			switch (callid) {
			case 1029:
			case 1030:
			case 1047:
			case 1037:
				msg = new Message();
				msg.what = callid;
				msg.obj = packet;
				mHandler.sendMessage(msg);
				break;
			// On 1023 this clears MainTabActivity's mNetRequest, logs out, closes the client,
			// deletes auto-login and unregisters MainTabActivity. It then posts the packet as case
			// 4 for the force-quit dialog.
			case 1023:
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		ActivityManagerUtil.remove("GroupAddOrEditActivity");
		// 把当前页面交还给打开本页面的群资料或群管理页面
		if (ActivityManagerUtil.getObject("GroupInfoActivity") != null) {
			Constants.currentPage = "GroupInfoActivity";
		} else if (ActivityManagerUtil.getObject("GroupManagerActivity") != null) {
			Constants.currentPage = "GroupManagerActivity";
		}
		mGroupService = null;
		mDiscussService = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
