/*
 * Shows a two-tab file picker whose tabs embed child activities through a LocalActivityManager:
 * FileSendActivity on the first tab and, if an SD card is present, SDFileActivity on the second.
 * Each tab switch clears the page and starts a new child under a fresh id. The left title button
 * moves the SD browser up one folder or closes the screen. A result with request code 2 is passed
 * on to the caller as result 2 with the file path. Callback id 1023 logs the user out and posts a
 * forced-quit dialog through mHandler.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.List;
import java.util.Map;

public class LocaleFileTabActivity extends Activity implements OnClickListener,
		OnItemClickListener, ThreadCallback {
	/**
	 * layout1 and layout2 hold the two tabs; first is a placeholder view tagged "first" placed in
	 * the current tab's container.
	 */
	private RelativeLayout layout, layout1, layout2;
	private TextView tab1, tab2, first;
	private LinearLayout page;
	/**
	 * select_width and select_height are taken from the placeholder by changeTop; select_width is
	 * used in the centre computation on tab switches.
	 */
	private int select_width, select_height, firstLeft, startLeft;
	/**
	 * Id of the tab on show; a click on it changes nothing.
	 */
	private int current = R.id.tab1;
	/**
	 * Makes replace run only once, on the first tab click, after layout has given the placeholder
	 * its size.
	 */
	private boolean isAdd = false;
	private LocalActivityManager manager = null;
	/**
	 * Gives each child started on a tab switch a new id, for example "Two0" and then "Two1".
	 */
	private int num = 0;

	// 主界面adapter,显示
	public MainBaseAdapter mBaseAdapter;
	private EmployeeService mEmployeeService;

	// 设置两个textview的点击事件
	private OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The placeholder has no size until layout, so it is measured here on the first click
			// rather than in init.
			if (!isAdd) {
				replace();
				isAdd = true;
			}
			switch (v.getId()) {
			case R.id.tab1:
				if (current != R.id.tab1) {
					page.removeAllViews();
					RelativeLayout parent1 = (RelativeLayout) tab1.getParent();
					// Tab centre is the parent's left plus the tab's left plus half its width,
					// e.g. 0 + 100 + 80/2 = 140; select_width / 2 is then subtracted.
					int tab1_center = parent1.getLeft() + tab1.getLeft()
							+ (tab1.getWidth() / 2);
					int half = tab1_center - select_width / 2;
					current = R.id.tab1;
					tab1.setBackgroundResource(R.drawable.topbar_select);
					tab2.setBackgroundResource(0);
					tab1.setTextColor(0xffffffff);
					tab2.setTextColor(0xff000000);
					Intent intent = new Intent(LocaleFileTabActivity.this,
							FileSendActivity.class);
					String tagi = "Two" + num++;
					page.addView(getView(tagi, intent),
							new LinearLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT));
				}
				break;
			case R.id.tab2:
				if (current != R.id.tab2) {
					page.removeAllViews();
					RelativeLayout parent1 = (RelativeLayout) tab2.getParent();
					int tab1_center = parent1.getLeft() + tab2.getLeft()
							+ (tab2.getWidth() / 2);
					int half = tab1_center - select_width / 2;
					current = R.id.tab2;
					tab2.setBackgroundResource(R.drawable.topbar_select);
					tab1.setBackgroundResource(0);
					tab2.setTextColor(0xffffffff);
					tab1.setTextColor(0xff000000);
					// Without an SD card the page stays empty and a toast is shown, but current is
					// already tab2, so clicking it again does nothing.
					if (Util.sdCardIsExsit()) {
						Intent intent = new Intent(LocaleFileTabActivity.this,
								SDFileActivity.class);
						String tagi = "Two" + num++;
						page.addView(getView(tagi, intent),
								new LinearLayout.LayoutParams(
										LayoutParams.FILL_PARENT,
										LayoutParams.FILL_PARENT));
					} else {
						DialogUtil.showToast(LocaleFileTabActivity.this,
								getString(R.string.isSDcardExit));
					}

				}
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.localefile_tab);

		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");

		if (mEmployeeService == null) {

			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		UpdateUI titleInfo = new UpdateUI();
		titleInfo.setTitleBar(LocaleFileTabActivity.this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.selectfile), null, this, this);
		// Must be created and given the saved state before init, because init starts the first
		// child through it.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		init();
	}

	/**
	 * Starts the child under the given id and returns its decor view so it can be embedded in
	 * page.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();

	}

	private void init() {

		layout = (RelativeLayout) findViewById(R.id.root);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		page = (LinearLayout) findViewById(R.id.page);
		tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, so the placeholder is centred in its container.
		rl.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		first = new TextView(LocaleFileTabActivity.this);

		first.setTag("first");
		tab1.setGravity(Gravity.CENTER);
		tab1.setTextSize(16);
		tab1.setTextColor(0xffffffff);
		tab1.setBackgroundResource(R.drawable.topbar_select);
		tab2.setGravity(Gravity.CENTER);
		tab2.setTextSize(16);
		tab2.setTextColor(0xff000000);
		tab2.setBackgroundResource(0);
		// The first child uses id "One", which never clashes with the "Two" ids used later.
		Intent intent = new Intent(LocaleFileTabActivity.this,
				FileSendActivity.class);
		page.addView(getView("One", intent), new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// current is still tab1 at this point, so the placeholder goes into layout1.
		switch (current) {
		case R.id.tab1:
			layout1.addView(first, rl);
			current = R.id.tab1;
			break;
		case R.id.tab2:
			layout2.addView(first, rl);
			current = R.id.tab2;
			break;
		}
	}

	private void replace() {
		switch (current) {
		case R.id.tab1:
			changeTop(layout1);
			break;
		case R.id.tab2:
			changeTop(layout2);
			break;
		}

	}

	/**
	 * Records the placeholder's size and its left edge relative to the root, then removes it from
	 * the tab container.
	 */
	private void changeTop(RelativeLayout layout) {

		TextView text = (TextView) layout.findViewWithTag("first");
		select_width = text.getWidth();
		select_height = text.getHeight();
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
				select_width, select_height);
		rl1.leftMargin = text.getLeft()
				+ ((RelativeLayout) text.getParent()).getLeft();
		rl1.topMargin = text.getTop()
				+ ((RelativeLayout) text.getParent()).getTop();
		firstLeft = text.getLeft()
				+ ((RelativeLayout) text.getParent()).getLeft();
		layout.removeView(text);

	}

	/**
	 * For id 1023 it clears the main tab screen's request flag, logs out, closes the client,
	 * deletes auto-login and unregisters that screen before posting message 4; MainTabActivity
	 * must be registered.
	 */
	public void onCallback(Object object, boolean success, int callid) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
		case 1023:
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = 4;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// If the SD browser is open and not at its root, it goes up one folder by cutting at
			// the last "/", e.g. "/sdcard/a/b" becomes "/sdcard/a"; otherwise the screen closes.
			SDFileActivity mSDFileActivity = (SDFileActivity) ActivityManagerUtil
					.getObject("SDFileActivity");
			if (mSDFileActivity != null) {
				if (mSDFileActivity.path.getText().toString()
						.equals(mSDFileActivity.root)) {
					finish();
				} else {
					String tPath = mSDFileActivity.path.getText().toString();
					String pPath = tPath.substring(0, tPath.lastIndexOf("/"));

					mSDFileActivity.getFileDir(pPath);
				}
			} else {
				finish();
			}

			break;
		}
	}

	/**
	 * Back always closes the screen and returns true; other keys return false without calling
	 * super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isExit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			isExit = true;
		}
		return isExit;
	}

	private android.os.Handler mHandler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 4:
				String str = (String) msg.obj;
				// Util.getReason pulls a numeric reason code from the reply string for the
				// force-quit dialog.
				int flag = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(LocaleFileTabActivity.this, flag);
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Gives current-page status back to whichever chat screen is registered, with TalkActivity
		// checked first.
		if(ActivityManagerUtil.getObject("TalkActivity")!=null){
			Constants.currentPage = "TalkActivity";
		}else if(ActivityManagerUtil.getObject("TalkHistoryActivity")!=null){
			Constants.currentPage = "TalkHistoryActivity";
		}
		layout = null;
		layout1 = null;
		layout2 = null;
		tab1 = null;
		tab2 = null;
		first = null;
		page = null;
		// 嵌入的子界面随本界面一起销毁
		manager.dispatchDestroy(isFinishing());
		manager = null;
		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		super.onDestroy();

	}

	public List<Map<String, Object>> mDataList;

	/**
	 * For request code 2 the chosen path goes back to the caller with result code 2 and type
	 * "fileImg"; null data leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			if (data != null) {
				String filePath = data.getStringExtra("filepath");
				String filetype = "fileImg";
				Intent _it = new Intent();
				_it.putExtra("filepath", filePath);
				_it.putExtra("filetype", filetype);
				setResult(2, _it);
				finish();
			}
		}
	}

}
