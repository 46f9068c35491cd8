/*
 * The main screen shown after login builds a tab host with conversation, staff, optional office,
 * more and framework tabs. It shares one instance of each service through the ActivityManagerUtil
 * registry, creating and registering any that are missing. Three timers run alongside the tabs: a
 * 30-second heartbeat, an automatic reconnect loop, and a one-shot client-ready notice. Request
 * results arrive in onCallback, keyed by call id. Some ids start the next request of the login
 * sequence (communication layer setup, UI parameter fetch, credential and CA checks, ticket
 * login); others store group, discussion and office-app data. Work that must touch views is posted
 * to mHandler, and onDestroy cancels the timers, unregisters the receiver and clears the shared
 * state.
 */
package com.gardevik.im.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Conversation;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.DiscussService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.JNIAPI;
import com.gardevik.im.service.OfficeService;
import com.gardevik.im.service.RequestAPI;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.service.UpdateManager;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DESedeUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.ThreadPool;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.UpdateVersionAsyncTask;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so onCreate can load office apps and flush unread history on a background
 * thread, and ThreadCallback so every RequestAPI and service request reports back through
 * onCallback.
 */
public class MainTabActivity extends TabActivity implements Runnable,ThreadCallback{

	public TabHost mTabHost;
	/**
	 * Set by the tab-change listener to the name of the activity now shown. The login-success
	 * callback and the heartbeat compare against it to pick which screen to refresh, and onDestroy
	 * empties it.
	 */
	public String mCurrentTab = "";//当前界面
	/**
	 * Kept so the tab listener can call onCreate again on the staff and more activities with the
	 * same bundle.
	 */
	private Bundle mSavedInstanceState;
	private NetworkListener mNetworkListener;// 网络监控
	private UpdateManager um;
	private TalkService mTalkService;				//消息
	private EmployeeService mEmployeeService;
	private GroupService mGroupService;
	private DiscussService mDiscussService;
	private OfficeService mOfficeService;
	/**
	 * Heartbeat timer; beginTimer always cancels the previous one before creating a new one, so at
	 * most one runs.
	 */
	private Timer mTimer = null;					//心跳
	/**
	 * Reconnect timer started by beginTimer2 and stopped on login success, on the force-quit flag,
	 * or in onDestroy.
	 */
	private Timer mAutoLoginTimer = null;			//网络连接失败，断线重连
	/**
	 * One-shot fallback for the client-ready notice; the group and discussion callbacks cancel it
	 * when they send the notice sooner.
	 */
	private Timer mClientReadTimer = null;			//客户端准备就绪发送
	//UI
	private TabWidget mTabWidget;
	/**
	 * Red badges for new chat messages and for office-app counts; both are shown or hidden only
	 * through mHandler, except hideNewImage.
	 */
	private ImageView mNewImageView,mOffice_newmsg;
	private Context mContext;
	/**
	 * Opened lazily by getState and getSysSetTabState on the private "im" preferences file and
	 * reset to null in onDestroy.
	 */
	private SharedPreferences mSharedPreferences;
	//登录参数List
	private List<Map<String, String>> mLoginUIParams;
	//网络联接成功，isOpenNetWork=true;
	public boolean isOpenNetWork;
	//是否能够进行断线重连
	public boolean mNetRequest = true;
	//断线重连的页面
	private String mRoot_url = null;
	//验证码
	private String mRandomCode;
	//轻应用信息
	public List<CollAppInfo> mCollAppInfos=null;
	//是否是轻应用界面第一次加载数据
	public boolean isFirst = true;
	/**
	 * Becomes true once the number of count responses reaches totalNum in the count callback, and
	 * false again in onCreate and onDestroy.
	 */
	public boolean office_num = false;
	//轻应用角标
	private int collAppRequest,totalNum;
	//是否能够发送客户端准备就绪消息
	//在用户登录，群和讨论组获取完毕，才发客户端准备就绪
	private int clientIsReady;
	//请求服务
	public RequestAPI mRequestAPI;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Counters and flags shared with the callbacks are reset first, because this activity can
		// be created again while static registry objects survive.
		mContext = this;isFirst=true;collAppRequest=0;office_num=false;totalNum=0;
		clientIsReady = 0;
		um = new UpdateManager(this);
		
		// Registry pattern used throughout: fetch by key, and create and register only when
		// absent, so every screen works with the same TalkService instance.
		mTalkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
		if(mTalkService==null){
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}

		// 删除通知
		Constants.currentPage = "MainTabActivity";
		// Entering the main screen clears every notification this app posted.
		NotificationManager notMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notMgr.cancelAll();

		mSavedInstanceState = savedInstanceState;

		// 监控网络
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkListener = new NetworkListener();
		// The receiver stays registered for the activity's lifetime and is unregistered in
		// onDestroy.
		registerReceiver(mNetworkListener, filter);
		
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		
		mGroupService = (GroupService)ActivityManagerUtil.getObject("GroupService");
		if(mGroupService==null){
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService", mGroupService);
		}
		
		mDiscussService = (DiscussService)ActivityManagerUtil.getObject("DiscussService");
		if(mDiscussService==null){
			mDiscussService = new DiscussService(this);
			ActivityManagerUtil.putObject("DiscussService", mDiscussService);
		}
		
		mOfficeService = (OfficeService)ActivityManagerUtil.getObject("OfficeService");
		if(mOfficeService==null){
			mOfficeService = new OfficeService(this);
			ActivityManagerUtil.putObject("OfficeService", mOfficeService);
		}

		// Registers this activity only if no instance is registered yet; the version check below
		// reads it back from the registry.
		if (ActivityManagerUtil.getObject("MainTabActivity") == null) {
			ActivityManagerUtil.putObject("MainTabActivity", this);
		}

		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 设置自定义标题菜单
		setContentView(R.layout.maintab);

		// 初始化tab
		mTabHost = getTabHost();
		// Pulls the tab host's bottom padding in by 6 pixels from its layout value.
		mTabHost.setPadding(mTabHost.getPaddingLeft(), mTabHost.getPaddingTop(), mTabHost.getPaddingRight(), mTabHost.getPaddingBottom() - 6);

		Resources res = getResources();
		// 加载会话列表
		mTabHost = getTabHost();// The activity TabHost

		mTabHost.addTab(mTabHost
				.newTabSpec("tab_conversation")
				.setIndicator(res.getString(R.string.tab_conversation),
						getResources().getDrawable(R.drawable.tab_conversation))
				.setContent(new Intent(this, ConversationActivity.class)));
		// 加载人员列表
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_staff")
				.setIndicator(res.getString(R.string.tab_group),
						getResources().getDrawable(R.drawable.tab_staff))
				.setContent(new Intent(this, StaffActivity.class)));
	    //加载轻应用
	    if(Constants.officeTab){
	    	// The office tab exists only when Constants.officeTab is set, so the more and
	    	// framework tabs shift one index to the left when it is off.
	    	mTabHost.addTab(mTabHost.newTabSpec(
	    			"tab_office").setIndicator(
	    					res.getString(R.string.tab_shortcut), getResources()
	    					.getDrawable(R.drawable.tab_shortcut)).setContent(
	    							new Intent(this, OfficeActivity.class)));	    	
	    }
	    //更多
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_more")
				.setIndicator(res.getString(R.string.tab_more),
						getResources().getDrawable(R.drawable.tab_more))
				.setContent(new Intent(this, MoreActivity.class)));
		//应用框架
		mTabHost.addTab(mTabHost.newTabSpec("tab_framework").setIndicator(res.getString(R.string.tab_framework),
				getResources().getDrawable(R.drawable.tab_framework)).setContent(new Intent(this, FrameWorkActivity.class)));
		
		// Opens the tab whose index was saved for the current user; with nothing saved the index
		// is 0, the conversation tab.
		mTabHost.setCurrentTab(getSysSetTabState("systemset_tabselect_num"));
		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setPadding(2, 8, 2, 6);
		mTabWidget.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_item_background_pressed));

		// Gives the selected tab the highlighted background and white text and all other tabs a
		// transparent background; the change listener repeats this on every switch.
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			View view = mTabWidget.getChildAt(i);
			TextView textView = (TextView) mTabWidget.getChildAt(i).findViewById(android.R.id.title);

			if (mTabHost.getCurrentTab() == i) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_background));
				textView.setTextColor(getResources().getColor(R.color.white));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
				textView.setTextColor(getResources().getColor(R.color.tab_text));
			}
		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Restyles every tab on each change, because the widget does not track the
				// previous selection here.
				for (int i = 0; i < mTabWidget.getChildCount(); i++) {
					View view = mTabWidget.getChildAt(i);
					TextView textView = (TextView) mTabWidget.getChildAt(i).findViewById(android.R.id.title);

					if (mTabHost.getCurrentTab() == i) {
						view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_background));
						textView.setTextColor(getResources().getColor(R.color.white));
					} else {
						view.setBackgroundColor(Color.TRANSPARENT);
						textView.setTextColor(getResources().getColor(R.color.tab_text));
					}
				}
				
				// 转向其他Tab时，弹出框消失
				DialogUtil.dismissPopupWindow();

				ConversationActivity conversationActivity = ((ConversationActivity) ActivityManagerUtil
						.getObject("ConversationActivity"));
				StaffActivity staffActivity = (StaffActivity) ActivityManagerUtil
						.getObject("StaffActivity");

				// Each branch records the shown screen in mCurrentTab and refreshes that tab's
				// activity fetched from the registry.
				if ("tab_conversation".equals(tabId)) {
					mCurrentTab = "ConversationActivity";

					conversationActivity.setTitle();
					conversationActivity.init();
				} else if ("tab_staff".equals(tabId)) {
					mCurrentTab = "StaffActivity";

					staffActivity.setPreviousMode(staffActivity
							.getCurrentMode());
					// Re-runs the staff activity's onCreate directly after saving its current mode
					// as the previous one, then refreshes user states.
					staffActivity.onCreate(mSavedInstanceState);
					staffActivity.setUserListState();
				} else if ("tab_office".equals(tabId)) {
					mCurrentTab = "OfficeActivity";

					OfficeActivity officeActivity = (OfficeActivity) ActivityManagerUtil
							.getObject("OfficeActivity");
					if (officeActivity != null) {
						officeActivity.setTitle();
						// isFirst makes the office tab load its data only on the first visit after
						// onCreate; onDestroy sets it to false.
						if(isFirst){
							isFirst = false;
							officeActivity.init();
							
						}
					}
				} else if ("tab_more".equals(tabId)) {
					mCurrentTab = "MoreActivity";

					MoreActivity moreActivity = (MoreActivity) ActivityManagerUtil
							.getObject("MoreActivity");
					// The more tab is rebuilt by calling its onCreate again with the saved bundle.
					moreActivity.onCreate(mSavedInstanceState);
				}else if ("tab_framework".equals(tabId)) {
					mCurrentTab = "FrameWorkActivity";

					FrameWorkActivity frameworkActivity = (FrameWorkActivity) ActivityManagerUtil
							.getObject("FrameWorkActivity");
				
					frameworkActivity.setTitle();
					frameworkActivity.init();
				}
			}
		});

		mNewImageView = (ImageView) findViewById(R.id.newImageView);
		mOffice_newmsg = (ImageView) findViewById(R.id.office_newmsg);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Shifts the new-message badge 8 dip to the right on screens shorter than 960 pixels when
		// there is no office tab.
		if (height < 960 && !Constants.officeTab) {
			((LinearLayout) mNewImageView.getParent()).setPadding(UpdateUI.dip2px(this, 8.0F), 0, 0, 0);
		}
		// The branches below set fixed badge paddings for exact screen sizes (width by height);
		// any other size keeps the earlier padding or the layout default.
		if (height == 960 && width == 540) {
			if(!Constants.officeTab){
				((LinearLayout) mNewImageView.getParent()).setPadding(UpdateUI.px2dip(this, 35.0F), 0, 0, 0);
			}
			((LinearLayout) mOffice_newmsg.getParent()).setPadding(28, 0, 0, 0);
		} else if (height == 1280 && width == 720) {
			if(!Constants.officeTab){
				((LinearLayout) mNewImageView.getParent()).setPadding(75, 0, 0, 0);
			}else{
				((LinearLayout) mNewImageView.getParent()).setPadding(15, 0, 0, 0);
			}
			((LinearLayout) mOffice_newmsg.getParent()).setPadding(40, 0, 0, 0);
		} else if (height == 1280 && width == 800) {
			if(!Constants.officeTab){
				((LinearLayout) mNewImageView.getParent()).setPadding(75, 0, 0, 0);
			}else{
				((LinearLayout) mNewImageView.getParent()).setPadding(20, 0, 0, 0);
			}
			((LinearLayout) mOffice_newmsg.getParent()).setPadding(68, 0, 0, 0);
		} else if (height == 1205 && width == 800) {
			if(!Constants.officeTab){
				((LinearLayout) mNewImageView.getParent()).setPadding(75, 0, 0, 0);
			}else{
				((LinearLayout) mNewImageView.getParent()).setPadding(40, 0, 0, 0);
			}
			((LinearLayout) mOffice_newmsg.getParent()).setPadding(190, 0, 0, 0);
		} else if (height == 1024 && width == 768) {
			if(!Constants.officeTab){
				((LinearLayout) mNewImageView.getParent()).setPadding(75, 0, 0, 0);
			}else{
				((LinearLayout) mNewImageView.getParent()).setPadding(40, 0, 0, 0);
			}
			((LinearLayout) mOffice_newmsg.getParent()).setPadding(190, 0, 0, 0);
		} else if (height > 1280) {
			// On screens taller than 1280 pixels, the badge containers' parents also lose 5 pixels
			// of bottom padding, and the chat badge's parent loses 2 pixels of left padding.
			if(!Constants.officeTab){
				((LinearLayout) mNewImageView.getParent()).setPadding(75, 0, 0, 0);
			}else{
				((LinearLayout) mNewImageView.getParent()).setPadding(20, 0, 0, 0);
			}
			((LinearLayout) mOffice_newmsg.getParent()).setPadding(60, 0, 0, 0);
			((LinearLayout) mOffice_newmsg.getParent().getParent())
					.setPadding(
							((LinearLayout) mOffice_newmsg.getParent().getParent())
									.getPaddingLeft(),0,0,((LinearLayout) mOffice_newmsg.getParent().getParent()).getPaddingBottom()-5);
			((LinearLayout) mNewImageView.getParent().getParent())
					.setPadding(((LinearLayout) mNewImageView.getParent().getParent())
							.getPaddingLeft() - 2, 0,0,((LinearLayout) mNewImageView.getParent().getParent()).getPaddingBottom()-5);
		}

		// Looks up the same "TalkService" registry entry as the field, giving a local reference
		// for the unread checks below.
		TalkService mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// 广播消息监听
		BroadcaseService broadcaseService = (BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService");
		if (broadcaseService == null) {
			broadcaseService = new BroadcaseService(this);
			ActivityManagerUtil.putObject("BroadcaseService", broadcaseService);
		}
		// 系统消息监听
		SystemMessageService systemMessageService = (SystemMessageService) ActivityManagerUtil
				.getObject("SystemMessageService");
		if (systemMessageService == null) {
			systemMessageService = new SystemMessageService(this);
			ActivityManagerUtil.putObject("SystemMessageService", systemMessageService);
		}
		// The chat badge is shown when any of the three sources flags a new message and
		// TalkService holds a positive count for that source's type (-1, -2 and 0).
		if ((broadcaseService.isNewMessage() && mTalkService
				.getCountByType(-1) > 0)
				|| (systemMessageService.isNewMessage() && mTalkService
						.getCountByType(-2) > 0)
				|| (mTalkService.isNewMessage() && mTalkService
						.getCountByType(0) > 0)) {
			showNewImage();
		}

		// 检查版本信息
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		LoginActivity loginActivity = (LoginActivity) ActivityManagerUtil
				.getObject("LoginActivity");
		// The version check runs only when the login screen is still registered, that is, when
		// this screen was reached from a login.
		if (loginActivity != null && mainTabActivity != null) {
			new UpdateVersionAsyncTask(mainTabActivity,NetworkUtil.getVersionName(mainTabActivity)).execute("");
		}


		// 开启定时线程
		beginTimer();

		// 获取轻应用信息
		if(Constants.officeTab){
			// With the office tab enabled, office apps load in the background unless the saved tab
			// index is 2.
			if(getSysSetTabState("systemset_tabselect_num")!=2){
				new Thread(this).start();
			}
		}
		
		//查询是否隐身
		if(Constants.currentUserid!=null){
			// Long.parseLong throws NumberFormatException if the stored user id is not numeric.
			mEmployeeService.getHideConfig(this,Constants.currentOrgid,Constants.currentToken,Long.parseLong(Constants.currentUserid),"0");
		}
		
		// If neither groups nor discussions are enabled, the client-ready notice goes out at once.
		// Otherwise the 10-second fallback is scheduled, and the group or discussion callback
		// cancels it when it can send sooner.
		if(Constants.groupMode)
			getGroupList();			//获得群列表
		if(Constants.discMode)
			getDiscuList();			//获取讨论组
		if(!Constants.groupMode && !Constants.discMode)
			mEmployeeService.sendClientReadyNotify();
		else
			sendClientReadyNotify();				//客户端准备就绪通知
	}
	//超过10秒，发送
	private void sendClientReadyNotify(){
		// Login state is checked when the timer fires, not when it is scheduled, so a logout
		// within the 10 seconds suppresses the notice.
		mClientReadTimer = new Timer();
		mClientReadTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (Constants.currentLoginState&&mEmployeeService != null) {
					mEmployeeService.sendClientReadyNotify();
				}
			}
		}, 10 * 1000);
	}
	public void cancelClientReadTimer() {
		// Nulling the field after cancel keeps a second call harmless.
		if (mClientReadTimer != null) {
			mClientReadTimer.cancel();
			mClientReadTimer = null;
		}
	}
	//获取群
	public void getGroupList(){
		// Requests the group list only while logged in; the result is handled by the group case in
		// onCallback.
		if(Constants.currentLoginState){
			mGroupService.getGroupList(Constants.currentOrgid,this);
		}
	}
	//获取讨论组
	public void getDiscuList(){
		if(Constants.currentLoginState){
			// Requests the discussion list only while logged in; the result is handled by the
			// discussion case in onCallback.
			mDiscussService.getDiscuList(Constants.currentOrgid,this);
		}
	}
	
	// 显示最新消息提醒
	public void showNewImage() {
		// Posted to mHandler because callers may run off the main thread, and views may only be
		// changed on it.
		mHandler.sendEmptyMessage(2);
	}
	// 隐藏最新消息提醒
	public void hideNewImage() {
		// Changes the view directly, so it must be called on the main thread.
		mNewImageView.setVisibility(View.INVISIBLE);
	}
	//显示轻应用消息角标
	public void showNewOfficemsg() {
		// Goes through mHandler, whose case 22 makes the office badge visible.
		mHandler.sendEmptyMessage(22);
	}

	// 隐藏轻应用消息角标
	public void hideNewOfficemsg() {
		// Goes through mHandler, whose case 33 hides the office badge.
		mHandler.sendEmptyMessage(33);
	}

	// 判断应用是否在前台
	public boolean isAppOnForeground() {
		boolean isAppOnForeground = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
		if (appProcessInfoList != null) {
			for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
				// True only if a process named exactly like the package has foreground importance;
				// a null process list gives false.
				if (appProcessInfo.processName.equals(getPackageName()) && appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isAppOnForeground = true;
					break;
				}
			}
		}
		return isAppOnForeground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// 转向Menu时，弹出框消失
		DialogUtil.dismissPopupWindow();
		
		// The only menu item has id 0, the exit entry handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.exit).setIcon(
				R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected;
		switch (item.getItemId()) {
		case 0:
			// 退出登录
			isSelected = true;
			// Exit goes through a confirmation dialog that receives the employee service.
			DialogUtil.confirmExit(mEmployeeService, this);
			break;
		default:
			isSelected = super.onContextItemSelected(item);
		}

		return isSelected;
	}

	// 界面handler
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Builds the login form. The last sessionID seen so far becomes the key material for
			// the password, the username field gets the current user code, and the password field
			// gets the encrypted current password.
			case 1:
				String randomcode = null;
				for (int i = 0; i < mLoginUIParams.size(); i++) {
					Map<String, String> map = mLoginUIParams.get(i);
					if (map.get("sessionID") != null) {
						randomcode = map.get("sessionID");
					}
					if (map.get("input") != null && "username".equals(map.get("id"))) {
						mLoginUIParams.get(i).put("value",Constants.currentUsercode);
					} else if (map.get("input") != null && "password".equals(map.get("id"))) {
						// Only a sessionID from an entry at or before the password entry is used,
						// because the loop reads the entries in order.
						mLoginUIParams.get(i).put("value",DESedeUtil.encryptMode(DESedeUtil.toBase64(randomcode, 5),Constants.currentPassword));
					}
				}
				
				//请求服务
				mRequestAPI = new RequestAPI("verifyLoginInfo",MainTabActivity.this,mRoot_url,null,mLoginUIParams,MainTabActivity.this);
				ThreadPool.getThreadPool().execute(mRequestAPI);
				break;
			case 2:
				mNewImageView.setVisibility(View.VISIBLE);
				break;
			case 3:
				DialogUtil.showToast(MainTabActivity.this, getString(R.string.connect_toast1));
				break;
			case 4:
				showDialog(getString(R.string.connect_toast3), getString(R.string.exit));
				break;
			case 5:
				DialogUtil.showToast(MainTabActivity.this,getString(R.string.connect_toast2));
				break;
			case 6:
				String msgs = (String) msg.obj;
				// Util.getReason extracts the reason code from the server message;
				// Integer.parseInt throws if that text is not a number.
				int reasoncode = Integer.parseInt(Util.getReason(msgs));
				DialogUtil.showForceQuitDialog(MainTabActivity.this, reasoncode);
				break;
			case 22:
				mOffice_newmsg.setVisibility(View.VISIBLE);
				break;
			case 33:
				mOffice_newmsg.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {		
		// 销毁时，弹出框消失
		DialogUtil.dismissPopupWindow();
		
		// 注销监听
		if (mNetworkListener != null) {
			// Matches the registerReceiver call in onCreate.
			unregisterReceiver(mNetworkListener);
		}
		mNetworkListener = null;

		mTabHost = null;
		mTabWidget = null;
		mSavedInstanceState = null;

		// 在MainTabActivity注销，删除所有通知
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears all notifications again, since this screen is leaving.
		mNM.cancelAll();

		mEmployeeService = null;
		mRequestAPI = null;
		mRoot_url = null;
		mLoginUIParams = null;
		// Setting mNetRequest to false here marks the screen as no longer owning a connection
		// request.
		mNetRequest = false;
		mNewImageView = null;
		mSharedPreferences = null;

		// All three timers are stopped so none of their tasks runs against a destroyed activity.
		cancelClientReadTimer();
		
		cancelTimer();
		cancelTimer2();
		mCurrentTab = "";
		isFirst = false;
		collAppRequest = 0;
		totalNum = 0;
		
		clientIsReady = 0;
		office_num = false;
		// Removes the registry entry so the next onCreate registers its own instance.
		ActivityManagerUtil.remove("MainTabActivity");
		// 标题栏随主界面销毁，下一个主界面重新取自己的标题栏
		UpdateUI.newInstance().onDestory();
		super.onDestroy();
	}

	private String getDeviceId_2() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = null;
		try {
			// Reading the device id can throw SecurityException; that case and a null id both fall
			// back to ANDROID_ID.
			imei = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// Android 10起普通应用无权读取设备号,与取不到时一样使用ANDROID_ID
		}
		imei = imei == null ? Settings.Secure.getString(getBaseContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID) : imei;

		return imei;
	}

	class NetworkListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

				boolean noConnectivity = false;
				// True only when an active network exists and reports itself available; no active
				// network gives false.
				noConnectivity = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null ? ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isAvailable() : false;

				if (noConnectivity) {
					// isOpenNetWork is one of the two conditions the reconnect timer checks before
					// requesting the server list.
					isOpenNetWork = true;
				} else if (!noConnectivity) {
					isOpenNetWork = false;

					ConversationActivity conversationActivity = (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
					if (conversationActivity != null) {
						mCurrentTab.equals("ConversationActivity");
					}
					StaffActivity staffActivity = (StaffActivity) ActivityManagerUtil.getObject("StaffActivity");
					if (staffActivity != null) {
						mCurrentTab.equals("StaffActivity");
					}

					// On losing the network, the heartbeat stops and the client connection is
					// closed.
					cancelTimer();
					mEmployeeService.clientClose();
				}
			}
		}
	}

	/**
	 * 显示异常提示框
	 * 
	 * @param title
	 * @param buttonstr
	 */
	public void showDialog(String title, String buttonstr) {
		View dialogview = getLayoutInflater().inflate(R.layout.login_dialog,
				null);
		// The dialog has one button that only dismisses it.
		final Dialog dialog = DialogUtil.showDialog(this, dialogview, "");
		TextView message = ((TextView) dialog
				.findViewById(R.id.login_dialogmessage));
		message.setText(title);
		Button button = ((Button) dialog.findViewById(R.id.login_dialogbutton));
		button.setText(buttonstr);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 显示新版本提示框
	 */
	public void showNoticeDialog(String version_sn, String message,
			String scheme, String port) {
		View dialogview = getLayoutInflater().inflate(
				R.layout.upgrade_confirmdialog, null);
		final Dialog dialog = DialogUtil.showDialog(this, dialogview, "");
		TextView message1 = ((TextView) dialog
				.findViewById(R.id.upgrade_confirmdialog_title));
		// Title is the update message followed by the version string; the body is the
		// server-supplied text.
		message1.setText(mContext.getString(R.string.updateMsg) + version_sn);
		TextView updateinfo = ((TextView) dialog
				.findViewById(R.id.upgrade_confirmdialog_text));
		updateinfo.setText(message);

		Button button1 = ((Button) dialog
				.findViewById(R.id.upgrade_confirmdialog_cancel));
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button button2 = ((Button) dialog
				.findViewById(R.id.upgrade_confirmdialog_ok));
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming closes this dialog and opens the download dialog of the shared
				// UpdateManager.
				um.showDownloadDialog();
			}
		});
	}

	/**
	 * 显示新版本提示框
	 * 
	 * @param versionstr
	 */
	public void showUpdateDialog(String versionstr) {
		// Builds a dialog with only a download button; it cannot be cancelled, so the user's only
		// choice is to download.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.app_name));
		builder.setMessage(mContext.getString(R.string.updateServerMsg) + "\n"
				+ versionstr);

		builder.setPositiveButton(mContext.getString(R.string.download),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						um.showDownloadDialog();
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.setCancelable(false);
		noticeDialog.show();
	}
	/**
	 * 请求回调
	 */
	@Override
	public void onCallback(Object content, boolean bl, int callid) {
		Message msg = new Message();
		// Only successful results are handled; a failed callback of any id is ignored.
		if (bl) {
			switch (callid) {
			case 129:
				// Stores the random code for the CA request. The CA check runs only when
				// "cabind_key" holds something other than getState's default "0".
				mRandomCode = (String) content;
				String ca = getState("cabind_key");
				if (!"0".equals(ca)) {
					verifyCAInfo(ca);
				}
				break;
			case 119:// 请求ssl地址
				// Content is the server info string, parsed on a new thread by initCommLayer.
				initCommLayer((String) content);
				break;
			case 120:// 请求UI
				// Fetches the login UI parameters, sending the result content as the request body
				// to the stored root URL.
				mRequestAPI = new RequestAPI("getLoginUIParams",this,mRoot_url,content.toString(),null,this);
				ThreadPool.getThreadPool().execute(mRequestAPI);
				break;
			case 121:// 请求登录
				// Keeps the parameter list and hands it to handler case 1, which fills in and
				// sends the credentials.
				mLoginUIParams = (List<Map<String,String>>)content;
				msg.what = 1;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 122:
				String ticket = content.toString();
				// Logs in with the user code, the ticket returned by the server, and the device
				// id.
				String imei = getDeviceId_2();
				mEmployeeService.login(Constants.currentUsercode,ticket, imei, this);
				break;
			case 1000://获取群
				// clientIsReady counts finished group and discussion fetches. With both modes on,
				// the first arrival makes it 1 and sends nothing; the second makes it 2, cancels
				// the fallback timer and sends the notice.
				clientIsReady++;
				if (content != null) {
					List<GroupBean> llist_sys_gr = (List<GroupBean>) content;
					// Replaces the shared group map and saves each group's notification setting.
					Constants.groupNames = listConverMap(llist_sys_gr,"receivergroupmsg",-3);
				}
				
				if(Constants.groupMode && Constants.discMode && clientIsReady >= 2){
					cancelClientReadTimer();
					mEmployeeService.sendClientReadyNotify();
				}else if(Constants.groupMode && !Constants.discMode){
					cancelClientReadTimer();
					mEmployeeService.sendClientReadyNotify();
				}else if(!Constants.groupMode && !Constants.discMode){
					cancelClientReadTimer();
					mEmployeeService.sendClientReadyNotify();
				}
				
				ConversationActivity converActivity = ((ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity"));
				if (converActivity != null) {
					// Message 1 asks the conversation list to refresh with the new names.
					converActivity.mHandler.sendEmptyMessage(1);
				}
				break;
			case 1042://获取讨论组
				clientIsReady++;
				if (content != null) {
					List<GroupBean> llist_sys_gr = (List<GroupBean>) content;
					// Same flow as the group case, but fills the discussion map and uses the
					// discussion preference prefix and type -5.
					Constants.discuNames = listConverMap(llist_sys_gr, "receiverdiscumsg",-5);
				}
				
				if(Constants.groupMode && Constants.discMode && clientIsReady >= 2){
					cancelClientReadTimer();
					mEmployeeService.sendClientReadyNotify();
				}else if(Constants.discMode && !Constants.groupMode){
					cancelClientReadTimer();
					mEmployeeService.sendClientReadyNotify();
				}else if(!Constants.groupMode && !Constants.discMode){
					cancelClientReadTimer();
					mEmployeeService.sendClientReadyNotify();
				}
				
				converActivity = ((ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity"));
				if (converActivity != null) {
					converActivity.mHandler.sendEmptyMessage(1);
				}
				break;
			case 1023:// 非法登录
				// Logs out, closes the connection and drops auto-login. mNetRequest is set to
				// false first so nothing else treats the session as active.
				mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				// 删除自动登录
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");

				// Handler case 6 parses the reason code from this content and shows the force-quit
				// dialog.
				msg.what = 6;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
			case 1014:
				//取参数
				String server_adress = getState("server_adress");
				String server_port = getState("server_port");
				//获取轻应用url
				mCollAppInfos = NetworkUtil.getCollAppInfo(this, server_adress, server_port);
				

				DialogUtil.saveState(this, "office_icon", true);
				// The local table is replaced only when the fetch returns at least one app, so a
				// failed fetch leaves the stored apps in place.
				if (mCollAppInfos != null && mCollAppInfos.size() > 0) {
					// 清空本地数据
					if (mOfficeService.getCount() > 0) {
						mOfficeService.deleteAll();
					}
					// 存储到本地
					mOfficeService.save(mCollAppInfos);
				}
				
				// 获取轻应用数量
				mCollAppInfos = mOfficeService.getCollAppInfoByType(0);
				if(mCollAppInfos!=null){
					totalNum =mCollAppInfos.size();
					batchGetOfficeCount();
				}
				break;
			case 1026:// 获取数量
				// Locked on the activity because count responses may arrive on different threads
				// while collAppRequest is incremented.
				synchronized (MainTabActivity.this) { // 同步代码块
					collAppRequest++;
					CollAppInfo collAppInfo = (CollAppInfo) content;
					if (mCollAppInfos != null) {
						// Copies the reported count onto every stored app with the same module
						// sign; a null content or null signs match nothing.
						for (CollAppInfo collAppInfo2 : mCollAppInfos) {
							if (collAppInfo != null
									&& collAppInfo.getAppModuleSign() != null
									&& collAppInfo2.getAppModuleSign() != null
									&& collAppInfo2.getAppModuleSign().equals(collAppInfo.getAppModuleSign())) {
								collAppInfo2.setCount(collAppInfo.getCount());
							}
						}
						// 显示红色标记
						showOrHideNewImg();

						// Example: 3 apps, one without a count URL, leave totalNum at 2; the
						// second response sets office_num and resets the counter.
						if (collAppRequest == totalNum) {
							office_num = true;
							collAppRequest = 0;
						}

						OfficeActivity officeActivity = (OfficeActivity) ActivityManagerUtil.getObject("OfficeActivity");
						if (officeActivity != null) {
							officeActivity.mCollAppInfos = mCollAppInfos;
							officeActivity.isResult = 1;
							officeActivity.updateUI();
						}

					}
				}
				break;
			case 1015:// 登录成功
				// 设置登录状态
				Constants.currentLoginState = true;

				// After a login succeeds, groups and discussions are fetched again, and the
				// client-ready notice follows the same rules as in onCreate.
				if(Constants.discMode)
					getDiscuList();
				if(Constants.groupMode)
					getGroupList();
				if(!Constants.groupMode && !Constants.discMode)
					mEmployeeService.sendClientReadyNotify();
				else
					sendClientReadyNotify();
				
				// A successful login stops the reconnect loop, and mNetRequest is set to true so
				// it would not fire anyway.
				cancelTimer2();
				mNetRequest = true;

				// 提示
				ProgressUtil.dismissProgressDialog();
				
				// 开始心跳
				beginTimer();

				// 界面提示
				ConversationActivity conversationActivity = ((ConversationActivity) ActivityManagerUtil
						.getObject("ConversationActivity"));
				StaffActivity staffActivity = (StaffActivity) ActivityManagerUtil
						.getObject("StaffActivity");

				// Only the tab currently shown refreshes its title and the online states of its
				// users.
				if (conversationActivity != null
						&& mCurrentTab.equals("ConversationActivity")) {
					conversationActivity.setTitle(false);
					// 发送请求更新好友状态命令
					if (conversationActivity != null) {
						conversationActivity.mEmployeeService
								.setUserListState(
										conversationActivity.userids,
										conversationActivity);
					}

				} else if (staffActivity != null
						&& mCurrentTab.equals("StaffActivity")) {
					staffActivity.setTitle(true);
					// 发送请求更新好友状态命令
					if (staffActivity != null) {
						staffActivity.refleshList();
						staffActivity.setUserListState();
					}
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * 开始定时线程
	 */
	private void beginTimer() {

		// Cancels any earlier heartbeat so that repeated logins never leave two timers running.
		cancelTimer();

		// 启动心跳
		mTimer = new Timer();
		// The first run is after 1 second, then every 30 seconds; each run does nothing while
		// logged out.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (Constants.currentLoginState) {
					
					ConversationActivity conversationActivity = (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
					StaffActivity staffActivity = (StaffActivity) ActivityManagerUtil.getObject("StaffActivity");
					// 控制开始时间、结束时间(隐身时处理)
					if (conversationActivity != null && conversationActivity.imgId == R.drawable.staff_status_hide 
							&& !Constants.authority.isAllowStealth() && Constants.authority.isBetween()) {
							
							// A hidden status is switched back to online when stealth is not
							// allowed and Constants.authority.isBetween() is true, then the
							// visible tab reloads user states.
							conversationActivity.imgId = R.drawable.staff_status_online;
							mEmployeeService.userStateUpdate(1, conversationActivity);

							if (conversationActivity != null && mCurrentTab.equals("ConversationActivity")) {
								conversationActivity.setTitle(true);
								conversationActivity.mCurrentStateType = "getUserListState";
								conversationActivity.mEmployeeService.setUserListState(conversationActivity.userids,conversationActivity);
							} else if (staffActivity != null && mCurrentTab.equals("StaffActivity")) {
								staffActivity.mCurrentStateType = "getUserListState";
								staffActivity.mEmployeeService.getUserListState(staffActivity);
							}
					}
					// 发送心跳请求
					JNIAPI.newInstance().sendKeepLiveHeartBeat();
				}
			}
		}, 1000, 1000*30);
	}

	/**
	 * 开始定时线程
	 */
	public void beginTimer2() {

		// Replaces any earlier reconnect timer.
		cancelTimer2();

		// 启动断线重连
		mAutoLoginTimer = new Timer();
		// The first check is after 5 seconds, then every 30 seconds. A request is sent only when
		// the network is up and no connection request is active, and the timer stops itself once
		// Constants.isForceQuit is set.
		mAutoLoginTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// 是否是被踢掉线状态，被踢为true
				if (!Constants.isForceQuit) {
					// 检测网络是否成功
					if (isOpenNetWork && !mNetRequest) {
						// Requests the server list only if the stored server host resolved;
						// otherwise it retries on the next tick.
						if (parseServerIP()) {
							mRequestAPI = new RequestAPI("getServerList",MainTabActivity.this,Constants.GETSERVERLIST_URL,null,null,MainTabActivity.this);
							ThreadPool.getThreadPool().execute(mRequestAPI);
						}
					}
				} else {
					cancelTimer2();
				}
			}
		}, 5 * 1000, 1000 * 30);
	}

	/**
	 * 更新url
	 */
	private boolean parseServerIP() {
		boolean hasServerIP = false;
		// Resolves the host stored under "server_adress"; when resolution returns null,
		// GETSERVERLIST_URL keeps its old value and the result is false.
		String ip = NetworkUtil.getServerIP(getState("server_adress"));
		if (ip != null) {
			Constants.GETSERVERLIST_URL = "http://" + ip + ":"
					+ getState("server_port")+"/Services/AccessGate/?tag/im";
			hasServerIP = true;
		}

		return hasServerIP;
	}

	/**
	 * 注销定时心跳
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 注销定时线程
	 */
	public void cancelTimer2() {
		if (mAutoLoginTimer != null) {
			mAutoLoginTimer.cancel();
			mAutoLoginTimer = null;
		}
	}

	/**
	 * 获取缓存信息
	 */
	public String getState(String key) {
		// Missing keys read as "0", and callers compare against "0" to mean not set.
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",Context.MODE_PRIVATE);
		}
		String ca_bind_key = mSharedPreferences.getString(key, "0");
		return ca_bind_key;
	}

	/**
	 * 获取选中tab的缓存信息
	 */
	public int getSysSetTabState(String key) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",Context.MODE_PRIVATE);
		}

		// The key is suffixed with the current user id, so each user keeps their own tab; for
		// example, user 42 reads "systemset_tabselect_num_42", defaulting to 0.
		return mSharedPreferences.getInt(key+"_"+Constants.currentUserid, 0);
	}

	/**
	 * 显示和隐藏轻应用角标
	 */
	private void showOrHideNewImg() {
		boolean isHaveMsg = false;
		// The badge shows if any app has a positive count. mCollAppInfos must be non-null, which
		// every caller checks first.
		for (CollAppInfo collAppInfo : mCollAppInfos) {
			if (collAppInfo.getCount() > 0) {
				showNewOfficemsg();
				isHaveMsg = true;
				break;
			}
		}
		if (!isHaveMsg) {
			hideNewOfficemsg();
		}
	}

	/**
	 * 验证ca
	 */
	private void verifyCAInfo(String ca_key_uid){
		// Builds a new "encrypt" input whose value encrypts the CA uid with a key combining the
		// device id and the random code from the server.
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.put("input", "input");
		newMap.put("id", "encrypt");
		newMap.put("value", DESedeUtil.encryptMode(ca_key_uid, DESedeUtil.toBase64(getDeviceId_2(), 3)+"|"+mRandomCode));

		// Splices the entry into the stored login parameters, so mLoginUIParams must already be
		// set.
		mLoginUIParams = getNewList(newMap);
		//请求CA
		mRequestAPI = new RequestAPI("verifyCAInfo",
				this,mRoot_url,null,mLoginUIParams,this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}
	
	/**
	 * 初始化通信层，并请求验证列表
	 */
	private void initCommLayer(final String serverinfo){
		// Runs on a new thread because setting up the communication layer is blocking network
		// work.
		new Thread() {			
			@Override
			public void run() {
				super.run();
				// Expects "host:port&rootUrl". Fewer than two parts after splitting on "&" does
				// nothing, and a message part without ":port" throws when parsed.
				if(serverinfo!=null && !serverinfo.equals("") && serverinfo.split("&").length>1){
					String msg_server = serverinfo.split("&")[0];
					boolean temp = mEmployeeService.initCommLayer(msg_server.split(":")[0], Integer.parseInt(msg_server.split(":")[1]));
					// The root URL is stored even if setup fails; it is used by the later login
					// requests.
					mRoot_url = serverinfo.split("&")[1];
					if(temp){
						//请求UI
						mRequestAPI = new RequestAPI("getValidateList",MainTabActivity.this,mRoot_url,null,null,MainTabActivity.this);
						ThreadPool.getThreadPool().execute(mRequestAPI);
					}
				}
			}
		}.start();
	}
	//去掉login参数中原有的encrypt项，并在密码项后加入newMap
	private List<Map<String,String>> getNewList(Map<String,String> newMap){
		List<Map<String, String>> mListMap = new ArrayList<Map<String,String>>();
		for (int i = 0; i < mLoginUIParams.size(); i++) {
			Map<String, String> map = mLoginUIParams.get(i);
			// Drops every entry whose id is "encrypt" and keeps all others in order, including
			// entries without an id.
			if (null == map.get("id") || (null!=map.get("id") && !"encrypt".equals(map.get("id")))) {
				mListMap.add(map);
			}
			// Inserts newMap right after each password entry; for example, [username, password,
			// encrypt, sessionID] becomes [username, password, newMap, sessionID].
			if (map.get("input") != null && map.get("id") != null && "password".equals(map.get("id"))) {
				mListMap.add(newMap);
			}
		}
		return mListMap;
	}
	public void batchGetOfficeCount(){
		int doTime = 0; 
		// One count request is sent per app with a non-blank count URL. Apps without one decrement
		// totalNum, so the completion check in the count callback compares against the requests
		// actually sent.
		int count = mCollAppInfos.size();
		for (int j = 0; j < count; j++) {
			doTime++;
			CollAppInfo collAppInfo = mCollAppInfos.get(j);

			if (collAppInfo.getCountUrl() != null&& !collAppInfo.getCountUrl().trim().equals("")) {
				mEmployeeService.getOfficeCount(collAppInfo.getCountUrl(),Constants.currentToken, this);
			} else {
				totalNum--;
			}
		}
		// doTime ends equal to the list size, so this branch runs only for an empty list, where
		// the badge is updated directly.
		if (doTime==0) {
			showOrHideNewImg();
			collAppRequest = 0;
		}
	}
	/**
	 * 
	 * 群/讨论组list转换为map，并缓存提醒状态
	 */
	private Map<Integer, GroupBean> listConverMap(List<GroupBean> list_sys_gr,String prefsConstants,int grouptype) {
		Map<Integer, GroupBean> map_sys_gr = new HashMap<Integer, GroupBean>();
		StringBuffer sb = new StringBuffer();
		for (GroupBean group : list_sys_gr) {
			// Builds the id-to-group map and a comma list of ids. Each group is flagged to notify
			// unless its receive type is 4, and its cached conversation type is updated.
			map_sys_gr.put(group.getId(), group);
			sb.append(group.getId() + ",");
			if(group.getReceiveType()==4){
				saveGroupState(prefsConstants, false, group.getId());
			}else{
				saveGroupState(prefsConstants, true, group.getId());
			}
			// 更新会话缓存人员类型
			mTalkService.updataMembertypeState(group.getId(),group.getName(), group.getMemberType(), grouptype);
		}
				
		String res = "";
		// Removes the trailing comma; for example, ids 3 and 17 give "3,17". An empty list yields
		// null, so every group conversation is marked.
		res = sb.length() > 1 ? sb.deleteCharAt(sb.length() - 1).toString() : null;
		updataMembertype(res, grouptype);
		return map_sys_gr;
	}
	/**
	 * 群/讨论组信息缓存
	 */
	private void saveGroupState(String key, boolean value, int groupid) {
		// 群和讨论组信息设置是否提醒
		SharedPreferences SP = getSharedPreferences(
				"im", MODE_PRIVATE);
		SharedPreferences.Editor editor = SP.edit();
		// The key combines prefix, user id and group id, for example "receivergroupmsg_42_7";
		// commit writes synchronously.
		editor.putBoolean(key + "_" + Constants.currentUserid + "_" + groupid, value);
		editor.commit();
	}
	/**
	 * 会话状态更新
	 */
	private void updataMembertype(String res, int grouptype) {
		// Every group (-3) or discussion (-5) conversation whose id is absent from the id list
		// gets member type -1.
		List<Conversation> conversations = mTalkService.findConversations(Constants.table_conversation);
		for (Conversation conversation : conversations) {
			if (conversation.getGrouptype() == -3
					|| conversation.getGrouptype() == -5) {
				// 群或讨论组发生了变化(转为会话删除状态)
				if (res == null || !res.contains(conversation.getEmployee_id()+"")) {
					mTalkService.updataMembertypeState(conversation.getEmployee_id(),conversation.getName(), -1,grouptype);
				}
			}
		}
	}

	@Override
	public void run() {
		// 子线程中创建Handler前需要调用Looper.prepare()
		Looper.prepare();

		// Calls the office-app case of onCallback directly, so the blocking fetch and the count
		// requests start from this background thread.
		onCallback(null, true, 1014);

		List<TalkHistory> mListTalkHistory = null;
		// 批量更新当前人聊天与语音状态的状态
		if (mTalkService != null){
			// Loads history entries by read status and updates them in bulk. The same list, which
			// is null when TalkService is missing, is then passed to the batch send.
			mListTalkHistory = mTalkService.getTalkHistorysByReadstatus();
			mTalkService.batchUpdateReadstatus(mListTalkHistory);
		}
		// 批量发送消息
		if (mEmployeeService != null)
			mEmployeeService.batchSendMessage(mListTalkHistory);

		// 处理完已排队的消息后结束本线程的消息循环
		Looper.myLooper().quitSafely();
		// Because quitSafely was called first, loop() drains what is queued and returns instead of
		// blocking forever, letting the thread end.
		Looper.loop();
	}
}
