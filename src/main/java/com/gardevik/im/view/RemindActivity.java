/*
 * Settings screen for message reminders: five sliding switches and a default-tab choice, each
 * stored in the "im" SharedPreferences under a key ending in the current user id. onCreate reads
 * each switch's saved state and wires a listener that writes it back. It also shows the saved tab
 * label and sets the layout height from the device type and screen height. Tapping the tab row
 * opens a radio list, and onItemClick saves the choice. Like the other screens it registers itself
 * in ActivityManagerUtil, reuses the shared EmployeeService and turns a forced-logout callback
 * into a dialog through mHandler.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.widget.CustomRadioview;
import com.gardevik.im.widget.NumericWheelAdapter;
import com.gardevik.im.widget.SlidingWidget;
import com.gardevik.im.widget.WheelView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 消息提醒界面
 * 
 */
public class RemindActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ThreadCallback {
	/**
	 * Non-null only while the tab radio dialog opened in onClick is showing; onItemClick uses it
	 * as its guard and clears it after a choice.
	 */
	private CustomRadioview mCustomRadioview;
	/**
	 * Opened lazily by whichever of the four preference helpers runs first.
	 */
	private SharedPreferences mSharedPreferences;
	private TextView mSystemset_tabselect_text;
	/**
	 * Tab labels indexed by the stored tab number; four entries when Constants.officeTab is set,
	 * three otherwise.
	 */
	private String[] mSystemset_tablist;
	private EmployeeService mEmployeeService;

	private WheelView.OnWheelChangedListener changedListener = new WheelView.OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
		}
	};
	private boolean wheelScrolled = false;
	/**
	 * Keeps wheelScrolled true while the picker wheel is moving.
	 */
	WheelView.OnWheelScrollListener scrolledListener = new WheelView.OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
		}
	};
	/**
	 * Every message first dismisses any progress dialog; what 4 then shows the forced-quit dialog
	 * with the reason parsed from the callback content.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			ProgressUtil.dismissProgressDialog();
			switch (msg.what) {

			case 4:
				String content = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(content));
				DialogUtil.showForceQuitDialog(RemindActivity.this, reason);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.remind);
		Constants.currentPage = "RemindActivity";
		ActivityManagerUtil.putObject("RemindActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService",
					mEmployeeService);
		}
		// The label order must match the icon arrays in onClick, because both are indexed by the
		// same stored tab number.
		if (Constants.officeTab) {
			mSystemset_tablist = new String[] {
					getString(R.string.tab_conversation),
					getString(R.string.tab_group),
					getString(R.string.tab_shortcut),
					getString(R.string.tab_more), };
		} else {
			mSystemset_tablist = new String[] {
					getString(R.string.tab_conversation),
					getString(R.string.tab_group),
					getString(R.string.tab_more), };
		}
		

		// Each switch starts from its saved value, false when never set, and writes back on every
		// change; for a user id of 42 the sound switch uses the key "remind_sound_42".
		final SlidingWidget remind_setsound = (SlidingWidget) findViewById(R.id.remind_setsound);
		remind_setsound.setOnSelectedChangeListener(
				new SlidingWidget.OnSelectedChangeListener() {
					public void onSelected(boolean isopen) {
						saveState("remind_sound", isopen);
					}
				}, getState("remind_sound"));

		final SlidingWidget remind_setshake = (SlidingWidget) findViewById(R.id.remind_setshake);
		remind_setshake.setOnSelectedChangeListener(
				new SlidingWidget.OnSelectedChangeListener() {
					public void onSelected(boolean isopen) {
						saveState("remind_shake", isopen);
					}
				}, getState("remind_shake"));
		
		final SlidingWidget remind_setnotification = (SlidingWidget) findViewById(R.id.remind_setnotification);
		remind_setnotification.setOnSelectedChangeListener(
				new SlidingWidget.OnSelectedChangeListener() {
					public void onSelected(boolean isopen) {
						saveState("remind_notification", isopen);
					}
				}, getState("remind_notification"));
		
		final SlidingWidget remind_setvoice = (SlidingWidget) findViewById(R.id.remind_setvoice);
		remind_setvoice.setOnSelectedChangeListener(
				new SlidingWidget.OnSelectedChangeListener() {
					public void onSelected(boolean isopen) {
						saveState("remind_voice", isopen);
					}
				}, getState("remind_voice"));
		
		final SlidingWidget remind_setpush = (SlidingWidget) findViewById(R.id.remind_setpush);
		remind_setpush.setOnSelectedChangeListener(
				new SlidingWidget.OnSelectedChangeListener() {
					public void onSelected(boolean isopen) {
						saveState("remind_push", isopen);
					}
				}, getState("remind_push"));

		LinearLayout systemset_tabselect_layout = (LinearLayout) findViewById(R.id.systemset_tabselect_layout);
		systemset_tabselect_layout.setOnClickListener(this);
		mSystemset_tabselect_text = (TextView) findViewById(R.id.systemset_tabselect_text);
		// Shows the label for the saved tab number, which is 0 (the first label) by default.
		mSystemset_tabselect_text
				.setText(mSystemset_tablist[getSysSetTabState("systemset_tabselect_num")]);

		LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
		LinearLayout remind_shake_layout = (LinearLayout) findViewById(R.id.remind_shake_layout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Heights are raw pixels. Tablets hide the shake row and get 150; phones get 160 for a
		// 480-pixel-high screen, 310 for 1280, and 240 for any other height.
		if (Util.isPad(this)) {
			remind_shake_layout.setVisibility(View.GONE);
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 150);
			main_layout.setLayoutParams(params);
		}else{
			if (dm.heightPixels == 480) {
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 160);
					main_layout.setLayoutParams(params);
				} else if (dm.heightPixels == 1280) {
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 310);
					main_layout.setLayoutParams(params);
				} else {
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,240);
					main_layout.setLayoutParams(params);
				}
			remind_shake_layout.setVisibility(View.VISIBLE);
		}
		new UpdateUI().setTitleBar(this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.more_list_text6), null, this, null);
	}

	/**
	 * Wheel-based tab picker: OK stores the wheel's current index and shows that item's text,
	 * while Cancel only dismisses.
	 */
	private void showDialog() {
		View progressView = getLayoutInflater().inflate(
				R.layout.broadsend_daysdialog, null);
		final Dialog dialog = DialogUtil.showDialog(this, progressView,
				"coversation");
		TextView broadsend_daysdialog_title = (TextView) dialog
				.findViewById(R.id.broadsend_daysdialog_title);
		broadsend_daysdialog_title
				.setText(getString(R.string.systemset_tabselect_dialogtitle));
		initWheel(dialog, R.id.broadsend_daysdialog);
		Button broadsend_daysdialog_cancel = (Button) dialog
				.findViewById(R.id.broadsend_daysdialog_cancel);
		broadsend_daysdialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button broadsend_daysdialog_ok = (Button) dialog
				.findViewById(R.id.broadsend_daysdialog_ok);
		broadsend_daysdialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				WheelView wheel = getWheel(dialog,
						R.id.broadsend_daysdialog);
				String tabString = (String) wheel.getAdapter().getItem(
						wheel.getCurrentItem());
				mSystemset_tabselect_text.setText(tabString);
				saveSysSetTabState("systemset_tabselect_num",
						wheel.getCurrentItem());
			}
		});
	}

	/**
	 * Returns the first run of digits as an int, or 0 when there is none: "tab12x3" gives 12 and
	 * "abc" gives 0. Integer.parseInt throws NumberFormatException when the digits exceed int
	 * range.
	 */
	public int getRegexpInt(String str) {
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(str);
		int num = 0;
		if (m.find()) {
			num = Integer.parseInt(m.group());
		}
		return num;
	}

	/**
	 * The wheel opens on the saved tab number and scrolls cyclically with an overshooting
	 * animation.
	 */
	private void initWheel(Dialog dialog, int id) {
		WheelView wheel = getWheel(dialog, id);
		wheel.setAdapter(new NumericWheelAdapter(1, 4,
				"systemset_tabselect", mSystemset_tablist));
		wheel.setCurrentItem(getSysSetTabState("systemset_tabselect_num"));
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	private WheelView getWheel(Dialog dialog, int id) {
		return (WheelView) dialog.findViewById(id);
	}

	/**
	 * Keys are the type plus "_" plus the current user id, so each user keeps separate settings in
	 * the shared "im" file; commit writes synchronously, and its result is ignored.
	 */
	private void saveState(String type, boolean state) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",
					MODE_PRIVATE);
		}
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(type + "_" + Constants.currentUserid, state);
		mEditor.commit();
	}

	/**
	 * An absent key reads as false, so every switch starts off for a new user.
	 */
	private boolean getState(String type) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",
					MODE_PRIVATE);
		}
		return mSharedPreferences.getBoolean(type + "_"
				+ Constants.currentUserid, false);
	}

	private void saveSysSetTabState(String type, int state) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",
					MODE_PRIVATE);
		}
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putInt(type + "_" + Constants.currentUserid, state);
		mEditor.commit();
	}

	/**
	 * An absent key reads as 0, the index of the first tab label.
	 */
	private int getSysSetTabState(String type) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",
					MODE_PRIVATE);
		}
		return mSharedPreferences
				.getInt(type + "_" + Constants.currentUserid, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.systemset_tabselect_layout:
			if (Constants.officeTab) {
				// Icons are listed in the same order as mSystemset_tablist; the saved index
				// preselects a row, and this activity receives the item click in onItemClick.
				mCustomRadioview = DialogUtil.showRadioListDialog(
						this,
						mSystemset_tablist,
						new int[] { R.drawable.tab_conversation_pressed,
								R.drawable.tab_staff_pressed,
								R.drawable.tab_shortcut_pressed,
								R.drawable.tab_more_pressed, }, "",
						getSysSetTabState("systemset_tabselect_num"), this);
				
			} else {
				mCustomRadioview = DialogUtil.showRadioListDialog(
						this,
						mSystemset_tablist,
						new int[] { R.drawable.tab_conversation_pressed,
								R.drawable.tab_staff_pressed,
								R.drawable.tab_more_pressed, }, "",
						getSysSetTabState("systemset_tabselect_num"), this);
				
			}
			break;
		case R.id.left_button:
			finish();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position,
			long id) {
		// The guard drops clicks that arrive after a selection has already been handled.
		if (mCustomRadioview != null) {
			// 列表没有表头，位置即标签页序号
			saveSysSetTabState("systemset_tabselect_num", position);
			mSystemset_tabselect_text.setText(mSystemset_tablist[position]);
			mCustomRadioview.dismiss(position);
			mCustomRadioview = null;
		}

	}

	@Override
	public void onCallback(Object content, boolean success, int callid) {
		if (mHandler == null)
			return;
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
		case 1023:// 被强制下线
			// Ends the session and drops MainTabActivity from the registry before posting what 4,
			// so mHandler shows the quit dialog on its own thread; other callids do nothing.
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = 4;
			msg.obj = content;
			mHandler.sendMessage(msg);

			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back only finishes; onDestroy then resets Constants.currentPage.
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		mSharedPreferences = null;
		mSystemset_tabselect_text = null;
		mSystemset_tablist = null;
		mCustomRadioview = null;
		// Unregistering stops ActivityManagerUtil from returning this finished screen, and
		// currentPage is set back to the main tab screen.
		ActivityManagerUtil.remove("RemindActivity");
		Constants.currentPage = "MainTabActivity";
		super.onDestroy();
	}
}
