/*
 * Searches either for groups, to open their details and apply to join, or for employees, to invite
 * a chosen set into a group or discussion group, depending on the "type" extra. search sends the
 * query to GroupService or EmployeeService, and onCallback forwards each result to mHandler, which
 * rebuilds the MainBaseAdapter rows as maps. Membership is tracked in the comma-separated mIds
 * string, which group events (1037) update so that each row's ismember flag follows joins and
 * leaves. Users picked for invitation stay in mSelectIds across searches until invite sends them
 * as one comma-joined list.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 查找群并申请加入(type addgroup)，或查找人员邀请加入群/讨论组(type invitemember)
 */
public class GroupSearchActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/** 已加入的群id，以逗号分隔 */
	public String mIds;
	/**
	 * Its mDataList is cleared and refilled on each search result; refreshList and onRowClick
	 * change rows in place and then call notifyDataSetChanged.
	 */
	public MainBaseAdapter mAdapter;
	private GroupService mGroupService;
	private DiscussService mDiscussService;
	private EmployeeService mEmployeeService;
	/** 页面类型 */
	private String mType;
	/** 邀请成员时的群或讨论组id */
	private int mGroupId;
	/**
	 * The value -5 sends invitations through DiscussService; any other value, including the
	 * default -3, uses GroupService.
	 */
	private int mGrouptype;
	/** 已选中要邀请的人员id */
	private List<String> mSelectIds = new ArrayList<String>();
	private EditText mSearch;
	private ImageView mDelete;
	/**
	 * Takes focus after a search so the text field gives it up along with the keyboard.
	 */
	private LinearLayout mFocusable;
	private LinearLayout mGroupEmpty;
	private LinearLayout mUserEmpty;

	/**
	 * Created with the activity, so result handling and view updates run on the activity's thread
	 * after onCallback posts them.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(GroupSearchActivity.this, reason);
				break;
			// 群查找结果
			case 1028:
				ProgressUtil.dismissProgressDialog();
				// Earlier results are replaced, not merged.
				mAdapter.mDataList.clear();
				for (GroupBean bean : (List<GroupBean>) msg.obj) {
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					// 按列表项控件的顺序放入：id、验证方式、头像、群名、群类型
					map.put("id", bean.getId() + "");
					// A null validate type or type name is stored as an empty string.
					map.put("validatetype", bean.getValidateType() == null ? "" : bean.getValidateType());
					map.put("headimg", R.drawable.conversation_group_img);
					map.put("name", bean.getName());
					map.put("intro", bean.getTypeName() == null ? "" : bean.getTypeName());
					// Taken from mIds when the row is built; later group events change it through
					// refreshList.
					map.put("ismember", Boolean.valueOf(isMember(bean.getId())));
					// Kept so onRowClick can open GroupInfoActivity from the bean's fields.
					map.put("groupBean", bean);
					mAdapter.mDataList.add(map);
				}
				mGroupEmpty.setVisibility(mAdapter.mDataList.size() == 0 ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			// 人员查找结果
			case 1012:
				ProgressUtil.dismissProgressDialog();
				mAdapter.mDataList.clear();
				for (Employee employee : (List<Employee>) msg.obj) {
					// The current user is left out, so a search that matches only oneself shows
					// the empty view.
					if (employee.getUserid().equals(Constants.currentUserid)) {
						continue;
					}
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					map.put("id", employee.getUserid());
					map.put("validatetype", "");
					map.put("headimg", "女".equals(employee.getSex()) ? R.drawable.conversation_gravatar1
							: R.drawable.conversation_gravatar);
					map.put("name", employee.getUsername());
					map.put("intro", employee.getDepartmentname() == null ? "" : employee.getDepartmentname());
					// Restores the selection mark for users who were picked in an earlier search.
					map.put("isselect", Boolean.valueOf(mSelectIds.contains(employee.getUserid())));
					mAdapter.mDataList.add(map);
				}
				mUserEmpty.setVisibility(mAdapter.mDataList.size() == 0 ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			// 邀请结果，"0"为成功
			case 1033:
			case 1046:
				ProgressUtil.dismissProgressDialog();
				// Compares the packet with the string "0". On success the screen closes; otherwise
				// it stays open and keeps the selection, so the user can try again.
				if ("0".equals(msg.obj)) {
					DialogUtil.showToast(GroupSearchActivity.this,
							getString(R.string.groupsearch_dialog_text1));
					finish();
				} else {
					DialogUtil.showDialog(GroupSearchActivity.this,
							getString(R.string.groupsearch_dialog_text2),
							getString(R.string.login_dialogbutton));
				}
				break;
			// 群事件：加入或退出群后更新"加入"按钮
			case 1037:
				GroupEvent groupEvent = (GroupEvent) msg.obj;
				// Only the add-group screen tracks membership; the invite screen ignores group
				// events.
				if (groupEvent != null && "addgroup".equals(mType)) {
					int op = groupEvent.getSubGroupOp();
					if (op == 4 || op == 14 || op == 23) {
						// The isMember check keeps an id from being appended twice when the same
						// event arrives again.
						if (!isMember(groupEvent.getGroupid())) {
							// For example, mIds "3" and group 15 give "3,15"; an empty mIds gives
							// ",15", which isMember still reads correctly because it wraps the
							// string in commas.
							mIds = new StringBuilder().append(mIds).append(",")
									.append(groupEvent.getGroupid()).toString();
						}
						refreshList(groupEvent.getGroupid(), op);
						mAdapter.notifyDataSetChanged();
					} else if (op == 6 || op == 18 || op == 20 || op == 25) {
						removeId(groupEvent.getGroupid());
						refreshList(groupEvent.getGroupid(), op);
						mAdapter.notifyDataSetChanged();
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
		setContentView(R.layout.groupsearch);
		Constants.currentPage = "GroupSearchActivity";
		ActivityManagerUtil.putObject("GroupSearchActivity", this);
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
		mType = getIntent().getStringExtra("type");
		// A missing extra becomes an empty string so isMember and removeId never work on null.
		mIds = getIntent().getStringExtra("ids");
		if (mIds == null) {
			mIds = "";
		}
		mGroupId = getIntent().getIntExtra("id", 0);
		mGrouptype = getIntent().getIntExtra("grouptype", -3);

		mFocusable = (LinearLayout) findViewById(R.id.groupsearch_focusable);
		mSearch = (EditText) findViewById(R.id.groupsearch_search);
		mDelete = (ImageView) findViewById(R.id.groupsearch_delete);
		Button searchButton = (Button) findViewById(R.id.groupsearch_cancel);
		mGroupEmpty = (LinearLayout) findViewById(R.id.groupsearch_groupempty);
		mUserEmpty = (LinearLayout) findViewById(R.id.groupsearch_userempty);
		ListView listView = (ListView) findViewById(R.id.groupsearch_listView);
		searchButton.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mDelete.setVisibility(View.GONE);
		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear icon only while the field has text.
				mDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same search as the button; any other
				// action returns false and is left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});

		mAdapter = new MainBaseAdapter(this, R.layout.groupsearch_list_item,
				getViewIds(), new ArrayList<Map<String, Object>>());
		// Clicks that the adapter reports through this listener are handled like row clicks, by
		// position.
		mAdapter.setImageViewListener(new OnClickListeners() {
			@Override
			public void OnClick(int id, String name, int position, String text) {
				onRowClick(position);
			}

			@Override
			public void OnClick(String deviceKey) {
			}

			@Override
			public void OnClick(int viewItem, ProgressBar barProgress, ImageView... iv) {
			}
		});
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// Only invite mode gets a right title button, which onClick routes to invite.
		if ("invitemember".equals(mType)) {
			mSearch.setHint(getString(R.string.staff_seachedit_text));
			new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
					getString(R.string.talk_titlebar__button),
					getString(R.string.choose_employ),
					getString(R.string.groupaddoredit_rightbutton1), this, this);
		} else {
			mSearch.setHint(getString(R.string.groupsearch_seachhint));
			new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
					getString(R.string.talk_titlebar__button),
					getString(R.string.search_group), null, this, null);
		}
	}

	/**
	 * The order matches the insertion order of the row maps built in mHandler.
	 */
	private List<Integer> getViewIds() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(R.id.groupsearch_list_id);
		list.add(R.id.groupsearch_list_validatetype);
		list.add(R.id.groupsearch_list_headimg);
		list.add(R.id.groupsearch_list_name);
		list.add(R.id.groupsearch_list_intro);
		list.add(R.id.groupsearch_list_add);
		return list;
	}

	/**
	 * 该群是否在已加入的群id中
	 */
	private boolean isMember(int groupid) {
		// Wrapping both sides in commas makes only whole ids match: with mIds "3,15", group 15
		// matches ",15," but group 5 does not.
		return ("," + mIds + ",").contains("," + groupid + ",");
	}

	/**
	 * 从已加入的群id中去掉该群
	 */
	private void removeId(int groupid) {
		// For example, removing 15 from "3,15,7" gives ",3,7," and then "3,7"; removing the only
		// id, "15", leaves "," and the result is an empty string.
		String ids = ("," + mIds + ",").replace("," + groupid + ",", ",");
		mIds = ids.length() > 1 ? ids.substring(1, ids.length() - 1) : "";
	}

	/**
	 * 更新列表中该群的"加入"状态：op为4、14、23时已加入，6、18、20、25时已退出
	 */
	public void refreshList(int groupid, int op) {
		// Compares against the string form of the id, as the 1028 branch stores it; an op outside
		// both sets leaves the row unchanged.
		for (Map<String, Object> map : mAdapter.mDataList) {
			if (map.get("id").equals(groupid + "")) {
				if (op == 4 || op == 14 || op == 23) {
					map.put("ismember", Boolean.TRUE);
				} else if (op == 6 || op == 18 || op == 20 || op == 25) {
					map.put("ismember", Boolean.FALSE);
				}
			}
		}
	}

	/**
	 * 查找：群按群号或群名称，人员按姓名
	 */
	private void search() {
		// Input made only of whitespace counts as empty and only shows a toast.
		String keyword = mSearch.getText().toString().trim();
		if ("".equals(keyword)) {
			DialogUtil.showToast(this, getString(R.string.groupsearch_toast1));
			return;
		}
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
			return;
		}
		hideKeyboard(mSearch);
		mFocusable.requestFocus();
		mGroupEmpty.setVisibility(View.GONE);
		mUserEmpty.setVisibility(View.GONE);
		ProgressUtil.showProgressDialog(this, getString(R.string.group_dialog_wait));
		if ("invitemember".equals(mType)) {
			mEmployeeService.searchUser(keyword, 51, 0, this);
		} else if (keyword.matches("\\d{1,9}")) {
			mGroupService.searchGroupById(Constants.currentOrgid,
					Integer.parseInt(keyword), this);
		} else {
			mGroupService.searchGroup(Constants.currentOrgid, keyword, this);
		}
	}

	/**
	 * 查找群时打开群资料；邀请成员时选中或取消选中
	 */
	private void onRowClick(int position) {
		// Positions outside the current rows are ignored.
		if (Util.isIndexOutOfBounds(mAdapter.mDataList, position)) {
			return;
		}
		Map<String, Object> map = mAdapter.mDataList.get(position);
		if ("invitemember".equals(mType)) {
			String id = map.get("id").toString();
			// Each tap toggles the id in mSelectIds and updates the row flag to match.
			if (mSelectIds.contains(id)) {
				mSelectIds.remove(id);
				map.put("isselect", Boolean.FALSE);
			} else {
				mSelectIds.add(id);
				map.put("isselect", Boolean.TRUE);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			// Group rows always carry the bean that the 1028 branch stored.
			GroupBean bean = (GroupBean) map.get("groupBean");
			Intent intent = new Intent();
			intent.putExtra("id", bean.getId());
			intent.putExtra("validateType", bean.getValidateType());
			intent.putExtra("typeName", bean.getTypeName());
			intent.setClass(this, GroupInfoActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 邀请选中的人员
	 */
	private void invite() {
		if (mSelectIds.size() == 0) {
			DialogUtil.showToast(this, getString(R.string.groupsearch_dialog_text3));
			return;
		}
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for (String id : mSelectIds) {
			buffer.append(id).append(",");
		}
		// Removes the trailing comma; this is safe because the empty case returned above. For
		// example, ids u1 and u2 give "u1,u2".
		buffer.deleteCharAt(buffer.length() - 1);
		ProgressUtil.showProgressDialog(this, getString(R.string.group_dialog_wait));
		if (mGrouptype == -5) {
			mDiscussService.inviteDiscuMember(Constants.currentOrgid, mGroupId,
					buffer.toString(), this);
		} else {
			mGroupService.inviteGroupMember(Constants.currentOrgid, mGroupId,
					buffer.toString(), this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onRowClick(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// The keyboard is hidden before the screen closes or the invitation is sent.
			hideKeyboard(v);
			finish();
			break;
		case R.id.right_button:
			hideKeyboard(v);
			invite();
			break;
		case R.id.groupsearch_cancel:
			search();
			break;
		case R.id.groupsearch_delete:
			mSearch.setText("");
			break;
		default:
			break;
		}
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The call is skipped when the input method is not active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onCallback(Object packet, boolean flag, int callid) {
		// Search results (1028, 1012), invitation results (1033, 1046) and group events (1037) go
		// to the handler unchanged; 1023 first tears down the session.
		if (mHandler != null) {
			Message msg;
			switch (callid) {
			case 1028:
			case 1012:
			case 1033:
			case 1046:
			case 1037:
				msg = new Message();
				msg.what = callid;
				msg.obj = packet;
				mHandler.sendMessage(msg);
				break;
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
		ActivityManagerUtil.remove("GroupSearchActivity");
		// Hands currentPage to group management or the group list if either is still registered;
		// otherwise currentPage keeps its current value.
		if (ActivityManagerUtil.getObject("GroupManagerActivity") != null) {
			Constants.currentPage = "GroupManagerActivity";
		} else if (ActivityManagerUtil.getObject("GroupListActivity") != null) {
			Constants.currentPage = "GroupListActivity";
		}
		mGroupService = null;
		mDiscussService = null;
		mEmployeeService = null;
		if (mAdapter != null) {
			// Lets the adapter clean up before the activity is destroyed.
			mAdapter.onDestroy();
		}
		super.onDestroy();
	}
}
