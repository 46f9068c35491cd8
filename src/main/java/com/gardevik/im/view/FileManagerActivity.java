/*
 * Lists the files in the current user's file folder on external storage as seven category rows:
 * Word, Excel, PowerPoint, PDF, RTF, text and other. getData walks the folder recursively once per
 * category through getAllFiles or getAllOtherFiles and sums sizes with getFileCount. It builds one
 * map per row holding an icon, a label, a "count, total size" summary and the count. Tapping a row
 * opens FileListActivity with that row's icon and count. onCallback runs off the UI thread, so on
 * a forced logout it hands the result to mHandler, which shows the dialog.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity implements OnClickListener,
		OnItemClickListener, ThreadCallback {
	// 文件类别列表
	public List<Map<String, Object>> mDataList;
	/**
	 * Built over mDataList with the three view ids from getViewIds, in order: image, title,
	 * content.
	 */
	public MainBaseAdapter mBaseAdapter;

	private EmployeeService mEmployeeService;
	private MainTabActivity mMainTabActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);

		// The screen registers itself under "FileManagerActivity", and onDestroy removes that
		// entry.
		Constants.currentPage = "FileManagerActivity";
		ActivityManagerUtil.putObject("FileManagerActivity", this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		// Reuses the shared EmployeeService or creates and registers one, as the other screens do.
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");

		ListView file_listView = (ListView) findViewById(R.id.filemanager_listView);
		mDataList = getData();

		mBaseAdapter = new MainBaseAdapter(this,
				R.layout.filemanager_list_item, getViewIds(), mDataList);
		file_listView.setAdapter(mBaseAdapter);
		file_listView.setOnItemClickListener(this);
	}

	/**
	 * 初始化文件列表数据
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getData() {
		// The path is external storage + "/GardevikIM/" + user id + "/file".
		String filepath = Environment.getExternalStorageDirectory()
				+ "/GardevikIM/" + Constants.currentUserid + "/file";
		// myfile.tmp is only used to reach its parent; mkdirs creates the file folder itself so
		// the later scans have a directory to list, and the .tmp file is never created.
		File file = new File(filepath + "/myfile.tmp");
		if (!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		File fileDir = new File(filepath);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ArrayList<File> wordFileList = new ArrayList<File>();
		Map<String, Object> wordMap = new LinkedHashMap<String, Object>();
		// Each category gets a fresh list because getAllFiles appends to the list it is given.
		List<File> words = getAllFiles(wordFileList, fileDir, "doc", "docx");
		wordMap.put("headimg", R.drawable.filetype_word);
		wordMap.put("content", getString(R.string.fileword));
		// With 3 files totalling 2048 bytes, the summary is "3 " + filenum + ", " + total + " " +
		// convertFileSize(2048). "num" is stored as a String, which onItemClick relies on.
		wordMap.put("sendname", words.size() + " " + getString(R.string.filenum)
				+ ", " + getString(R.string.total) + " "
				+ Util.convertFileSize(getFileCount(words)));
		wordMap.put("num", words.size() + "");
		list.add(wordMap);

		ArrayList<File> excelFileList = new ArrayList<File>();
		Map<String, Object> excelMap = new LinkedHashMap<String, Object>();
		List<File> excels = getAllFiles(excelFileList, fileDir, "xls", "xlsx");
		excelMap.put("headimg", R.drawable.filetype_excel);
		excelMap.put("content", getString(R.string.fileexcel));
		excelMap.put("sendname", excels.size() + " "
				+ getString(R.string.filenum) + ", " + getString(R.string.total)
				+ " " + Util.convertFileSize(getFileCount(excels)));
		excelMap.put("num", excels.size() + "");
		list.add(excelMap);

		ArrayList<File> pptFileList = new ArrayList<File>();
		Map<String, Object> pptMap = new LinkedHashMap<String, Object>();
		List<File> ppts = getAllFiles(pptFileList, fileDir, "ppt", "pptx");
		pptMap.put("headimg", R.drawable.filetype_ppt);
		pptMap.put("content", getString(R.string.fileppt));
		pptMap.put("sendname", ppts.size() + " " + getString(R.string.filenum)
				+ ", " + getString(R.string.total) + " "
				+ Util.convertFileSize(getFileCount(ppts)));
		pptMap.put("num", ppts.size() + "");
		list.add(pptMap);

		ArrayList<File> pdfFileList = new ArrayList<File>();
		Map<String, Object> pdfMap = new LinkedHashMap<String, Object>();
		// PDF has a single extension, so it is passed as both keys.
		List<File> pdfs = getAllFiles(pdfFileList, fileDir, "pdf", "pdf");
		pdfMap.put("headimg", R.drawable.filetype_pdf);
		pdfMap.put("content", getString(R.string.filepdf));
		pdfMap.put("sendname", pdfs.size() + " " + getString(R.string.filenum)
				+ ", " + getString(R.string.total) + " "
				+ Util.convertFileSize(getFileCount(pdfs)));
		pdfMap.put("num", pdfs.size() + "");
		list.add(pdfMap);

		ArrayList<File> rtfFileList = new ArrayList<File>();
		Map<String, Object> rtfMap = new LinkedHashMap<String, Object>();
		List<File> rtfs = getAllFiles(rtfFileList, fileDir, "rtf", "rtf");
		rtfMap.put("headimg", R.drawable.filetype_rtf);
		rtfMap.put("content", getString(R.string.filerpt));
		rtfMap.put("sendname", rtfs.size() + " " + getString(R.string.filenum)
				+ ", " + getString(R.string.total) + " "
				+ Util.convertFileSize(getFileCount(rtfs)));
		rtfMap.put("num", rtfs.size() + "");
		list.add(rtfMap);

		ArrayList<File> txtFileList = new ArrayList<File>();
		Map<String, Object> txtMap = new LinkedHashMap<String, Object>();
		// The text category also counts .log files.
		List<File> txts = getAllFiles(txtFileList, fileDir, "txt", "log");
		txtMap.put("headimg", R.drawable.filetype_txt);
		txtMap.put("content", getString(R.string.textfile));
		txtMap.put("sendname", txts.size() + " " + getString(R.string.filenum)
				+ ", " + getString(R.string.total) + " "
				+ Util.convertFileSize(getFileCount(txts)));
		txtMap.put("num", txts.size() + "");
		list.add(txtMap);

		ArrayList<File> otherFileList = new ArrayList<File>();
		Map<String, Object> otherMap = new LinkedHashMap<String, Object>();
		// Collects every file not matched by the six extension categories above.
		List<File> others = getAllOtherFiles(otherFileList, fileDir);
		otherMap.put("headimg", R.drawable.filetype_other);
		otherMap.put("content", getString(R.string.fileother));
		otherMap.put("sendname", others.size() + " "
				+ getString(R.string.filenum) + ", " + getString(R.string.total)
				+ " " + Util.convertFileSize(getFileCount(others)));
		otherMap.put("num", others.size() + "");
		// The order of the list.add calls fixes the row order, and onItemClick indexes by that
		// position.
		list.add(otherMap);

		return list;
	}

	/**
	 * 第一个控件为图片，第二个为标题，第三个为内容
	 * 
	 * @return
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.filemanager_list_imageView);
		viewIds.add(R.id.filemanager_list_textView_title);
		viewIds.add(R.id.filemanager_list_textView_content);
		return viewIds;
	}

	// 重复登录处理
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4: {
				String results = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(results));
				DialogUtil.showForceQuitDialog(FileManagerActivity.this, reason);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 线程回调（不可在线程中直接修改UI）
	 */
	public void onCallback(Object object, boolean idValid, int msgid) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();

		// Message 1023 means this session was logged out from elsewhere. It clears
		// MainTabActivity's mNetRequest, logs out and closes the client, deletes auto-login data
		// and unregisters MainTabActivity. It then forwards the result to mHandler as what 4. It
		// expects MainTabActivity to be registered.
		switch (msgid) {
		// 被踢
		case 1023: {
			mainTabActivity.mNetRequest = false;
			// 用户登出,注销服务器
			mEmployeeService.logout();
			mEmployeeService.clientClose();

			// 删除自动登陆信息（退出后再次启动不能自动登陆）
			mEmployeeService.deleteAutoLogin(this);

			ActivityManagerUtil.remove("MainTabActivity");
			

			msg.what = 4;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * 列表项单击事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position matches getData's row order. headimg is stored as an Integer, so toString plus
		// parseInt recovers the drawable id, and isDel false is passed along to FileListActivity.
		String countnum = (String) mDataList.get(position).get("num");
		int headimg = Integer.parseInt(mDataList.get(position).get("headimg")
				.toString());
		Intent intent = new Intent();
		intent.putExtra("headimg", headimg);
		intent.putExtra("count", countnum);
		intent.putExtra("isDel", false);
		intent.setClass(this, FileListActivity.class);
		startActivity(intent);
	}

	/**
	 * 按钮监听
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 按返回键直接关闭页面
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Back closes the screen and is consumed; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			bRet = true;
		}
		return bRet;
	}

	@Override
	protected void onDestroy() {
		ActivityManagerUtil.remove("FileManagerActivity");

		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		mMainTabActivity = null;

		super.onDestroy();
	}

	/**
	 * 读取文件夹下所有file类型的文件
	 * 
	 * @param list
	 * @param root
	 * @param key1
	 * @param key2
	 * @return
	 */
	private List<File> getAllFiles(ArrayList<File> list, File root,
			String key1, String key2) {
		// Searches depth-first, appending matches to list and returning that same list. listFiles
		// gives null when root is not a readable directory, and the list then comes back
		// unchanged. The extension is the lowercased text after the last dot: "Report.DOCX" gives
		// "docx", and a name with no dot yields the whole name, since lastIndexOf returns -1. The
		// keys must therefore be lowercase.
		File files[] = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					getAllFiles(list, f, key1, key2);
				} else {
					String name = f.getName();
					String ext = name.substring(name.lastIndexOf(".") + 1,
							name.length()).toLowerCase();// 扩展名
					if (ext.equals(key1) || ext.equals(key2))
						list.add(f);
				}
			}
			return list;
		} else
			return list;
	}

	/**
	 * Same walk as getAllFiles, but keeps files whose extension is none of the ten used by the
	 * named categories, including names with no dot.
	 */
	private List<File> getAllOtherFiles(ArrayList<File> list, File root) {
		File files[] = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					getAllOtherFiles(list, f);
				} else {
					String name = f.getName();
					String ext = name.substring(name.lastIndexOf(".") + 1,
							name.length()).toLowerCase();
					if (!ext.equals("doc") && !ext.equals("docx")
							&& !ext.equals("xls") && !ext.equals("xlsx")
							&& !ext.equals("ppt") && !ext.equals("pptx")
							&& !ext.equals("txt") && !ext.equals("pdf")
							&& !ext.equals("rtf") && !ext.equals("log"))
						list.add(f);
				}
			}
			return list;
		} else
			return list;
	}

	/**
	 * 计算列表中所有文件的大小
	 * 
	 * @param list
	 * @return
	 */
	private long getFileCount(List<File> list) {
		// Returns the total size in bytes, not a file count; File.length reports 0 for a file that
		// no longer exists.
		long count = 0;
		for (File f : list) {
			count = count + f.length();
		}
		return count;
	}

}
