/*
 * Shows the files of one document pack that are present on this device, and opens one when it is
 * tapped. onCreate reads the "packid" extra and asks TalkService for that pack's file records.
 * getData keeps only the records whose local path exists and turns each one into a row map for
 * FolderListBaseAdapter. The same mDataList backs both the adapter and onItemClick, which rebuilds
 * a File from a row's "id". A 1023 callback logs the user out and passes the packet to mHandler,
 * whose case 4 shows the force-quit dialog.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardevik.im.adapter.FolderListBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文档包的已下载标签：列出该文档包中已下载到本地的文件，单击打开
 */
public class DownloadedFileActivity extends Activity implements
		AdapterView.OnItemClickListener, ThreadCallback {
	public FolderListBaseAdapter mBaseAdapter;
	public List<Map<String, Object>> mDataList;
	private EmployeeService mEmployeeService;
	private TalkService mTalkService;

	/**
	 * mHandler is built with the activity, so its messages run on the thread that created it. Case
	 * 4 expects msg.obj to be the packet string, parses the reason Util.getReason extracts from
	 * it, and shows the force-quit dialog with that code.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String strpacket = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(strpacket));
				DialogUtil.showForceQuitDialog(DownloadedFileActivity.this, reason);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlist);
		Constants.currentPage = "DownloadedFileActivity";
		// Registers this page in the ActivityManagerUtil registry. Each shared service is reused
		// from the registry, and is created and registered only when absent, so later pages get
		// the same instance.
		ActivityManagerUtil.putObject("DownloadedFileActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		String packid = getIntent().getStringExtra("packid");
		ListView listView = (ListView) findViewById(R.id.folder_listView);
		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);
		// The empty check runs on the filtered list. A pack whose downloads were all removed from
		// storage therefore shows the empty layout even though TalkService returned records. The
		// adapter is still attached, with no rows.
		mDataList = getData(packid);
		if (mDataList.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
		mBaseAdapter = new FolderListBaseAdapter(this, R.layout.folder_list_item,
				getViewIds(), mDataList);
		listView.setAdapter(mBaseAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 该文档包中已下载且本地文件仍存在的文件，id为文件路径
	 */
	public List<Map<String, Object>> getData(String packid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<TalkHistory> files = mTalkService.getFileListBypackid(packid);
		for (TalkHistory file : files) {
			// Skips a record with no path or whose file is gone. For example, three records of
			// which one file was removed from storage give two rows.
			if (file.getFilePath() != null && new File(file.getFilePath()).exists()) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The path doubles as the row id; onItemClick turns it back into a File.
				map.put("id", file.getFilePath());
				map.put("headimg", Util.getFileIcon(file.getName()));
				map.put("name", file.getName());
				map.put("content", Util.convertFileSize(file.getFileSize()));
				map.put("viewGUID", file.getViewGuid());
				map.put("filesize", Long.valueOf(file.getFileSize()));
				list.add(map);
			}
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mDataList directly, which matches the adapter's rows because both share
		// the same list.
		File file = new File(mDataList.get(position).get("id").toString());
		Util.openFile(this, file);
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// On 1023 this clears MainTabActivity's mNetRequest, logs out, closes the client, deletes
		// auto-login and unregisters MainTabActivity before posting. The packet travels as msg.obj
		// because case 4 parses the reason from it.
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
		// Only this page is unregistered; the shared services stay in the registry for other
		// pages.
		ActivityManagerUtil.remove("DownloadedFileActivity");
		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		mTalkService = null;
		super.onDestroy();
	}
}
