/*
 * Shows one broadcast in full, looked up by the id extra, and marks it read. onCreate gets the
 * shared services from the registry or creates them, then fills in the sender, receiver, content
 * and date; content containing "[face:" is rendered through FaceUtil. If the headimg extra is the
 * unread icon, the database row is updated. Then the conversation entry is updated if no unread
 * broadcasts remain, and MainTabActivity's new-message image is hidden if TalkService reports
 * nothing new. A forced logout callback follows the same path as on the list screen.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.gardevik.im.bean.BroadcaseBean;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.FaceUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

public class BroadDetailActivity extends Activity implements View.OnClickListener, ThreadCallback {
	private BroadcaseService mBroadcaseService;
	private MainTabActivity mMainTabActivity;

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.broaddetail);

		// 上报当前所处activity
		Constants.currentPage = "BroadDetailActivity";
		// 缓存BroadDetailActivity
		ActivityManagerUtil.putObject("BroadDetailActivity", this);

		// 缓存EmployeeService
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		// 取得BroadCaseService
		mBroadcaseService = (BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService");
		if (mBroadcaseService == null) {
			mBroadcaseService = new BroadcaseService(this);
			ActivityManagerUtil.putObject("BroadcaseService", mBroadcaseService);
		}

		// 初始化标题栏
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.more_list_text2), null, this,
				null);

		// Both values default to 0 when the extra is missing. A headimg of 0 never equals the
		// unread drawable, so no read update is made.
		int id = this.getIntent().getIntExtra("id", 0);
		int headimg = this.getIntent().getIntExtra("headimg", 0);
		BroadcaseBean broadcaseBean = mBroadcaseService.find(id);
		TextView broaddetail_sendname = (TextView) this.findViewById(R.id.broaddetail_sendname);
		broaddetail_sendname.setText(broadcaseBean.getSendName());
		TextView broaddetail_receiver = (TextView) this.findViewById(R.id.broaddetail_receiver);
		broaddetail_receiver.setText(broadcaseBean.getReceiver());
		TextView broaddetail_content = (TextView) this.findViewById(R.id.broaddetail_content);

		// 是否有表情
		if (broadcaseBean.getContent().contains("[face:")) {
			// 表情缓存
			FaceUtil.getFaceUtil().addFacesToTextView(this, broaddetail_content, broadcaseBean.getContent());
		} else {
			broaddetail_content.setText(broadcaseBean.getContent());
		}

		TextView broaddetail_date = (TextView) this.findViewById(R.id.broaddetail_date);
		broaddetail_date.setText(broadcaseBean.getTalkdate());

		// 取得TalkService
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// 取得id和头像源，如果头像为新，则改数据库状态
		if (R.drawable.broad_recived_new == headimg) {
			mBroadcaseService.updata(R.drawable.broad_recived, id);
		}

		// 得到TabActivity
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		// 判断是否有新的广播,没有新的广播取消 consversation new图标
		if (!mBroadcaseService.isNewMessage()) {
			mTalkService.updataBroadMsg(getString(R.string.conversation_broad1), -1);
		}
		// 取得SystemMessageService
		SystemMessageService systemMessageService = (SystemMessageService) ActivityManagerUtil
				.getObject("SystemMessageService");
		if (systemMessageService == null) {
			SystemMessageService mSystemMessageService = new SystemMessageService(this);
			ActivityManagerUtil.putObject("SystemMessageService", mSystemMessageService);
		}
		// The new-message image on the main tab is hidden only when TalkService also reports no
		// new messages.
		if (!mTalkService.isNewMessage()) {
			mMainTabActivity.hideNewImage();
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		}
	}

	//退出键
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean tag = false;
		// Back only finishes the screen and returns no result code, unlike the list screen's 118.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			tag = true;

		}

		return tag;
	}
	// 回调方法，用于与后台服务线程交互
	public void onCallback(Object object, boolean suc, int msgId) {
		// Only message 1023, login on another terminal, is handled. It performs the logout steps
		// on the callback thread and posts message 4 so the dialog opens on the main thread.
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			Message msg = new Message();
			switch (msgId) {

			// 用户在其他终端登录
			case 1023:
				mainTabActivity.mNetRequest = false;

				// 要清空mEmployeeService
				mEmployeeService.logout();
				// 关闭socket
				mEmployeeService.clientClose();

				// 要清空数据
				mEmployeeService.deleteAutoLogin(this);
				// 移除mainTabActivity
				ActivityManagerUtil.remove("MainTabActivity");

				msg.what = 4;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		}

	}

	/**
	 * Created on the main thread during construction, so handleMessage runs there and can open the
	 * forced-quit dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String str = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(BroadDetailActivity.this, reason);
				break;
			}
		}
	};

	private TalkService mTalkService;
	private EmployeeService mEmployeeService;

	@Override
	protected void onDestroy() {
		// The handler is cleared and nulled first, so onCallback stops posting.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("BroadDetailActivity");
		// 上报当前所处activity
		if (ActivityManagerUtil.getObject("BroadHistoryActivity") != null) {
			Constants.currentPage = "BroadHistoryActivity";
		} else if (ActivityManagerUtil.getObject("BroadCastActivity") != null
				&& ActivityManagerUtil.getObject("BroadHistoryActivity") == null) {
			Constants.currentPage = "BroadCastActivity";
		}

		mTalkService = null;
		mBroadcaseService = null;
		mMainTabActivity = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
