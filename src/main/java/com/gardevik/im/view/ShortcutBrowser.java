/*
 * Hosts a WebView page opened from the IM client. It reads the type, url and title extras and
 * registers itself and shared services in ActivityManagerUtil. It then either loads the url
 * directly or, for type "office", first requests a single-login parameter on the thread pool and
 * loads the page later from onCallback. Pool callbacks and Timer tasks reach the UI only through
 * mHandler, whose message codes drive the bottom toolbar, the forced-quit dialog and page loads.
 * File links are fetched by DownloadFileTask into a per-user folder and opened in another app, and
 * onDestroy stops both timers, clears cookies and destroys the WebView.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.RequestAPI;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DESedeUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ThreadPool;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.widget.WebBrowser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 快捷办公区页面
 */
public class ShortcutBrowser extends Activity implements WebBrowser.OnTouchListeners,
		Animation.AnimationListener, View.OnClickListener, ThreadCallback {

	/**
	 * This activity is passed to setOnTouchListeners, and its overridden showNaviBar() is the
	 * listener entry point.
	 */
	private WebBrowser mWebView;
	// 标题栏返回控件
	private LinearLayout mShortcutbrowser_back;
	// 刷新按钮
	private LinearLayout shortcutbrowser_refresh;
	// 退出按钮
	private LinearLayout shortcutbrowser_exit;
	// 前进控件
	private LinearLayout mShortcutbrowser_progress;
	private Context mContext;

	private MainTabActivity mMainTabActivity;

	private LinearLayout mShortcutbrowser_button_layout;
	/**
	 * Target state of the bottom bar; onAnimationEnd reads it, so a show that arrives during the
	 * hide animation keeps the bar visible.
	 */
	private boolean naviBar_show;

	/**
	 * mTimer hides the bar after two seconds and mSingleloginTimer sends the heartbeat every three
	 * minutes; each is replaced only after the old one is cancelled.
	 */
	private Timer mTimer, mSingleloginTimer;
	/**
	 * mType "office" selects the single-login flow, no title bar and setResult(1) on every close
	 * path; mUrl is the base that callback 124 extends.
	 */
	private String mUrl, mType, mTitle;
	private float x, y;
	private RequestAPI mRequestAPI;
	private EmployeeService mEmployeeService;
	private TalkService mTalkService;

	/**
	 * time1 is stamped in init and time2 when callback 124 arrives; their difference in seconds
	 * goes to outLog.
	 */
	private long time1, time2;

	/**
	 * Created on the main thread: 2 shows the bottom bar, 3 hides it, 4 shows the forced-quit
	 * dialog, 5 loads the page given in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				showNaviBar(mShortcutbrowser_button_layout);
				break;
			case 3:
				hideNaviBar(mShortcutbrowser_button_layout);
				break;
			case 4:
				String result = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(result));
				DialogUtil.showForceQuitDialog(ShortcutBrowser.this, reason);
				break;
			case 5:
				// Page loads come through here because onCallback may run on a pool thread.
				mWebView.loadUrl((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// 得到传递的类型和地址，加载网站
		Intent intent = getIntent();
		mType = intent.getStringExtra("type");
		if ("office".equals(mType)) {
			// requestWindowFeature must run before setContentView, which init calls at the end of
			// onCreate, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		mUrl = intent.getStringExtra("url");
		mTitle = intent.getStringExtra("title");

		// Both extras default to 0 when absent; only a headimg equal to R.drawable.system_new
		// triggers service.updata(0, id).
		int id = getIntent().getIntExtra("id", 0);
		int headimg = getIntent().getIntExtra("headimg", 0);

		// Each shared service is fetched by key and is created and stored only if missing, so
		// other screens reuse the same instance.
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		Constants.currentPage = "ShortcutBrowser";
		// 保存ShortcutBrowser对象到ActivityManagerUtil中
		ActivityManagerUtil.putObject("ShortcutBrowser", ShortcutBrowser.this);

		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		mTalkService = (TalkService) ActivityManagerUtil
				.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(ShortcutBrowser.this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}

		SystemMessageService service = (SystemMessageService) ActivityManagerUtil
				.getObject("SystemMessageService");
		if (service == null) {
			service = new SystemMessageService(ShortcutBrowser.this);
			ActivityManagerUtil.putObject("SystemMessageService", service);
		}
		if (R.drawable.system_new == headimg) {
			service.updata(0, id);
		}
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		// With no new system message, the talk service's broadcast entry is updated with the
		// conversation_system1 text and -2.
		if (!service.isNewMessage()) {
			mTalkService
					.updataBroadMsg(
							getString(R.string.conversation_system1),
							-2);
		}
		// The tab's new-message image is hidden only when MainTabActivity is registered and the
		// talk service also has nothing new.
		if (mMainTabActivity != null && !mTalkService.isNewMessage()) {
			mMainTabActivity.hideNewImage();
		}
		init(mUrl, mTitle, mType);

	}

	public void init(String url, String title, String type) {
		// All view fields are bound here, so init must run before any click, touch or handler
		// message that uses them.
		setContentView(R.layout.shortcutbrowser);
		mShortcutbrowser_button_layout = (LinearLayout) findViewById(R.id.shortcutbrowser_button_layout);
		final LinearLayout mShortcutbrowser_button_layout_parent = (LinearLayout) mShortcutbrowser_button_layout
				.getParent();
		// This background shows only until a page starts; onPageStarted swaps it for transparent.
		mShortcutbrowser_button_layout_parent
				.setBackgroundResource(R.drawable.shortcutbrowser_bg);

		mShortcutbrowser_back = (LinearLayout) findViewById(R.id.shortcutbrowser_back);
		mShortcutbrowser_back.setOnClickListener(this);

		shortcutbrowser_refresh = (LinearLayout) findViewById(R.id.shortcutbrowser_refresh);
		shortcutbrowser_refresh.setOnClickListener(this);

		shortcutbrowser_exit = (LinearLayout) findViewById(R.id.shortcutbrowser_exit);
		shortcutbrowser_exit.setOnClickListener(this);

		mShortcutbrowser_progress = (LinearLayout) findViewById(R.id.shortcutbrowser_progress);
		mShortcutbrowser_progress.setOnClickListener(this);

		mWebView = (WebBrowser) findViewById(R.id.webview);
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(android.R.style.Theme_NoDisplay);

		// Cache, history and form data are wiped before loading, so back navigation only covers
		// pages from this opening.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();
		// 支持webview显示全屏
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		time1 = System.currentTimeMillis();

		// For office the url is not loaded yet: the request runs on the pool with this activity as
		// callback, and the page is loaded later from onCallback.
		if ("office".equals(type)) {
			ThreadPool
					.getThreadPool()
					.execute(new RequestAPI(
							"getSingleloginParam",
							this,
							Constants.T6_SERVER
									+ "/Services/Identification/Server/httpRequest.ashx?cmd=3&lang=2052&encAlgo=2&token="
									+ DESedeUtil
											.encryptToken(Constants.currentToken)
									+ "&ssoProvider=TokenSSO", this));
		} else {
			mWebView.loadUrl(url);
		}

		mWebView.setOnTouchListeners(this);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView navigating: the back-notification scheme
				// (matched case-insensitively) closes the screen, and a url holding FileID,
				// ViewGuid and &ct is downloaded instead of shown; any other url returns false and
				// loads normally.
				if (url.toLowerCase().contains("jsbridge://backappnotification")) {
					if ("office".equals(mType)) {
						setResult(1);
					}
					ShortcutBrowser.this.finish();
				} else if (url.contains("FileID") && url.contains("ViewGuid")
						&& url.contains("&ct")) {
					DownloadFileTask task = new DownloadFileTask();
					task.execute(url);
				} else {
					return false;
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// 返回按钮状态改变
				if (mWebView.canGoBack()) {
					sendMessage(-1,
							R.drawable.shortcutbrowser_back1);
				} else {
					sendMessage(-1,
							R.drawable.shortcutbrowser_back2);
				}
				// 前进按钮状态改变
				if (mWebView.canGoForward()) {
					sendMessage(1,
							R.drawable.shortcutbrowser_progress1);
				} else {
					sendMessage(1,
							R.drawable.shortcutbrowser_progress2);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mShortcutbrowser_button_layout_parent
						.setBackgroundResource(R.color.transparent);

				// The back-notification check is repeated here because pages started with loadUrl
				// do not pass through shouldOverrideUrlLoading.
				if (url.toLowerCase().contains("jsbridge://backappnotification")) {
					if ("office".equals(mType)) {
						setResult(1);
					}
					ShortcutBrowser.this.finish();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// 忽略加载错误
			}

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书无效时停止加载
				handler.cancel();
			}
		});

		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Files are saved under external storage, so without mounted storage only a
				// centred toast is shown and nothing is fetched.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast t = Toast.makeText(mContext,
							mContext.getString(R.string.isSDcardExit),
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					DownloadFileTask task = new DownloadFileTask();
					task.execute(url);
				}
			}
		});

		// 需要开启JavaScript支持
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);

		// 开启DOM storage API 功能
		webSettings.setDomStorageEnabled(true);
		// 开启数据库缓存
		String cacheDirPath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		// Web databases are kept in the app-private "database" directory.
		webSettings.setDatabasePath(cacheDirPath);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Each time the quota is exceeded it is set to twice the estimated size, e.g. an
				// estimate of 5 MB grants 10 MB.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}

		});

		// 非office类型时设置标题栏
		if (!"office".equals(getIntent().getStringExtra("type"))) {
			// Non-office pages get the custom title bar with this activity passed in as a
			// listener; onClick also handles R.id.left_button.
			UpdateUI updateUI = new UpdateUI();
			updateUI.setTitleBar(ShortcutBrowser.this,
					R.drawable.titlebar_button_background2,
					getString(R.string.talk_titlebar__button), title, null,
					ShortcutBrowser.this, null);
		}
	}

	/**
	 * Queues a what/arg1 message on mHandler so handleMessage runs it on the handler's thread.
	 */
	private void sendMessage(int what, int arg1) {
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		mHandler.sendMessage(message);
	}

	@Override
	public void onClick(View v) {
		// Back and forward act only when the history allows; both exit buttons finish the
		// activity, setting result 1 first for office.
		switch (v.getId()) {
		case R.id.shortcutbrowser_refresh:
			mWebView.reload();
			break;
		case R.id.shortcutbrowser_back:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			break;
		case R.id.shortcutbrowser_progress:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.shortcutbrowser_exit:
			if ("office".equals(mType)) {
				setResult(1);
			}
			ShortcutBrowser.this.finish();
			break;
		case R.id.left_button:
			if ("office".equals(mType)) {
				setResult(1);
			}
			ShortcutBrowser.this.finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and closes the screen only when none is left; the
		// key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				if ("office".equals(mType)) {
					setResult(1);
				}
				ShortcutBrowser.this.finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * 显示底部工具栏
	 */
	private void showNaviBar(View button_layout) {
		// Each show restarts the two-second hide countdown, whether or not the bar was already
		// visible.
		naviBar_show = true;
		if (button_layout.getVisibility() == View.VISIBLE) {
			beginTimer();
		} else {
			mShortcutbrowser_button_layout.setVisibility(View.VISIBLE);
			beginTimer();
		}

	}

	/**
	 * 隐藏底部工具栏
	 */
	private void hideNaviBar(View button_layout) {
		// Visibility is not changed here; onAnimationEnd sets GONE when the animation ends, and
		// only if no show arrived meanwhile.
		naviBar_show = false;
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.shortcut_navibar_hide);
		animation.setAnimationListener(this);
		button_layout.startAnimation(animation);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void beginSingleloginTimer() {
		// Cancelling first keeps a single heartbeat timer even if callback 124 fires again.
		canceSingleloginTimer();
		mSingleloginTimer = new Timer();
		// First run after 180000 ms (3 × 60 × 1000), then every 180000 ms; each tick runs on the
		// Timer thread, only queues a request on the pool, and skips it while
		// Constants.currentLoginState is false.
		mSingleloginTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// 发送心跳请求
				if (Constants.currentLoginState) {
					ThreadPool
							.getThreadPool()
							.execute(new RequestAPI(
									"refreshSinglelogin",
									ShortcutBrowser.this,
									Constants.T6_SERVER
											+ "/Services/Identification/Server/httpRequest.ashx?cmd=4&lang=2052&encAlgo=2&token="
											+ DESedeUtil
													.encryptToken(Constants.currentToken)
											+ "&timeout=9",
									ShortcutBrowser.this));
				}
			}
		}, 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Null-safe, so it can be called repeatedly; clearing the field lets beginSingleloginTimer see
	 * that no old timer remains.
	 */
	public void canceSingleloginTimer() {
		if (mSingleloginTimer != null) {
			mSingleloginTimer.cancel();
			mSingleloginTimer = null;
		}
	}

	private void clearCookie() {
		// removeAllCookie clears cookies for every WebView in the app, not only this one.
		CookieSyncManager mCookie = CookieSyncManager
				.createInstance(this);
		mCookie.startSync();
		CookieManager manager = CookieManager.getInstance();
		manager.removeAllCookie();
	}

	@Override
	public void onDestroy() {
		// 清空所有数据
		mHandler.removeCallbacksAndMessages(null);
		// Pending messages were removed just above; with the handler null, onCallback drops any
		// result that arrives after this point.
		mHandler = null;
		// Cancelling stops future runs of both timer tasks.
		canceTimer();
		canceSingleloginTimer();
		ActivityManagerUtil.remove("ShortcutBrowser");

		// Hands Constants.currentPage back: MainTabActivity for office, else SystemHistoryActivity
		// or SystemMessageActivity when registered; if neither is registered it is left unchanged.
		if ("office".equals(mType)) {
			Constants.currentPage = "MainTabActivity";
		} else if (ActivityManagerUtil.getObject("SystemHistoryActivity") != null) {
			Constants.currentPage = "SystemHistoryActivity";
		} else if (ActivityManagerUtil.getObject("SystemMessageActivity") != null
				&& ActivityManagerUtil.getObject("SystemHistoryActivity") == null) {
			Constants.currentPage = "SystemMessageActivity";
		}
		mShortcutbrowser_back = null;
		mShortcutbrowser_progress = null;
		mMainTabActivity = null;
		mTalkService = null;

		mEmployeeService = null;

		mShortcutbrowser_button_layout = null;

		naviBar_show = false;

		x = 0;
		y = 0;
		mTimer = null;
		mRequestAPI = null;
		mSingleloginTimer = null;
		mUrl = null;
		mType = null;

		// 清空COOKIE
		clearCookie();
		// The WebView is wiped the same way as in init and then destroyed; cookies were already
		// cleared just above.
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.clearFormData();
			mWebView.destroy();
			mWebView.destroyDrawingCache();
			Runtime.getRuntime().gc();
			mWebView = null;
		}
		super.onDestroy();
	}

	private void outLog(String str) {
		try {
			// createNewFile throws IOException if the GardevikIM folder does not exist, and that
			// exception is only printed.
			String path = Environment.getExternalStorageDirectory().getPath()
					+ "/GardevikIM/运行时间.txt";
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileOutputStream without append overwrites the file, so it holds only the latest
			// time, e.g. "2.35秒" for 2350 ms.
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(str + "秒");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCallback(Object object, boolean isComplete, int callid) {
		// Null after onDestroy, so late results are ignored.
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msg = new Message();
			switch (callid) {
			case 124:
				time2 = System.currentTimeMillis();
				// Elapsed seconds since init, e.g. time1 1000 and time2 3350 give 2.35.
				outLog((time2 - time1) / 1000.0 + "");
				if (isComplete) {
					// If building the url throws, for example because URLEncoder.encode gets a
					// null title, the exception is only printed and no page is loaded.
					try {
						// Division binds before concatenation, so tt is whole seconds, e.g.
						// 1700000000123 ms gives 1700000000.
						// 页面须在主线程加载
						mHandler.obtainMessage(5, mUrl + object.toString()
								+ "&fromIM=1&device="
								+ 2
								+ "&tt="
								+ new Date().getTime()
								/ 1000
								+ "&titleName="
								+ URLEncoder.encode(mTitle, "UTF-8")).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// When the request did not complete, the base url is loaded without the extra
					// parameters.
					mHandler.obtainMessage(5, mUrl).sendToTarget();
				}
				// The heartbeat starts whether or not the request completed.
				beginSingleloginTimer();
				break;
			case 1023:
				// Calls logout, clientClose and deleteAutoLogin on the employee service and
				// removes MainTabActivity from the registry before message 4 shows the dialog on
				// the handler's thread.
				if (mainTabActivity != null) {
					mainTabActivity.mNetRequest = false;
				}
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msg.what = 4;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A show during the hide animation sets naviBar_show true again, so the bar stays visible
		// and its new timer keeps running.
		if (!naviBar_show) {
			mShortcutbrowser_button_layout.setVisibility(View.GONE);
			canceTimer();
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	private void beginTimer() {
		canceTimer();
		mTimer = new Timer();
		// One-shot: after 2000 ms message 3 is posted, because the TimerTask runs on the Timer
		// thread and views must be changed on the UI thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(3);
			}
		}, 2000);
	}

	public void canceTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * True only for paths strictly below base; base itself fails because its canonical form lacks
	 * the trailing separator, and a canonicalisation IOException makes the caller's download fail.
	 */
	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "shortcutfile2/a" does not pass as
		// inside "shortcutfile"; canonical paths resolve "..", so a name of "../x" becomes
		// ".../GardevikIM/<userid>/x" and is rejected.
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Downloads one url on a background thread and returns the saved file name, or null on
	 * failure; onPreExecute and onPostExecute wrap it in the progress dialog on the UI thread.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String fileName = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				// Only status 200 saves anything; any other code leaves fileName null and ends in
				// the error toast.
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					HttpEntity entity = response.getEntity();
					// Takes the first RawFileName header; if none is present the index throws, the
					// catch sets null, and the download counts as failed.
					String rawFileName = response
							.getHeaders("RawFileName")[0]
							.getValue();
					// The decoded name may hold separators or "..", which is why the resolved path
					// is checked against dir before anything is written.
					fileName = URLDecoder.decode(rawFileName);
					String dir = Environment.getExternalStorageDirectory()
							+ "/GardevikIM/"
							+ Constants.currentUserid + "/shortcutfile/";
					String home = dir + fileName;
					File file = new File(home);
					if (!isInsideFolder(new File(dir), file)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					InputStream is = entity.getContent();
					// Creates the per-user shortcutfile folder on the first download.
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					File file2 = new File(home);
					Util.writeToSDCard(file2, is);
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a rejected name, ends as null so onPostExecute shows the
				// error toast.
				fileName = null;
			}
			return fileName;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Util.closeProgressDialog();
			if (result == null) {
				Toast t = Toast.makeText(mContext,
						mContext.getString(R.string.downloadfile_error),
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				// This path must match the one built in doInBackground, since only the file name
				// is passed across.
				String home = Environment.getExternalStorageDirectory()
						+ "/GardevikIM/"
						+ Constants.currentUserid + "/shortcutfile/" + result;
				File file = new File(home);
				try {
					// If no intent can be built or started for the file, the exception turns into
					// the unsupported-file toast.
					Intent intent = Util.getFileIntent(file);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast t = Toast.makeText(mContext,
							mContext.getString(R.string.downloadfile_nosupport),
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Util.showProgressDialog(mContext);

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	@Override
	public void showNaviBar() {
		// Posts message 2 so the private showNaviBar(layout) runs on the handler's thread.
		mHandler.sendEmptyMessage(2);
	}

}
