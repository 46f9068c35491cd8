/*
 * Edits the user's signature, capped at MAXNUM characters, with a live count of the characters
 * left. The right title button checks Constants.currentLoginState, shows a progress dialog and
 * asks EmployeeService to save the text. The reply comes back through onCallback, which forwards
 * it to mHandler. On status "1" the handler stores the text in Constants.currentSign, sets result
 * 1009 and finishes. Code 1023 ends the session and shows the force-quit dialog.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

/**
 * 编辑个性签名，保存成功后返回结果码1009
 */
public class SignEditActivity extends Activity implements View.OnClickListener, ThreadCallback {

	/** 签名修改成功的结果码 */
	private static final int RESULT_CODE = 1009;
	/** 签名最多的字数 */
	private final int MAXNUM = 30;
	/** 签名输入框 */
	private EditText mSign_editText;
	/** 剩余字数 */
	private TextView mSign_textView;
	private EmployeeService mEmployeeService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform rejects the
		// custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.signedit);

		// 上报当前所处activity
		Constants.currentPage = "SignEditActivity";
		ActivityManagerUtil.putObject("SignEditActivity", this);

		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.signEdit),
				getString(R.string.sign_titlebar_rightbutton), this, this);

		mSign_editText = (EditText) findViewById(R.id.sign_editText);
		// LengthFilter stops typing or pasting past 30 characters, so the counter does not go
		// below zero while editing.
		mSign_editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAXNUM) });
		String sign = getIntent().getStringExtra("sign");
		if (sign != null) {
			mSign_editText.setText(sign);
			// Puts the cursor after the existing signature instead of at the start.
			mSign_editText.setSelection(mSign_editText.getText().length());
		}

		mSign_textView = (TextView) findViewById(R.id.sign_textView);
		// The counter is the prefix string plus MAXNUM minus the current length; for example, a
		// 12-character signature shows 18. afterTextChanged recomputes it on every edit.
		mSign_textView.setText(getString(R.string.sign_edittext1) + (MAXNUM - mSign_editText.getText().length()));
		mSign_editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSign_textView.setText(getString(R.string.sign_edittext1) + (MAXNUM - s.length()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// Checked before the progress dialog is shown, so an offline attempt never leaves a
			// spinner that no reply would dismiss.
			if (!Constants.currentLoginState) {
				DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
						getString(R.string.login_dialogbutton));
				return;
			}
			ProgressUtil.showProgressDialog(this, getString(R.string.sign_dialog_text));
			mEmployeeService.editUsersignature(mSign_editText.getText().toString(), this);
			break;
		}
	}

	/**
	 * 1009：签名修改结果，状态为"1"表示成功；4：强制下线
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESULT_CODE:
				ProgressUtil.dismissProgressDialog();
				// The reply status is compared as a string; "1".equals also treats a null obj as
				// failure instead of throwing.
				if ("1".equals(msg.obj)) {
					Constants.currentSign = mSign_editText.getText().toString();
					DialogUtil.showToast(SignEditActivity.this, getString(R.string.sign_success));
					setResult(RESULT_CODE);
					finish();
				} else {
					DialogUtil.showDialog(SignEditActivity.this, getString(R.string.sign_failure),
							getString(R.string.login_dialogbutton));
				}
				break;
			case 4:
				ProgressUtil.dismissProgressDialog();
				String str = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(SignEditActivity.this, reason);
				break;
			}
		}
	};

	// 回调方法，用于与后台服务线程交互
	@Override
	public void onCallback(Object object, boolean suc, int msgId) {
		// mHandler is nulled in onDestroy, so callbacks that arrive after the page has closed are
		// dropped here.
		if (mHandler != null) {
			Message msg = new Message();
			switch (msgId) {
			case RESULT_CODE:
				msg.what = RESULT_CODE;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			// 用户在其他终端登录
			case 1023:
				// The session is torn down on the calling thread; only the force-quit dialog goes
				// through mHandler, so it runs on the main thread.
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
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
	}

	// 退出键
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
		// Pending messages are removed before mHandler is nulled, so no queued reply or force-quit
		// message runs against the destroyed page.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("SignEditActivity");
		// 交还给个人资料界面
		Constants.currentPage = "PersonaldataActivity";
		mEmployeeService = null;
		super.onDestroy();
	}
}
