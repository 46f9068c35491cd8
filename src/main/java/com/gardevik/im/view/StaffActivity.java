/*
 * Runs the contacts tab. One screen switches between a department tree, drawn by DepartmentUI, and
 * a staff list built here, and this activity is the ThreadCallback for the department and employee
 * service requests. Each service reply reaches onCallback and is forwarded as a Message to
 * mHandler, whose cases rebuild rows, views and footers on the handler's looper thread.
 * mParentMode and mCurrentMode record which screen is showing and steer the back key and the left
 * title button. The chosen department is saved in SharedPreferences per user so that reloads,
 * paging and the title can find it again. After each staff reply the loaded user ids go out in a
 * state request, and the presence reply (case 1019) recolours the rows and regroups them with the
 * current user first.
 */
package com.gardevik.im.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.StaffState;
import com.gardevik.im.service.DepartmentService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.OnClickListeners;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.widget.ContactsTransportObject;
import com.gardevik.im.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 联系人
 */
@SuppressLint("ResourceAsColor")
public class StaffActivity extends Activity implements OnClickListener, OnTouchListener,
		OnItemClickListener, ThreadCallback {
	/**
	 * Background drawable of the left header image. Its level, 0 or 1, is the collapse flag
	 * toggled in onClick. It is taken only from the first staff view built, so the flag survives
	 * later rebuilds by initStaff.
	 */
	public Drawable mHeadDrawable;
	private LinearLayout mHeadView;
	/**
	 * Set to true by a staff search reply (case 1012) and to false by every plain list reply.
	 * initStaff reads it to keep the cancel button visible, and the back key reads it to cancel
	 * the search before leaving the list.
	 */
	private boolean isSeach;// 是否搜索
	/** 员工数据 **/
	private List<Map<String, Object>> mStaffDataList = new ArrayList<Map<String, Object>>();
	/**
	 * Recreated by every initStaff call over mStaffDataList. onClick and the handler swap its
	 * mDataList, so the adapter may point at an empty list, at mStaffDataList or at the list built
	 * by order().
	 */
	private MainBaseAdapter mStaffAdapter;
	private MyListView mStaff_listView;
	private EditText mStaff_first, mStaff_search;
	private Button mStaff_cancelbutton;
	private ImageView mStaff_head_leftImageView,
			mStaff_head_deleteImageView;

	private LinearLayout mStaff_emptylayout;
	private TextView mStaff_emptytext,
			mStaff_head_centerTextView;
	private Button mRefreshButton;
	/**
	 * Together with mCurrentMode this names the visible screen: root/department is the department
	 * tree and department/staff is a staff list. initStaff sets the staff pair, and the back paths
	 * set the tree pair.
	 */
	public String mParentMode = "root";
	public String mCurrentMode = "department";
	/**
	 * Zero-based page index of the staff list, with pages of 15 rows. It is reset to 0 whenever a
	 * new department or search is loaded and is incremented by the footer button.
	 */
	private int mCurrentPageNum = 0;
	/**
	 * Set by the footer button before a next-page request so that the reply cases append rows
	 * instead of clearing the list. Each staff reply case sets it back to false.
	 */
	public boolean mSroll = false;
	/**
	 * Keyword of the search now listed, or null. While it is non-null the footer button sends no
	 * page request, except when the saved depid is -1.
	 */
	private String mSeach = null;
	/**
	 * Not the system bundle. Null means this instance has not started loading the tree yet, and
	 * onCreate sets it to a new Bundle once the first load starts; onDestroy nulls it again.
	 */
	private Bundle mSavedInstanceState;
	private List<String> mOnlineUserList = new ArrayList<String>();
	/**
	 * Total row count reported by the server for the current list, taken from getCount of the last
	 * new employee added; an empty reply sets it to 0. Comparing it with the loaded size decides
	 * whether the paging footer is shown.
	 */
	private int count = 0;
	/**
	 * Numeric ids of the loaded rows in load order. setUserListState sends them so the presence
	 * reply covers exactly these users. The list is cleared before each fresh load.
	 */
	public List<Integer> userids = new ArrayList<Integer>();
	private TalkService mTalkService;
	public EmployeeService mEmployeeService;
	public DepartmentService mDepartmentService;
	public DepartmentUI mDepartmentUI;
	private LinearLayout mFooterView = null;
	private boolean mShowFooterView = false;
	/**
	 * Name of the last state request sent. Case 1019 resets users missing from the reply to
	 * offline only when this is setUserListState, so a pull-to-refresh reply leaves such rows as
	 * they were.
	 */
	public String mCurrentStateType;
	/**
	 * Timeout watcher for pull-to-refresh. At most one runs at a time, because beginRefreshTimer
	 * cancels any previous watcher first.
	 */
	public Timer mTimer;
	private Dialog mDialog;
	/**
	 * List position of the staff row tapped to open a chat. It is used to restore the scroll
	 * position when the chat returns result 118.
	 */
	private int selected;
	boolean debug = false;

	/**
	 * Sets mCurrentMode; mParentMode is left unchanged.
	 */
	public void setPreviousMode(String currentMode) {
		mCurrentMode = currentMode;
	}

	public String getCurrentMode() {
		return mCurrentMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each service is looked up in the ActivityManagerUtil registry and is created and
		// registered only when missing. One instance is therefore shared with any other screen
		// that reads the same key.
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mDepartmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		if (mDepartmentService == null) {
			mDepartmentService = new DepartmentService();
			ActivityManagerUtil.putObject("DepartmentService", mDepartmentService);
		}

		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}

		// Marks this tab as current. Case -11 of mHandler updates the title bar only while this
		// value is StaffActivity.
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");

		if (mainTabActivity != null) {
			mainTabActivity.mCurrentTab = "StaffActivity";
		}
		// Registers this activity only if no instance is registered yet; onDestroy removes the
		// entry.
		if (ActivityManagerUtil.getObject("StaffActivity") == null) {
			ActivityManagerUtil.putObject("StaffActivity", this);
		}

		// Runs on the first load of this instance, or when the tree is empty. It resets to the
		// top-level department screen and requests the first node level of the organisation, 15
		// per page, page 0; the reply arrives later through onCallback. When offline, only the
		// network error dialog is shown.
		if (mSavedInstanceState == null
				|| (mDepartmentUI != null && mDepartmentUI.mDataList.size() == 0)) {
			this.mParentMode = "root";
			this.mCurrentMode = "department";
			mDepartmentUI = DepartmentUI.newInstance();

			/** 设置title **/
			UpdateUI.newInstance().setTitleBar(
					(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
					R.drawable.titlebar_button_background2, null,
					getString(R.string.tab_group), null, null, null);
			// Set before the mode check below, so that the department view is built at once and
			// the pending reply fills it later.
			mSavedInstanceState = new Bundle();

			if (Constants.currentLoginState) {
				ProgressUtil.showProgressDialog(StaffActivity.this,
						getString(R.string.group_dialog_wait));
				mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15, 0,
						StaffActivity.this);
			} else {
				DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}

		}
		// Builds whichever screen mCurrentMode names. After the reset above, that is the
		// department tree.
		if (mSavedInstanceState != null && "staff".equals(mCurrentMode)) {

			initStaff();
			mStaff_emptytext.setText(getString(R.string.staff_emptytext));
			mStaff_emptylayout.setBackgroundResource(R.drawable.staff_empty_bg);
			// The empty placeholder is shown only when no staff rows are loaded.
			if (mStaffDataList.size() == 0) {
				mStaff_emptylayout.setVisibility(View.VISIBLE);
			} else {
				mStaff_emptylayout.setVisibility(View.GONE);
			}
		} else if (mSavedInstanceState != null && "department".equals(mCurrentMode)) {
			mDepartmentUI.onCreate(this);
			mDepartmentUI.showOrHideFooterView();
		}

	}

	// 离线->在线重新调用接口
	public void refleshList() {
		// Reloads page 0 of the list recorded by selectDept. A saved depid of 5001 or -1 calls
		// getMyDepAndUserList, -2 calls getOftenContacts, and any other value is parsed together
		// with leaf as a department id, so those two must hold integers.
		String depid = getState("depid");
		String leaf = getState("leaf");
		if ("5001".equals(depid) || "-1".equals(depid)) {
			userids.clear();
			mDepartmentService.getMyDepAndUserList(15, 0, StaffActivity.this);
		} else {
			if ("-2".equals(depid)) {
				mEmployeeService.getOftenContacts(15, 0, StaffActivity.this);
			} else {
				userids.clear();
				mEmployeeService.getDepartmentUserList(Integer.parseInt(depid),
						Integer.parseInt(leaf), 15, 0, StaffActivity.this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
		// The case that runs depends on the id of the tapped row's layout, which covers detail
		// rows (basedata) and staff rows.
		switch (view.getId()) {
		case R.id.basedata_list_layout:
			String key = ((TextView) view.findViewById(R.id.basedata_list_key)).getText()
					.toString();
			CharSequence value = ((TextView) view.findViewById(R.id.basedata_list_value))
					.getText();
			// A non-empty value under either phone label opens the call dialog, and one under the
			// email label opens the email dialog. The label text is prefixed to the value passed
			// to DialogUtil.
			if (getString(R.string.basedata_text5).equals(key) && value != null
					&& !"".equals(value)) {
				DialogUtil.showDialog("phone", StaffActivity.this, R.layout.callphone_dialog,
						getString(R.string.basedata_text5) + value.toString(), null, null);
			} else if (getString(R.string.basedata_text6).equals(key) && value != null
					&& !"".equals(value)) {
				DialogUtil.showDialog("phone", StaffActivity.this, R.layout.callphone_dialog,
						getString(R.string.basedata_text6) + value.toString(), null, null);
			} else if (getString(R.string.basedata_text10).equals(key) && value != null
					&& !"".equals(value)) {
				DialogUtil.showDialog("email", StaffActivity.this, R.layout.callphone_dialog,
						getString(R.string.basedata_text10) + value.toString(), null, null);
			}
			break;
		case R.id.staff_list_layout:
			Intent intent = new Intent();
			// 去掉列表头部占用的位置
			if (mStaffDataList.size() > 0) {
				position = position - 2;
			}
			// Tapping one's own row does nothing.
			if (!mStaffDataList.get(position).get("id").equals(Constants.currentUserid)) {
				selected = position;
				intent.setClass(StaffActivity.this, TalkActivity.class);
				int headimg = Integer.parseInt(mStaffDataList.get(position).get("headimg")
						.toString());
				// Sex is derived from the head icon: 1 for the two male icons and -1 for the two
				// female icons, whether online or offline. Any other icon leaves it at 0.
				int sex = 0;
				switch (headimg) {
				case R.drawable.conversation_gravatar:// 在线_男
					sex = 1;
					break;
				case R.drawable.conversation_gravatar1:// 在线_女
					sex = -1;
					break;
				case R.drawable.conversation_gravatar2:// 离线_男
					sex = 1;
					break;
				case R.drawable.conversation_gravatar3:// 离线_女
					sex = -1;
					break;
				}
				intent.putExtra("employee_id",
						Integer.parseInt(mStaffDataList.get(position).get("id").toString()));
				intent.putExtra("name", mStaffDataList.get(position).get("name").toString());
				intent.putExtra("sex", sex);
				Employee employee = (Employee) mStaffDataList.get(position).get("employee");
				intent.putExtra("employee", employee);

				// 更新最近联系人的信息
				mTalkService.updataUserContact(employee.getMobilePhone(), employee.getWorkphone(),
						employee.getWorkemail(), employee.getUserid());
				// Started for a result so that onActivityResult can rebuild the list when the chat
				// ends with result 118.
				startActivityForResult(intent, 0);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 118 is handled. The staff view is rebuilt and scrolled back to the tapped
		// row, subtracting the two header rows when the index allows: selected 7 scrolls to 5,
		// while selected 1 stays at 1.
		switch (resultCode) {
		case 118:
			initStaff();
			if (selected >= 2) {
				mStaff_listView.setSelection(selected - 2);
			} else {
				mStaff_listView.setSelection(selected);
			}
			break;
		}
	}

	public void selectDept() {
		// A pending temp name and id are first promoted to the current ones, and the temp values
		// are cleared so the promotion happens once.
		if (mDepartmentUI.mTempName != null) {
			mDepartmentUI.mName = mDepartmentUI.mTempName;
			mDepartmentUI.mTempName = null;
			mDepartmentUI.mDepartment_id = mDepartmentUI.mTempDepartment_id;
			mDepartmentUI.mTempDepartment_id = -1;
		}
		// Branches on the chosen id. 5001, 5002 and 5003 call getMyDepAndUserList,
		// getOftenContacts and getOftenDepartment; 1000 and 1042 open group lists; -1 only
		// rebuilds the staff view; any other id loads that department's staff. The loading
		// branches save depid, depname and leaf, so refleshList, the footer button and the title
		// can repeat the choice.
		if (mDepartmentUI.mDepartment_id == 5001) {
			mCurrentPageNum = 0;
			userids.clear();
			// 5001 is saved as depid -1, which is also what getState returns when nothing is
			// saved. refleshList and the title therefore treat both cases alike.
			saveState("depid", "-1");
			saveState("depname", getString(R.string.staff_head_centertext));
			saveState("leaf", "0");
			ProgressUtil.showProgressDialog(StaffActivity.this,
					getString(R.string.group_dialog_wait), this, 1038);
			mDepartmentService.getMyDepAndUserList(15, 0, StaffActivity.this);
		} else if (mDepartmentUI.mDepartment_id == 5002) {
			mCurrentPageNum = 0;
			userids.clear();
			saveState("depid", "-2");
			saveState("depname", getString(R.string.dept_often_user));
			saveState("leaf", "0");
			ProgressUtil.showProgressDialog(StaffActivity.this,
					getString(R.string.group_dialog_wait), this, 1038);
			mEmployeeService.getOftenContacts(15, 0, StaffActivity.this);
		} else if (mDepartmentUI.mDepartment_id == 5003) {
			// This branch saves no state. It also ties the progress dialog to mDepartmentUI rather
			// than to this activity.
			mCurrentPageNum = 0;
			mDepartmentUI.mCurrentPageNum = 0;
			ProgressUtil.showProgressDialog(StaffActivity.this,
					getString(R.string.group_dialog_wait), mDepartmentUI,
					1039);
			mDepartmentService.getOftenDepartment(15, 0, StaffActivity.this);

		} else if (mDepartmentUI.mDepartment_id == 1000) {
			Intent intent = new Intent();
			intent.putExtra("grouptype", -3);
			intent.setClass(StaffActivity.this, GroupListActivity.class);
			startActivity(intent);

		} else if (mDepartmentUI.mDepartment_id == 1042) {
			Intent intent = new Intent();
			intent.putExtra("grouptype", -5);
			intent.setClass(StaffActivity.this, GroupListActivity.class);
			startActivity(intent);

		} else {
			// A real department. The saved depid and leaf are what the footer button later pages
			// with.
			if (mDepartmentUI.mDepartment_id != -1) {
				userids.clear();
				mCurrentPageNum = 0;
				saveState("depid", mDepartmentUI.mDepartment_id + "");
				saveState("depname", mDepartmentUI.mName);
				saveState("leaf", mDepartmentUI.mLeaf + "");
				ProgressUtil.showProgressDialog(StaffActivity.this,
						getString(R.string.group_dialog_wait), this, 1038);
				mEmployeeService.getDepartmentUserList(mDepartmentUI.mDepartment_id,
						mDepartmentUI.mLeaf, 15, 0, StaffActivity.this);
			} else {
				initStaff();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Handles clicks from the department search bar, the staff search bar, the collapse image
		// and the title bar buttons. The department widgets belong to DepartmentUI.
		switch (v.getId()) {
		case R.id.group_cancelbutton: {
			// The cancel button doubles as the search button, and its label decides the action.
			// Cancelling clears and unfocuses the field, hides the button and the delete icon, and
			// posts message 114 to reload the tree level shown before the search.
			if (mDepartmentUI.mGroup_cancelbutton.getText().equals(getString(R.string.login_cancel))) {
				/** 取消搜索 **/
				mDepartmentUI.mGroup_search.setText("");
				mDepartmentUI.mGroup_search.setFocusable(false);
				mDepartmentUI.mGroup_search.setFocusableInTouchMode(true);
				mDepartmentUI.mGroup_cancelbutton.setVisibility(8);
				mDepartmentUI.mGroup_head_deleteImageView.setVisibility(8);
				hideKeyboard(v);
				if (Constants.currentLoginState) {
					mHandler.sendEmptyMessage(114);
				} else {
					DialogUtil.showDialog(StaffActivity.this,
							getString(R.string.shortcut_neterror),
							getString(R.string.login_dialogbutton));
				}
			} else if (mDepartmentUI.mGroup_cancelbutton.getText().equals(
					getString(R.string.staff_seachbutton_text1))) {
				/** 搜索 **/
				mDepartmentUI.seachDepartment();
			}
		}
			break;
		// Both the delete icon and the layout around it clear the text. Only the icon also
		// relabels the button as cancel.
		case R.id.group_head_deleteImageViewlayout: {
			/** 删除 **/
			mDepartmentUI.mGroup_search.setText("");
		}
			break;
		case R.id.group_head_deleteImageView: {
			/** 删除 **/
			mDepartmentUI.mGroup_search.setText("");
			mDepartmentUI.mGroup_cancelbutton.setText(getString(R.string.login_cancel));
		}
			break;
		// Same label-driven logic for the staff search. Cancelling resets paging and posts message
		// 115, which reloads the saved department only if a search result is showing.
		case R.id.staff_cancelbutton: {
			if (mStaff_cancelbutton.getText().equals(getString(R.string.login_cancel))) {
				/** 取消搜索 **/
				mStaff_search.setText("");
				mStaff_search.setFocusable(false);
				mStaff_search.setFocusableInTouchMode(true);
				mStaff_cancelbutton.setVisibility(8);
				mStaff_head_deleteImageView.setVisibility(8);
				hideKeyboard(v);
				if (Constants.currentLoginState) {
					mCurrentPageNum = 0;
					mHandler.sendEmptyMessage(115);
				}
			} else if (mStaff_cancelbutton.getText().equals(
					getString(R.string.staff_seachbutton_text1))) {
				/** 搜索 **/
				seachStaff();
			}
		}
			break;
		case R.id.staff_head_deleteImageViewlayout: {
			/** 删除 **/
			mStaff_search.setText("");
		}
			break;
		case R.id.staff_head_deleteImageView: {
			/** 删除 **/
			mStaff_search.setText("");
			mStaff_cancelbutton.setText(getString(R.string.login_cancel));
		}
			break;
		case R.id.staff_head_leftImageView: {
			// Level 0 means expanded. Collapsing points the adapter at a new empty list, and
			// expanding restores mStaffDataList. The footer moves only when more than 15 rows
			// exist and more remain than the loaded pages hold: with count 40 and mCurrentPageNum
			// 1, 40 > 30, so the footer is removed or re-added.
			if (mHeadDrawable.getLevel() == 0) {
				mHeadDrawable.setLevel(1);
				mStaff_head_leftImageView
						.setBackgroundResource(R.drawable.staff_head_leftimage_pressed);
				mStaffAdapter.mDataList = new ArrayList<Map<String, Object>>();
				mStaffAdapter.notifyDataSetChanged();
				if (count > 15) {
					if (count > ((mCurrentPageNum * 15) + 15)) {
						mStaff_listView.removeFooterView(mFooterView);
						mShowFooterView = false;
					}

				}
			} else {
				mHeadDrawable.setLevel(0);
				mStaff_head_leftImageView
						.setBackgroundResource(R.drawable.staff_head_leftimage_default);
				mStaffAdapter.mDataList = mStaffDataList;
				mStaffAdapter.notifyDataSetChanged();
				if (count > 15) {
					if (count > ((mCurrentPageNum * 15) + 15)) {
						mStaff_listView.addFooterView(mFooterView);
						mShowFooterView = true;
					}

				}
			}
		}
			break;
		// Title-bar back button. In the tree it steps up one level through the
		// mParentIds/mParentNames stack indexed by mPage. For example, mPage 2 becomes 1 and
		// reloads mParentIds[1], while reaching 0 reloads the first node level and sets mParentId
		// to -1. From a staff list it returns to the tree.
		case R.id.left_button: {
			DialogUtil.dismissPopupWindow();
			hideKeyboard(v);
			if ("root".equals(mParentMode) && "department".equals(mCurrentMode)) {
				mDepartmentUI.mSroll = false;
				if (mDepartmentUI.mParentId != -1) {
					if (mDepartmentUI.mPage > 0) {
						mDepartmentUI.mPage--;
					}
					if (mDepartmentUI.mPage == 0) {
						mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15, 0,
								StaffActivity.this);
						mDepartmentUI.mParentId = -1;
					} else {
						mDepartmentUI.mAll_depid = mDepartmentUI.mParentIds[mDepartmentUI.mPage] + "";
						mDepartmentUI.mAll_depname = mDepartmentUI.mParentNames[mDepartmentUI.mPage];
						mDepartmentUI.mClickDepid = mDepartmentUI.mParentIds[mDepartmentUI.mPage];
						mDepartmentUI.setTitle(mDepartmentUI.mAll_depname);
						mDepartmentUI.updateAdapter(mDepartmentUI.mParentIds[mDepartmentUI.mPage],
								15, 0, true);
					}
				}
				mDepartmentUI.mCurrentPageNum = 0;
			} else if ("department".equals(mParentMode) && "staff".equals(mCurrentMode)) {
				mParentMode = "root";
				mCurrentMode = "department";
				mDepartmentUI.onCreate(this);
				mDepartmentUI.showOrHideFooterView();
			} else if ("staff".equals(mParentMode)) {
				initStaff();
			}
			break;
		}
		case R.id.right_button: {
			// Opens a popup with two entries, which map in order to the two export listeners
			// below.
			DialogUtil.showPopupWindow(this, v, null, new String[] {
					getString(R.string.contacts_department),
					getString(R.string.contacts_diy) }, new OnClickListener[] {
					exportWholeDepListener, exportSettingListener }, 2, 0);
			break;
		}
		}
	}

	/**
	 * Employees from the loaded staff pages, without the current user, filled by copyExportList.
	 * Both listeners wrap this same list in a ContactsTransportObject at click time.
	 */
	private List<Employee> exportList = new ArrayList<Employee>();
	/**
	 * The two listeners differ only in the activity they start: ContactsSettingActivity here and
	 * ContactsChooseActivity below. Both close the popup first.
	 */
	OnClickListener exportWholeDepListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogUtil.dismissPopupWindow();
			Intent intent = new Intent();
			intent.setClass(StaffActivity.this, ContactsSettingActivity.class);
			ContactsTransportObject myTrans = new ContactsTransportObject(exportList);
			intent.putExtra("list", myTrans);
			startActivity(intent);
		}
	};
	OnClickListener exportSettingListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogUtil.dismissPopupWindow();
			Intent intent = new Intent();
			intent.setClass(StaffActivity.this, ContactsChooseActivity.class);
			ContactsTransportObject myTrans = new ContactsTransportObject(exportList);
			intent.putExtra("list", myTrans);
			startActivity(intent);
		}
	};

	public void hideKeyboard(View v) {
		// The token comes from the given view's window, and the keyboard is hidden only when the
		// input method manager reports it active.
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	public void showKeyboard(View v) {
		// Requests the keyboard both through the window token and for the view itself.
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
		imm.showSoftInput(v, 0);
	}

	private void buildFooterView() {
		// The footer is created once and reused. Every call resets the button label to the refresh
		// text, which re-arms the click handler.
		if (mFooterView == null) {
			mFooterView = new LinearLayout(this);
			mFooterView.setOrientation(LinearLayout.HORIZONTAL);
			mFooterView.setGravity(Gravity.CENTER);

			mRefreshButton = new Button(this);

			mRefreshButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The label acts as a guard. After a tap it reads nextpage until the next
					// buildFooterView call, so repeated taps send no extra requests.
					if (mRefreshButton.getText().equals(getString(R.string.staff_refresh))) {
						if (Constants.currentLoginState) {
							//如果大于已加载的数量
							if (count > mStaffDataList.size()) {
								mRefreshButton.setText(getString(R.string.staff_nextpage));
								mSroll = true;
								mCurrentPageNum++;
								String depid = getState("depid");
								String leaf = getState("leaf");
								// Paging follows the saved department as refleshList does. While
								// mSeach is set, only a depid of -1 still sends a request. The
								// reply appends rows because mSroll is now true.
								if ((mSeach == null && "5001".equals(depid)) || "-1".equals(depid)) {
									mDepartmentService.getMyDepAndUserList(15, mCurrentPageNum,
											StaffActivity.this);
								} else {
									if (mSeach == null && "-2".equals(depid)) {
										mEmployeeService.getOftenContacts(15, mCurrentPageNum,
												StaffActivity.this);
									} else if (mSeach == null) {
										mEmployeeService.getDepartmentUserList(
												Integer.parseInt(depid), Integer.parseInt(leaf),
												15, mCurrentPageNum, StaffActivity.this);
									}
								}
							}
						} else {
							DialogUtil.showDialog(StaffActivity.this,
									getString(R.string.shortcut_neterror),
									getString(R.string.login_dialogbutton));
						}
					}
				}

			});

			mRefreshButton.setText(getString(R.string.staff_refresh));
			mRefreshButton.setBackgroundResource(R.drawable.broadcast_historybutton_bg);
			mRefreshButton.setGravity(Gravity.CENTER);
			mRefreshButton.setTextColor(R.color.black);
			mRefreshButton.setTextSize(18);

			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

			// Screens taller than 1000 pixels get an 80 px button; others get a 60 px button.
			if (dMetrics.heightPixels > 1000) {
				mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 80));
			} else {
				mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 60));
			}

			((LinearLayout) mRefreshButton.getParent()).setPadding(50, 10, 50, 10);
		}

		mRefreshButton.setText(getString(R.string.staff_refresh));
	}

	private void editSign() {
		// Writes Constants.currentSign into the current user's row so that a changed signature
		// shows without a reload. Nothing changes while it is null.
		for (Map<String, Object> map : mStaffDataList) {
			if (Constants.currentSign != null
					&& Constants.currentUserid.equals(map.get("id"))) {
				map.put("sign", Constants.currentSign);
			}
		}
	}

	/** 初始化员工列表 **/
	public void initStaff() {
		// Rebuilds the whole staff screen with setContentView: new header, listeners and a new
		// adapter over mStaffDataList. The reply cases call this after every load, so the view
		// fields point at fresh widgets afterwards.
		mParentMode = "department";
		mCurrentMode = "staff";
		setContentView(R.layout.staff);
		mStaff_listView = (MyListView) findViewById(R.id.staff_listView);
		mStaff_listView.setOnTouchListener(this);
		mHeadView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.staff_list_header, null);
		mStaff_listView.addHeaderView(mHeadView, null, false);
		// The footer is shown only while the server total exceeds the loaded rows.
		if (count > mStaffDataList.size()) {
			buildFooterView();
			mStaff_listView.addFooterView(mFooterView);
			mShowFooterView = true;
		} else {
			removeFooterView();
			mShowFooterView = false;
		}

		mStaff_emptylayout = (LinearLayout) findViewById(R.id.staff_emptylayout);
		mStaff_emptytext = (TextView) findViewById(R.id.staff_emptytext);
		Button staff_head_rightTextView = (Button) findViewById(R.id.staff_head_rightTextView);
		staff_head_rightTextView.setOnClickListener(this);

		mStaff_head_deleteImageView = (ImageView) findViewById(R.id.staff_head_deleteImageView);
		mStaff_head_deleteImageView.setOnClickListener(this);
		LinearLayout staff_head_deleteImageViewlayout = (LinearLayout) findViewById(R.id.staff_head_deleteImageViewlayout);
		staff_head_deleteImageViewlayout.setOnClickListener(this);
		mStaff_head_centerTextView = (TextView) findViewById(R.id.staff_head_centerTextView);
		if (mDepartmentUI.mName != null) {
			mStaff_head_centerTextView.setText(mDepartmentUI.mName);
		}

		mStaff_head_leftImageView = (ImageView) findViewById(R.id.staff_head_leftImageView);
		mStaff_head_leftImageView.setOnClickListener(this);
		mStaff_first = (EditText) findViewById(R.id.staff_first);
		//第一次不显示键盘 
		hideKeyboard(mStaff_first);

		mStaff_search = (EditText) findViewById(R.id.staff_search);

		// Touching the field shows the cancel/search button and the delete icon, labelled by
		// whether text is present. It returns false so the field still takes focus normally.
		mStaff_search.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 字符观察 输入框中的内容为空的时候 右边的按钮为"取消" 
				// 输入框中的内容不为空的时候 右边的按钮为"搜索"
				if (mStaff_search.getText().toString().length() > 0) {
					mStaff_cancelbutton.setText(getString(R.string.staff_seachbutton_text1));
				} else {
					mStaff_cancelbutton.setText(getString(R.string.login_cancel));
				}
				mStaff_cancelbutton.setVisibility(View.VISIBLE);
				mStaff_head_deleteImageView.setVisibility(View.VISIBLE);
				showKeyboard(mStaff_search);
				return false;
			}
		});
		mStaff_search.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter starts a search only while no progress dialog is showing, so a search
				// still pending is not sent twice. When offline, every key event opens the network
				// error dialog.
				if (Constants.currentLoginState) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (!ProgressUtil.isShow()) {
							seachStaff();
						}
					}
				} else {
					DialogUtil.showDialog(StaffActivity.this,
							getString(R.string.shortcut_neterror),
							getString(R.string.login_dialogbutton));
				}
				return false;
			}
		});
		mStaff_search.setText("");
		mStaff_cancelbutton = (Button) findViewById(R.id.staff_cancelbutton);
		mStaff_cancelbutton.setOnClickListener(this);
		if (isSeach) {
			mStaff_cancelbutton.setText(getString(R.string.login_cancel));
			mStaff_cancelbutton.setVisibility(View.VISIBLE);
		} else {
			mStaff_cancelbutton.setVisibility(View.GONE);
		}
		// The filter returns null, which keeps the typed text unchanged; it only relabels the
		// button before each edit. Deleting the last character (empty source, current length 1)
		// gives cancel, and any other edit gives search.
		mStaff_search.setFilters(new InputFilter[] { new InputFilter() {
			// 字符观察 输入框中的内容为空的时候 右边的按钮为"取消" 
			// 输入框中的内容不为空的时候 右边的按钮为"搜索"
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				if (source.length() <= 0 && mStaff_search.getText().toString().length() <= 1) {
					mStaff_cancelbutton.setText(getString(R.string.login_cancel));
				} else {
					mStaff_cancelbutton.setText(getString(R.string.staff_seachbutton_text1));
				}
				return null;
			}
		} });

		// Taken only from the first view built, so the collapse level survives later rebuilds of
		// the layout.
		if (mHeadDrawable == null) {
			mHeadDrawable = mStaff_head_leftImageView.getBackground();
		}
		//编辑个性签名
		editSign();
		mStaffAdapter = new MainBaseAdapter(StaffActivity.this, R.layout.staff_list_item,
				getViewIds(), mStaffDataList);
		// Pull-to-refresh dragging is enabled only when rows exist.
		if (mStaffDataList.size() > 0) {
			mStaff_listView.setDrag(true);
		} else {
			mStaff_listView.setDrag(false);
		}
		// Only the head-image click does anything. When online, it opens PersonaldataActivity for
		// that employee, for a result.
		mStaffAdapter.setImageViewListener(new OnClickListeners() {

			@Override
			public void OnClick(String str) {
			}

			@Override
			public void OnClick(int employee_id, String name, int headimg, String string) {
				if (Constants.currentLoginState) {
					Intent intent = new Intent();
					intent.setClass(StaffActivity.this, PersonaldataActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("employee_id", employee_id);
					startActivityForResult(intent, 0);
				} else {
					DialogUtil.showDialog(StaffActivity.this,
							getString(R.string.shortcut_neterror),
							getString(R.string.login_dialogbutton));
				}
			}

			@Override
			public void OnClick(int id, ProgressBar progressBar, ImageView... imageviews) {
			}

		});
		mStaff_listView.setAdapter(mStaffAdapter);
		// Pull-to-refresh. The background step waits 1 s, starts the timeout watcher and sends
		// getUserListState; when offline it posts message 7 for the error dialog instead.
		// onPostExecute stops the watcher and then sends setUserListState for the loaded ids.
		mStaff_listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshAsyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if (Constants.currentLoginState) {
							if (mStaffDataList.size() > 0) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								refreshTime = System.currentTimeMillis();
								beginRefreshTimer();
								mCurrentStateType = "getUserListState";
								mEmployeeService.getUserListState(StaffActivity.this);
							}
						} else {
							mHandler.sendEmptyMessage(7);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						cancelRefreshTimer();
						// The activity may have been destroyed in the meantime, because onDestroy
						// nulls the list view.
						if (mStaff_listView == null) {
							return;
						}
						setUserListState();
						mStaffAdapter.notifyDataSetChanged();
						mStaff_listView.onRefreshComplete();
					}
				}.execute();
			}
		});
		mStaff_listView.setOnItemClickListener(this);
		mStaff_listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mStaff_listView.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				mStaff_listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}

		});

		if (Constants.currentLoginState) {
			setTitle(true);
		} else {
			setTitle(false);
		}
	}

	/**
	 * Kept so that the timeout handler can cancel the running refresh task.
	 */
	private AsyncTask refreshAsyncTask;
	/**
	 * Start time of the current refresh in milliseconds, which the timer task compares against.
	 */
	private long refreshTime;
	/**
	 * Bound to the looper of the thread that built this activity. The timer thread posts here on
	 * timeout so that the toast and the list reset run on that looper. It stops the watcher,
	 * cancels the task with interruption and ends the refresh animation.
	 */
	Handler mTimeOutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			cancelRefreshTimer();
			refreshAsyncTask.cancel(true);

			Toast.makeText(getApplicationContext(), getString(R.string.refresh_timeOut),
					Toast.LENGTH_SHORT).show();
			mStaff_listView.onRefreshComplete();
		}
	};

	// 创建一个开启定时器的方法
	private void beginRefreshTimer() {
		// The watcher checks every 2 s after an initial 2 s delay and fires once the refresh is
		// older than 20000 ms, which is the 22 s tick. The handler then cancels it.
		cancelRefreshTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 若超时
				if (System.currentTimeMillis() - refreshTime > 20000) {
					// 发送超时消息
					mTimeOutHandler.sendEmptyMessage(0);
				}
			}
		}, 2000, 2000);
	}

	// 关闭定时器的方法
	public void cancelRefreshTimer() {
		// Nulls the field so that beginRefreshTimer and onDestroy can tell that no watcher is
		// running.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/** 搜索员工 **/
	private void seachStaff() {
		// Searches with the trimmed text, and a blank keyword only shows a toast. It asks for 51
		// rows of page 0, so that case 1012 can keep 50 and show staff_seach_toast1 when a 51st
		// row arrives.
		String keyword = mStaff_search.getText().toString().trim();
		if (!"".equals(keyword)) {
			mCurrentPageNum = 0;
			userids.clear();
			ProgressUtil.showProgressDialog(StaffActivity.this,
					getString(R.string.group_dialog_wait));
			mEmployeeService.searchUser(keyword, 51, 0, StaffActivity.this);
			hideKeyboard(mStaff_search);
		} else {
			DialogUtil.showToast(StaffActivity.this, getString(R.string.staff_seach_toast));
		}
	}

	/** 初始化标题 **/
	public void setTitle(boolean temp) {
		// Posts message -11 instead of updating directly, so the title bar is set on the handler's
		// looper after the current work finishes.
		Message msg = new Message();
		msg.obj = temp;
		msg.what = -11;
		mHandler.sendMessage(msg);
	}

	/** 初始化员工视图ID **/
	private List<Integer> getViewIds() {
		// Builds a new id list on each call for the adapter created in initStaff.
		List<Integer> viewIds = new ArrayList<Integer>();
		// 与行数据的放入顺序一致: id,name,sign,headimg,arrowhead,status,mobile,deptname,isDirectUnder
		viewIds.add(R.id.staff_list_id);
		viewIds.add(R.id.staff_list_textView_name);
		viewIds.add(R.id.staff_list_textView_sign);
		viewIds.add(R.id.staff_list_headimg);
		viewIds.add(R.id.staff_list_arrowhead);
		viewIds.add(R.id.staff_list_status);
		viewIds.add(R.id.staff_list_mobile);
		viewIds.add(R.id.staff_list_deptname);
		viewIds.add(R.id.staff_list_department_id);
		return viewIds;
	}

	@Override
	public void onCallback(Object content, boolean success, int callid) {
		// Forwards each listed call id unchanged as msg.what, with the reply as msg.obj, so all
		// view work happens in mHandler. Ids not listed here are dropped.
		Message msg = new Message();
		switch (callid) {
		case 1001:
			msg.what = 1001;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1002:
			msg.what = 1002;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1004:
			msg.what = 1004;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1005:
			msg.what = 1005;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1006:
			msg.what = 1006;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1007:
			msg.what = 1007;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1009:
			msg.what = 1009;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1012:
			msg.what = 1012;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1017:
			msg.what = 1017;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1019:
			msg.what = 1019;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		}

	}

	/** 重新设置索引 **/
	private void setSelection(int len) {
		// Runs only after a page was appended, and scrolls to the first new row. For example, 45
		// rows after a 15-row page gives position 30.
		if (mSroll) {
			mStaff_listView.setSelection(mStaffDataList.size() - len);
		}
	}

	/** 移除FootView **/
	private void removeFooterView() {
		// Removes the footer only once every row the server reported is loaded and the footer
		// exists.
		if (count <= mStaffDataList.size()) {
			if (mFooterView != null) {
				mStaff_listView.removeFooterView(mFooterView);
			}
		}
	}

	/** 是否包含员工 **/
	private boolean isContains(List<Map<String, Object>> list, int id) {
		// Linear scan comparing each row's id parsed as an int. The reply cases use it to skip
		// employees already listed when pages overlap.
		boolean isContains = false;
		for (Map map : list) {
			if (Integer.parseInt(map.get("id").toString()) == id) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}

	/** 根据员工状态提取排序数组 **/
	private List<Map<String, Object>> getListByStatu(List<Map<String, Object>> srclist, String statu) {
		// Returns the rows of one presence group in their current order. Online needs the default
		// status plus an online or own head icon, and Offline needs the default status plus an
		// offline icon. Disturb, Leave and Hide are matched by status icon alone.
		List<Map<String, Object>> tarlist = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : srclist) {
			int headimg = Integer.parseInt(map.get("headimg").toString());
			int status = Integer.parseInt(map.get("status").toString());
			if ("Online".equals(statu) && status == R.drawable.staff_status_default
					&& (headimg == R.drawable.conversation_gravatar
							|| headimg == R.drawable.conversation_gravatar1
							|| headimg == R.drawable.staff_myheadimg1 || headimg == R.drawable.staff_myheadimg2)) {
				tarlist.add(map);
				continue;
			} else if ("Disturb".equals(statu) && status == R.drawable.staff_status_busy) {
				tarlist.add(map);
				continue;
			} else if ("Leave".equals(statu) && status == R.drawable.staff_status_leave) {
				tarlist.add(map);
				continue;
			} else if ("Hide".equals(statu) && status == R.drawable.staff_status_hide) {
				tarlist.add(map);
				continue;
			} else if ("Offline".equals(statu) && status == R.drawable.staff_status_default
					&& (headimg == R.drawable.conversation_gravatar2 || headimg == R.drawable.conversation_gravatar3)) {
				tarlist.add(map);
				continue;
			}
		}
		return tarlist;
	}

	/** 根据是否直属提取数组 **/
	private List<Map<String, Object>> getListByDirect(List<Map<String, Object>> srclist,
			String isDirectUnder1) {
		// Filters on isDirectUnder, where a row with no value counts as "0". The "1" and "0" calls
		// together cover every row whose value is null, "1" or "0".
		List<Map<String, Object>> tarlist = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : srclist) {
			if ((map.get("isDirectUnder") == null && "0".equals(isDirectUnder1))
					|| (map.get("isDirectUnder") != null && isDirectUnder1.equals(map
							.get("isDirectUnder")))) {
				tarlist.add(map);
			}
		}
		return tarlist;
	}

	// 处理接口回调结果
	public Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cases are the call ids forwarded by onCallback, plus -11, 7, 114 and 115, which this
			// class posts itself.
			switch (msg.what) {
			case -11:
				// The name comes from the saved depid, with fixed labels for -1, -2 and -3. The
				// right button shows contacts_information once count is above 0 (with debug off),
				// or staff_head_righttext1 for -3. The left button and background depend on
				// whether DepartmentUI still holds mStaffActivity.
				int dep_id = Integer.parseInt(getState("depid"));
				String dep_name = getState("depname");
				String mRightButtonText = null;
				if (dep_id == -1) {
					dep_name = getString(R.string.staff_head_centertext);
				} else if (dep_id == -2) {
					dep_name = getString(R.string.dept_often_user);
				} else if (dep_id == -3) {
					dep_name = getString(R.string.groupperation_titlebar_buttontext);
					mRightButtonText = getString(R.string.staff_head_righttext1);
				}
				if (count > 0 && dep_id != -3) {
					if (!debug) {
						mRightButtonText = getString(R.string.contacts_information);
					}
				}
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity");

				if (mainTabActivity != null && mainTabActivity.mCurrentTab.equals("StaffActivity")) {
					UpdateUI.newInstance().setTitleBar(
							(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
							DepartmentUI.newInstance().mStaffActivity == null ? R.drawable.titlebar_button_background4
									: R.drawable.titlebar_button_background2,
							DepartmentUI.newInstance().mStaffActivity == null ? null
									: getString(R.string.talk_titlebar__button), dep_name,
							mRightButtonText, StaffActivity.this, StaffActivity.this);
				}
				break;
			/** 网络异常 **/
			case 7:
				DialogUtil.showDialog(StaffActivity.this, getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
				break;
			/** 取消部门搜索 **/
			case 114:
				// Acts only when the tree shows search results. It clears them and reloads either
				// the first node level (mPage 0) or the department saved in mAll_depid.
				if (mDepartmentUI.isSeach) {
					mDepartmentUI.mSroll = false;
					mDepartmentUI.mDataList.clear();
					mDepartmentUI.count = 0;
					if (mDepartmentUI.mPage == 0) {
						mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15, 0,
								StaffActivity.this);
					} else {
						mDepartmentUI.setTitle(mDepartmentUI.mAll_depname);
						mDepartmentUI.updateAdapter(Integer.parseInt(mDepartmentUI.mAll_depid),
								15, 0, true);
					}
				}
				break;
			/** 取消员工搜索 **/
			case 115: {
				// The saved depname replaces the shown name unless it is the "-1" default. The
				// reload runs only while a staff search result is showing, and it clears mSroll
				// and mSeach so paging follows the department again.
				String depid = getState("depid");
				String depname = getState("depname");
				if (!depname.equals("-1")) {
					mDepartmentUI.mName = depname;
				}
				if (isSeach) {
					String leaf = getState("leaf");
					userids.clear();
					count = 0;
					if ("5001".equals(depid) || "-1".equals(depid)) {
						mDepartmentService.getMyDepAndUserList(15, 0, StaffActivity.this);
					} else if ("-2".equals(depid)) {
						mEmployeeService.getOftenContacts(15, 0, StaffActivity.this);
					} else {
						mEmployeeService.getDepartmentUserList(Integer.parseInt(depid),
								Integer.parseInt(leaf), 15, 0, StaffActivity.this);
					}
					mSroll = false;
					mSeach = null;
				}
				break;
			}
			/** 部门列表数据 **/
			case 1001: {
				// Updates the tree list in place without rebuilding its view, then sets the empty
				// placeholder and the footer from the new size.
				mDepartmentUI.isSeach = false;
				mDepartmentUI.getData(StaffActivity.this, 1, (List) msg.obj);
				mDepartmentUI.notifyDataSetChange();
				if (mDepartmentUI.mDataList.size() == 0) {
					mDepartmentUI.mDept_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mDepartmentUI.mDept_emptylayout.setVisibility(View.GONE);
				}
				mDepartmentUI.showOrHideFooterView();
				ProgressUtil.dismissProgressDialog();
				break;
			}
			/** 员工列表 **/
			case 1002: {
				// Cases 1002, 1006 and 1007 build the same rows. Each new employee becomes a
				// LinkedHashMap that starts offline with the default status, because presence is
				// applied later from the state reply. Without mSroll the list is replaced; with it
				// the page is appended.
				isSeach = false;
				mOnlineUserList.clear();
				if (!mSroll) {
					// 清空数组
					mStaffDataList.clear();
				}
				List<Employee> employees = (List<Employee>) msg.obj;
				if (employees.size() == 0) {
					count = 0;
				}
				for (Employee employee : employees) {
					// Employees already listed are skipped, so they are neither re-added nor added
					// to userids again.
					if (!isContains(mStaffDataList, Integer.parseInt(employee.getUserid()))) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("id", employee.getUserid());
						map.put("name", employee.getUsername());
						map.put("sign", employee.getUsersignature());
						// The own row gets the own head icon. Others get the offline icon for
						// their sex, and a sex other than 男 gives the female icon.
						if (employee.getUserid().equals(Constants.currentUserid)) {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.staff_myheadimg1
									: R.drawable.staff_myheadimg2);
						} else {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.conversation_gravatar2
									: R.drawable.conversation_gravatar3);
						}
						map.put("arrowhead", R.drawable.groupperation_arrowhead);
						map.put("status", R.drawable.staff_status_default);
						map.put("mobile", R.drawable.staff_status_default);
						map.put("employee", employee);
						map.put("deptname", employee.getDepartmentname());
						map.put("isDirectUnder", employee.getIsDirectUnder());
						// Each new row overwrites count, so the last new employee's total wins. A
						// page made only of duplicates leaves it unchanged.
						count = employee.getCount();
						mStaffDataList.add(map);
						userids.add(Integer.parseInt(employee.getUserid()));
					}
				}
				// The export list mirrors the listed staff, without the current user.
				copyExportList(employees);
				// initStaff rebuilds the view before the empty layout is touched, so the lines
				// below act on the new widgets.
				initStaff();
				mSeach = null;
				// Must run before mSroll is reset, because setSelection scrolls only while mSroll
				// is true.
				setSelection(employees.size());
				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				mStaff_emptytext.setText(getString(R.string.staff_emptytext));
				mStaff_emptylayout.setBackgroundResource(R.drawable.staff_empty_bg);
				if (mStaffDataList.size() == 0) {
					mStaff_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mStaff_emptylayout.setVisibility(View.GONE);
				}
				// Asks for the presence of every id in userids.
				setUserListState();
				break;
			}
			/** 重建部门视图 **/
			case 1004: {
				mDepartmentUI.isSeach = false;
				mDepartmentUI.getData(StaffActivity.this, 0, (List) msg.obj);
				mDepartmentUI.mStaffActivity = null;
				mDepartmentUI.mAll_depname = null;
				mDepartmentUI.onCreate(StaffActivity.this);
				// The tree is rebuilt at the top level. mStaffActivity and mAll_depname are
				// cleared, and the footer is removed and then re-evaluated by
				// showOrHideFooterView.
				mDepartmentUI.group_listView.removeFooterView(mDepartmentUI.mFooterView);
				mDepartmentUI.mSroll = false;
				mDepartmentUI.showOrHideFooterView();
				ProgressUtil.dismissProgressDialog();
				break;
			}

			/** 员工列表_分页 **/
			case 1006: {
				// Paged staff list. Row building is the same as in 1002; the difference is the
				// footer handling below.
				isSeach = false;
				mOnlineUserList.clear();
				if (!mSroll) {
					// 清空数组
					mStaffDataList.clear();
				}

				List<Employee> employees = (List<Employee>) msg.obj;
				if (employees.size() == 0) {
					count = 0;
				}
				for (Employee employee : employees) {
					if (!isContains(mStaffDataList, Integer.parseInt(employee.getUserid()))) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("id", employee.getUserid());
						map.put("name", employee.getUsername());
						map.put("sign", employee.getUsersignature());
						if (employee.getUserid().equals(Constants.currentUserid)) {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.staff_myheadimg1
									: R.drawable.staff_myheadimg2);
						} else {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.conversation_gravatar2
									: R.drawable.conversation_gravatar3);
						}
						map.put("arrowhead", R.drawable.groupperation_arrowhead);
						map.put("status", R.drawable.staff_status_default);
						map.put("mobile", R.drawable.staff_status_default);
						map.put("employee", employee);
						map.put("deptname", employee.getDepartmentname());
						map.put("isDirectUnder", employee.getIsDirectUnder());
						count = employee.getCount();
						mStaffDataList.add(map);
						userids.add(Integer.parseInt(employee.getUserid()));
					}
				}
				copyExportList(employees);
				initStaff();
				mSeach = null;
				setSelection(employees.size());
				// Footer after a fresh load: added when more than 15 rows exist and it is not
				// already shown, removed when 15 or fewer exist. During an append it is left
				// alone.
				if (count > 15 && !mSroll && !mShowFooterView) {
					mStaff_listView.addFooterView(mFooterView);
					mShowFooterView = true;
				} else if (count <= 15 && !mSroll) {
					removeFooterView();
					mShowFooterView = false;
				}

				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				mStaff_emptytext.setText(getString(R.string.staff_emptytext));
				mStaff_emptylayout.setBackgroundResource(R.drawable.staff_empty_bg);
				if (mStaffDataList.size() == 0) {
					mStaff_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mStaff_emptylayout.setVisibility(View.GONE);
				}
				setUserListState();
				break;
			}
			/** 刷新部门视图 **/
			case 1005: {
				mDepartmentUI.isSeach = false;
				// Resets the tree's footer label, then rebuilds the tree view from the new data.
				mDepartmentUI.mRefreshButton.setText(getString(R.string.staff_refresh));
				mDepartmentUI.getData(StaffActivity.this, 1, (List) msg.obj);
				mDepartmentUI.onCreate(StaffActivity.this);
				mDepartmentUI.showOrHideFooterView();
				if (mDepartmentUI.mDataList.size() == 0) {
					mDepartmentUI.mDept_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mDepartmentUI.mDept_emptylayout.setVisibility(View.GONE);
				}
				ProgressUtil.dismissProgressDialog();
				mDepartmentUI.mSroll = false;
				break;
			}
			/** 员工列表 **/
			case 1007: {
				isSeach = false;
				mOnlineUserList.clear();
				if (!mSroll) {
					// 清空数组
					mStaffDataList.clear();
				}
				// Unlike 1002 and 1006, mSeach is cleared before the rows are built, but the
				// outcome is the same.
				mSeach = null;

				List<Employee> employees = (List<Employee>) msg.obj;
				if (employees.size() == 0) {
					count = 0;
				}
				for (Employee employee : employees) {
					if (!isContains(mStaffDataList, Integer.parseInt(employee.getUserid()))) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("id", employee.getUserid());
						map.put("name", employee.getUsername());
						map.put("sign", employee.getUsersignature());
						if (employee.getUserid().equals(Constants.currentUserid)) {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.staff_myheadimg1
									: R.drawable.staff_myheadimg2);
						} else {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.conversation_gravatar2
									: R.drawable.conversation_gravatar3);
						}
						map.put("arrowhead", R.drawable.groupperation_arrowhead);
						map.put("status", R.drawable.staff_status_default);
						map.put("mobile", R.drawable.staff_status_default);
						map.put("employee", employee);
						map.put("deptname", employee.getDepartmentname());
						map.put("isDirectUnder", employee.getIsDirectUnder());
						count = employee.getCount();
						mStaffDataList.add(map);
						userids.add(Integer.parseInt(employee.getUserid()));
					}
				}
				copyExportList(employees);
				initStaff();
				setSelection(employees.size());
				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				mStaff_emptytext.setText(getString(R.string.staff_emptytext));
				mStaff_emptylayout.setBackgroundResource(R.drawable.staff_empty_bg);
				if (mStaffDataList.size() == 0) {
					mStaff_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mStaff_emptylayout.setVisibility(View.GONE);
				}
				setUserListState();
				break;
			}
			/** 搜索联系人 **/
			case 1012: {

				// Search reply. isSeach and mSeach turn paging off. The adapter list is cleared
				// too because it may be a different list, such as the empty collapsed one.
				isSeach = true;
				mStaff_cancelbutton.setText(getString(R.string.login_cancel));
				mOnlineUserList.clear();
				if (!mSroll) {
					// 清空数组
					mStaffDataList.clear();
					mStaffAdapter.mDataList.clear();
				}
				mSeach = mStaff_search.getText().toString().trim();

				List<Employee> employees = (List<Employee>) msg.obj;
				if (employees.size() == 0) {
					count = 0;
				}
				for (Employee employee : employees) {
					if (!isContains(mStaffDataList, Integer.parseInt(employee.getUserid()))) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("id", employee.getUserid());
						map.put("name", employee.getUsername());
						map.put("sign", employee.getUsersignature());
						if (employee.getUserid().equals(Constants.currentUserid)) {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.staff_myheadimg1
									: R.drawable.staff_myheadimg2);
						} else {
							map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.conversation_gravatar2
									: R.drawable.conversation_gravatar3);
						}
						map.put("arrowhead", R.drawable.groupperation_arrowhead);
						map.put("status", R.drawable.staff_status_default);
						map.put("mobile", R.drawable.staff_status_default);
						map.put("employee", employee);
						map.put("deptname", employee.getDepartmentname());
						map.put("isDirectUnder", employee.getIsDirectUnder());
						count = employee.getCount();
						mStaffDataList.add(map);
						userids.add(Integer.parseInt(employee.getUserid()));
					}
				}

				// A 51st row can only come from the 51-row request, so it is dropped to keep 50
				// and the toast is shown.
				if (mStaffDataList.size() == 51) {
					mStaffDataList.remove(50);
					DialogUtil.showToast(StaffActivity.this,
							getString(R.string.staff_seach_toast1));
				}

				if (mStaffDataList.size() == 0) {
					DialogUtil.showToast(StaffActivity.this,
							getString(R.string.staff_seach_toast2));
				}

				if (mStaffDataList.size() > 0) {
					mStaff_listView.setDrag(true);
				} else {
					mStaff_listView.setDrag(false);
				}
				// The list is updated in place without initStaff. The footer is removed because
				// search results are not paged.
				mStaffAdapter.mDataList = mStaffDataList;
				if (mFooterView != null) {
					mStaff_listView.removeFooterView(mFooterView);
					mShowFooterView = false;
				}
				mStaffAdapter.notifyDataSetChanged();
				// 定位到搜索的索引
				mStaff_listView.setSelection(mStaffDataList.size() - employees.size());
				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				mStaff_emptytext.setText(getString(R.string.staff_emptytext));
				if (mStaffDataList.size() == 0) {
					mStaff_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mStaff_emptylayout.setVisibility(View.GONE);
				}
				setUserListState();
				break;
			}
			/** 搜索部门 **/
			case 1017: {
				// Department search reply. The list is replaced, and a toast plus the empty layout
				// appear when nothing matched.
				hideKeyboard(mDepartmentUI.mGroup_search);
				mDepartmentUI.isSeach = true;
				mDepartmentUI.mGroup_cancelbutton.setText(getString(R.string.login_cancel));
				mDepartmentUI.mDataList.clear();
				mDepartmentUI.getData(StaffActivity.this, 1, (List) msg.obj);
				mDepartmentUI.notifyDataSetChange();
				if (mDepartmentUI.mDataList.size() == 0) {
					DialogUtil.showToast(StaffActivity.this,
							getString(R.string.staff_seach_toast3));
					mDepartmentUI.mDept_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mDepartmentUI.mDept_emptylayout.setVisibility(View.GONE);
				}
				ProgressUtil.dismissProgressDialog();
				mDepartmentUI.mSroll = false;
				break;
			}
			/** 在线状态 **/
			case 1019: {
				// Presence reply. A null list marks everyone offline. Otherwise each row's icons
				// follow its state, the rows are regrouped, and order() moves the current user to
				// the top.
				if (mStaff_listView != null) {
					if (mStaffDataList.size() > 0) {
						mStaff_listView.setDrag(true);
					} else {
						mStaff_listView.setDrag(false);
					}
				}
				if (mStaffAdapter != null) {
					List<StaffState> staffStates = (List<StaffState>) msg.obj;
					if (staffStates == null) {
						for (Map<String, Object> map : mStaffDataList) {
							int headimg = Integer.parseInt(map.get("headimg").toString());
							// Other users keep their sex and switch to the offline icon: a male
							// icon, online or offline, becomes gravatar2, and anything else
							// becomes gravatar3.
							if (!map.get("id").toString().equals(Constants.currentUserid)) {
								map.put("headimg", headimg != R.drawable.conversation_gravatar
										&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar3
										: R.drawable.conversation_gravatar2);
							} else {
								// The current user's row is matched against Constants.currentSex,
								// not against the row's own icon.
								if ("男".equals(Constants.currentSex)) {
									map.put("headimg", R.drawable.conversation_gravatar2);
								} else {
									map.put("headimg", R.drawable.conversation_gravatar3);
								}
							}
							map.put("status", R.drawable.staff_status_default);
							map.put("mobile", R.drawable.staff_status_default);

						}
					} else {
						for (Map<String, Object> map : mStaffDataList) {
							int headimg = Integer.parseInt(map.get("headimg").toString());
							// Own row: own head icon and the android mobile icon. The status is
							// hide when ConversationActivity's imgId is the hide icon, and default
							// otherwise.
							if (map.get("id") != null
									&& map.get("id").toString().equals(Constants.currentUserid)) {
								if ("男".equals(Constants.currentSex)) {
									map.put("headimg", R.drawable.staff_myheadimg1);
								} else {
									map.put("headimg", R.drawable.staff_myheadimg2);
								}
								map.put(
										"status",
										((ConversationActivity) ActivityManagerUtil
												.getObject("ConversationActivity")).imgId != R.drawable.staff_status_hide ? R.drawable.staff_status_default
												: R.drawable.staff_status_hide);
								map.put("mobile", R.drawable.staff_mobile_android);
							} else {
								// Online, Disturb, Leave and Hide keep the sex of the icon, switch
								// it to the online variant, set the matching status icon, and take
								// a mobile icon from putMobile. Offline switches to the offline
								// variant.
								if ("Online".equals(isContains(0, staffStates, map.get("id")
										.toString()))) {
									map.put("headimg",
											headimg != R.drawable.conversation_gravatar
													&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar1
													: R.drawable.conversation_gravatar);
									map.put("status", R.drawable.staff_status_default);
									putMobile(staffStates, map);
								} else if ("Disturb".equals(isContains(0, staffStates, map.get(
										"id").toString()))) {
									map.put("headimg",
											headimg != R.drawable.conversation_gravatar
													&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar1
													: R.drawable.conversation_gravatar);
									map.put("status", R.drawable.staff_status_busy);
									putMobile(staffStates, map);
								} else if ("Leave".equals(isContains(0, staffStates, map.get("id")
										.toString()))) {
									map.put("headimg",
											headimg != R.drawable.conversation_gravatar
													&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar1
													: R.drawable.conversation_gravatar);
									map.put("status", R.drawable.staff_status_leave);
									putMobile(staffStates, map);
								} else if ("Hide".equals(isContains(0, staffStates, map.get("id")
										.toString()))) {
									map.put("headimg",
											headimg != R.drawable.conversation_gravatar
													&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar1
													: R.drawable.conversation_gravatar);
									map.put("status", R.drawable.staff_status_hide);
									putMobile(staffStates, map);
								} else if ("Offline".equals(isContains(0, staffStates, map.get(
										"id").toString()))) {
									map.put("headimg",
											headimg != R.drawable.conversation_gravatar
													&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar3
													: R.drawable.conversation_gravatar2);
									map.put("status", R.drawable.staff_status_default);
									map.put("mobile", R.drawable.staff_status_default);
								} else {
									// A user missing from the reply is reset to offline only after
									// a setUserListState request. After a pull-to-refresh request
									// the row is left as it was.
									if ("setUserListState".equals(mCurrentStateType)) {
										if (isContains(0, staffStates, map.get("id").toString()) == null) {
											map.put("headimg",
													headimg != R.drawable.conversation_gravatar
															&& headimg != R.drawable.conversation_gravatar2 ? R.drawable.conversation_gravatar3
															: R.drawable.conversation_gravatar2);
											map.put("status", R.drawable.staff_status_default);
											map.put("mobile", R.drawable.staff_status_default);
										}
									}

								}
							}
						}
						// Regrouping builds five presence groups in the order Online, Disturb,
						// Leave, Hide, Offline. Within each, isDirectUnder 1 comes before 0, and
						// each part is sorted by ascending id. Only rows that fall into one of the
						// ten lists are put back.
						List<Map<String, Object>> onlineList = getListByStatu(mStaffDataList,
								"Online");
						List<Map<String, Object>> onlineList_1 = getListByDirect(onlineList, "1");
						List<Map<String, Object>> onlineList_0 = getListByDirect(onlineList, "0");

						List<Map<String, Object>> disturbList = getListByStatu(mStaffDataList,
								"Disturb");
						List<Map<String, Object>> disturbList_1 = getListByDirect(disturbList, "1");
						List<Map<String, Object>> disturbList_0 = getListByDirect(disturbList, "0");

						List<Map<String, Object>> leaveList = getListByStatu(mStaffDataList,
								"Leave");
						List<Map<String, Object>> leaveList_1 = getListByDirect(leaveList, "1");
						List<Map<String, Object>> leaveList_0 = getListByDirect(leaveList, "0");

						List<Map<String, Object>> hideList = getListByStatu(mStaffDataList, "Hide");
						List<Map<String, Object>> hideList_1 = getListByDirect(hideList, "1");
						List<Map<String, Object>> hideList_0 = getListByDirect(hideList, "0");

						List<Map<String, Object>> offlineList = getListByStatu(mStaffDataList,
								"Offline");
						List<Map<String, Object>> offlineList_1 = getListByDirect(offlineList, "1");
						List<Map<String, Object>> offlineList_0 = getListByDirect(offlineList, "0");

						// mStaffDataList is the same object the filters just read, so it is
						// emptied only after all ten lists have been taken from it.
						mStaffDataList.clear();
						mStaffDataList.addAll(orderById(onlineList_1));
						mStaffDataList.addAll(orderById(onlineList_0));

						mStaffDataList.addAll(orderById(disturbList_1));
						mStaffDataList.addAll(orderById(disturbList_0));

						mStaffDataList.addAll(orderById(leaveList_1));
						mStaffDataList.addAll(orderById(leaveList_0));

						mStaffDataList.addAll(orderById(hideList_1));
						mStaffDataList.addAll(orderById(hideList_0));

						mStaffDataList.addAll(orderById(offlineList_1));
						mStaffDataList.addAll(orderById(offlineList_0));

					}
					mStaffAdapter.mDataList = mStaffDataList;
					// order may replace both the adapter list and mStaffDataList with a new list
					// headed by the current user.
					order(mStaffAdapter.mDataList);
					mStaffAdapter.notifyDataSetChanged();
				}
				break;
			}

			}

		}

	};

	public void setUserListState() {
		// Records the request type before sending, because case 1019 treats missing users
		// differently per type.
		mCurrentStateType = "setUserListState";
		mEmployeeService.setUserListState(userids, StaffActivity.this);
	}

	/** 设置手机类型图标 **/
	private void putMobile(List<StaffState> staffStates, Map<String, Object> map) {
		// The mobile icon stays unchanged when the state carries neither known mobile type.
		if ("android".equals(isContains(1, staffStates, map.get("id").toString()))) {
			map.put("mobile", R.drawable.staff_mobile_android);
		} else if ("iphone".equals(isContains(1, staffStates, map.get("id").toString()))) {
			map.put("mobile", R.drawable.staff_mobile_iphone);
		}
	}

	/** 是否包含员工id **/
	private String isContains(int type, List<StaffState> staffStates, String userId) {
		// Type 0 returns the user's state if it is one of the five known names. Type 1 returns
		// android for mobile type 3 and iphone for 2. The first entry for the id with a known
		// value wins, and null means there is no such entry.
		String isContains = null;
		for (StaffState staffState : staffStates) {
			if (userId.equals(staffState.getId())) {
				if (type == 0) {
					if ("Online".equals(staffState.getState())) {
						isContains = "Online";
					} else if ("Disturb".equals(staffState.getState())) {
						isContains = "Disturb";
					} else if ("Leave".equals(staffState.getState())) {
						isContains = "Leave";
					} else if ("Hide".equals(staffState.getState())) {
						isContains = "Hide";
					} else if ("Offline".equals(staffState.getState())) {
						isContains = "Offline";
					}
					if (isContains != null) {
						break;
					}
				} else if (type == 1) {
					if (staffState.getMobileType() == 3) {
						isContains = "android";
					} else if (staffState.getMobileType() == 2) {
						isContains = "iphone";
					}
					if (isContains != null) {
						break;
					}
				}
			}
		}
		return isContains;
	}

	private void showStateNotification() {
		// 声明NotificationManager
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 实例化Notification,并设置相关属性
		// 创建一个用于Intent的PendingIntent，当用户点击Notification时将接收该Intent
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				MainTabActivity.class), 0);
		// 设置通知在状态栏显示的标题等相关信息，并设置要发送的Intent
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.notification_icon)
				.setTicker(getString(R.string.online_status_msg)).setWhen(System.currentTimeMillis())
				.setContentTitle("").setContentText(getString(R.string.online_status_msg))
				.setContentIntent(pendingIntent).build();
		// 通知自动被取消
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 开始显示Notification
		notificationManager.notify(1, notification);
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Thread.sleep(1000);
					notificationManager.cancel(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** 根据id排序 **/
	private List<Map<String, Object>> orderById(List<Map<String, Object>> list1) {
		// Bubble sort in place by numeric id, returning the same list; for example, ids 7, 3, 5
		// become 3, 5, 7. Only a strictly greater id is swapped, so equal ids keep their order.
		List<Map<String, Object>> list = list1;
		int n = list.size();
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n - 1 - i; j++) {
				Map<String, Object> mp1 = (Map<String, Object>) list.get(j);
				Map<String, Object> mp2 = (Map<String, Object>) list.get(j + 1);
				if (Integer.parseInt(mp1.get("id").toString()) > Integer.parseInt(mp2.get("id")
						.toString())) {
					Map<String, Object> temp = mp1;
					list.set(j, mp2);
					list.set(j + 1, temp);
				}
			}
		}
		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key first closes the title popup.
		DialogUtil.dismissPopupWindow();
		// The search key focuses whichever search field the current layout contains, first making
		// mStaff_first or mGroup_first non-focusable. This key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (findViewById(R.id.staff_search) != null && !mStaff_search.isFocused()) {
				mStaff_first.setFocusable(false);
				mStaff_first.setFocusableInTouchMode(true);
				mStaff_search.setFocusable(true);
			}
			if (findViewById(R.id.group_search) != null && !mDepartmentUI.mGroup_search.isFocused()) {
				mDepartmentUI.mGroup_first.setFocusable(false);
				mDepartmentUI.mGroup_first.setFocusableInTouchMode(true);
				mDepartmentUI.mGroup_search.setFocusable(true);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back inside the tree below the top level cancels a tree search, or otherwise steps
			// up one level exactly as the title back button does.
			if ("root".equals(mParentMode) && "department".equals(mCurrentMode)
					&& mDepartmentUI.mParentId != -1) {
				if (mDepartmentUI.isSeach) {
					mDepartmentUI.cancelSearch();
				} else {
					mDepartmentUI.mSroll = false;
					if (mDepartmentUI.mParentId != -1) {
						if (mDepartmentUI.mPage > 0) {
							mDepartmentUI.mPage--;
						}
						if (mDepartmentUI.mPage == 0) {
							mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15,
									0, StaffActivity.this);
							mDepartmentUI.mParentId = -1;
						} else {
							mDepartmentUI.mAll_depid = mDepartmentUI.mParentIds[mDepartmentUI.mPage]
									+ "";
							mDepartmentUI.mAll_depname = mDepartmentUI.mParentNames[mDepartmentUI.mPage];
							mDepartmentUI.mClickDepid = mDepartmentUI.mParentIds[mDepartmentUI.mPage];
							mDepartmentUI.setTitle(mDepartmentUI.mAll_depname);
							mDepartmentUI.updateAdapter(
									mDepartmentUI.mParentIds[mDepartmentUI.mPage], 15, 0, true);
						}
					}
					mDepartmentUI.mCurrentPageNum = 0;
				}

			} else if ("department".equals(mParentMode) && "staff".equals(mCurrentMode)) {
				// Back in a staff list cancels a search result the way the cancel button does;
				// otherwise it shows the tree again.
				if (isSeach) {
					/** 取消搜索 **/
					mStaff_search.setText("");
					mStaff_search.setFocusable(false);
					mStaff_search.setFocusableInTouchMode(true);
					mStaff_cancelbutton.setVisibility(8);
					mStaff_head_deleteImageView.setVisibility(8);
					if (Constants.currentLoginState) {
						mCurrentPageNum = 0;
						mHandler.sendEmptyMessage(115);
					}
				} else {
					mParentMode = "root";
					mCurrentMode = "department";
					mDepartmentUI.onCreate(this);
					mDepartmentUI.showOrHideFooterView();
				}
			} else if ("staff".equals(mParentMode)) {
				initStaff();
			} else {
				// Back at the top of the tree cancels a tree search, or otherwise shows the exit
				// confirmation.
				if (mDepartmentUI.isSeach) {
					mDepartmentUI.cancelSearch();
				} else {
					DialogUtil.confirmExit(mEmployeeService, (MainTabActivity) ActivityManagerUtil
							.getObject("MainTabActivity"));
				}
			}
			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the list view's own touch handling still runs.
		return false;
	}

	private void saveState(String key, String value) {
		SharedPreferences sharedPreferences = null;
		if (sharedPreferences == null) {
			sharedPreferences = this.getSharedPreferences("im", Context.MODE_PRIVATE);
		}
		Editor editor = sharedPreferences.edit();
		// Keys carry the current user id, so each account keeps its own choice; for example, depid
		// for user 42 is stored as depid_42. commit writes synchronously, before the request that
		// follows.
		editor.putString(key + "_" + Constants.currentUserid, value);
		editor.commit();
	}

	private String getState(String key) {
		SharedPreferences sharedPreferences = null;
		if (sharedPreferences == null) {
			sharedPreferences = this.getSharedPreferences("im", Context.MODE_PRIVATE);
		}
		// Returns "-1" for a key never saved, which callers read as depid -1.
		return sharedPreferences.getString(key + "_" + Constants.currentUserid, "-1");
	}

	private String getAState(String key) {
		SharedPreferences sharedPreferences = null;
		if (sharedPreferences == null) {
			sharedPreferences = this.getSharedPreferences("im", Context.MODE_PRIVATE);
		}
		// Reads the key without the user suffix and defaults to "0".
		return sharedPreferences.getString(key, "0");
	}

	private boolean getRemindState(String key) {
		SharedPreferences sharedPreferences = null;
		if (sharedPreferences == null) {
			sharedPreferences = this.getSharedPreferences("im", Context.MODE_PRIVATE);
		}
		// Per-user boolean flag, false when it was never saved.
		return sharedPreferences.getBoolean(key + "_" + Constants.currentUserid, false);
	}

	/** Dialog **/
	private void showDialogs(final int n, int layout, String title, String msg, String rightbutton,
			String leftbutton) {
		// Shows one of two dialog layouts in the parent activity and wires its buttons. The left
		// button only dismisses. The right button dismisses and then, for n 2, clears the recent
		// conversations and the new-message mark; for n 3 it logs out, closes the client, clears
		// shared data and finishes.
		Button right_button = null, left_button = null;
		switch (layout) {
		case R.layout.logout_dialog: {
			mDialog = DialogUtil.showDialog(getParent(), getLayoutInflater().inflate(layout, null),
					"coversation");
			((Button) mDialog.findViewById(R.id.conversation_switchuser)).setVisibility(8);

			TextView dialog_title = (TextView) mDialog.findViewById(R.id.dialog_title);
			dialog_title.setText(title);
			dialog_title.setVisibility(View.VISIBLE);
			right_button = (Button) mDialog.findViewById(R.id.conversation_logout);
			left_button = (Button) mDialog.findViewById(R.id.conversation_cancel);
			break;
		}
		case R.layout.logout_confirm: {
			mDialog = DialogUtil.showDialog(getParent(), getLayoutInflater().inflate(layout, null),
					"");
			right_button = (Button) mDialog.findViewById(R.id.loginconfirm_ok);
			left_button = (Button) mDialog.findViewById(R.id.loginconfirm_cancel);
			break;
		}
		}
		right_button.setText(rightbutton);
		right_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity");
				mDialog.dismiss();
				if (n == 2) {
					//清空最近聊天列表
					ConversationActivity conversationActivity = (ConversationActivity) ActivityManagerUtil
							.getObject("ConversationActivity");
					conversationActivity.mMainBaseAdapter.mDataList.clear();
					mTalkService.deleteAll();
					//隐藏新消息标志
					mainTabActivity.hideNewImage();
				} else if (n == 3) {
					mainTabActivity.mNetRequest = false;
					mEmployeeService.logout();
					mEmployeeService.clientClose();
					mTalkService.deleteAll();
					//清空部分资源
					ActivityManagerUtil.clearDataAll();
					finish();
				}
			}
		});
		left_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	private void order(List<Map<String, Object>> mDataList) {
		// Builds a new list with a placeholder at index 0, which the current user's row fills. If
		// that row is absent, the new list is dropped and both lists stay as they were. For
		// example, rows A, me, B become me, A, B.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(new HashMap<String, Object>());
		Map<String, Object> temp = null;
		for (Map<String, Object> map : mDataList) {
			// 当前用户
			if (!Constants.currentUserid.equals(map.get("id"))) {
				list.add(map);
			} else {
				temp = map;
			}
		}
		if (temp != null) {
			list.set(0, temp);
			mStaffAdapter.mDataList = list;
			mStaffDataList = list;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops view references and the mode, stops the refresh watcher, lets DepartmentUI release
		// its state, and removes the registry entry.
		mSavedInstanceState = null;
		mStaff_listView = null;
		mHeadDrawable = null;
		mCurrentMode = null;

		mStaff_listView = null;
		mStaff_head_leftImageView = null;
		mStaff_search = null;
		mStaff_cancelbutton = null;
		mStaff_head_deleteImageView = null;
		if (mTimer != null) {
			mTimer.cancel();
		}
		DepartmentUI.newInstance().onDestroy();
		ActivityManagerUtil.remove("StaffActivity");
		super.onDestroy();
	}
	
	public void copyExportList(List<Employee> list) {
		// 翻页时接在已加载的人员后面，"导出本部门"才导出已列出的全部人员
		if (!mSroll) {
			this.exportList.clear();
		}
		for (Employee employee : list) {
			if (!employee.getUserid().equals(Constants.currentUserid)) {
				this.exportList.add(employee);
			}
		}
	}
}
