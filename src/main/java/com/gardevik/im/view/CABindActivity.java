/*
 * Runs a two-step CA binding flow inside one activity by swapping layouts: a choice screen picks
 * SMS or email delivery, then a verify screen takes the code. mCurrentMode records which layout is
 * showing, so the title bar's left button and the back key can either return to the choice screen
 * or finish. Each request rebuilds mLoginUIParams from the list passed in by the caller and
 * submits a RequestAPI to the thread pool. Results come back through onCallback, are forwarded to
 * mHandler and are shown in dialogs. A confirmed code yields a decoded key, which is returned to
 * the caller with result code 129.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.im.service.RequestAPI;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DESedeUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.ThreadPool;
import com.gardevik.im.util.UpdateUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description CA绑定：选择验证方式并验证验证码
 */
public class CABindActivity extends Activity implements View.OnClickListener, ThreadCallback {

	private ImageView mCabindselect_selectsms_img;
	private ImageView mCabindselect_selectmail_img;
	private EditText mCabindverify_input;
	/**
	 * Delivery channel sent as the type parameter, either "sms" or "email"; it is reset to "sms"
	 * each time the choice screen is built.
	 */
	private String mSelectType = "sms";
	private RequestAPI mRequestAPI;
	private String mRoot_url;
	/**
	 * Request parameters received from the caller. Each request replaces this with a filtered copy
	 * plus new entries, so a later request filters the previous request's list rather than the
	 * original.
	 */
	private List<Map<String, String>> mLoginUIParams;
	/**
	 * Name of the layout currently shown, "cabindselect" or "cabindverify"; onClick and onKeyDown
	 * read it to decide what back means.
	 */
	public String mCurrentMode = "cabindselect";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any setContentView, which is why it comes before
		// initCabindselect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mRoot_url = getIntent().getStringExtra("root_url");
		// The caller must supply this list under loginUIParams, because getNewList iterates it
		// without a null check.
		mLoginUIParams = (List<Map<String, String>>) getIntent().getSerializableExtra("loginUIParams");
		initCabindselect();
		// This activity is passed as the title bar's click listener; the title bar's left button
		// arrives in onClick as R.id.left_button.
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.cabind_title), null, this, null);
	}

	// cabindselect界面初始化
	private void initCabindselect() {
		// Also called from the verify screen on back, so it reloads the layout, rebinds the fields
		// and resets the selection to SMS with matching radio images.
		setContentView(R.layout.cabindselect);
		mCurrentMode = "cabindselect";
		mSelectType = "sms";
		mCabindselect_selectsms_img = (ImageView) findViewById(R.id.cabindselect_selectsms_img);
		mCabindselect_selectsms_img.setBackgroundResource(R.drawable.staff_statusdialog_acc);
		LinearLayout cabindselect_selectsms = (LinearLayout) findViewById(R.id.cabindselect_selectsms);
		cabindselect_selectsms.setOnClickListener(this);
		mCabindselect_selectmail_img = (ImageView) findViewById(R.id.cabindselect_selectmail_img);
		mCabindselect_selectmail_img.setBackgroundResource(R.drawable.staff_status_default);
		LinearLayout cabindselect_selectmail = (LinearLayout) findViewById(R.id.cabindselect_selectmail);
		cabindselect_selectmail.setOnClickListener(this);
		TextView cabindselect_next = (TextView) findViewById(R.id.cabindselect_next);
		cabindselect_next.setOnClickListener(this);
	}

	// cabindverify界面切换
	private void switchVerifyCodeInfo() {
		// The views bound here replace those of the choice layout; mCabindverify_input is only
		// meaningful while this layout is shown.
		setContentView(R.layout.cabindverify);
		mCurrentMode = "cabindverify";
		mCabindverify_input = (EditText) findViewById(R.id.cabindverify_input);
		TextView cabindverify_reget = (TextView) findViewById(R.id.cabindverify_reget);
		cabindverify_reget.setOnClickListener(this);
		TextView cabindverify_ok = (TextView) findViewById(R.id.cabindverify_ok);
		cabindverify_ok.setOnClickListener(this);
	}

	// 模态框
	public void showDialog(final String message, final String button, final String key) {
		// 请求回来前用户已退出：不在已结束的界面上弹框
		if (isFinishing()) {
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		final View dialog_view = inflater.inflate(R.layout.login_dialog, null);
		final Dialog dialog = DialogUtil.showDialog(CABindActivity.this, dialog_view, "");
		TextView login_dialogmessage = (TextView) dialog.findViewById(R.id.login_dialogmessage);
		login_dialogmessage.setText(message);
		Button login_dialogbutton = (Button) dialog.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setText(button);
		login_dialogbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only the dialog shown after a successfully decoded confirm reply uses
				// cabind_dialog_text5 as its button text. Matching that text returns the key with
				// result code 129 and closes the activity; every other dialog only closes itself.
				if (button.equals(getString(R.string.cabind_dialog_text5))) {
					Intent intent = new Intent();
					intent.putExtra("key", key);
					CABindActivity.this.setResult(129, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 如果点击手机则切换为手机，邮箱单选按钮
		case R.id.cabindselect_selectsms:
			mCabindselect_selectsms_img.setBackgroundResource(R.drawable.staff_statusdialog_acc);
			mCabindselect_selectmail_img.setBackgroundResource(R.drawable.staff_status_default);
			mSelectType = "sms";
			break;
		// 如果点击邮箱则切换为邮箱，手机单选按钮
		case R.id.cabindselect_selectmail:
			mCabindselect_selectmail_img.setBackgroundResource(R.drawable.staff_statusdialog_acc);
			mCabindselect_selectsms_img.setBackgroundResource(R.drawable.staff_status_default);
			mSelectType = "email";
			break;
		// 点击“下一步”，获取验证码
		case R.id.cabindselect_next:
			if (mSelectType != null) {
				// The request is only submitted here; the layout switch below happens at once and
				// does not wait for the result.
				getVerifyCode();
				// 切换至验证码输入界面
				switchVerifyCodeInfo();
			} else {
				showDialog(getString(R.string.cabind_dialog_text6), getString(R.string.login_dialogbutton), null);
			}
			break;
		// 点击“重新获取验证码”，重新获取验证码
		case R.id.cabindverify_reget:
			// 1041 is the call id handed, with this activity as callback, to the progress dialog;
			// onCallback reacts to it by stopping the running request.
			ProgressUtil.showProgressDialog(this, getString(R.string.cabind_text6), this, 1041);
			// 重新获取验证码
			getVerifyCode();
			break;
		// 点击“确定”，确认验证码
		case R.id.cabindverify_ok:
			// Blank or whitespace-only input never reaches the server; a dialog asks for the code
			// instead.
			if (!mCabindverify_input.getText().toString().trim().equals("")) {
				ProgressUtil.showProgressDialog(this, getString(R.string.cabind_text7), this, 1041);
				verifyCodeInfo();
			} else {
				showDialog(getString(R.string.cabind_text8), getString(R.string.login_dialogbutton), null);
			}
			break;
		// On the verify screen this returns to the choice screen, otherwise it closes the
		// activity; onKeyDown applies the same rule to the back key.
		case R.id.left_button:
			if ("cabindverify".equals(mCurrentMode)) {
				initCabindselect();
			} else {
				finish();
			}
			break;
		}
	}

	// 获取验证码
	private void getVerifyCode() {
		// Each parameter is a map with input, id and value keys, the shape that getNewList filters
		// and RequestAPI receives.
		Map<String, String> map1 = new HashMap<String, String>();
		// type
		map1.put("input", "input");
		map1.put("id", "type");
		map1.put("value", mSelectType);
		Map<String, String> map2 = new HashMap<String, String>();
		// deviceinfo
		map2.put("input", "input");
		map2.put("id", "deviceinfo");
		map2.put("value", getDeviceName());
		mLoginUIParams = getNewList(map1, map2);
		// The request runs on the shared pool, and its outcome arrives later in onCallback.
		mRequestAPI = new RequestAPI("getVerifyCode", this, mRoot_url, null, mLoginUIParams, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 获取新的list
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> getNewList(Map<String, String>... newMap) {
		// Copies mLoginUIParams in order, dropping entries whose id is type, code, encrypt or
		// deviceinfo and keeping entries that have no id. The new maps are appended right after
		// each entry whose id is password, so they are left out entirely when no such entry
		// exists. Example: [user, password, type, other] with new [type', deviceinfo'] gives
		// [user, password, type', deviceinfo', other].
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < mLoginUIParams.size(); i++) {
			Map<String, String> map = mLoginUIParams.get(i);
			if (map.get("id") != null) {
				// 去掉type，code，encrypt，deviceinfo
				if (!"type".equals(map.get("id")) && !"code".equals(map.get("id")) && !"encrypt".equals(map.get("id"))) {
					if (!"deviceinfo".equals(map.get("id"))) {
						list.add(map);
					}
				}
			} else {
				list.add(map);
			}
			// 在password项之后插入新参数
			if (map.get("input") != null && map.get("id") != null && "password".equals(map.get("id"))) {
				for (Map<String, String> newMap1 : newMap) {
					list.add(newMap1);
				}
			}
		}
		return list;
	}

	// 验证验证码
	private void verifyCodeInfo() {
		Map<String, String> map1 = new HashMap<String, String>();
		// code
		map1.put("input", "input");
		map1.put("id", "code");
		// The typed code is sent in plain form as code and again, transformed, as encrypt.
		map1.put("value", mCabindverify_input.getText().toString());
		Map<String, String> map2 = new HashMap<String, String>();
		// encrypt
		map2.put("input", "input");
		map2.put("id", "encrypt");
		// toBase64 of the typed code is encrypted by encryptMode with the encoded ID from
		// getDeviceId_2. The confirm handler later decodes the server reply with a key derived
		// from that same method.
		map2.put("value", DESedeUtil.encryptMode(DESedeUtil.toBase64(mCabindverify_input.getText().toString(), 10), getDeviceId_2()));
		Map<String, String> map3 = new HashMap<String, String>();
		// deviceinfo
		map3.put("input", "input");
		map3.put("id", "deviceinfo");
		map3.put("value", getDeviceName());
		mLoginUIParams = getNewList(map1, map2, map3);
		mRequestAPI = new RequestAPI("verifyCodeInfo", this, mRoot_url, null, mLoginUIParams, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * 用于获取手机的品牌、型号和操作系统
	 */
	private String getDeviceName() {

		String brandName = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;
		String release = android.os.Build.VERSION.RELEASE;
		String mobile = "";
		// The quoted username followed by cabind_text9 is prefixed only when a LoginActivity is
		// registered in ActivityManagerUtil. For example, without one, brand B, model M and
		// release 9 give "B_M_android-9".
		LoginActivity loginactivity = (LoginActivity) ActivityManagerUtil.getObject("LoginActivity");
		if (loginactivity != null) {
			mobile = "\"" + loginactivity.mLogin_Username.getText().toString().trim() + "\"" + getString(R.string.cabind_text9);
		}
		return mobile + brandName + "_" + model + "_" + "android-" + release;
	}

	/**
	 * 获取设备ID（为空时取android_id）并编码
	 */
	private String getDeviceId_2() {
		TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = "";
		try {
			deviceid = TelephonyMgr.getDeviceId();
		} catch (SecurityException e) {
			// Android 10起普通应用无权读取设备号,与取不到时一样使用android_id
			deviceid = null;
		}
		if (deviceid == null) {
			deviceid = android.provider.Settings.Secure.getString(getBaseContext().getContentResolver(), "android_id");
		}
		// Callers get the ID only in its encoded form, never the raw value.
		return DESedeUtil.toBase64(deviceid, 3);
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// Results are handed to mHandler so that dismissing the progress dialog and showing
		// dialogs run on the handler's thread, not the caller's.
		Message msg = new Message();
		if (success) {
			switch (callid) {

			case 127:
				msg.obj = object;
				msg.what = 127;
				mHandler.sendMessage(msg);
				break;

			case 128:
				msg.obj = object;
				msg.what = 128;
				mHandler.sendMessage(msg);
				break;

			// 返回
			case 1041:
				// On the progress dialog's id, the in-flight request is told to stop and no
				// message is posted.
				if (mRequestAPI != null) {
					mRequestAPI.setIsRun(false);
				}
				break;
			}
		} else {
			// Any failure, whatever the call id, becomes message 1 and shows the returned object
			// as text.
			msg.obj = object;
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that constructs the
	 * activity, the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				ProgressUtil.dismissProgressDialog();
				// toString is called on msg.obj, so a failure result must carry a non-null object.
				showDialog(msg.obj.toString(), getString(R.string.login_dialogbutton), null);
				break;
			// 发送/接收验证码
			case 127:
				ProgressUtil.dismissProgressDialog();
				// A reply of "0" shows cabind_dialog_text2; any other non-null reply is shown as
				// it is, and null falls back to cabind_dialog_text8.
				if ("0".equals(msg.obj)) {
					showDialog(getString(R.string.cabind_dialog_text2), getString(R.string.login_dialogbutton), null);
				} else {
					// 发送失败
					if (msg.obj != null) {
						showDialog(msg.obj.toString(), getString(R.string.login_dialogbutton), null);
					} else {
						showDialog(getString(R.string.cabind_dialog_text8), getString(R.string.login_dialogbutton), null);
					}
				}
				break;
			// 确认验证码
			case 128:
				ProgressUtil.dismissProgressDialog();
				// A reply of "1" shows cabind_dialog_text3 and leaves the user on the verify
				// screen. Any other reply is decoded into the key and shown in the dialog whose
				// cabind_dialog_text5 button returns it to the caller.
				if ("1".equals(msg.obj)) {
					showDialog(getString(R.string.cabind_dialog_text3), getString(R.string.login_dialogbutton), null);
				} else {
					String key = DESedeUtil.decryptMode(DESedeUtil.toBase64(getDeviceId_2(), 10), msg.obj.toString());
					showDialog(getString(R.string.cabind_dialog_text4), getString(R.string.cabind_dialog_text5), key);
				}
				break;
			}
		}
	};

	/**
	 * Handles only the back key. Every other key returns false without calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("cabindverify".equals(mCurrentMode)) {
				initCabindselect();
			} else {
				finish();
			}
			ret = true;
		}
		return ret;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Releases the view, request and parameter references once the activity is destroyed;
		// mSelectType becomes null as well.
		mCabindselect_selectsms_img = null;
		mCabindselect_selectmail_img = null;
		mCabindverify_input = null;
		mRequestAPI = null;
		mRoot_url = null;
		mSelectType = null;
		if (null != mLoginUIParams) {
			mLoginUIParams.clear();
			mLoginUIParams = null;
		}
	}

}
