package com.gardevik.im.view;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 个人文件上传：浏览SD卡选择要上传的文件，路径("filepath")和位置("position")返回给上传类型页面
 */
public class UploadSDFileActivity extends ListActivity implements
		View.OnClickListener, ThreadCallback {
	/** 当前目录 */
	private TextView mPath;
	/** SD卡根目录 */
	private String mRoot;
	/** 当前目录下的文件和文件夹 */
	private List<File> mFiles = new ArrayList<File>();
	private FileAdapter mAdapter;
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
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.sdcardFile), null, this, null);
		mPath = (TextView) findViewById(R.id.file_textview01);
		mRoot = Environment.getExternalStorageDirectory().getPath();
		mAdapter = new FileAdapter(this);
		setListAdapter(mAdapter);
		getFileDir(mRoot);
	}

	/**
	 * 列出目录下的文件夹和文件，文件夹在前，按名称排序
	 */
	private void getFileDir(String dir) {
		mPath.setText(dir);
		mFiles.clear();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					if (lhs.isDirectory() != rhs.isDirectory()) {
						return lhs.isDirectory() ? -1 : 1;
					}
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			mFiles.addAll(Arrays.asList(files));
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 返回上一级目录，已在根目录时关闭页面
	 */
	private void back() {
		String dir = mPath.getText().toString();
		if (dir.equals(mRoot)) {
			Constants.currentPage = "PersonalUploadFileActivity";
			finish();
		} else {
			getFileDir(dir.substring(0, dir.lastIndexOf("/")));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		final File file = mFiles.get(position);
		if (file.isDirectory()) {
			getFileDir(file.getPath());
			return;
		}
		if (!Constants.currentLoginState) {
			DialogUtil.showDialog(this, getString(R.string.shortcut_neterror),
					getString(R.string.login_dialogbutton));
			return;
		}
		// 文件大小上限 10MB
		if (file.length() > 10485760L) {
			DialogUtil.showAuthorityDialog(this, getString(R.string.maxUploadFileSize));
			return;
		}
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.logout_confirm, null), "");
		TextView message = (TextView) dialog.findViewById(R.id.loginconfirm_msg);
		message.setText(file.getName());
		Button cancel = (Button) dialog.findViewById(R.id.loginconfirm_cancel);
		cancel.setText(getString(R.string.noUpload));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button ok = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		ok.setText(getString(R.string.upload));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("filepath", file.getPath());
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
		mFiles = null;
		mAdapter = null;
		mEmployeeService = null;
		super.onDestroy();
	}

	/**
	 * 文件列表：图标、名称、大小（文件夹不显示大小）
	 */
	class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_item_small, null);
			}
			File file = mFiles.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.file_icon);
			TextView name = (TextView) convertView.findViewById(android.R.id.text1);
			TextView size = (TextView) convertView.findViewById(R.id.file_size);
			name.setText(file.getName());
			if (file.isDirectory()) {
				icon.setBackgroundResource(R.drawable.folder);
				size.setText("");
			} else {
				icon.setBackgroundResource(Util.getFileIcon(file.getName()));
				size.setText(Util.convertFileSize(file.length()));
			}
			return convertView;
		}
	}
}
