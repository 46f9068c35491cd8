/*
 * Lets the user browse external storage from inside a parent file-picker screen and hands the
 * chosen file's path back. onCreate points FileAdapter at the storage root. Tapping a folder calls
 * getFileDir, which updates the path label and reloads the adapter. Tapping a file opens a confirm
 * dialog whose accept button sets the result on the parent activity and closes it. A service
 * callback with code 1023 ends the login session and posts message 4 to mHandler, which shows the
 * force-quit dialog.
 */
package com.gardevik.im.view;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 选择文件页面的SD卡标签：浏览SD卡目录，选中文件后把路径返回给聊天页面
 */
public class SDFileActivity extends ListActivity implements ThreadCallback {
	/** 当前目录 */
	public TextView path;
	/** SD卡根目录 */
	public String root;
	private FileAdapter mAdapter;
	private EmployeeService mEmployeeService;

	/**
	 * Created with the activity on the main thread, so message 4 queued from onCallback is handled
	 * there; msg.obj carries the packet string that Util.getReason turns into the reason number.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(SDFileActivity.this, reason);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_layout);
		Constants.currentPage = "SDFileActivity";
		// The page and the shared EmployeeService are stored by name in the ActivityManagerUtil
		// registry; the service is created only when no other page has stored one yet.
		ActivityManagerUtil.putObject("SDFileActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		path = (TextView) findViewById(R.id.file_textview01);
		root = Environment.getExternalStorageDirectory().getPath();
		mAdapter = new FileAdapter(this);
		setListAdapter(mAdapter);
		// Runs only after path and mAdapter are assigned, because getFileDir uses both.
		getFileDir(root);
	}

	/**
	 * 列出目录下的文件夹和文件
	 */
	public void getFileDir(String dir) {
		path.setText(dir);
		mAdapter.setDir(dir);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final File file = (File) mAdapter.getItem(position);
		// A folder opens in place instead of being picked, so only files reach the confirm dialog.
		if (file.isDirectory()) {
			getFileDir(file.getPath());
			return;
		}
		// The dialog is shown on getParent(), the screen this page is embedded in, and is given
		// the file size in bytes.
		Util.showFileConfirmDialog(getParent(), file.length(), getString(R.string.isSendFile),
				getString(R.string.login_cancel), getString(R.string.login_dialogbutton),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 本页面嵌在选择文件页面中，结果由选择文件页面返回给聊天页面
						Intent intent = new Intent();
						intent.putExtra("filepath", file.getPath());
						intent.putExtra("filetype", "fileImg");
						// Result code 2 and the extras filepath and filetype are set on the
						// parent, and the parent is finished, so the result reaches whatever
						// started the parent.
						getParent().setResult(2, intent);
						getParent().finish();
					}
				});
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		switch (callid) {
		case 1023:
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			// Code 1023 clears the main tab's network-request flag, logs out, closes the client
			// and deletes the saved auto-login before the dialog is queued.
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
		ActivityManagerUtil.remove("SDFileActivity");
		mAdapter = null;
		mEmployeeService = null;
		super.onDestroy();
	}

	/**
	 * 文件列表：图标、名称、大小（文件夹不显示大小）；UploadSDFileActivity也用它
	 */
	static class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/** 当前目录下的文件和文件夹 */
		private List<File> mFiles = new ArrayList<File>();

		public FileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * 列出目录下的文件夹和文件，文件夹在前，按名称排序
		 */
		public void setDir(String dir) {
			// The list is cleared first, so a folder that cannot be listed shows as empty instead
			// of keeping the previous folder's entries.
			mFiles.clear();
			File[] files = new File(dir).listFiles();
			// listFiles returns null when the path is not a readable directory; the cleared list
			// is still published below.
			if (files != null) {
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						// Folders sort before files, and names compare ignoring case, so b.txt,
						// folder A and a.txt end up in the order A, a.txt, b.txt.
						if (lhs.isDirectory() != rhs.isDirectory()) {
							return lhs.isDirectory() ? -1 : 1;
						}
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
				mFiles.addAll(Arrays.asList(files));
			}
			notifyDataSetChanged();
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
			// Rows are recycled and a new one is inflated only when convertView is null, so every
			// field below must be set on every call.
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
				// Clearing the size matters for recycled rows, which may still show a file size
				// from an earlier position.
				size.setText("");
			} else {
				icon.setBackgroundResource(Util.getFileIcon(file.getName()));
				size.setText(Util.convertFileSize(file.length()));
			}
			return convertView;
		}
	}
}
