/*
 * Lists the user's local files of one type and opens a file on tap. When the caller passes "isDel"
 * as true, a long press deletes the file after confirmation. The type arrives as the "headimg"
 * extra, a drawable id. getTypeName turns it into the title, and Util.getUserFilesByType turns it
 * into the file list. getData builds ordered row maps that MainBaseAdapter binds to the four views
 * from getViewIds. On destroy, currentPage returns to FileManagerActivity when that page is still
 * registered.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的文件：某一类型的本地文件列表，单击打开文件；isDel为true时长按可删除文件
 */
public class FileListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ThreadCallback {
	public List<Map<String, Object>> mDataList;
	public MainBaseAdapter mBaseAdapter;
	private EmployeeService mEmployeeService;
	/** 是否允许删除文件 */
	private boolean mIsDel;

	/**
	 * Case 4 expects the packet string in msg.obj and shows the force-quit dialog with the reason
	 * parsed from it, on the thread that created the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(FileListActivity.this, reason);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; the custom title is then filled by
		// setTitleBar below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.filelist);
		Constants.currentPage = "FileListActivity";
		ActivityManagerUtil.putObject("FileListActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		int headimg = getIntent().getIntExtra("headimg", 0);
		// Defaults to false, so without the extra the long-press listener is never attached.
		mIsDel = getIntent().getBooleanExtra("isDel", false);
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getTypeName(headimg),
				null, this, null);

		ListView listView = (ListView) findViewById(R.id.file_listView);
		mDataList = getData(headimg);
		mBaseAdapter = new MainBaseAdapter(this, R.layout.file_list_item,
				getViewIds(), mDataList);
		listView.setAdapter(mBaseAdapter);
		listView.setOnItemClickListener(this);
		// onItemLongClick can run only when mIsDel is true, because this is the only place the
		// listener is set.
		if (mIsDel) {
			listView.setOnItemLongClickListener(this);
		}
	}

	/**
	 * 文件类型名称
	 */
	private String getTypeName(int headimg) {
		// Compares against drawable ids. For example, R.drawable.filetype_pdf gives the filepdf
		// string, while the default 0 or any unlisted id falls through to fileother.
		if (headimg == R.drawable.filetype_word) {
			return getString(R.string.fileword);
		} else if (headimg == R.drawable.filetype_excel) {
			return getString(R.string.fileexcel);
		} else if (headimg == R.drawable.filetype_ppt) {
			return getString(R.string.fileppt);
		} else if (headimg == R.drawable.filetype_pdf) {
			return getString(R.string.filepdf);
		} else if (headimg == R.drawable.filetype_rtf) {
			return getString(R.string.filerpt);
		} else if (headimg == R.drawable.filetype_txt) {
			return getString(R.string.textfile);
		}
		return getString(R.string.fileother);
	}

	/**
	 * 读取用户文件目录下该类型的文件，每项依次为图标、文件名、大小、修改时间，id为文件路径
	 */
	public List<Map<String, Object>> getData(int headimg) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (File file : Util.getUserFilesByType(headimg)) {
			// MainBaseAdapter按放入顺序把文字依次填入标题、内容、日期，路径在其后不显示
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("headimg", Util.getFileIcon(file.getName()));
			map.put("name", file.getName());
			map.put("content", Util.convertFileSize(file.length()));
			map.put("date", Util.getDateString(new Date(file.lastModified())));
			// The path is kept as the last key so it comes after the displayed texts. onItemClick
			// and the delete dialog read it back by the "id" key.
			map.put("id", file.getPath());
			list.add(map);
		}
		return list;
	}

	/**
	 * Four views: the icon and three text views, matching the first four map entries in order.
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.file_list_imageView);
		viewIds.add(R.id.file_list_textView_title);
		viewIds.add(R.id.file_list_textView_content);
		viewIds.add(R.id.file_list_textView_date);
		return viewIds;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = new File(mDataList.get(position).get("id").toString());
		Util.openFile(this, file);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Returning true below consumes the long press, so onItemClick does not also open the
		// file.
		Util.showConfirmDialog(this, getString(R.string.isDeleteFile), getString(R.string.noDelete),
				getString(R.string.yesDelete), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File file = new File(mDataList.get(position).get("id").toString());
						// Only a successful delete removes the row at the captured position and
						// refreshes the adapter. If File.delete returns false, the list stays as
						// it was and no toast is shown.
						if (file.delete()) {
							mDataList.remove(position);
							mBaseAdapter.notifyDataSetChanged();
							DialogUtil.showToast(FileListActivity.this,
									getString(R.string.localfileDelete));
						}
					}
				});
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so only finish runs; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		switch (callid) {
		// On 1023 this clears MainTabActivity's mNetRequest, logs out, closes the client and
		// deletes auto-login. The packet is then forwarded for the case 4 force-quit dialog.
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
		ActivityManagerUtil.remove("FileListActivity");
		// If FileManagerActivity is still registered, currentPage goes back to it; otherwise it
		// keeps this page's name.
		if (ActivityManagerUtil.getObject("FileManagerActivity") != null) {
			Constants.currentPage = "FileManagerActivity";
		}
		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
