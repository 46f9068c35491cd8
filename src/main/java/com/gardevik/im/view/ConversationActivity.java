/*
 * Shows the signed-in user's conversation list inside a tab of MainTabActivity. Each row is built
 * from TalkService conversations, with presence icons, unread counts and group or discussion
 * states added. onCreate fetches or creates the shared services through the ActivityManagerUtil
 * registry, builds the adapter through initConversation and getData, then starts the push service.
 * Service calls receive this activity as a ThreadCallback, and onCallback forwards their results
 * as messages to mHandler, which rewrites rows in mMainBaseAdapter.mDataList and notifies the
 * adapter. The title bar, edit mode, logout, pull-to-refresh with its timeout timer and row clicks
 * all read and write that same row list and the isEditUI flag.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Conversation;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.bean.StaffState;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupapproveService;
import com.gardevik.im.service.OfficeService;
import com.gardevik.im.service.OnClickListeners;
import com.gardevik.im.service.PushService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.widget.MyListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles title bar button clicks and row clicks itself, and serves as the callback for
 * EmployeeService requests, whose results arrive in onCallback.
 */
public class ConversationActivity extends Activity implements OnClickListener, OnItemClickListener, OnTouchListener,
		ThreadCallback {
	public Employee mEmployee;
	public EmployeeService mEmployeeService;
	/**
	 * Holds the rows as ordered maps in mDataList; getData builds them, and most handlers change
	 * that list directly before calling notifyDataSetChanged.
	 */
	public MainBaseAdapter mMainBaseAdapter;
	/**
	 * Refresh timeout timer; it is null whenever no timeout check is scheduled, set by
	 * beginRefreshTimer and cleared by cancelRefreshTimer.
	 */
	public Timer mTimer;
	/**
	 * Either "getUserListState" or "setUserListState", naming the last presence request; the 1019
	 * handler reads it to decide whether employees missing from the reply are reset to the offline
	 * look.
	 */
	public String mCurrentStateType;
	/**
	 * Drawable id of the user's own status in the title bar; 0 means none was chosen yet, and the
	 * title then falls back to the online icon.
	 */
	public int imgId = 0;
	private OfficeService mOfficeService;
	private TalkService mTalkService;
	private GroupapproveService mGroupapproveService;
	private BroadcaseService mBroadcaseService;
	private SystemMessageService mSystemMessageService;
	private MainTabActivity mMainTabActivity;
	private MyListView mGroupListView;
	/**
	 * True while rows show their delete controls; the title bar labels follow it, and
	 * setBackgroundView and the 1016 handler reset it to false.
	 */
	private boolean isEditUI;
	/**
	 * Time in milliseconds when the current pull-to-refresh started, compared by the timer task
	 * against a 20 s limit.
	 */
	private long refreshTime;
	private int mFirstVisibleItem = 0;
	/**
	 * Pixel offset the scroll view rebounds to, set by getScrollHeight from the screen height.
	 */
	private int mScrollOffset;
	private int mTotalItemCount = 0;
	/**
	 * Employee ids of person rows, collected by getData without duplicates and sent with
	 * setUserListState to fetch their presence.
	 */
	public List<Integer> userids = new ArrayList<Integer>();
	private List<String> mOnlineUserList = new ArrayList<String>();
	/**
	 * Message code for a title redraw; setTitle(true) sends it at once, and setTitle(false) sends
	 * it after 2.5 s.
	 */
	private final int SETTITLE = 6002;
	private ScrollView mConversationScrollView;
	private LinearLayout mConversationEmptyLinearLayout;
	/**
	 * The running pull-to-refresh task, kept so the timeout handler can cancel it.
	 */
	private AsyncTask refreshAsyncTask;
	/**
	 * Sets the user's own state to 1 (online), records the icon for the title and redraws it; the
	 * service reply comes back through onCallback.
	 */
	private OnClickListener onlineListener = new OnClickListener() {
		public void onClick(View paramView) {
			mCurrentStateType = "getUserListState";
			mEmployeeService.userStateUpdate(1, ConversationActivity.this);
			ConversationActivity.this.setTitle(true);
			imgId = R.drawable.staff_status_online;
			DialogUtil.dismissPopupWindow();
		}
	};
	private OnClickListener hideListener = new OnClickListener() {
		public void onClick(View paramView) {
			// Hiding (state 0) is refused with an authority dialog only when stealth is not
			// allowed and isBetween is true; otherwise it mirrors onlineListener with the hide
			// icon.
			if (!(Constants.authority.isAllowStealth()) && Constants.authority.isBetween()) {
				DialogUtil
						.showAuthorityDialog(ConversationActivity.this, getString(R.string.authority_alert1));
			} else {
				mCurrentStateType = "getUserListState";
				mEmployeeService.userStateUpdate(0, ConversationActivity.this);
				ConversationActivity.this.setTitle(true);
				imgId = R.drawable.staff_status_hide;
			}
			DialogUtil.dismissPopupWindow();
		}
	};
	
	/**
	 * Receives the timer's timeout message on the main thread, stops the timer, cancels the
	 * refresh task, shows a toast and ends the list's refresh indicator.
	 */
	Handler mTimeOutHandler = new Handler() {
		public void handleMessage(Message paramMessage) {
			cancelRefreshTimer();
			refreshAsyncTask.cancel(true);
			// A duration of 0 equals Toast.LENGTH_SHORT.
			Toast.makeText(ConversationActivity.this.getApplicationContext(),
					ConversationActivity.this.getString(R.string.refresh_timeOut), 0).show();
			mGroupListView.onRefreshComplete();
		}
	};
	
	/**
	 * Applies results on the main thread for onCallback, setTitle, the refresh task and onCreate;
	 * each case updates rows or the title and, where rows changed, refreshes the empty placeholder
	 * and the adapter.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message paramMessage) {
			super.handleMessage(paramMessage);
			switch (paramMessage.what) {
			// Sent by the refresh task when the user is not logged in.
			case 7:
				DialogUtil.showDialog(ConversationActivity.this,
						ConversationActivity.this.getString(R.string.shortcut_neterror),
						ConversationActivity.this.getString(R.string.login_dialogbutton));
				break;
			// Posted once from onCreate; it prepares the message database and then starts the push
			// service.
			case 1025:
				mEmployeeService.initMessageDB(ConversationActivity.this);
				ConversationActivity.this.startPushService(ConversationActivity.this.getApplicationContext());
				break;
			// Case 5 jumps back to mScrollOffset; case 6, sent when a touch ends away from it,
			// scrolls back smoothly.
			case 5:
				reboundScrollView(mConversationScrollView, mScrollOffset, 0);
				break;
			case 6:
				reboundScrollView(mConversationScrollView, mScrollOffset, 1);
				break;
			case 1019:// setUserListState
				List<StaffState> staffStates = (List<StaffState>) paramMessage.obj;
				// A null result resets every person row to the type 0 icon with the default status
				// and mobile marks, just as the Offline state does.
				if (staffStates == null) {
					for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
						int headimg1 = Integer.parseInt(map.get("headimg").toString());
						// Rows with the broadcast, system message, group, discussion or approval
						// icons carry no presence and are skipped.
						if (headimg1 != R.drawable.conversation_broad_new && headimg1 != R.drawable.conversation_broad
								&& headimg1 != R.drawable.conversation_systemsms_new
								&& headimg1 != R.drawable.conversation_systemsms
								&& headimg1 != R.drawable.conversation_group_img
								&& headimg1 != R.drawable.conversation_group_img1
								&& headimg1 != R.drawable.conversation_discu_img
								&& headimg1 != R.drawable.conversation_discu_img1
								&& headimg1 != R.drawable.groupapprove) {
							map.put("headimg", getUserHeadimg(0, headimg1, Integer.parseInt(map.get("employee_id")
									.toString())));
							map.put("status", R.drawable.staff_status_default);
							map.put("mobile", R.drawable.staff_status_default);
						}
					}
				} else {
					for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
						int headimg1 = Integer.parseInt(map.get("headimg").toString());
						if (headimg1 != R.drawable.conversation_broad_new && headimg1 != R.drawable.conversation_broad
								&& headimg1 != R.drawable.conversation_systemsms_new
								&& headimg1 != R.drawable.conversation_systemsms
								&& headimg1 != R.drawable.conversation_group_img
								&& headimg1 != R.drawable.conversation_group_img1
								&& headimg1 != R.drawable.conversation_discu_img
								&& headimg1 != R.drawable.conversation_discu_img1
								&& headimg1 != R.drawable.groupapprove) {
							// Online, Disturb, Leave and Hide switch the icon to its type 1 form
							// and set the matching status mark and mobile icon; Offline uses the
							// type 0 form and clears both marks.
							if ("Online".equals(isContains(0, staffStates, map.get("employee_id").toString()))) {
								map.put("headimg", getUserHeadimg(1, headimg1, Integer.parseInt(map.get("employee_id")
										.toString())));
								map.put("status", R.drawable.staff_status_default);
								putMobile(staffStates, map);
							} else if ("Disturb".equals(isContains(0, staffStates, map.get("employee_id").toString()))) {
								map.put("headimg", getUserHeadimg(1, headimg1, Integer.parseInt(map.get("employee_id")
										.toString())));
								map.put("status", R.drawable.staff_status_busy);
								putMobile(staffStates, map);
							} else if ("Leave".equals(isContains(0, staffStates, map.get("employee_id").toString()))) {
								map.put("headimg", getUserHeadimg(1, headimg1, Integer.parseInt(map.get("employee_id")
										.toString())));
								map.put("status", R.drawable.staff_status_leave);
								putMobile(staffStates, map);
							} else if ("Hide".equals(isContains(0, staffStates, map.get("employee_id").toString()))) {
								map.put("headimg", getUserHeadimg(1, headimg1, Integer.parseInt(map.get("employee_id")
										.toString())));
								map.put("status", R.drawable.staff_status_hide);
								putMobile(staffStates, map);
							} else if ("Offline".equals(isContains(0, staffStates, map.get("employee_id").toString()))) {
								map.put("headimg", getUserHeadimg(0, headimg1, Integer.parseInt(map.get("employee_id")
										.toString())));
								map.put("status", R.drawable.staff_status_default);
								map.put("mobile", R.drawable.staff_status_default);
							} else if ("setUserListState".equals(mCurrentStateType)
									&& isContains(0, staffStates, map.get("employee_id").toString()) == null) {
								map.put("headimg", getUserHeadimg(0, headimg1, Integer.parseInt(map.get("employee_id")
										.toString())));
								map.put("status", R.drawable.staff_status_default);
								map.put("mobile", R.drawable.staff_status_default);
							}
						}
					}
				}
				setBackgroundView();
				mMainBaseAdapter.notifyDataSetChanged();
				break;
			case 1016:// getUserListState
				// Clearing userids first lets getData refill it from the rebuilt rows, so the
				// presence request that follows covers exactly the people now listed.
				userids.clear();
				mMainBaseAdapter.mDataList = getData(0);
				setBackgroundView();
				mMainBaseAdapter.notifyDataSetChanged();
				// 更新用户状态
				if ("MainTabActivity".equals(Constants.currentPage)) {
					if (mMainTabActivity != null) {
						if ("ConversationActivity".equals(mMainTabActivity.mCurrentTab)) {
							setUserListState();
						}
					}
				}
				// The rebuilt rows carry no delete marks, so edit mode ends and the title is
				// redrawn to match.
				isEditUI = false;
				setTitle(true);
				break;
			case 1018:
				// getData(1018) appends the freshly read rows to the adapter's existing list
				// instead of replacing it; the progress dialog is then dismissed.
				getData(1018);
				setBackgroundView();
				mMainBaseAdapter.notifyDataSetChanged();
				ProgressUtil.dismissProgressDialog();
				break;
			case 1:
				mMainBaseAdapter.mDataList = getData(0);
				setBackgroundView();
				mMainBaseAdapter.notifyDataSetChanged();
				break;
			case 1037:// 群组事件
				// Updates the matching row's icon and member type, and registers the group in
				// Constants.groupNames with member type 0 when it is not yet known.
				GroupEvent groupEvent = (GroupEvent) paramMessage.obj;
				if (groupEvent != null) {
					replaceGroupMap(groupEvent.getGroupid(), groupEvent.getSubGroupOp());
					GroupBean groupBean = Constants.groupNames.get(groupEvent.getGroupid());
					if (groupBean == null) {
						groupBean = new GroupBean();
						groupBean.setId(groupEvent.getGroupid());
						groupBean.setName(groupEvent.getGroupname());
						groupBean.setMemberType(0);
						Constants.groupNames.put(groupEvent.getGroupid(), groupBean);
					}
					// Only the adapter is notified here, because the number of rows does not
					// change.
					mMainBaseAdapter.notifyDataSetChanged();
				}
				break;
			// Shows the connecting caption between the two buttons, whose labels follow isEditUI;
			// setTitle(false) sends this case before the delayed SETTITLE.
			case 4:
				if (isEditUI) {
					UpdateUI.newInstance().setTitleBar(
							(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
							R.drawable.titlebar_button_background1, getString(R.string.sign_titlebar_rightbutton),
							getString(R.string.conversation_titlebar_connecting),
							getString(R.string.conversation_titlebar_deleteall), ConversationActivity.this,
							ConversationActivity.this);
				} else {
					UpdateUI.newInstance().setTitleBar(
							(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
							R.drawable.titlebar_button_background1,
							getString(R.string.conversation_titlebar_editbutton),
							getString(R.string.conversation_titlebar_connecting),
							getString(R.string.conversation_titlebar_logoutbutton), ConversationActivity.this,
							ConversationActivity.this);
				}
				break;
			case SETTITLE:
				// The title bar belongs to MainTabActivity, so it is rewritten only while the
				// conversation tab is current.
				if (mMainTabActivity == null || !mMainTabActivity.mCurrentTab.equals("ConversationActivity")) {
					break;
				}

				// When logged in, the title shows the status icon and the username cut to four
				// characters, so "abcdefg" shows as "abcd..."; otherwise it shows the disconnected
				// caption.
				if (Constants.currentLoginState) {
					UpdateUI.newInstance().setCTitleBar(
							(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
							R.drawable.titlebar_button_background1,
							imgId == 0 ? R.drawable.staff_status_online : imgId,
							isEditUI ? getString(R.string.sign_titlebar_rightbutton)
									: getString(R.string.conversation_titlebar_editbutton),
							Constants.currentUsername.length() > 4 ? Constants.currentUsername.substring(0, 4)
									+ "..." : Constants.currentUsername,
							isEditUI ? getString(R.string.conversation_titlebar_deleteall)
									: getString(R.string.conversation_titlebar_logoutbutton), ConversationActivity.this,
							ConversationActivity.this);
				} else {
					MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
							.getObject("MainTabActivity");
					if (mainTabActivity != null) {
						UpdateUI.newInstance().setTitleBar(
								mainTabActivity,
								R.drawable.titlebar_button_background1,
								isEditUI ? getString(R.string.sign_titlebar_rightbutton)
										: getString(R.string.conversation_titlebar_editbutton),
								getString(R.string.conversation_titlebar_Disconnected),
								isEditUI ? getString(R.string.conversation_titlebar_deleteall)
										: getString(R.string.conversation_titlebar_logoutbutton),
								ConversationActivity.this, ConversationActivity.this);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns the telephony device id, or ANDROID_ID from Settings.Secure when that id is null or
	 * refused.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "";
		try {
			tmDevice = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10起普通应用无权读取设备号,与取不到时一样使用ANDROID_ID
			tmDevice = null;
		}
		if (tmDevice == null) {
			tmDevice = android.provider.Settings.Secure.getString(getBaseContext().getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		return tmDevice;
	}

	/**
	 * Looks up the device id and starts PushService from a new thread, passing the push server
	 * address, port and current user id as extras.
	 */
	private void startPushService(final Context context) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				String deviceno = getDeviceId_2();
				Intent pushservice = new Intent(ConversationActivity.this, PushService.class);
				pushservice.putExtra("device_id", deviceno);
				pushservice.putExtra("pushserver_ip", Constants.pushserver_ip);
				pushservice.putExtra("pushserver_port", Constants.pushserver_port);
				pushservice.putExtra("currentuserid", Constants.currentUserid);
				startService(pushservice);
			}
		}.start();
	}

	/**
	 * Each service comes from the ActivityManagerUtil registry when another screen already made
	 * it; otherwise it is created here and registered under its class name, so later screens share
	 * the same instance.
	 */
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		if (mMainTabActivity != null) {
			mMainTabActivity.mCurrentTab = "ConversationActivity";
		}
		mBroadcaseService = (BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService");
		if (mBroadcaseService == null) {
			mBroadcaseService = new BroadcaseService(this);
			ActivityManagerUtil.putObject("BroadcaseService", mBroadcaseService);
		}
		mSystemMessageService = (SystemMessageService) ActivityManagerUtil.getObject("SystemMessageService");
		if (mSystemMessageService == null) {
			mSystemMessageService = new SystemMessageService(this);
			ActivityManagerUtil.putObject("SystemMessageService", mSystemMessageService);
		}
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mOfficeService = (OfficeService) ActivityManagerUtil.getObject("OfficeService");
		if (mOfficeService == null) {
			mOfficeService = new OfficeService(this);
			ActivityManagerUtil.putObject("OfficeService", mOfficeService);
		}
		mGroupapproveService = (GroupapproveService) ActivityManagerUtil.getObject("GroupapproveService");
		if (mGroupapproveService == null) {
			mGroupapproveService = new GroupapproveService(this);
			ActivityManagerUtil.putObject("GroupapproveService", mGroupapproveService);
		}
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// Only the first instance registers itself; onDestroy removes the entry again.
		if (ActivityManagerUtil.getObject("ConversationActivity") == null) {
			ActivityManagerUtil.putObject("ConversationActivity", this);
		}
		setContentView(R.layout.conversation);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The empty placeholder's height is the screen height minus the offset for that height, so
		// 800 px gives 600 px; getScrollHeight also sets mScrollOffset.
		int heightPixels = getScrollHeight(dm.heightPixels, 0);
		mConversationScrollView = (ScrollView) findViewById(R.id.conversation_ScrollView);
		mConversationEmptyLinearLayout = (LinearLayout) findViewById(R.id.conversation_emptyLinearLayout);
		mConversationEmptyLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				heightPixels));
		mGroupListView = (MyListView) findViewById(R.id.conversation_listView);
		mGroupListView.setDrag(true);
		// initConversation needs the views found above; message 1025 is handled on the main looper
		// after onCreate returns.
		initConversation(false);
		mHandler.sendEmptyMessage(1025);
	}

	/**
	 * Rebuilds the list without touching the title when the tab is shown again; mMainTabActivity
	 * must already be set, which onCreate does from the registry.
	 */
	public void init() {
		mMainTabActivity.mCurrentTab = "ConversationActivity";
		initConversation(true);
	}

	/**
	 * Refreshes the presence of the listed people when the activity comes back after being
	 * stopped, provided the user is logged in.
	 */
	protected void onRestart() {
		super.onRestart();
		// 更新用户状态
		if (Constants.currentLoginState) {
			if (userids.size() > 0) {
				mCurrentStateType = "setUserListState";
				mEmployeeService.setUserListState(userids, ConversationActivity.this);
			}
		}
	}

	@Override
	public void onClick(View paramView) {
		// localButton is set only when the view's class is exactly Button; the left and right
		// cases read its text, so they expect the title bar to pass Button views.
		Button localButton = null;
		DialogUtil.dismissPopupWindow();
		if (paramView.getClass().getSimpleName().equals("Button")) {
			localButton = (Button) paramView;
		}
		switch (paramView.getId()) {
		case R.id.staff_titlebar_statusImageView:
			if (Constants.currentLoginState) {
				DialogUtil
						.showPopupWindow(
								this,
								paramView,
								new int[] { R.drawable.staff_status_online, R.drawable.staff_status_hide },
								new String[] { getString(R.string.staff_status1),
										getString(R.string.staff_status2) },
								new OnClickListener[] { this.onlineListener, this.hideListener }, 1,
								Constants.currentUsername.length());
			} else {
				DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}
			break;
		case R.id.title_textView_layout: {
			if (mMainTabActivity == null || !mMainTabActivity.mCurrentTab.equals("ConversationActivity")) {
				break;
			}
			if (Constants.currentLoginState) {
				DialogUtil
						.showPopupWindow(
								this,
								paramView,
								new int[] { R.drawable.staff_status_online, R.drawable.staff_status_hide },
								new String[] { getString(R.string.staff_status1),
										getString(R.string.staff_status2) },
								new OnClickListener[] { this.onlineListener, this.hideListener }, 1,
								Constants.currentUsername.length());
			} else {
				DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
			}
		}
			break;
		// The button's current label decides the action, so these strings must match the labels
		// that setTitle and handler cases 4 and SETTITLE put on the buttons: the edit label enters
		// delete mode and the done label leaves it.
		case R.id.left_button:
			if (getString(R.string.conversation_titlebar_editbutton).equals(localButton.getText().toString())) {
				// Edit mode is entered only when rows exist; each row shows its delete image with
				// no open delete button, and the list's first child stays hidden until edit mode
				// ends.
				if (mMainBaseAdapter.mDataList.size() > 0) {
					isEditUI = true;
					setTitle(true);
					for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
						map.put("deleteimg", true);
						map.put("deletebutton", false);
					}
					setBackgroundView();
					mGroupListView.getChildAt(0).setVisibility(View.INVISIBLE);
					mMainBaseAdapter.notifyDataSetChanged();
				}
			} else if (getString(R.string.sign_titlebar_rightbutton).equals(localButton.getText().toString())) {
				isEditUI = false;
				setTitle(true);
				for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
					map.put("deleteimg", false);
					map.put("deletebutton", false);
				}
				mGroupListView.getChildAt(0).setVisibility(View.VISIBLE);
				setBackgroundView();
				mMainBaseAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.right_button:
			// The logout label opens the logout and switch-user dialog; the delete-all label asks
			// before clearing every conversation.
			if (getString(R.string.conversation_titlebar_logoutbutton).equals(localButton.getText().toString())) {
				showDialogs(R.layout.logout_dialog);
			} else if (getString(R.string.conversation_titlebar_deleteall).equals(localButton.getText().toString())) {
				showLogoutOrClearConfirm(getString(R.string.conversation_cleartoast),
						getString(R.string.dialog_button_yes), getString(R.string.dialog_button_no));
			}
			break;
		}
	}

	/**
	 * Asks before opening the history of a group (-3) or discussion (-5) row whose icon marks
	 * member type -1; on yes, it opens TalkHistoryActivity with the conversation id that
	 * TalkService finds for that id and type.
	 */
	private void showInTalkHistoryConfirm(final int groupId, final String groupName, final int grouptype) {
		final Dialog dialog = DialogUtil.showDialog(this,
				getLayoutInflater().inflate(R.layout.logout_confirm, null), "");
		Button okButton = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		TextView loginconfirm_msg = ((TextView) dialog.findViewById(R.id.loginconfirm_msg));
		if (grouptype == -3) {
			loginconfirm_msg.setText(getString(R.string.groupmanager_eventtext5));
		} else if (grouptype == -5) {
			loginconfirm_msg.setText(getString(R.string.discumanager_eventtext1));
		}
		okButton.setText(getString(R.string.dialog_button_yes));
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(ConversationActivity.this, TalkHistoryActivity.class);
				intent.putExtra("name", groupName);
				intent.putExtra("employee_id", groupId);
				intent.putExtra("membertype", -1);
				TalkService talkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
				intent.putExtra("conversation_id", talkService.getConversationByEmployee(groupId, grouptype));
				intent.putExtra("grouptype", grouptype);
				startActivityForResult(intent, 0);
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.loginconfirm_cancel);
		cancelButton.setText(getString(R.string.dialog_button_no));
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * A null msg selects the logout path, which is how showDialogs calls it; any other msg is
	 * shown, and confirming then clears all conversations instead.
	 */
	private void showLogoutOrClearConfirm(final String msg, String ok, String cancel) {
		final Dialog dialog = DialogUtil.showDialog(this,
				getLayoutInflater().inflate(R.layout.logout_confirm, null), "");
		Button okButton = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		TextView loginconfirm_msg = ((TextView) dialog.findViewById(R.id.loginconfirm_msg));
		if (msg != null) {
			loginconfirm_msg.setText(msg);
		}
		Button cancelButton = (Button) dialog.findViewById(R.id.loginconfirm_cancel);
		okButton.setText(ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Logout stops the push service, logs out, deletes each service's stored data,
				// clears the registry, closes the client, finishes this screen and opens
				// LoginActivity with mode ConversationActivity.
				if (msg == null) {
					PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
					if (pushService != null) {
						pushService.onDestroys();
					}
					mMainTabActivity.mNetRequest = false;
					mEmployeeService.logout();
					mEmployeeService.deleteAllInfo(ConversationActivity.this);
					mTalkService.deleteAll();
					mOfficeService.deleteAll();
					mBroadcaseService.deleteAll();
					mSystemMessageService.deleteAll();
					mGroupapproveService.delete();
					ActivityManagerUtil.clearData();
					mEmployeeService.clientClose();
					finish();
					Intent intent = new Intent();
					intent.setClass(ConversationActivity.this, LoginActivity.class);
					intent.putExtra("mode", "ConversationActivity");
					startActivity(intent);
				} else {
					// Clearing keeps the session: it hides the tab's new-message mark, drops the
					// id list and stored conversations, and empties the rows; setBackgroundView
					// then ends edit mode.
					MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
							.getObject("MainTabActivity");
					mainTabActivity.hideNewImage();
					userids.clear();
					mTalkService.deleteConversations();
					mMainBaseAdapter.mDataList.clear();
					setBackgroundView();
					setTitle(true);
					mMainBaseAdapter.notifyDataSetChanged();
				}
			}
		});
		if (cancel != null) {
			cancelButton.setText(cancel);
		}
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View paramView, int paramInt, long paramLong) {
		switch (paramView.getId()) {
		case R.id.conversation_list_layout:
			Intent intent = new Intent();
			if ("-1".equals(mMainBaseAdapter.mDataList.get(paramInt - 1).get("employee_id"))) {
				intent.setClass(this, BroadCastActivity.class);
				startActivityForResult(intent, 0);
			} else if ("-2".equals(mMainBaseAdapter.mDataList.get(paramInt - 1).get("employee_id"))) {
				intent.setClass(this, SystemMessageActivity.class);
				startActivityForResult(intent, 0);
			} else if ("-4".equals(mMainBaseAdapter.mDataList.get(paramInt - 1).get("employee_id"))) {
				intent.setClass(this, GroupApprovalActivity.class);
				startActivityForResult(intent, 0);
			} else {
				Intent intent1 = new Intent();
				intent1.setClass(this, TalkActivity.class);
				// The icon encodes sex for TalkActivity: gravatar and gravatar2 give 1, gravatar1
				// and gravatar3 give -1, and any other icon gives 0.
				int headimg = 0;
				switch (Integer.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("headimg").toString())) {
				case R.drawable.conversation_gravatar:
					headimg = 1;
					break;
				case R.drawable.conversation_gravatar2:
					headimg = 1;
					break;
				case R.drawable.conversation_gravatar1:
					headimg = -1;
					break;
				case R.drawable.conversation_gravatar3:
					headimg = -1;
					break;
				default:
					break;
				}
				String name = mMainBaseAdapter.mDataList.get(paramInt - 1).get("name").toString();
				int employee_id = Integer
						.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("employee_id").toString());
				intent1.putExtra("name", name);
				intent1.putExtra("conversation_id",
						Integer.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("id").toString()));
				intent1.putExtra("employee", (Employee) mMainBaseAdapter.mDataList.get(paramInt - 1).get("employee"));
				intent1.putExtra("employee_id", employee_id);
				intent1.putExtra("sex", headimg);
				// Group and discussion rows pass their grouptype and GroupBean, after
				// TalkService.updata is told the row's id and type; discussion rows also replace
				// the name with the GroupBean name, which drops the member count that getData
				// appended.
				if (Integer.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("headimg").toString()) == R.drawable.conversation_group_img) {
					mTalkService.updata(employee_id, -3);
					intent1.putExtra("grouptype", -3);
					intent1.putExtra("groupBean",
							(GroupBean) mMainBaseAdapter.mDataList.get(paramInt - 1).get("groupBean"));
				} else if (Integer.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("headimg").toString()) == R.drawable.conversation_discu_img) {
					mTalkService.updata(employee_id, -5);
					intent1.putExtra("grouptype", -5);
					intent1.putExtra("groupBean",
							(GroupBean) mMainBaseAdapter.mDataList.get(paramInt - 1).get("groupBean"));
					intent1.putExtra("name",
							((GroupBean) mMainBaseAdapter.mDataList.get(paramInt - 1).get("groupBean")).getName());
				} else {
					mTalkService.updata(employee_id, 0);
				}
				// Rows with the _img1 icons, which mean member type -1, go through the history
				// confirmation; all other rows open TalkActivity directly.
				if (Integer.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("headimg").toString()) == R.drawable.conversation_group_img1) {
					showInTalkHistoryConfirm(employee_id, name, -3);
				} else if (Integer.parseInt(mMainBaseAdapter.mDataList.get(paramInt - 1).get("headimg").toString()) == R.drawable.conversation_discu_img1) {
					showInTalkHistoryConfirm(employee_id, name, -5);
				} else {
					startActivityForResult(intent1, 0);
				}
			}
			break;
		}
	}
	
	/**
	 * Only result code 118 from a child screen rebuilds the list and title; other results change
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 118:
			initConversation(false);
			break;
		}
	}

	/**
	 * Builds the logout menu on the parent activity: logout defers to showLogoutOrClearConfirm
	 * with a null message, switch user signs out at once, and cancel only closes the menu.
	 */
	private void showDialogs(int paramInt) {
		final Dialog dialog = DialogUtil.showDialog(getParent(), getLayoutInflater().inflate(paramInt, null),
				"coversation");
		Button conversation_logout = (Button) dialog.findViewById(R.id.conversation_logout);
		conversation_logout.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				dialog.dismiss();
				showLogoutOrClearConfirm(null, getString(R.string.accountmanager_ok), null);
			}
		});
		Button conversation_switchuser = (Button) dialog.findViewById(R.id.conversation_switchuser);
		conversation_switchuser.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				dialog.dismiss();
				// Switching user clears the device token registered for this ANDROID_ID and
				// deletes only the user info, whereas logout also wipes each service's data.
				PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
				if (pushService != null) {
					pushService.onDestroys();
				}
				String deviceno = android.provider.Settings.Secure.getString(getApplicationContext()
						.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				mEmployeeService.clearMobileDeviceToken(deviceno);
				mMainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.deleteUserInfo(ConversationActivity.this);
				ActivityManagerUtil.clearData();
				mEmployeeService.clientClose();
				finish();
				Intent intent = new Intent();
				intent.setClass(ConversationActivity.this, LoginActivity.class);
				intent.putExtra("mode", "ConversationActivity");
				startActivity(intent);
			}
		});
		Button conversation_cancel = (Button) dialog.findViewById(R.id.conversation_cancel);
		conversation_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Maps known screen heights to an offset: 480 px uses 150, while 800, 854, 960, 1024, 1205 and
	 * 1280 use 200. Flag 0 subtracts the offset and any other flag adds it, so 854 gives 654 or
	 * 1054. Other heights return 0 and leave mScrollOffset as it was.
	 */
	private int getScrollHeight(int pixels, int flag) {
		int heightPixels = 0;
		switch (pixels) {
		case 480:
			mScrollOffset = 150;
			if (flag == 0) {
				heightPixels = pixels - 150;
			} else {
				heightPixels = pixels + 150;
			}
			break;
		case 800:
			mScrollOffset = 200;
			if (flag == 0) {
				heightPixels = pixels - 200;
			} else {
				heightPixels = pixels + 200;
			}
			break;
		case 854:
			mScrollOffset = 200;
			if (flag == 0) {
				heightPixels = pixels - 200;
			} else {
				heightPixels = pixels + 200;
			}
			break;
		case 960:
			mScrollOffset = 200;
			if (flag == 0) {
				heightPixels = pixels - 200;
			} else {
				heightPixels = pixels + 200;
			}
			break;
		case 1024:
			mScrollOffset = 200;
			if (flag == 0) {
				heightPixels = pixels - 200;
			} else {
				heightPixels = pixels + 200;
			}
			break;
		case 1205:
			mScrollOffset = 200;
			if (flag == 0) {
				heightPixels = pixels - 200;
			} else {
				heightPixels = pixels + 200;
			}
			break;
		case 1280:
			mScrollOffset = 200;
			if (flag == 0) {
				heightPixels = pixels - 200;
			} else {
				heightPixels = pixels + 200;
			}
			break;
		}
		return heightPixels;
	}

	// re-init Conversation
	private void initConversation(boolean restoreTitle) {
		// Builds a fresh adapter from getData(0), wires the list's click, touch, icon and refresh
		// listeners, and requests presence for the listed people; restoreTitle true skips the
		// title redraw.
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		isEditUI = false;
		if (!restoreTitle) {
			setTitle(true);
		}
		// While a touch lasts, the placeholder grows to screen height plus the offset so the
		// scroll view can move; on release away from mScrollOffset, message 6 scrolls it back.
		// Returning false lets the scroll view still handle the touch.
		mConversationScrollView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
				DialogUtil.dismissPopupWindow();
				mConversationEmptyLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, getScrollHeight(dm.heightPixels, 1)));
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (mScrollOffset != mConversationScrollView.getScrollY()) {
						mHandler.sendEmptyMessage(6);
					}
				}
				return false;
			}
		});
		mMainBaseAdapter = new MainBaseAdapter(this, R.layout.conversation_list_item, getViewIds(), getData(0));
		// Icon taps are routed as follows: special ids open their screens; group and discussion
		// icons open GroupManagerActivity with member type and grouptype, or the history
		// confirmation; person icons open PersonaldataActivity only when the user is logged in.
		mMainBaseAdapter.setImageViewListener(new OnClickListeners() {
			@Override
			public void OnClick(int employee_id, String name, int headimg, String leftbutton) {
				DialogUtil.dismissPopupWindow();
				if (employee_id == -1 || employee_id == -2 || employee_id == -4
						|| headimg == R.drawable.conversation_group_img
						|| headimg == R.drawable.conversation_group_img1
						|| headimg == R.drawable.conversation_discu_img
						|| headimg == R.drawable.conversation_discu_img1) {
					if (employee_id == -1) {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, BroadCastActivity.class);
						startActivityForResult(intent, 0);
					} else if (employee_id == -2) {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, SystemMessageActivity.class);
						startActivityForResult(intent, 0);
					} else if (employee_id == -4) {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, GroupApprovalActivity.class);
						startActivityForResult(intent, 0);
					} else if (headimg == R.drawable.conversation_group_img) {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, GroupManagerActivity.class);
						intent.putExtra("id", employee_id);
						intent.putExtra("name", name);
						intent.putExtra("membertype", getMembertypeById(employee_id));
						intent.putExtra("grouptype", -3);
						startActivityForResult(intent, 0);
					} else if (headimg == R.drawable.conversation_discu_img) {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, GroupManagerActivity.class);
						intent.putExtra("id", employee_id);
						intent.putExtra("name", name);
						intent.putExtra("membertype", getMembertypeById(employee_id));
						intent.putExtra("grouptype", -5);
						startActivityForResult(intent, 0);
					} else if (headimg == R.drawable.conversation_group_img1) {
						showInTalkHistoryConfirm(employee_id, name, -3);
					} else if (headimg == R.drawable.conversation_discu_img1) {
						showInTalkHistoryConfirm(employee_id, name, -5);
					}
				} else {
					if (Constants.currentLoginState) {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, PersonaldataActivity.class);
						intent.putExtra("name", name);
						intent.putExtra("employee_id", employee_id);
						startActivityForResult(intent, 0);
					} else {
						DialogUtil.showDialog(ConversationActivity.this,
								getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
					}
				}
			}

			@Override
			public void OnClick(String groupid) {
			}

			public void OnClick(int arg0, ProgressBar arg1, ImageView... arg2) {
			}
		});
		mGroupListView.setAdapter(mMainBaseAdapter);
		mGroupListView.setOnItemClickListener(this);
		mGroupListView.setOnTouchListener(this);
		mGroupListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				// Each pull starts a new task. In the background it waits 1 s, stamps refreshTime,
				// arms the timeout timer and asks for all user states. With no rows nothing is
				// requested, and when logged out, message 7 shows the network dialog.
				refreshAsyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... urls) {
						if (Constants.currentLoginState) {
							if (mMainBaseAdapter.mDataList.size() > 0) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								refreshTime = System.currentTimeMillis();
								beginRefreshTimer();
								mCurrentStateType = "getUserListState";
								mEmployeeService.getUserListState(ConversationActivity.this);
							}
						} else {
							mHandler.sendEmptyMessage(7);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						setBackgroundView();
						if (mMainBaseAdapter.mDataList.size() > 0) {
							cancelRefreshTimer();
							setUserListState();
							mMainBaseAdapter.notifyDataSetChanged();
							mGroupListView.onRefreshComplete();
						}
					}
				}.execute();
			}
		});
		setBackgroundView();
		// The first build asks for the presence of every person row right away.
		if (userids.size() > 0) {
			mCurrentStateType = "setUserListState";
			mEmployeeService.setUserListState(userids, ConversationActivity.this);
		}
	}
	
	/**
	 * Returns the member type from the GroupBean of the first row with this id, or -11 when no row
	 * has it.
	 */
	private int getMembertypeById(int employee_id) {
		if (mMainBaseAdapter != null && mMainBaseAdapter.mDataList != null) {
			for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
				if (Integer.parseInt(map.get("employee_id").toString()) == employee_id) {
					GroupBean groupBean = (GroupBean) map.get("groupBean");
					return groupBean.getMemberType();
				}
			}
		}
		return -11;
	}

	// setUserListState
	public void setUserListState() {
		// Requests states for the collected ids and marks the request, so the 1019 handler resets
		// employees missing from the reply; does nothing when no person row exists.
		if (userids.size() > 0) {
			mCurrentStateType = "setUserListState";
			mEmployeeService.setUserListState(userids, ConversationActivity.this);
		}
	}

	// re-set scrollView
	private void reboundScrollView(final ScrollView scrollView, int scrollY, int flag) {
		// Flag 0 jumps to scrollY and flag 1 animates there; other flags do nothing.
		switch (flag) {
		case 0:
			scrollView.scrollTo(0, scrollY);
			break;
		case 1:
			scrollView.smoothScrollTo(0, scrollY);
			break;
		}
	}

	/**
	 * Draws the title directly on the calling thread, without the tab check of the SETTITLE case,
	 * and always in its non-edit form because isEditUI is cleared first.
	 */
	public void setTitle() {
		if (mMainTabActivity == null) {
			return;
		}
		isEditUI = false;
		if (Constants.currentLoginState) {
			UpdateUI.newInstance().setCTitleBar(
					(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
					R.drawable.titlebar_button_background1, imgId == 0 ? R.drawable.staff_status_online : imgId,
					isEditUI ? getString(R.string.sign_titlebar_rightbutton)
							: getString(R.string.conversation_titlebar_editbutton),
					Constants.currentUsername.length() > 4 ? Constants.currentUsername.substring(0, 4) + "..."
							: Constants.currentUsername, isEditUI ? getString(R.string.conversation_titlebar_deleteall)
							: getString(R.string.conversation_titlebar_logoutbutton), ConversationActivity.this,
					ConversationActivity.this);
		} else {
			UpdateUI.newInstance().setTitleBar(
					(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"),
					R.drawable.titlebar_button_background1,
					isEditUI ? getString(R.string.sign_titlebar_rightbutton)
							: getString(R.string.conversation_titlebar_editbutton),
					getString(R.string.conversation_titlebar_Disconnected),
					isEditUI ? getString(R.string.conversation_titlebar_deleteall)
							: getString(R.string.conversation_titlebar_logoutbutton), ConversationActivity.this,
					ConversationActivity.this);
		}
	}

	public void setTitle(boolean showStatusBar) {
		// True queues an immediate redraw; false first shows the connecting caption and then
		// redraws after 2500 ms, from a helper thread through the handler.
		if (showStatusBar) {
			mHandler.sendEmptyMessage(SETTITLE);
		} else {
			mHandler.sendEmptyMessage(4);
			new Thread() {
				public void run() {
					try {
						sleep(2500);
						mHandler.sendEmptyMessage(SETTITLE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Replaces any earlier timer. The task first runs after 2 s and then every 2 s, posting a
	 * timeout once more than 20 000 ms have passed since refreshTime. A refresh stamped at 0 is
	 * caught by the check at 22 s, because the check at 20 s sees exactly 20 000.
	 */
	private void beginRefreshTimer() {
		cancelRefreshTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if ((System.currentTimeMillis() - refreshTime) > 1000 * 20) {
					mTimeOutHandler.sendEmptyMessage(0);
				}
			}
		}, 2000, 2000);
	}

	/**
	 * With no timer this does nothing; afterwards mTimer is always null.
	 */
	public void cancelRefreshTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Any touch on the list closes an open popup; returning false keeps the normal list handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		DialogUtil.dismissPopupWindow();
		return false;
	}

	/**
	 * View ids of one row, passed to MainBaseAdapter together with the row maps.
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.conversation_list_id);
		viewIds.add(R.id.conversation_list_employee_id);
		viewIds.add(R.id.conversation_list_textView_content);
		viewIds.add(R.id.conversation_list_imageView);
		viewIds.add(R.id.conversation_list_textView_title);
		viewIds.add(R.id.conversation_list_textView_date);
		viewIds.add(R.id.conversation_list_status);
		viewIds.add(R.id.conversation_list_mobile);
		viewIds.add(R.id.conversation_list_newnum);
		return viewIds;
	}

	/**
	 * Chooses a default icon. Ids -1, -2 and -4 get fixed icons. For people, sex 1 gives
	 * gravatar2, sex -1 gives gravatar3, and sex 0 keeps gravatar2 when the stored icon is one of
	 * its variants, otherwise gravatar3. Other sex values give 0.
	 */
	private int getHeadimgByType(int employee_id, int sex, int headimg1) {
		int headimg = 0;
		if (employee_id == -1) {
			headimg = R.drawable.conversation_broad;
		} else if (employee_id == -2) {
			headimg = R.drawable.conversation_systemsms;
		} else if (employee_id == -4) {
			headimg = R.drawable.groupapprove;
		} else if (!(employee_id == -2 || employee_id == -1 || employee_id == -4) && sex == 0) {
			if (headimg1 == R.drawable.conversation_gravatar2 || headimg1 == R.drawable.conversation_gravatar2_default
					|| headimg1 == R.drawable.conversation_gravatar3_default
					|| headimg1 == R.drawable.conversation_gravatar3_pressed) {
				headimg = R.drawable.conversation_gravatar2;
			} else {
				headimg = R.drawable.conversation_gravatar3;
			}
		} else if (!(employee_id == -2 || employee_id == -1 || employee_id == -4) && sex == -1) {
			headimg = R.drawable.conversation_gravatar3;
		} else if (!(employee_id == -2 || employee_id == -1 || employee_id == -4) && sex == 1) {
			headimg = R.drawable.conversation_gravatar2;
		}
		return headimg;
	}

	/**
	 * Reads headimg, status or mobile from the first current row with this id, so a rebuilt list
	 * keeps the last known marks; -11 means there is no adapter, no matching row or an unknown
	 * type. On the very first build the adapter is still null.
	 */
	private int getStatusById(int employee_id, String type) {
		if (mMainBaseAdapter != null && mMainBaseAdapter.mDataList != null) {
			for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
				if (Integer.parseInt(map.get("employee_id").toString()) == employee_id) {
					if ("headimg".equals(type)) {
						return Integer.parseInt(map.get("headimg").toString());
					} else if ("status".equals(type)) {
						return Integer.parseInt(map.get("status").toString());
					} else if ("mobile".equals(type)) {
						return Integer.parseInt(map.get("mobile").toString());
					}
				}
			}
		}
		return -11;
	}

	/**
	 * Builds rows, in order, from the conversations TalkService returns for arguments 0 and 30.
	 * Group (-3) and discussion (-5) rows are dropped while their mode is off in Constants. With
	 * flag 1018 each map is also appended to the adapter's current list; any other flag only
	 * returns the new list.
	 */
	public List<Map<String, Object>> getData(int flag) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		List<Conversation> conversations = mTalkService.getConversationScrollData(0, 30);
		Map<String, Object> map = null;
		for (Conversation conversation : conversations) {
			// 按放入的顺序填到行的各控件上(MainBaseAdapter 按键的顺序依次取值)
			map = new LinkedHashMap<String, Object>();
			// Ids are stored as strings; readers parse them back with Integer.parseInt.
			map.put("id", conversation.getId() + "");
			map.put("employee_id", conversation.getEmployee_id() + "");
			map.put("content", conversation.getContent());
			if (conversation.getGrouptype() == -3) {
				if (!Constants.groupMode) {
					continue;
				}
				if (conversation.getMembertype() == -1) {
					map.put("headimg", R.drawable.conversation_group_img1);
				} else {
					map.put("headimg", R.drawable.conversation_group_img);
				}
				// Group and discussion previews put the sender's subname before the content with a
				// full-width colon, so subname A and content hi give A：hi.
				map.put("content", (conversation.getSubname() != null ? conversation.getSubname() + "：" + conversation
						.getContent() : conversation.getContent()));
				// The GroupBean carries the member type that getMembertypeById and replaceGroupMap
				// read later.
				GroupBean groupBean = new GroupBean(conversation.getMembertype());
				groupBean.setId(conversation.getEmployee_id());
				groupBean.setName(conversation.getName());
				map.put("groupBean", groupBean);
			} else if (conversation.getGrouptype() == -5) {
				if (!Constants.discMode) {
					continue;
				}
				if (conversation.getMembertype() == -1) {
					map.put("headimg", R.drawable.conversation_discu_img1);
				} else {
					map.put("headimg", R.drawable.conversation_discu_img);
				}
				map.put("content", (conversation.getSubname() != null ? conversation.getSubname() + "：" + conversation
						.getContent() : conversation.getContent()));
				GroupBean groupBean = new GroupBean(conversation.getMembertype());
				groupBean.setId(conversation.getEmployee_id());
				groupBean.setName(conversation.getName());
				map.put("groupBean", groupBean);
			} else {
				// People keep their current icon if a row for them already exists; otherwise the
				// user's own row gets staff_myheadimg1 or staff_myheadimg2 by currentSex, and
				// others get the default from getHeadimgByType.
				int headimg1 = getStatusById(conversation.getEmployee_id(), "headimg");
				if (headimg1 != -11) {
					map.put("headimg", headimg1);
				} else {
					if (conversation.getEmployee_id() == Integer.parseInt(Constants.currentUserid)) {
						if ("男".equals(Constants.currentSex)) {
							map.put("headimg", R.drawable.staff_myheadimg1);
						} else {
							map.put("headimg", R.drawable.staff_myheadimg2);
						}
					} else {
						map.put(
								"headimg",
								getHeadimgByType(conversation.getEmployee_id(), conversation.getSex(),
										conversation.getHeadimg()));
					}
				}
			}
			// Discussion names are cut by Util.subStringForDiscuName with 14 and followed by the
			// member count in parentheses when Constants.discuNames knows the discussion; all
			// other rows use the plain name.
			if (conversation.getGrouptype() == -5 && Constants.discuNames.get(conversation.getEmployee_id()) != null) {
				if (Constants.discuNames.get(conversation.getEmployee_id()) != null) {
					map.put("name", (Constants.discuNames.get(conversation.getEmployee_id()) != null ? Util
							.subStringForDiscuName(conversation.getName(), 14)
							+ "("
							+ Constants.discuNames.get(conversation.getEmployee_id()).getUserCount() + ")" : Util
							.subStringForDiscuName(conversation.getName(), 14)));
				} else {
					map.put("name", Util.subStringForDiscuName(conversation.getName(), 14));
				}
			} else {
				map.put("name", conversation.getName());
			}
			map.put("talkdate", UpdateUI.parseDate(conversation.getTalkdate(), "other"));
			map.put("deleteimg", false);
			map.put("deletebutton", false);
			int status = getStatusById(conversation.getEmployee_id(), "status");
			if (status != -11) {
				map.put("status", status);
			} else {
				map.put("status", R.drawable.staff_status_default);
			}
			// Group and discussion rows show the disturb mark when their receive preference is off
			// and the default mark when it is on; person rows keep the status chosen above.
			if ((conversation.getGrouptype() == -3 && !(getGroupState("receivergroupmsg", conversation
					.getEmployee_id()))) || (conversation.getGrouptype() == -5 && !(getGroupState("receiverdiscumsg", conversation.getEmployee_id())))) {
				map.put("status", R.drawable.grouplist_status_disturb);
			} else if ((conversation.getGrouptype() == -3 && (getGroupState("receivergroupmsg",
					conversation.getEmployee_id())))
					|| (conversation.getGrouptype() == -5 && (getGroupState("receiverdiscumsg",
							conversation.getEmployee_id())))) {
				map.put("status", R.drawable.staff_status_default);
			}
			int mobile = getStatusById(conversation.getEmployee_id(), "mobile");
			if (mobile != -11) {
				map.put("mobile", mobile);
			} else {
				map.put("mobile", R.drawable.staff_status_default);
			}
			// Unread counts above 99 show as "99+", so 150 gives "99+" and 7 gives "7"; the
			// broadcast and system rows take their counts from their own services.
			if (conversation.getEmployee_id() == -1) {
				map.put("newnum",
						mBroadcaseService.getNewmsgCount() > 99 ? "99+" : mBroadcaseService.getNewmsgCount() + "");
			} else if (conversation.getEmployee_id() == -2) {
				map.put(
						"newnum",
						mSystemMessageService.getNewmsgCount() > 99 ? "99+" : mSystemMessageService
								.getNewmsgCount() + "");
			} else if (conversation.getEmployee_id() == -4) {
				map.put("newnum", mTalkService.getNewnum(false, -4, 0) > 99 ? "99+" : mTalkService.getNewnum(false,
						-4, 0)
						+ "");
			} else {
				map.put(
						"newnum",
						mTalkService.getNewnum(false, conversation.getEmployee_id(), conversation.getGrouptype()) > 99 ? "99+"
								: mTalkService
										.getNewnum(false, conversation.getEmployee_id(), conversation.getGrouptype())
										+ "");
			}
			// Phone numbers and email travel with the row as an Employee, which onItemClick hands
			// to TalkActivity.
			map.put(
					"employee",
					new Employee(conversation.getMobilephone(), conversation.getWorkphone(), conversation
							.getWorkemail()));
			if (flag == 1018) {
				mMainBaseAdapter.mDataList.add(map);
			}
			dataList.add(map);
			// Only person rows feed userids, the ids sent in presence requests.
			if (!(conversation.getGrouptype() == -3 || conversation.getGrouptype() == -5)
					&& !(conversation.getEmployee_id() == -1) && !(conversation.getEmployee_id() == -2)
					&& !(conversation.getEmployee_id() == -4)) {
				if (!userids.contains(conversation.getEmployee_id())) {
					userids.add(conversation.getEmployee_id());
				}
			}
		}
		return dataList;
	}

	/**
	 * Reads the per-user, per-group flag stored as str_userid_groupid in the "im" preferences, for
	 * example receivergroupmsg_12_5; a missing key counts as true.
	 */
	private boolean getGroupState(String str, int groupid) {
		SharedPreferences reminderPreferences = getSharedPreferences("im", Context.MODE_PRIVATE);
		// 默认开
		boolean flag = reminderPreferences.getBoolean(str + "_" + Constants.currentUserid + "_" + groupid, true);
		return flag;
	}

	/**
	 * Back opens the exit confirmation and is consumed; other keys return false.
	 */
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		if (paramInt == KeyEvent.KEYCODE_BACK) {
			DialogUtil.dismissPopupWindow();
			DialogUtil.confirmExit(this.mEmployeeService,
					(MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"));
			return true;
		}
		return false;
	}

	/**
	 * Releases the adapter and removes this screen from the registry before the framework's own
	 * teardown.
	 */
	protected void onDestroy() {
		if (this.mMainBaseAdapter != null) {
			this.mMainBaseAdapter.onDestroy();
			this.mMainBaseAdapter = null;
		}
		ActivityManagerUtil.remove("ConversationActivity");
		super.onDestroy();
	}

	@Override
	public void onCallback(Object content, boolean success, int callid) {
		Message msg = new Message();
		switch (callid) {
		case 1016:// getUserListState
			msg.what = 1016;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1019:// setUserListState
			msg.what = 1019;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		case 1037:// 群组事件
			msg.what = 1037;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * Updates the member type of the row whose id is groupid. Ops 10, 4 and 23 give 0 with the
	 * group icon, and 8 gives 1. Ops 6, 16, 18, 20 and 25 give -1 with the marked group icon,
	 * while 40 and 41 give -1 with the marked discussion icon. Any other op leaves the row
	 * unchanged, because membertype stays -2.
	 */
	private void replaceGroupMap(int groupid, int sub_group_op) {
		int membertype = -2;
		for (Map<String, Object> map : mMainBaseAdapter.mDataList) {
			if (map.get("groupBean") != null) {
				if (Integer.parseInt(map.get("employee_id").toString()) == groupid) {
					if (sub_group_op == 10 || sub_group_op == 4 || sub_group_op == 23) {
						map.put("headimg", R.drawable.conversation_group_img);
						membertype = 0;
					} else if (sub_group_op == 8) {
						map.put("headimg", R.drawable.conversation_group_img);
						membertype = 1;
					} else if (sub_group_op == 6 || sub_group_op == 16 || sub_group_op == 18 || sub_group_op == 20
							|| sub_group_op == 25) {
						map.put("headimg", R.drawable.conversation_group_img1);
						membertype = -1;
					} else if (sub_group_op == 41 || sub_group_op == 40) {
						map.put("headimg", R.drawable.conversation_discu_img1);
						membertype = -1;
					}
					if (membertype != -2) {
						GroupBean groupBean = (GroupBean) map.get("groupBean");
						groupBean.setMemberType(membertype);
						map.put("groupBean", groupBean);
					}
				}
			}
		}
	}

	/**
	 * Sets the Android or iPhone icon from the reply's mobile type; any other type leaves the
	 * row's mobile mark as it was.
	 */
	private void putMobile(List<StaffState> staffStates, Map<String, Object> map) {
		if ("android".equals(isContains(1, staffStates, map.get("employee_id").toString()))) {
			map.put("mobile", R.drawable.staff_mobile_android);
		} else if ("iphone".equals(isContains(1, staffStates, map.get("employee_id").toString()))) {
			map.put("mobile", R.drawable.staff_mobile_iphone);
		}
	}

	/**
	 * Type 0 returns the state name, and type 1 maps mobile type 3 to "android" and 2 to "iphone".
	 * Entries with this id but an unknown value are passed over, so the first recognised one wins;
	 * the result is null when none matches.
	 */
	private String isContains(int type, List<StaffState> staffStates, String id) {
		for (StaffState staffState : staffStates) {
			if (id.equals(staffState.getId())) {
				if (type == 0) {
					if ("Online".equals(staffState.getState())) {
						return "Online";
					} else if ("Disturb".equals(staffState.getState())) {
						return "Disturb";
					} else if ("Leave".equals(staffState.getState())) {
						return "Leave";
					} else if ("Hide".equals(staffState.getState())) {
						return "Hide";
					} else if ("Offline".equals(staffState.getState())) {
						return "Offline";
					}
				} else if (type == 1) {
					if (staffState.getMobileType() == 3) {
						return "android";
					} else if (staffState.getMobileType() == 2) {
						return "iphone";
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads the flag stored as str_userid in the "im" preferences; a missing key counts as false.
	 */
	private boolean getRemindState(String str) {
		SharedPreferences reminderPreferences = null;
		if (reminderPreferences == null) {
			reminderPreferences = getSharedPreferences("im", Context.MODE_PRIVATE);
		}
		boolean flag = reminderPreferences.getBoolean(str + "_" + Constants.currentUserid, false);
		return flag;
	}

	/**
	 * Posts notification 1, which opens MainTabActivity and is removed when tapped, then cancels
	 * it after about 1 s from a helper thread. It also reloads mMainTabActivity from the registry,
	 * which supplies the context.
	 */
	private void showStateNotification() {
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		final NotificationManager notificationManager = (NotificationManager) mMainTabActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定義Notification的各種屬性
		Intent intent = new Intent(mMainTabActivity, MainTabActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mMainTabActivity, 0, intent, 0);
		Notification notification = new Notification.Builder(mMainTabActivity).setSmallIcon(R.drawable.notification_icon)
				.setTicker(getString(R.string.online_status_msg)).setWhen(System.currentTimeMillis())
				.setContentTitle("").setContentText(getString(R.string.online_status_msg)).setContentIntent(contentIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 把Notification傳遞給NotificationManager
		notificationManager.notify(1, notification);
		new Thread() {
			public void run() {
				super.run();
				try {
					sleep(1000);
					notificationManager.cancel(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Gives the icon for a presence state. Type 1, used for Online, Disturb, Leave and Hide, maps
	 * gravatar or gravatar2 to gravatar and gravatar1 or gravatar3 to gravatar1, and gives the
	 * user's own row staff_myheadimg1 or staff_myheadimg2 by currentSex. Type 0, used for Offline
	 * and resets, maps gravatar, gravatar2 or staff_myheadimg1 to gravatar2, and gravatar1,
	 * gravatar3 or staff_myheadimg2 to gravatar3. Unlisted icons give 0.
	 */
	private int getUserHeadimg(int type, int headimg1, int user_id) {
		int headimg = 0;
		if (type == 0) {
			if (headimg1 == R.drawable.conversation_gravatar || headimg1 == R.drawable.conversation_gravatar2
					|| headimg1 == R.drawable.staff_myheadimg1) {
				headimg = R.drawable.conversation_gravatar2;
			} else if (headimg1 == R.drawable.conversation_gravatar1 || headimg1 == R.drawable.conversation_gravatar3
					|| headimg1 == R.drawable.staff_myheadimg2) {
				headimg = R.drawable.conversation_gravatar3;
			}
		} else if (type == 1) {
			if (user_id == Integer.parseInt(Constants.currentUserid)) {
				if ("男".equals(Constants.currentSex)) {
					headimg = R.drawable.staff_myheadimg1;
				} else {
					headimg = R.drawable.staff_myheadimg2;
				}
			} else {
				if (headimg1 == R.drawable.conversation_gravatar || headimg1 == R.drawable.conversation_gravatar2) {
					headimg = R.drawable.conversation_gravatar;
				} else if (headimg1 == R.drawable.conversation_gravatar1 || headimg1 == R.drawable.conversation_gravatar3) {
					headimg = R.drawable.conversation_gravatar1;
				}
			}
		}
		return headimg;
	}
	
	/**
	 * Shows the list when rows exist and the placeholder when the list is empty; an empty list
	 * also ends edit mode.
	 */
	public void setBackgroundView() {
		if (mMainBaseAdapter.mDataList.size() > 0) {
			mGroupListView.setVisibility(View.VISIBLE);
			mConversationEmptyLinearLayout.setVisibility(View.INVISIBLE);
		} else if (mMainBaseAdapter.mDataList.size() == 0) {
			isEditUI = false;
			mGroupListView.setVisibility(View.INVISIBLE);
			mConversationEmptyLinearLayout.setVisibility(View.VISIBLE);
		}
	}
}
