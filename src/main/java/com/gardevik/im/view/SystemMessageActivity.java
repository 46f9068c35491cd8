/*
 * Shows the newest system messages in a list whose header is a button that opens the message
 * history. onCreate fetches or creates shared services through the ActivityManagerUtil registry,
 * builds the header and adapter, and fills rows from getData. Every later refresh goes through
 * mHandler (what 1 or 1016), which rebuilds mDataList and switches between the list and the empty
 * layout. Tapping a row opens its URL in ShortcutBrowser when its app code is supported, and
 * otherwise shows a dialog. A child screen that returns result code 1 triggers a reload, and
 * service callbacks are forwarded to mHandler so UI work runs on the main thread.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.SystemMessageBean;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.OfficeService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemMessageActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {

	private ListView mSystemmessage_listView;
	/**
	 * Shown instead of the list whenever mDataList is empty; the two views' visibilities are
	 * always set as a pair.
	 */
	private LinearLayout mSystemmessage_emptylayout;
	private SystemMessageService mSystemMessageService;
	/**
	 * Rows built by getData; row i sits at ListView position i + 1 because position 0 is the
	 * header button.
	 */
	public List<Map<String, Object>> mDataList;
	public Button button;
	public MainBaseAdapter mBaseAdapter;
	private int count;
	/**
	 * Read only in getMsgUrl, for its mCollAppInfos.
	 */
	private MainTabActivity mMainTabActivity;
	private EmployeeService mEmployeeService;
	/**
	 * Kept in step with mDataList: getData adds exactly one name per row, so index i names row i.
	 */
	private List<String> mAppnameList;
	/**
	 * Created when the activity is instantiated on the main thread, so messages sent from
	 * onCallback or the dialog run there. what 4 shows the forced-quit dialog; 1016 and 1 both
	 * reload rows, but only 1 re-reads the service count to choose the button text.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String content = (String) msg.obj;
				// The reason taken from the callback payload must be numeric, or parseInt throws.
				int errorCode = Integer.parseInt(Util.getReason(content));
				DialogUtil.showForceQuitDialog(SystemMessageActivity.this,
						errorCode);
				break;
			case 1016:
				button.setText(getString(R.string.systemmessage_history_button));
				mDataList = getData();
				mBaseAdapter.mDataList = mDataList;
				if (mDataList.size() > 0) {
					mSystemmessage_emptylayout.setVisibility(View.GONE);
					mSystemmessage_listView.setVisibility(View.VISIBLE);
				} else {
					mSystemmessage_emptylayout.setVisibility(View.VISIBLE);
					mSystemmessage_listView.setVisibility(View.GONE);
				}
				mBaseAdapter.notifyDataSetChanged();
				break;
			case 1:
				// A zero count switches the header to the empty-history text, as in onCreate.
				if (mSystemMessageService.getCount() == 0) {
					button.setText(getString(R.string.systemmessage_history_null));
				} else {
					button.setText(getString(R.string.systemmessage_history_button));
				}
				mDataList = getData();
				mBaseAdapter.mDataList = mDataList;
				if (mDataList.size() > 0) {
					mSystemmessage_emptylayout.setVisibility(View.GONE);
					mSystemmessage_listView.setVisibility(View.VISIBLE);
				} else {
					mSystemmessage_emptylayout.setVisibility(View.VISIBLE);
					mSystemmessage_listView.setVisibility(View.GONE);
				}
				mBaseAdapter.notifyDataSetChanged();
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features can only be requested before content is set, so this must precede
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.systemmessage);
		mAppnameList = new ArrayList<String>();
		// Marks this screen as current; onDestroy hands the marker back to MainTabActivity.
		Constants.currentPage = "SystemMessageActivity";
		ActivityManagerUtil.putObject("SystemMessageActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		new UpdateUI().setTitleBar(SystemMessageActivity.this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.more_list_text10), null, this, this);
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		mSystemMessageService = (SystemMessageService) ActivityManagerUtil
				.getObject("SystemMessageService");
		if (mSystemMessageService == null) {
			mSystemMessageService = new SystemMessageService(this);
			ActivityManagerUtil.putObject("SystemMessageService",
					mSystemMessageService);
		}
		if (ActivityManagerUtil.getObject("SystemMessageActivity") == null) {
			ActivityManagerUtil.putObject("SystemMessageActivity", this);
		}
		mSystemmessage_listView = (ListView) findViewById(R.id.systemmessage_listView);
		// The history button lives inside a list header, so it scrolls with the rows; a tap does
		// nothing while the list is empty.
		this.button = new Button(this);
		this.button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (SystemMessageActivity.this.mDataList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(SystemMessageActivity.this,
							SystemHistoryActivity.class);

					// onActivityResult looks only at the result code, so a child that returns 1
					// reloads the list.
					SystemMessageActivity.this.startActivityForResult(intent,
							1);
				}
			}
		});
		count = mSystemMessageService.getCount();
		if (count == 0) {
			this.button
					.setText(getString(R.string.systemmessage_history_null));
		} else {
			this.button
					.setText(getString(R.string.systemmessage_history_button));
		}
		LinearLayout ll = new LinearLayout(this);
		this.button.setBackgroundResource(R.drawable.broadcast_historybutton_bg);
		// 17 is Gravity.CENTER; the -1 width below is MATCH_PARENT.
		this.button.setGravity(17);
		this.button.setTextColor(getResources().getColor(R.color.black));
		this.button.setTextSize(16.0F);

		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// Screens taller than 1000 pixels get an 80-pixel header button, others 60; a
		// 1920-pixel-high display gives 80.
		if (dMetrics.heightPixels > 1000) {
			ll.addView(this.button, new ViewGroup.LayoutParams(-1, 80));
		} else {
			ll.addView(this.button, new ViewGroup.LayoutParams(-1, 60));
		}
		((LinearLayout) this.button.getParent()).setPadding(50, 10, 50, 10);
		// The header shifts adapter positions by one, which is why onItemClick uses position - 1;
		// it is added before setAdapter, as older Android versions require.
		mSystemmessage_listView.addHeaderView(ll);

		mDataList = getData();
		mBaseAdapter = new MainBaseAdapter(this,
				R.layout.systemmessage_list_item, getViewIds(), mDataList);
		mSystemmessage_listView.setAdapter(mBaseAdapter);
		mSystemmessage_listView.setOnItemClickListener(this);

		mSystemmessage_emptylayout = (LinearLayout) findViewById(R.id.systemmessage_emptylayout);
		if (mDataList.size() > 0) {
			mSystemmessage_emptylayout.setVisibility(View.GONE);
			mSystemmessage_listView.setVisibility(View.VISIBLE);
		} else {
			mSystemmessage_emptylayout.setVisibility(View.VISIBLE);
			mSystemmessage_listView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// Both the left title button and the back key finish with result code 118.
			setResult(118);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// 4 is KeyEvent.KEYCODE_BACK and is consumed; other keys return false without reaching
		// super.
		if (keyCode == 4) {
			setResult(118);
			finish();
		} else {
			flag = false;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both child screens are started with request code 1, so only the result code decides.
		switch (resultCode) {
		case 1:
			mHandler.sendEmptyMessage(1);
			break;
		default:
			break;
		}
	}

	/** 顺序与getData放入行的顺序一致：MainBaseAdapter按放入顺序把值填进这些控件 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(Integer.valueOf(R.id.systemmessage_list_id));
		viewIds.add(Integer.valueOf(R.id.systemmessage_list_imageView));
		viewIds.add(Integer.valueOf(R.id.systemmessage_list_textView_title));
		viewIds.add(Integer.valueOf(R.id.systemmessage_list_textView_content));
		viewIds.add(Integer.valueOf(R.id.systemmessage_list_textView_date));
		viewIds.add(Integer.valueOf(R.id.systemmessage_list_url));
		return viewIds;
	}

	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		mAppnameList.clear();

		// Tablets use 20 and phones 12, passed as getScrollData's second argument together with 0
		// and false.
		int scrolltype = Util.isPad(this) ? 20 : 12;
		String refDate = "other";
		List<SystemMessageBean> systemMessageBeans = mSystemMessageService
				.getScrollData(0L, scrolltype, false);
		for (SystemMessageBean systemMessageBean : systemMessageBeans) {
			// LinkedHashMap keeps put order: id, headimg, sendname, content, talkdate, msgurl.
			Map<String, Object> map = new LinkedHashMap<String, Object>();

			// Stored as a String; onItemClick and startBrowser parse it back to int.
			map.put("id", systemMessageBean.getId()+"");

			if (systemMessageBean.getNotRead() == 1) {
				// headimg holds the icon's resource id; onItemClick compares it with system_new to
				// mark a row read.
				map.put("headimg", R.drawable.system_new);
			} else {
				map.put("headimg", R.drawable.system_read);
			}
			map.put("sendname", systemMessageBean.getMsgTitle());
			StringBuilder content = new StringBuilder();
			content.append(systemMessageBean.getSendName()).append(":");
			// Only the first line of the body is shown, after the sender: sender "Admin" and body
			// "Hi\nthere" give "Admin:Hi". An empty body still splits into one element, so
			// tempstr[0] exists.
			String[] tempstr = systemMessageBean.getMsgContent().split("\n");
			content.append(tempstr[0]);
			map.put("content", content.toString());
			map.put("talkdate",
					UpdateUI.parseDate(systemMessageBean.getTalkdate(), refDate));
			// result unused; the call fills mAppnameList
			getMsgUrl(systemMessageBean.getAppCode());
			StringBuilder msgurl = new StringBuilder();
			// Server prefix plus "/" plus the stored path, each SSO parameter added only if
			// absent, then a trailing "&": path "a?x=1" becomes
			// prefix/a?x=1&sso=1&ssoProvider=TokenSSO&.
			msgurl.append(Constants.T6_SERVER).append("/")
					.append(systemMessageBean.getMsgUrl());
			msgurl.append(systemMessageBean.getMsgUrl().contains("&sso=1") ? "" : "&sso=1");
			msgurl.append(systemMessageBean.getMsgUrl().contains(
					"&ssoProvider=TokenSSO") ? "" : "&ssoProvider=TokenSSO");
			msgurl.append("&");
			map.put("msgurl", msgurl.toString());
			list.add(map);
		}
		return list;
	}

	/**
	 * Compares module sign and app code case-insensitively. Each call adds one entry to
	 * mAppnameList: the matching app name, or "" when nothing matches. getData clears the list
	 * first. Returns null when nothing matches or mCollAppInfos is null.
	 */
	private String getMsgUrl(String appCode) {
		String msgUrl = null;
		String appName = "";
		if (this.mMainTabActivity.mCollAppInfos != null) {
			for (CollAppInfo collAppInfo : this.mMainTabActivity.mCollAppInfos) {
				if (collAppInfo.getAppModuleSign().toLowerCase()
						.equals(appCode.toLowerCase())) {
					appName = collAppInfo.getAppName();
					msgUrl = collAppInfo.getUrl();
					break;
				}
			}
		}
		mAppnameList.add(appName);
		return msgUrl;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header button and is ignored.
		if (position > 0) {
			// Fetch-or-create keeps one shared SystemMessageService in the registry, as onCreate
			// does.
			SystemMessageService mMessageService = (SystemMessageService) ActivityManagerUtil
					.getObject("SystemMessageService");
			if (mMessageService == null) {
				mMessageService = new SystemMessageService(
						SystemMessageActivity.this);
				ActivityManagerUtil.putObject("SystemMessageService",
						mMessageService);
			}
			OfficeService mOfficeService = (OfficeService) ActivityManagerUtil
					.getObject("OfficeService");
			if (mOfficeService == null) {
				mOfficeService = new OfficeService(SystemMessageActivity.this);
				ActivityManagerUtil.putObject("OfficeService", mOfficeService);
			}
			// A message opens only if Util.isSupportMobile accepts its app code or the office
			// service lists that code.
			List<String> appCodes = mOfficeService.getAllAppCode();
			int messageId = Integer.parseInt(mDataList.get(position - 1)
					.get("id").toString());
			// The app code is read back from the service by id, because the row map does not store
			// it.
			String appCode = mMessageService.findAppCode(messageId);
			if (Util.isSupportMobile(appCode)
					|| (appCodes != null && appCodes.contains(appCode))) {
				// The title falls back to "" when mAppnameList has no entry for this row.
				startBrowser(position, mDataList.get(position - 1)
						.get("msgurl").toString(),
						mAppnameList.size() > position - 1 ? mAppnameList
								.get(position - 1) : "");
			} else {
				showDialogSupport(SystemMessageActivity.this,
						getString(R.string.isSupportMobile),
						getString(R.string.login_dialogbutton), messageId);
			}
			// A new message gets the read icon locally whichever branch ran above, and the adapter
			// is redrawn.
			if (R.drawable.system_new == Integer.parseInt(mDataList
					.get(position - 1).get("headimg").toString())) {
				mDataList.get(position - 1).put("headimg",
						R.drawable.system_read);
				mBaseAdapter.mDataList.get(position - 1).put("headimg",
						R.drawable.system_read);
				mBaseAdapter.notifyDataSetChanged();
			}
		}
	}

	public void showDialogSupport(final Activity context, String message,
			String button, final int id) {
		// Not cancelable, so its single button is the only way to close it.
		final Dialog dialog = DialogUtil.showDialog(context, context
				.getLayoutInflater().inflate(R.layout.login_dialog, null), "");
		dialog.setCancelable(false);
		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);
		login_dialogmessage.setText(message);
		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setText(button);
		login_dialogbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SystemMessageService mMessageService = (SystemMessageService) ActivityManagerUtil
						.getObject("SystemMessageService");
				if (mMessageService == null) {
					mMessageService = new SystemMessageService(context);
					ActivityManagerUtil.putObject("SystemMessageService",
							mMessageService);
				}
				// Passes 0 and the message id to the service, then reloads through message 1 so
				// rows and the button reflect the stored state.
				mMessageService.updata(0, id);
				mHandler.sendEmptyMessage(1);
			}
		});
	}

	@Override
	public void onCallback(Object object, boolean state, int callBackId) {
		// mHandler is null after onDestroy, so callbacks arriving later are dropped.
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msg = new Message();
			switch (callBackId) {
			case 1016:
				msg.what = 1016;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			case 1023:
				// 1023 ends the session first: it clears mNetRequest, logs out, closes the client,
				// deletes auto-login and unregisters MainTabActivity; message 4 then shows the
				// forced-quit dialog with the code parsed from the payload.
				mainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(SystemMessageActivity.this);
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

	private void startBrowser(int position, String url, String title) {
		// Opens the browser only while logged in; otherwise shows the network-error dialog.
		if (Constants.currentLoginState == true) {
			Intent intent = new Intent();
			intent.setClass(SystemMessageActivity.this, ShortcutBrowser.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra("type", "office");
			// id and headimg come from row position - 1, the same row as the url; request code 1
			// lets a returned result 1 reload the list.
			intent.putExtra("id",
					Integer.parseInt(mDataList.get(position - 1).get("id")
							.toString()));
			intent.putExtra("headimg",
					Integer.parseInt(mDataList.get(position - 1)
							.get("headimg").toString()));
			SystemMessageActivity.this.startActivityForResult(intent, 1);
		} else {
			DialogUtil.showDialog(SystemMessageActivity.this,
					getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed before the handler is nulled, so a queued reload cannot run
		// against the fields cleared below.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("SystemMessageActivity");
		Constants.currentPage = "MainTabActivity";
		if (mDataList != null) {
			mDataList.clear();
			mDataList = null;
		}
		mSystemMessageService = null;
		if (mBaseAdapter != null) {
			mBaseAdapter.onDestroy();
			mBaseAdapter = null;
		}
		count = 0;
		button = null;
		mMainTabActivity = null;
		mEmployeeService = null;
		if (mAppnameList != null) {
			mAppnameList.clear();
			mAppnameList = null;
		}
		super.onDestroy();
	}

}
