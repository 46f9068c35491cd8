/*
 * Drives the sign-in screen of an instant-messaging client. It resolves the saved server address
 * and fetches the message-server and web-service addresses. It then opens the socket link through
 * EmployeeService, loads the login form parameters and sends the encrypted credentials; on success
 * it fills the global Constants with per-user data and opens the main tab screen. Each network
 * step runs off the UI thread and reports to onCallback with a quest code (119 server list, 120
 * validate list, 121 form parameters, 122 ticket, 1015 signed-in employee), and each handler
 * starts the next step. The flags httpConnected, socketConnected, isConnecting and isRestartLogin
 * are shared by those threads, the click and key handlers and the network receiver, and they
 * decide at which step a new attempt resumes. UI work is posted to mHandler, a one-second timer
 * bounds each attempt, and settings live in the "im" preferences, where "0" marks an unset string.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.service.DBOpenHelper;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.JNIAPI;
import com.gardevik.im.service.PushService;
import com.gardevik.im.service.RequestAPI;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DESedeUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.ThreadPool;
import com.gardevik.im.util.UpdateUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ThreadCallback so RequestAPI jobs and EmployeeService.login can report back to
 * onCallback, and OnClickListener for the two check boxes and the login button.
 */
public class LoginActivity extends Activity implements OnClickListener, ThreadCallback {
	/** 用户名文本框 */
	public EditText mLogin_Username = null;
	/** 密码文本框 */
	private EditText mLogin_Password = null;
	/** 记住密码按钮 */
	private ImageButton mLogin_SavePassword = null;
	/** 自动登录按钮 */
	private ImageButton mLogin_AutoLogin = null;
	/** 记住密码布局 */
	private LinearLayout layout_SavePassword = null;
	/** 自动登录布局 */
	private LinearLayout layout_AutoLogin = null;
	/** 本地存储 */
	private SharedPreferences mSharedPreferences;
	/** 请求服务器接口 */
	private RequestAPI mRequestAPI;
	/** 登录参数集合 */
	private List<Map<String, String>> mLoginUIParams;
	/** EmployeeService */
	private EmployeeService mEmployeeService;
	/** T6地址 */
	private String mRoot_url = null;
	/** IM地址 */
	private String mMsg_server = null;
	/** 随机码 */
	private String mRandomCode;
	/** 判断当前是登录页面哪个地方跳转而来 */
	private String mMode;
	/** 网络变化监听 */
	private NetworkListener mNetworkListener;
	/** 登录请求进行到的阶段 */
	public int mRequestNum;
	/** Dialog状态 */
	private boolean mDialogstate;
	/** 定时器 */
	private Timer mTimer;
	/** 秒数 */
	private int mSeconds;
	/** 网络请求状态 */
	public boolean httpConnected;
	/** Socket连接状态 */
	public boolean socketConnected;
	/** 是否可以重新登录 */
	private boolean isRestartLogin;
	/** 是否正在连接 */
	private boolean isConnecting;
	/** 当前请求的接口 */
	private int currentQuest;
	/** 信息对话框 */
	private Dialog mDialog;
	/** 错误信息 */
	private String mDialogMsg;
	/** 是否解析服务器地址成功 */
	private boolean isParseIpSucceed;

	/**
	 * 界面恢复
	 */
	@Override
	public void onResume() {
		// A dialog still open when the screen returns is rebuilt from mDialogMsg. mDialog must be
		// nulled first because showDialog(String) ignores calls while mDialog is set, and
		// mDialogstate is cleared so the Enter key can log in again.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
			mDialogstate = false;
			showDialog(mDialogMsg);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 取消定时器
	 */
	public void cancelTimer() {
		// mSeconds is reset here so the next beginTimer counts a full timeout from zero; when no
		// timer is running nothing changes.
		if (mTimer != null) {
			mSeconds = 0;
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 解析服务器地址
	 * 
	 * @return true:解析成功 false:解析失败
	 */
	private boolean parseServerIP() {
		// NetworkUtil.getServerIP turns the saved address into the host for the URL; a null result
		// marks the address as unresolved, which showLoginUI reads through isParseIpSucceed to
		// skip automatic login.
		boolean result = true;
		String server = NetworkUtil.getServerIP(getState("server_adress"));
		if (server != null) {
			isParseIpSucceed = true;
			// The saved port and the fixed AccessGate path complete the URL, which is stored
			// globally for the quest-119 request.
			Constants.GETSERVERLIST_URL = "http://" + server + ":" + getState("server_port") + "/Services/AccessGate/?tag/im";
		} else {
			isParseIpSucceed = false;
			result = false;
		}
		return result;
	}

	/**
	 * 打开定时器
	 */
	private void beginTimer() {
		// Any earlier countdown is stopped first, so at most one timer runs per attempt.
		cancelTimer();
		mTimer = new Timer();
		// The task fires every second after a one-second delay and counts ticks in mSeconds. Tick
		// n sees mSeconds equal to n - 1, so the timeout branch first runs on the 21st tick, about
		// 21 seconds after the start, unless cancelTimer stops it earlier.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mSeconds >= 20) {
					if (currentQuest == 119) {
						if (currentQuest == 120) {
							if (currentQuest == 121) {
								httpConnected = false;
							}
						}
					}
					// On timeout the attempt is abandoned: the flags are cleared so the next
					// attempt re-decides its starting step, message 3 switches automatic login
					// off, and message 0 stops this timer and replaces the progress dialog with
					// the network error.
					isConnecting = false;
					mDialogstate = false;
					isRestartLogin = false;
					// onDestroy nulls mHandler, so the timer thread reads it once into a local and
					// skips posting after the screen is gone.
					Handler handler = mHandler;
					if (handler != null) {
						handler.sendEmptyMessage(3);
					}
					sendMessage(0, getString(R.string.shortcut_neterror));
				} else {
					mSeconds++;
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 初始化界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDialogstate = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		// Notifications shown earlier are cleared whenever the login screen opens.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// Connection state starts empty, so the first attempt begins at the server list.
		mRequestNum = 0;
		httpConnected = false;
		socketConnected = false;
		mRoot_url = null;
		mMsg_server = null;
		isRestartLogin = false;

		// 注册网络变化监听
		IntentFilter intentFilter = new IntentFilter();
		// The receiver stays registered until onDestroy unregisters it.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkListener = new NetworkListener();
		registerReceiver(mNetworkListener, intentFilter);

		Constants.currentPage = "LoginActivity";

		// 设置背景图片
		LinearLayout login_parent_layout1 = (LinearLayout) findViewById(R.id.login_parent_layout1);
		// Touching the background hides the soft keyboard; returning false lets the touch reach
		// other handlers.
		login_parent_layout1.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});
		UpdateUI.newInstance().setUIBg(this, R.drawable.login_layout_bg1, null, login_parent_layout1);

		// EmployeeService is shared through ActivityManagerUtil. A new one is created, stored and
		// given its SDK setup only when none is stored yet, so returning to this screen reuses the
		// existing service.
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		ActivityManagerUtil.putObject("LoginActivity", this);
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();

			// 添加对象到Map,清除内存时用到
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
			initSDK();
		}

		// 设置服务器地址和端口
		String adress = getState("server_adress");
		String port = getState("server_port");
		// An unset address or port (getState returns "0") opens the server dialog. Otherwise, when
		// the network is up, the server list is fetched at once with isConnecting set, so a login
		// pressed meanwhile only waits for the chain.
		if (adress.equals("0") || port.equals("0")) {
			showServerAdressDialog();
		} else {
			if (NetworkUtil.isAvailable(this, null)) {
				isConnecting = true;
				getServerList();
			}
		}

		// 显示界面
		mHandler.sendEmptyMessageDelayed(1, 1000);
	}

	/**
	 * 初始化SDK
	 */
	private void initSDK() {
		// The "initSDK" preference is false while the SDK call runs and true only after it
		// returns, so the server dialog can run initSDK again when an earlier run did not finish.
		new Thread() {

			@Override
			public void run() {
				super.run();
				saveAutologinState("initSDK", false);
				mEmployeeService.initSDK();
				saveAutologinState("initSDK", true);
			}
		}.start();
	}

	/**
	 * 获取服务器列表(真实IP)
	 */
	private void getServerList() {
		// Address resolution can block, so it runs on a new thread. On success the quest-119
		// request goes to the thread pool and its reply arrives in onCallback.
		new Thread() {

			@Override
			public void run() {
				super.run();
				// 解析服务器地址
				if (parseServerIP()) {
					isConnecting = true;
					currentQuest = 119;
					mRequestAPI = new RequestAPI("getServerList", LoginActivity.this, Constants.GETSERVERLIST_URL, null, null, LoginActivity.this);
					ThreadPool.getThreadPool().execute(mRequestAPI);
				} else {
					// On failure no message is posted, so a login that is waiting ends through the
					// timer.
					httpConnected = false;
					isConnecting = false;
				}
			}
		}.start();
	}

	/**
	 * 自动登录
	 */
	private void autoLogin() {
		// While any part of the connection is missing or still being built, only isRestartLogin is
		// set, so the quest-121 handler continues into loginVerify once the form parameters
		// arrive. When everything is ready the login is sent at once, unless the screen was opened
		// with mode "ConversationActivity".
		if ((mRoot_url == null) || (!httpConnected) || (!socketConnected) || isConnecting) {
			isRestartLogin = true;
		} else if (!"ConversationActivity".equals(mMode)) {
			loginVerify();
		}
	}

	/**
	 * 登录验证
	 */
	private void loginVerify() {
		// Walks the form parameters from quest 121 in order and keeps the latest sessionID seen.
		// An "input" entry with id "username" gets the trimmed name; one with id "password" gets
		// the password encrypted under a key derived from that sessionID, so the sessionID entry
		// has to come before the password entry.
		String sessionID = null;

		for (int i = 0; i < mLoginUIParams.size(); i++) {
			Map<String, String> map = mLoginUIParams.get(i);
			if (map.get("sessionID") != null) {
				sessionID = map.get("sessionID").toString();
			}

			if ((map.get("input") != null) && "username".equals(map.get("id"))) {
				mLoginUIParams.get(i).put("value", mLogin_Username.getText().toString().trim());
			} else if ((map.get("input") != null) && "password".equals(map.get("id"))) {
				mLoginUIParams.get(i).put("value", DESedeUtil.encryptMode(DESedeUtil.toBase64(sessionID, 5), mLogin_Password.getText().toString()));
			}
		}
		// mRequestNum 2 marks the credential step; 1 is set when the socket step starts and -1
		// when parameters load with no login pending.
		mRequestNum = 2;
		verifyLoginInfo();
	}

	/**
	 * 显示登录界面
	 */
	private void showLoginUI() {
		// Runs on the UI thread through message 1, one second after onCreate.
		LinearLayout login_bg_layout = (LinearLayout) findViewById(R.id.login_parent_layout);
		UpdateUI.newInstance().setUIBg(this, R.drawable.login_layout_bg2, null, login_bg_layout);
		login_bg_layout.setVisibility(LinearLayout.VISIBLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLogin_Username = (EditText) findViewById(R.id.login_username);
		LinearLayout login_image = (LinearLayout) findViewById(R.id.login_image);
		mLogin_Username.requestFocus();
		mLogin_Password = (EditText) findViewById(R.id.login_password);

		// 回车事件
		mLogin_Password.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter in the password field starts the same login as the button, but only when
				// no progress dialog is showing and mDialogstate is false. mDialogstate is set
				// first so repeated Enter events cannot start a second attempt.
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (!ProgressUtil.isShow() && !mDialogstate) {
						if (NetworkUtil.isAvailable(LoginActivity.this, null)) {
							mDialogstate = true;
							hideKeyboard(v);
							// Both fields must be filled; the name is trimmed and the password is
							// not.
							if ((mLogin_Username != null) && (mLogin_Username.getText() != null) && (mLogin_Password != null) && (mLogin_Password.getText() != null) && !mLogin_Username.getText().toString().trim().equals("") && !mLogin_Password.getText().toString().equals("")) {
								ProgressUtil.showProgressDialog(LoginActivity.this, getString(R.string.login_dialog_wait), LoginActivity.this, 1041);
								// Picks where the attempt resumes. With both addresses known and
								// no socket it starts at initCommLayer; with a socket but no form
								// parameters, at getValidateList; with everything ready, at
								// loginVerify; while a chain is running only the timer starts.
								// Example: addresses known, socketConnected true, httpConnected
								// false and isConnecting false give getValidateList.
								// isRestartLogin makes the quest-121 handler go on to loginVerify.
								if (((mRoot_url != null) && (mMsg_server != null)) || isConnecting) {
									if ((mRoot_url != null) && (mMsg_server != null) && !socketConnected && !isConnecting) {
										isRestartLogin = true;
										beginTimer();
										initCommLayer();
									} else if ((mRoot_url != null) && socketConnected && !httpConnected && !isConnecting) {
										isRestartLogin = true;
										beginTimer();
										getValidateList();
									} else if ((mRoot_url != null) && httpConnected && socketConnected && !isConnecting) {
										isRestartLogin = true;
										beginTimer();
										loginVerify();
									} else if (isConnecting) {
										isRestartLogin = true;
										beginTimer();
									}
								} else {
									// With an address missing and no chain running, the attempt
									// starts over from the server list.
									isRestartLogin = true;
									beginTimer();
									getServerList();
								}
							} else if ((mLogin_Username != null) && (mLogin_Username.getText() != null) && mLogin_Username.getText().toString().trim().equals("") && (mLogin_Password != null) && (mLogin_Password.getText() != null) && mLogin_Password.getText().toString().equals("")) {
								showDialog(getString(R.string.login_usernamepwd_notnull));
							} else if ((mLogin_Username != null) && (mLogin_Username.getText() != null) && mLogin_Username.getText().toString().equals("")) {
								showDialog(getString(R.string.login_username_notnull));
							} else if ((mLogin_Password != null) && (mLogin_Password.getText() != null) && mLogin_Password.getText().toString().equals("")) {
								showDialog(getString(R.string.login_password_notnull));
							}
						} else {
							showDialog(getString(R.string.login_dialog_text1));
						}
					}
				}
				return false;
			}
		});
		mLogin_SavePassword = (ImageButton) findViewById(R.id.login_savepassword);
		layout_SavePassword = (LinearLayout) findViewById(R.id.layout_savepassword);
		mLogin_SavePassword.setOnClickListener(this);
		layout_SavePassword.setOnClickListener(this);
		mLogin_AutoLogin = (ImageButton) findViewById(R.id.login_autologin);
		// Drawable level 1 shows a box as checked; with no network the automatic-login preference
		// is switched off.
		if (NetworkUtil.isAvailable(this, null)) {
			if (getAutologinState("autologin")) {
				mLogin_AutoLogin.getDrawable().setLevel(1);
			}
		} else {
			saveAutologinState("autologin", false);
		}

		layout_AutoLogin = (LinearLayout) findViewById(R.id.layout_autologin);
		mLogin_AutoLogin.setOnClickListener(this);
		layout_AutoLogin.setOnClickListener(this);
		Button login_login = (Button) findViewById(R.id.login_login);
		login_login.setOnClickListener(this);
		LinearLayout parentView = (LinearLayout) login_image.getParent().getParent();
		// Fixed paddings and button heights apply to screen heights of 480, 800, 854, 960 and
		// above 960 pixels; other heights keep the layout values.
		if (dm.heightPixels == 480) {
			parentView.setPadding(55, -130, 55, 0);
			((LinearLayout) mLogin_Username.getParent()).setPadding(1, 1, 1, 1);
			mLogin_Username.setTextSize(14);
			((LinearLayout) mLogin_Password.getParent()).setPadding(1, 1, 1, 1);
			mLogin_Password.setTextSize(14);
			login_login.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 35));
		} else if (dm.heightPixels == 800) {
			parentView.setPadding(80, -90, 80, 0);
			((LinearLayout) mLogin_Username.getParent()).setPadding(3, 3, 3, 3);
			((LinearLayout) mLogin_Password.getParent()).setPadding(3, 3, 3, 3);
			login_login.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 60));
		} else if (dm.heightPixels == 854) {
			parentView.setPadding(80, -90, 80, 0);
			((LinearLayout) mLogin_Username.getParent()).setPadding(3, 3, 3, 3);
			((LinearLayout) mLogin_Password.getParent()).setPadding(3, 3, 3, 3);
			login_login.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 60));
		} else if (dm.heightPixels == 960) {
			parentView.setPadding(80, -100, 80, 0);
		} else if (dm.heightPixels > 960) {
			login_image.setPadding(0, 0, 0, 20);
			parentView.setPadding(80, -100, 80, 0);
		}
		// The saved name and password are restored unless unset. The password is stored encrypted
		// and is decrypted here with a null key, matching the save made at login success.
		if (!getState("login_username").equals("0")) {
			mLogin_Username.setText(getState("login_username"));
		}
		if (!getState("login_password").equals("0")) {
			mLogin_Password.setText(DESedeUtil.decryptMode(null, getState("login_password")));
		}
		if (!getState("login_savepassword").equals("0")) {
			mLogin_SavePassword.getDrawable().setLevel(1);
		}
		mMode = getIntent().getStringExtra("mode");
		// isParseIpSucceed is written only by parseServerIP on the server-list thread, so
		// automatic login starts only if the address was resolved before this point. Otherwise
		// message 3 turns the automatic-login option off.
		if (getAutologinState("autologin") && isParseIpSucceed) {
			ProgressUtil.showProgressDialog(this, getString(R.string.login_dialog_wait), this, 1041);
			beginTimer();
			autoLogin();
		} else if (mHandler != null) {
			mHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * 获取当前用户相关的布尔配置
	 * 
	 * @param context
	 * @param key
	 * @return 配置值,默认false
	 */
	private boolean getState(Context context, String key) {
		// Reads a per-user flag. The key gets "_" and the current user id appended, matching
		// saveState(String, boolean), and an absent key reads as false.
		SharedPreferences sharedPreferences = context.getSharedPreferences("im", 0);
		return sharedPreferences.getBoolean(key + "_" + Constants.currentUserid, false);
	}

	/**
	 * 结束进程
	 */
	public void killProcess() {
		// Clears the objects held by ActivityManagerUtil and closes the client connection on a
		// background thread.
		ActivityManagerUtil.clearDataAll();
		new Thread() {

			@Override
			public void run() {
				super.run();
				mEmployeeService.clientClose();
			}
		}.start();

		// 推送开启且通信层已初始化时只关闭界面,否则结束进程
		if (getState(this, "remind_push") && getAutologinState("initCommLayer")) {
			finish();
		} else {
			finish();
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		// Save-password and automatic-login each toggle from the icon or its surrounding layout.
		// Checking automatic login also checks save-password, while unchecking it leaves
		// save-password as it is. The levels reach the preferences only at login success.
		if (v.getId() == R.id.login_savepassword) {
			if (mLogin_SavePassword.getDrawable().getLevel() == 0) {
				mLogin_SavePassword.getDrawable().setLevel(1);
			} else {
				mLogin_SavePassword.getDrawable().setLevel(0);
			}
		} else if (v.getId() == R.id.login_autologin) {
			if (mLogin_AutoLogin.getDrawable().getLevel() == 0) {
				mLogin_AutoLogin.getDrawable().setLevel(1);
				mLogin_SavePassword.getDrawable().setLevel(1);
			} else {
				mLogin_AutoLogin.getDrawable().setLevel(0);
			}
		} else if (v.getId() == R.id.layout_savepassword) {
			if (mLogin_SavePassword.getDrawable().getLevel() == 0) {
				mLogin_SavePassword.getDrawable().setLevel(1);
			} else {
				mLogin_SavePassword.getDrawable().setLevel(0);
			}
		} else if (v.getId() == R.id.layout_autologin) {
			if (mLogin_AutoLogin.getDrawable().getLevel() == 0) {
				mLogin_AutoLogin.getDrawable().setLevel(1);
				mLogin_SavePassword.getDrawable().setLevel(1);
			} else {
				mLogin_AutoLogin.getDrawable().setLevel(0);
			}
		} else {
			// Any other view is the login button. It follows the same field checks and resume
			// ladder as the Enter key, without the mDialogstate guard.
			hideKeyboard(v);
			if (NetworkUtil.isAvailable(this, null)) {
				if ((mLogin_Username != null) && (mLogin_Username.getText() != null) && (mLogin_Password != null) && (mLogin_Password.getText() != null) && !mLogin_Username.getText().toString().trim().equals("") && !mLogin_Password.getText().toString().equals("")) {
					ProgressUtil.showProgressDialog(this, getString(R.string.login_dialog_wait), this, 1041);
					if (((mRoot_url != null) && (mMsg_server != null)) || isConnecting) {
						if ((mRoot_url != null) && (mMsg_server != null) && !socketConnected && !isConnecting) {
							isRestartLogin = true;
							beginTimer();
							initCommLayer();
						} else if ((mRoot_url != null) && socketConnected && !httpConnected && !isConnecting) {
							isRestartLogin = true;
							beginTimer();
							getValidateList();
						} else if ((mRoot_url != null) && httpConnected && socketConnected && !isConnecting) {
							isRestartLogin = true;
							beginTimer();
							loginVerify();
						} else if (isConnecting) {
							isRestartLogin = true;
							beginTimer();
						}
					} else {
						isRestartLogin = true;
						beginTimer();
						getServerList();
					}
				} else if ((mLogin_Username != null) && (mLogin_Username.getText() != null) && mLogin_Username.getText().toString().trim().equals("") && (mLogin_Password != null) && (mLogin_Password.getText() != null) && mLogin_Password.getText().toString().equals("")) {
					showDialog(getString(R.string.login_usernamepwd_notnull));
				} else if ((mLogin_Username != null) && (mLogin_Username.getText() != null) && mLogin_Username.getText().toString().trim().equals("")) {
					showDialog(getString(R.string.login_username_notnull));
				} else if ((mLogin_Password != null) && (mLogin_Password.getText() != null) && mLogin_Password.getText().toString().trim().equals("")) {
					showDialog(getString(R.string.login_password_notnull));
				}
			} else {
				showDialog(getString(R.string.login_dialog_text1));
			}
		}
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param v
	 */
	public void hideKeyboard(View v) {
		// Uses the window token of the given view; when the input method is not active nothing is
		// hidden.
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * 显示信息对话框
	 * 
	 * @param message
	 */
	private void showDialog(String message) {
		// Only one message dialog exists at a time, and later messages are dropped while mDialog
		// is set. The text is kept in mDialogMsg so onResume can rebuild the dialog, and closing
		// it clears mDialogstate so Enter works again.
		if (mDialog == null) {
			mDialogMsg = message;
			mDialog = DialogUtil.showDialog(LoginActivity.this, getLayoutInflater().inflate(R.layout.login_dialog, null), "");
			TextView login_dialogmessage = (TextView) mDialog.findViewById(R.id.login_dialogmessage);
			login_dialogmessage.setText(message);
			Button login_dialogbutton = (Button) mDialog.findViewById(R.id.login_dialogbutton);
			login_dialogbutton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					mDialog.dismiss();
					mDialog = null;
					mDialogMsg = null;
					mDialogstate = false;
				}
			});
		}
	}

	/**
	 * 显示服务器地址对话框
	 */
	private void showServerAdressDialog() {
		String adress = getState("server_adress");
		String port = getState("server_port");
		final Dialog dialog = DialogUtil.showDialog(LoginActivity.this, getLayoutInflater().inflate(R.layout.server_adress_dialog, null), "");
		final EditText adressEditText = (EditText) dialog.findViewById(R.id.server_adress);
		final EditText portEditText = (EditText) dialog.findViewById(R.id.server_port);
		Button serveradress_ok = (Button) dialog.findViewById(R.id.serveradress_ok);
		// Saved values prefill the fields unless unset.
		if (!adress.equals("0")) {
			adressEditText.setText(adress);
		}
		if (!port.equals("0")) {
			portEditText.setText(port);
		}
		serveradress_ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String server_adress = adressEditText.getText().toString().trim();
				String server_port = portEditText.getText().toString().trim();
				// Saving needs both fields. The push service is destroyed and all connection state
				// and the global server root are cleared, so the next attempt starts from a fresh
				// server list at the new address.
				if ((!server_adress.equals("") && !server_port.equals(""))) {
					// 销毁推送服务
					PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
					if (pushService != null) {
						pushService.onDestroys();
					}
					httpConnected = false;
					socketConnected = false;
					isRestartLogin = false;
					mMsg_server = null;
					mRoot_url = null;
					Constants.T6_SERVER = null;
					saveState("server_adress", server_adress);
					saveState("server_port", server_port);
					dialog.dismiss();
					// initSDK runs again only when its earlier run did not reach the end.
					if (!getAutologinState("initSDK")) {
						initSDK();
					}

					// 获取服务器列表
					if (NetworkUtil.isAvailable(LoginActivity.this, null)) {
						getServerList();
					}
				} else {
					DialogUtil.showToast(LoginActivity.this, getString(R.string.iporport_notnull));
				}
			}
		});
		Button serveradress_cancel = (Button) dialog.findViewById(R.id.serveradress_cancel);
		serveradress_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				// Cancel closes the app only when no address and port have been saved, since the
				// screen cannot connect without them.
				String adress = getState("server_adress");
				String port = getState("server_port");
				if (adress.equals("0") || port.equals("0")) {

					// 销毁推送服务
					PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
					if (pushService != null) {
						pushService.onDestroys();
					}

					// 关闭应用
					killProcess();
				}
			}
		});
	}

	/**
	 * 显示自定义对话框
	 * 
	 * @param message
	 *            提示信息
	 * @param button
	 *            按钮文字
	 */
	public void showDialog(String message, String button) {
		// Unlike the single-message dialog, this one is not tracked in mDialog, and its button
		// also closes the activity.
		final Dialog dialog = DialogUtil.showDialog(LoginActivity.this, getLayoutInflater().inflate(R.layout.login_dialog, null), "");
		TextView login_dialogmessage = (TextView) dialog.findViewById(R.id.login_dialogmessage);
		login_dialogmessage.setText(message);
		Button login_dialogbutton = (Button) dialog.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setText(button);
		login_dialogbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * 保存信息
	 * 
	 * @param key
	 * @param value
	 */
	private void saveState(String key, String value) {
		// Each accessor opens the preferences lazily because onDestroy nulls mSharedPreferences.
		// String values use the key unchanged, and commit writes synchronously.
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", Activity.MODE_PRIVATE);
		}
		Editor editor = mSharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 保存信息
	 * 
	 * @param key
	 * @param value
	 */
	private void saveState(String key, boolean value) {
		// Boolean values here are stored per user: with currentUserid "42", the key
		// "remind_notification" becomes "remind_notification_42".
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", Activity.MODE_PRIVATE);
		}
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(key + "_" + Constants.currentUserid, value);
		editor.commit();
	}

	/**
	 * 保存信息
	 * 
	 * @param key
	 * @param value
	 */
	private void saveAutologinState(String key, boolean value) {
		// Writes the key unchanged, for flags that are not per user such as "autologin", "initSDK"
		// and "initCommLayer".
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", Activity.MODE_PRIVATE);
		}
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 获取信息
	 * 
	 * @param key
	 * @return
	 */
	private boolean getAutologinState(String key) {
		// An absent key reads as false.
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", Activity.MODE_PRIVATE);
		}
		return mSharedPreferences.getBoolean(key, false);
	}

	/**
	 * 获取信息
	 * 
	 * @param key
	 * @return
	 */
	private String getState(String key) {
		// An absent key reads as "0", which callers treat as unset.
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", Activity.MODE_PRIVATE);
		}
		return mSharedPreferences.getString(key, "0");
	}

	/**
	 * 关闭界面
	 */
	@Override
	protected void onDestroy() {
		// Pending messages are removed and mHandler nulled first. onCallback, sendMessage and the
		// timer test it for null, so results arriving later are dropped instead of touching a
		// finished screen.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		cancelTimer();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(mNetworkListener);
		mLogin_Username = null;
		mLogin_Password = null;
		mLogin_SavePassword = null;
		mLogin_AutoLogin = null;
		mSharedPreferences = null;
		mRequestAPI = null;
		if (mLoginUIParams != null) {
			mLoginUIParams.clear();
			mLoginUIParams = null;
		}
		mRoot_url = null;
		mMsg_server = null;
		mEmployeeService = null;
		mMode = null;
		mNetworkListener = null;
		mRequestNum = 0;
		mDialogstate = false;
		mTimer = null;
		mSeconds = 0;
		httpConnected = false;
		isRestartLogin = false;
		isConnecting = false;
		socketConnected = false;
		currentQuest = 0;
		mDialog = null;
		isParseIpSucceed = false;
		super.onDestroy();
	}

	/**
	 * 获取设备ID,取不到时使用ANDROID_ID
	 * 
	 * @return
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String DeviceId = null;
		try {
			DeviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10起普通应用无权读取设备号,与取不到时一样使用ANDROID_ID
		}
		DeviceId = DeviceId == null ? Settings.Secure.getString(getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) : DeviceId;
		return DeviceId;
	}

	/**
	 * 初始化网络传输
	 */
	private void initCommLayer() {
		// mMsg_server has the form host:port, so "host:6000" connects to host on port 6000. The
		// "initCommLayer" flag is false during the call and true after it, and killProcess reads
		// it to decide whether the process may stay alive for push.
		new Thread() {

			@Override
			public void run() {
				if (mEmployeeService != null) {
					saveAutologinState("initCommLayer", false);
					boolean isSocketConnected = mEmployeeService.initCommLayer(mMsg_server.split(":")[0], Integer.parseInt(mMsg_server.split(":")[1]));
					saveAutologinState("initCommLayer", true);
					// On success the validate-list request follows directly with quest 120; on
					// failure the attempt ends with the network error dialog.
					if (isSocketConnected) {
						socketConnected = true;
						currentQuest = 120;
						mRequestAPI = new RequestAPI("getValidateList", LoginActivity.this, mRoot_url, null, null, LoginActivity.this);
						ThreadPool.getThreadPool().execute(mRequestAPI);
					} else {
						socketConnected = false;
						isConnecting = false;
						sendMessage(0, getString(R.string.shortcut_neterror));
					}
				}
			}
		}.start();
	}

	/**
	 * 获取验证信息
	 */
	private void getValidateList() {
		// Starts the chain at quest 120, used when the socket is up but the form parameters are
		// missing.
		currentQuest = 120;
		mRequestAPI = new RequestAPI("getValidateList", LoginActivity.this, mRoot_url, null, null, LoginActivity.this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * 获取登陆界面数据
	 * 
	 * @param content
	 */
	private void getLoginUIParams(String content) {
		// The quest-120 result is sent as the request content; the quest-121 reply is the form
		// parameter list.
		currentQuest = 121;
		mRequestAPI = new RequestAPI("getLoginUIParams", LoginActivity.this, mRoot_url, content, null, LoginActivity.this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * 验证登录信息
	 */
	private void verifyLoginInfo() {
		// Posts the filled mLoginUIParams; the quest-122 reply is the access ticket.
		currentQuest = 122;
		mRequestAPI = new RequestAPI("verifyLoginInfo", LoginActivity.this, mRoot_url, null, mLoginUIParams, LoginActivity.this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * access_ticket获取成功之后，进行登录
	 */
	private void login(final String access_ticket, final String deviceId) {
		new Thread() {

			@Override
			public void run() {
				// Runs on its own thread with the trimmed user name, and a null device id is sent
				// as an empty string; the result comes back through onCallback.
				mEmployeeService.login(mLogin_Username.getText().toString().trim(), access_ticket, deviceId == null ? "" : deviceId, LoginActivity.this);
			}
		}.start();
	}

	/**
	 * 发送消息
	 */
	private void sendMessage(int id, String msg) {
		// Posts a what/obj pair to the UI thread. The local copy guards against onDestroy nulling
		// mHandler between the test and the send.
		Message message = new Message();
		message.what = id;
		message.obj = msg;
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

	// ==========================================================================
	// CA认证区域
	// ==========================================================================

	/**
	 * CA认证绑定确认
	 * 
	 * @param msg
	 */
	private void showCABindConfirm(String msg) {
		/** 实例化dialog和layout */
		final Dialog dialog = DialogUtil.showDialog(LoginActivity.this, getLayoutInflater().inflate(R.layout.logout_confirm, null), "");
		// Reuses the logout-confirm layout, and a non-null msg replaces the default text. Confirm
		// opens CABindActivity with the root URL and current form parameters, and its result
		// arrives in onActivityResult.
		Button okButton = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		TextView loginconfirm_msg = (TextView) dialog.findViewById(R.id.loginconfirm_msg);
		loginconfirm_msg.setText(getString(R.string.cabind_dialog_text1));
		if (msg != null) {
			loginconfirm_msg.setText(msg);
		}
		Button cancelButton = (Button) dialog.findViewById(R.id.loginconfirm_cancel);
		okButton.setText(getString(R.string.login_dialogbutton));
		okButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("root_url", mRoot_url);
				intent.putParcelableArrayListExtra("loginUIParams", (ArrayList) mLoginUIParams);
				intent.setClass(LoginActivity.this, CABindActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		cancelButton.setText(getString(R.string.login_cancel));
		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 获取新的参数列表
	 * 
	 * @param newMap
	 * @return
	 */
	private List<Map<String, String>> getNewList(Map<String, String> newMap) {
		// Copies every entry except the one with id "encrypt" and inserts newMap right after the
		// password input. For example [username, password, encrypt] becomes [username, password,
		// newMap], so repeated calls do not pile up encrypt entries.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < mLoginUIParams.size(); i++) {
			Map<String, String> map = mLoginUIParams.get(i);
			if ((map.get("id") == null) || ((map.get("id") != null) && !"encrypt".equals(map.get("id")))) {
				list.add(map);
			}
			if ((map.get("input") != null) && (map.get("id") != null) && "password".equals(map.get("id"))) {
				list.add(newMap);
			}
		}
		return list;
	}

	/**
	 * 验证CA信息
	 */
	private void verifyCAInfo(String key) {
		// Builds the "encrypt" entry from the saved binding key, the device id and mRandomCode
		// from quest 129 joined by "|", swaps it into the parameters through getNewList, and posts
		// them.
		Map<String, String> map = new HashMap<String, String>();
		map.put("input", "input");
		map.put("id", "encrypt");
		map.put("value", DESedeUtil.encryptMode(key, DESedeUtil.toBase64(getDeviceId_2(), 3) + "|" + mRandomCode));
		mLoginUIParams = getNewList(map);
		mRequestAPI = new RequestAPI("verifyCAInfo", LoginActivity.this, mRoot_url, null, mLoginUIParams, LoginActivity.this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * 绑定成功回调
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 129 from CABindActivity carries the binding key. It is saved as a plain
		// string, and message 4 restarts the login from wherever the connection stands;
		// requestCode is not checked.
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 129:
			if (data != null) {
				// 绑定成功
				String key = data.getStringExtra("key");
				saveState("cabind_key", key);
				mHandler.sendEmptyMessage(4);
			}
			break;
		}
	}

	// ==========================================================================
	// ThreadCallback接口区域
	// ==========================================================================

	/**
	 * ThreadCallback接口回调
	 */
	public void onCallback(final Object content, final boolean status, final int quest) {
		// Called from worker threads, and a null mHandler means the screen is destroyed, so the
		// result is ignored. Successful results dispatch on quest to the next step, and failures
		// reset the attempt.
		if (mHandler != null) {
			if (status) {
				switch (quest) {
				case 119:

					// 记录IM地址,获取T6请求地址成功
					String url = (String) content;
					// The content is the message server and root URL joined by "&":
					// "host:6000&root" gives mMsg_server "host:6000" and mRoot_url "root". Empty
					// content or a missing "&" ends the attempt with the network error.
					if ((url == null) || url.equals("") || (url.split("&").length <= 1)) {
						httpConnected = false;
						isConnecting = false;
						sendMessage(0, getString(R.string.shortcut_neterror));
					} else {
						mMsg_server = url.split("&")[0];
						mRoot_url = url.split("&")[1];
						Constants.T6_SERVER = mRoot_url;
						if (mMsg_server != null) {
							// The message-server host and port are also stored for video calls.
							// When that part has no ":" no further step starts here, and a running
							// timer ends the wait.
							if (mMsg_server.split(":").length > 1) {
								Constants.videocallserver_ip = mMsg_server.split(":")[0];
								Constants.videocallserver_port = Integer.parseInt(mMsg_server.split(":")[1]);
								mRequestNum = 1;
								initCommLayer();
							}
						}
					}
					break;
				case 120:
					// Each later step needs the socket to still be up, since NetworkListener
					// clears socketConnected when the network is lost.
					if (socketConnected) {
						getLoginUIParams(content.toString());
					} else {
						httpConnected = false;
						isConnecting = false;
						sendMessage(0, getString(R.string.shortcut_neterror));
					}
					break;
				case 121:

					// 登录交互参数
					if (socketConnected) {
						// httpConnected becomes true only here, once the form parameters have
						// loaded.
						httpConnected = true;

						// UI界面参数
						mLoginUIParams = (List<Map<String, String>>) content;
						// With no login pending, as when the chain was started from onCreate or
						// the server dialog, the connection stays ready and the timer stops.
						if (isRestartLogin) {
							loginVerify();
						} else {
							cancelTimer();
							isConnecting = false;
							mRequestNum = -1;
						}
					} else {
						httpConnected = false;
						isConnecting = false;
						sendMessage(0, getString(R.string.shortcut_neterror));
					}
					break;
				case 122:
					if (socketConnected) {
						String access_ticket = content.toString();
						String deviceId = getDeviceId_2();

						// 设备ID
						login(access_ticket, deviceId);
					} else {
						httpConnected = false;
						isConnecting = false;
						sendMessage(0, getString(R.string.shortcut_neterror));
					}
					break;
				case 129:
					// Quest 129 delivers a random code for the CA check. With a saved binding key
					// verification goes on at once; otherwise the UI thread asks the user to bind.
					mRandomCode = (String) content;
					String key = getState("cabind_key");
					if (!("0".equals(key))) {
						verifyCAInfo(key);
					} else {
						sendMessage(129, "bind");
					}
					break;
				// Quest 130 shows its message in the bind confirmation after closing the progress
				// dialog.
				case 130:
					ProgressUtil.dismissProgressDialog();
					sendMessage(130, (String) content);
					break;
				case 1013: {
					// 重新填写登录参数并验证
					String sessionID = null;
					// Refills and resends the credentials like loginVerify, but does not trim the
					// user name or change mRequestNum.
					for (int i = 0; i < mLoginUIParams.size(); i++) {
						Map<String, String> map = mLoginUIParams.get(i);
						if (map.get("sessionID") != null) {
							sessionID = map.get("sessionID");
						}
						if ((map.get("input") != null) && "username".equals(map.get("id"))) {
							mLoginUIParams.get(i).put("value", mLogin_Username.getText().toString());
						} else if ((map.get("input") != null) && "password".equals(map.get("id"))) {
							mLoginUIParams.get(i).put("value", DESedeUtil.encryptMode(DESedeUtil.toBase64(sessionID, 5), mLogin_Password.getText().toString()));
						}
					}
					verifyLoginInfo();
					break;
				}
				case 1041:
					// 1041 is the code handed to ProgressUtil.showProgressDialog along with this
					// callback; handling it stops the running request and the timer.
					if (mRequestAPI != null) {
						mRequestAPI.setIsRun(false);
					}
					cancelTimer();
					isConnecting = false;
					break;
				case 1015:
					// Login success, with the Employee as content. The user id is set before the
					// table names and per-user preferences because each one is suffixed with it:
					// user id 42 gives table "message_42".
					Constants.isForceQuit = false;
					cancelTimer();
					isConnecting = false;
					Constants.currentLoginState = true;
					mDialogstate = false;

					// 登录成功
					Employee employee = (Employee) content;
					Intent intent_1 = new Intent();
					Constants.currentUserid = employee.getUserid() + "";
					Constants.currentUsercode = mLogin_Username.getText().toString().trim();
					Constants.currentPassword = mLogin_Password.getText().toString();
					Constants.currentUsername = employee.getUsername();
					Constants.currentSex = employee.getSex();
					Constants.currentOrgid = employee.getOrgid();
					Constants.table_conversation = "conversation_" + Constants.currentUserid;
					Constants.table_conversation_bak = "conversation_bak_" + Constants.currentUserid;
					Constants.table_talkhistory = "talkhistory_" + Constants.currentUserid;
					Constants.table_talkhistory_bak = "talkhistory_bak_" + Constants.currentUserid;
					Constants.table_message = "message_" + Constants.currentUserid;
					Constants.table_broadcast = "broadcast_" + Constants.currentUserid;
					Constants.table_broadcast_bak = "broadcast_bak_" + Constants.currentUserid;
					Constants.table_systemmessage = "systemmessage_" + Constants.currentUserid;
					Constants.table_systemmessage_bak = "systemmessage_bak_" + Constants.currentUserid;
					Constants.table_filelist = "filelist_" + Constants.currentUserid;
					Constants.table_shortcut = "shortcut_" + Constants.currentUserid;
					Constants.table_shortcut_bak = "shortcutbak_" + Constants.currentUserid;
					Constants.table_office = "office_" + Constants.currentUserid;
					Constants.table_grouptype = "grouptype_" + Constants.currentUserid;
					Constants.table_groupxml = "groupxml_" + Constants.currentUserid;
					Constants.table_groupapprove = "groupapprove_" + Constants.currentUserid;
					Constants.table_groupAnnouncementCache = "groupAnnouncementCache_" + Constants.currentUserid;

					// 将TalkService添加到内存中
					if ((TalkService) ActivityManagerUtil.getObject("TalkService") == null) {
						// TalkService is created once and kept in ActivityManagerUtil.
						ActivityManagerUtil.putObject("TalkService", new TalkService(this));
					}

					// 第一次登录,设置提示声音开启,状态栏提示开启
					if (!getAutologinState("islogin_" + Constants.currentUserid)) {
						// These keys carry the user id explicitly, while saveState(String,
						// boolean) appends it itself.
						saveAutologinState("remind_sound_" + Constants.currentUserid, true);
						saveState("remind_notification", true);
						saveAutologinState("islogin_" + Constants.currentUserid, true);
					}
					saveState("login_username", mLogin_Username.getText().toString().trim());
					// The checkbox levels are saved here. The password is stored encrypted only
					// when save-password is checked; otherwise both entries go back to "0".
					if (mLogin_SavePassword.getDrawable().getLevel() == 1) {
						saveState("login_savepassword", "1");
						saveState("login_password", DESedeUtil.encryptMode(null, mLogin_Password.getText().toString()));
					} else {
						saveState("login_savepassword", "0");
						saveState("login_password", "0");
					}
					if (mLogin_AutoLogin.getDrawable().getLevel() == 1) {
						saveAutologinState("autologin", true);
					} else {
						saveAutologinState("autologin", false);
					}
					intent_1.setClass(this, MainTabActivity.class);
					// The per-user database is initialised before the main screen starts with
					// NEW_TASK and CLEAR_TOP, and this screen then finishes.
					intent_1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					DBOpenHelper.getDBOpenHelper(this).init();
					ProgressUtil.dismissProgressDialog();
					startActivity(intent_1);
					finish();
					break;
				default:
					break;
				}
			} else {
				// On failure the attempt is abandoned and the flags cleared. A server message for
				// a step after 121 is shown as it is and also turns automatic login off through
				// message 3. A failure of steps 119 to 121, a null message or the network-error
				// text itself shows the generic network error.
				if (quest == 119) {
					if (quest == 120) {
						if (quest == 121) {
							httpConnected = false;
						}
					}
				}
				isConnecting = false;
				mDialogstate = false;
				isRestartLogin = false;
				if ((content != null) && !getString(R.string.shortcut_neterror).equals(content) && quest != 119 && quest != 120 && quest != 121) {
					mHandler.sendEmptyMessage(3);
					sendMessage(0, content.toString());
				} else {
					sendMessage(0, getString(R.string.shortcut_neterror));
				}
			}
		}
	}

	/**
	 * Handler 处理消息回调
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 ends the attempt: the timer stops, and the error replaces the progress
			// dialog only while one is showing, so errors after the user has cancelled stay
			// silent.
			case 0:
				cancelTimer();
				if (ProgressUtil.isShow()) {
					ProgressUtil.dismissProgressDialog();

					// 服务器错误提示
					showDialog(msg.obj.toString());
				}
				break;
			case 1:

				// 加载布局
				showLoginUI();
				break;
			// Shows the network error with a button that closes the screen.
			case 2:

				// 服务器错误,自己提示
				showDialog(getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
				break;
			// Turns automatic login off in the preferences and on the checkbox, which may not
			// exist yet before showLoginUI has run.
			case 3:
				saveAutologinState("autologin", false);
				if (mLogin_AutoLogin != null) {
					mLogin_AutoLogin.getDrawable().setLevel(0);
				}
				break;
			// Message 4 follows a successful CA binding and runs the same resume ladder as the
			// login button, without re-checking the fields.
			case 4:
				ProgressUtil.showProgressDialog(LoginActivity.this, getString(R.string.login_dialog_wait), LoginActivity.this, 1041);
				if (((mRoot_url != null) && (mMsg_server != null)) || isConnecting) {
					if ((mRoot_url != null) && (mMsg_server != null) && !socketConnected && !isConnecting) {
						isRestartLogin = true;
						beginTimer();
						initCommLayer();
					} else if ((mRoot_url != null) && socketConnected && !httpConnected && !isConnecting) {
						isRestartLogin = true;
						beginTimer();
						getValidateList();
					} else if ((mRoot_url != null) && httpConnected && socketConnected && !isConnecting) {
						isRestartLogin = true;
						beginTimer();
						loginVerify();
					} else if (isConnecting) {
						isRestartLogin = true;
						beginTimer();
					}
				} else {
					isRestartLogin = true;
					beginTimer();
					getServerList();
				}
				break;
			case 129:
				// The progress dialog is closed in either case; only the "bind" content opens the
				// confirmation.
				cancelTimer();
				ProgressUtil.dismissProgressDialog();
				String content = msg.obj.toString();
				if ("bind".equals(content)) {
					showCABindConfirm(null);
				}
				break;
			case 130:
				showCABindConfirm(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};

	// ==========================================================================
	// 其余区域
	// ==========================================================================

	/**
	 * 回退事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the app through killProcess and is consumed; every other key returns false.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			killProcess();
			result = true;
			break;
		}
		return result;
	}

	// 创建Menu菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 0 edits the server address and item 1 exits.
		menu.add(0, 0, 0, R.string.update_serverinfo).setIcon(R.drawable.menu_set);
		menu.add(0, 1, 0, R.string.exit).setIcon(R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	// Menu菜单选中某项的事件
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 0:
			// 设置服务器地址和端口
			showServerAdressDialog();
			// While the address dialog is open, the native client is closed and logged out on a
			// background thread.
			new Thread() {

				@Override
				public void run() {
					super.run();
					JNIAPI.newInstance().clientClose();
					JNIAPI.newInstance().logout();
				}
			}.start();
			return true;
		case 1:

			// 关闭应用
			killProcess();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * 网络变化监听
	 * 
	 */
	class NetworkListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only loss of connectivity is acted on. The link flags are cleared and any pending
			// continuation is cancelled, so the next login re-runs initCommLayer or an earlier
			// step; regained connectivity starts nothing.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if (!NetworkUtil.isAvailable(LoginActivity.this, "LoginActivity")) {
					httpConnected = false;
					socketConnected = false;
					isRestartLogin = false;
				}
			}
		}
	}
}
