/*
 * Browses external storage for a personal file to upload, reusing SDFileActivity.FileAdapter for
 * the listing. Tapping a folder descends into it. Tapping a file while logged in opens an upload
 * confirm dialog, whose accept button returns result 4 with the file path and its list position.
 * The title's left button and the back key both call back(), which climbs one directory and closes
 * the page once the root is reached. Code 1023 from the service ends the session and shows the
 * force-quit dialog through mHandler.
 */
package com.gardevik.im.view;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;

/**
 * 个人文件上传：浏览SD卡选择要上传的文件，路径("filepath")和位置("position")返回给上传类型页面
 */
public class UploadSDFileActivity extends ListActivity implements
		View.OnClickListener, ThreadCallback {
	/** 当前目录 */
	private TextView mPath;
	/** SD卡根目录 */
	private String mRoot;
	private SDFileActivity.FileAdapter mAdapter;
	private EmployeeService mEmployeeService;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(UploadSDFileActivity.this, reason);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_layout);
		Constants.currentPage = "UploadSDFileActivity";
		ActivityManagerUtil.putObject("UploadSDFileActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		// Only a left button is wired: the right text and its listener are null, so onClick
		// handles left_button alone.
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.sdcardFile), null, this, null);
		mPath = (TextView) findViewById(R.id.file_textview01);
		mRoot = Environment.getExternalStorageDirectory().getPath();
		mAdapter = new SDFileActivity.FileAdapter(this);
		setListAdapter(mAdapter);
		getFileDir(mRoot);
	}

	/**
	 * 列出目录下的文件夹和文件
	 */
	private void getFileDir(String dir) {
		mPath.setText(dir);
		mAdapter.setDir(dir);
	}

	/**
	 * 返回上一级目录，已在根目录时关闭页面
	 */
	private void back() {
		// The current directory is read back from the path label, which getFileDir keeps in step
		// with the adapter.
		String dir = mPath.getText().toString();
		if (dir.equals(mRoot)) {
			Constants.currentPage = "PersonalUploadFileActivity";
			finish();
		} else {
			// Cuts at the last slash; for example, with root /sd, a current path of /sd/Download
			// becomes /sd, which equals the root, so the next back closes the page.
			getFileDir(dir.substring(0, dir.lastIndexOf("/")));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		final File file = (File) mAdapter.getItem(position);
		if (file.isDirectory()) {
			getFileDir(file.getPath());
			return;
		}
		// Folders stay browsable offline; only picking a file requires
		// Constants.currentLoginState.
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
			return;
		}
		Util.showFileConfirmDialog(this, file.length(), file.getName(), getString(R.string.noUpload),
				getString(R.string.upload), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("filepath", file.getPath());
						// position is the row index in the current folder's sorted listing, not a
						// path.
						intent.putExtra("position", position);
						setResult(4, intent);
						Constants.currentPage = "PersonalFileListActivity";
						finish();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			back();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and climbs one level like the title button, instead of closing
		// the page from a subfolder.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return false;
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		switch (callid) {
		case 1023:
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			Message msg = new Message();
			msg.what = 4;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		ActivityManagerUtil.remove("UploadSDFileActivity");
		mAdapter = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
