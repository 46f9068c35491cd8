/*
 * Lets the user pick one local file of a given type to send in a chat, and returns its path to the
 * calling page. onCreate reads the type from the "headimg" extra and the file count from the
 * "count" string. Only when the count is not "0" does getData list the files and the adapter get
 * attached. Tapping a row opens a size-aware confirm dialog, whose confirm button returns the path
 * under "filepath" with result code 2. Leaving through the title button or Back sets
 * Constants.currentPage to "FileSendActivity" first. A 1023 callback logs out and shows the
 * force-quit dialog through mHandler.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardevik.im.adapter.FolderListBaseAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天发送文件：列出用户文件目录下某一类型的文件，选中后把路径("filepath")返回给选择文件页面
 */
public class FileExListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ThreadCallback {
	public FolderListBaseAdapter mBaseAdapter;
	public List<Map<String, Object>> mDataList;
	private EmployeeService mEmployeeService;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(FileExListActivity.this, reason);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView. The custom title it enables
		// is filled in by UpdateUI.setTitleBar below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.folderlist);
		Constants.currentPage = "FileExListActivity";
		ActivityManagerUtil.putObject("FileExListActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		// The left title button is wired to this activity's onClick; no right button text or
		// listener is passed.
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.selectfile), null, this, null);

		int headimg = getIntent().getIntExtra("headimg", 0);
		String count = getIntent().getStringExtra("count");
		ListView listView = (ListView) findViewById(R.id.folder_listView);
		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);
		// 该类型没有文件时显示空列表提示
		if ("0".equals(count)) {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			// The list, adapter and item listener are set up only in this branch. With count "0",
			// mDataList stays null and no click listener exists, so onItemClick cannot be reached.
			mDataList = getData(headimg);
			mBaseAdapter = new FolderListBaseAdapter(this, R.layout.folder_list_item,
					getViewIds(), mDataList);
			listView.setAdapter(mBaseAdapter);
			listView.setOnItemClickListener(this);
		}
	}

	/**
	 * 读取用户文件目录下该类型的文件，id为文件路径
	 */
	public List<Map<String, Object>> getData(int headimg) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (File file : Util.getUserFilesByType(headimg)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", file.getPath());
			map.put("headimg", Util.getFileIcon(file.getName()));
			map.put("name", file.getName());
			// The second line shows the modified date and the size, separated by four spaces.
			map.put("content", Util.getDateString(new Date(file.lastModified()))
					+ "    " + Util.convertFileSize(file.length()));
			// An empty viewGUID keeps the same key set as the rows DownloadedFileActivity builds
			// for the same adapter.
			map.put("viewGUID", "");
			// file.length() autoboxes to Long, which the (Long) cast in onItemClick depends on.
			map.put("filesize", file.length());
			list.add(map);
		}
		return list;
	}

	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.drawer_list_textView_sign);
		viewIds.add(R.id.drawer_list_id);
		viewIds.add(R.id.drawer_list_info);
		viewIds.add(R.id.drawer_list_headimg);
		viewIds.add(R.id.drawer_list_textView_name);
		viewIds.add(R.id.downloadfile);
		return viewIds;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Only the size is read now. The row's path is read when the confirm button is pressed,
		// through the captured final position.
		long filesize = (Long) mDataList.get(position).get("filesize");
		Util.showFileConfirmDialog(this, filesize, getString(R.string.isSendFile),
				getString(R.string.login_cancel), getString(R.string.login_dialogbutton),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("filepath", mDataList.get(position).get("id").toString());
						// The caller receives result code 2 with the path under "filepath", and
						// this page then closes.
						setResult(2, intent);
						finish();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// currentPage is handed back to "FileSendActivity" before finishing, the same as on
			// Back.
			Constants.currentPage = "FileSendActivity";
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so only this finish runs. Other keys return false
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Constants.currentPage = "FileSendActivity";
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// On 1023 this clears MainTabActivity's mNetRequest, logs out, closes the client and
		// deletes auto-login. It then posts the packet as case 4 so the dialog is shown through
		// mHandler.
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
		// Unregisters this page and drops its list, adapter and service reference; currentPage is
		// not touched here.
		ActivityManagerUtil.remove("FileExListActivity");
		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		super.onDestroy();
	}
}
