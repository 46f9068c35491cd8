/*
 * Lists upload categories for the current user's file folder on external storage, each with a file
 * count and total size, plus an entry for browsing the whole SD card. getData walks <external
 * storage>/GardevikIM/<user id>/file once per category, using getAllFiles or getAllOtherFiles to
 * collect files and getFileCount to total their sizes. The rows are shown through MainBaseAdapter.
 * Tapping a category opens PersonalUploadFileListActivity and the SD card entry opens
 * UploadSDFileActivity, both with request code 4. A chosen file's path and position come back in
 * onActivityResult and are passed straight on to this activity's caller.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人文件上传类型主界面
 * 
 */
public class PersonalUploadFileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/** 个人文件上传类型主界面列表 **/
	public List<Map<String, Object>> mDataList;
	public MainBaseAdapter mBaseAdapter;
	private EmployeeService mEmployeeService;
	/**
	 * Target category id received from the caller as the "categoryID" extra and forwarded to the
	 * per-type list screen.
	 */
	private String categoryID;
	/**
	 * 主线程操作UI的对象
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				String object = (String) msg.obj;
				//获取强制退出原因
				String reason = Util.getReason(object);
				//弹出强制退出提示框
				int flag = Integer.parseInt(reason);
				DialogUtil.showForceQuitDialog(PersonalUploadFileActivity.this, flag);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.currentPage = "PersonalUploadFileActivity";
		ActivityManagerUtil.putObject("PersonalUploadFileActivity", this);
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.filemanager);
		// 取得员工信息服务对象
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (null == mEmployeeService) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		// Fills the custom title bar, passing this activity as both the context and the listener.
		new UpdateUI().setTitleBar(PersonalUploadFileActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.selectUploadFileTitle), null, PersonalUploadFileActivity.this, this);
		categoryID = getIntent().getStringExtra("categoryID");
		ListView file_listView = (ListView) findViewById(R.id.filemanager_listView);
		// The list is built synchronously on the UI thread with seven full walks of the folder, so
		// its cost grows with the number of files below it.
		mDataList = getData();
		mBaseAdapter = new MainBaseAdapter(this, R.layout.filemanager_list_item, getViewIds(), mDataList);
		file_listView.setAdapter(mBaseAdapter);
		file_listView.setOnItemClickListener(PersonalUploadFileActivity.this);
	}

	/**
	 * 获取数据
	 * 
	 * @return 返回个人文件上传类型数据
	 */
	public List<Map<String, Object>> getData() {
		// For example, user id 42 gives <external storage>/GardevikIM/42/file.
		String SDPATH_TMP = Environment.getExternalStorageDirectory() + "/GardevikIM/" + Constants.currentUserid + "/file";
		//判断myfile.tmp文件的父文件夹是否存在，若不存在则创建该文件夹
		File file = new File(SDPATH_TMP + "/myfile.tmp");
		// myfile.tmp's parent is the per-user folder itself, so this creates that folder and any
		// missing parents before it is scanned; the .tmp file itself is not created.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		File rootDir = new File(SDPATH_TMP);
		//word
		List<Map<String, Object>> filetype = new ArrayList<Map<String, Object>>();
		// Each category gets a fresh accumulator because getAllFiles appends into the list it is
		// given and returns that same list. The rows are LinkedHashMaps, which keep the insertion
		// order headimg, content, sendname, num.
		ArrayList<File> wordFound = new ArrayList<File>();
		Map<String, Object> wordMap = new LinkedHashMap<String, Object>();
		List<File> words = getAllFiles(wordFound, rootDir, "doc", "docx");
		wordMap.put("headimg", R.drawable.filetype_word);
		wordMap.put("content", getString(R.string.fileword));
		// sendname reads as "<count> <filenum text>, <total text> <size>". For example, three Word
		// files of 1,000, 2,000 and 3,000 bytes pass 6,000 to Util.convertFileSize.
		wordMap.put("sendname", words.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(words)));
		// num holds the count as a string and is passed on as the "count" extra when the row is
		// tapped.
		wordMap.put("num", words.size() + "");
		filetype.add(wordMap);
		//excel
		ArrayList<File> excelFound = new ArrayList<File>();
		Map<String, Object> excelMap = new LinkedHashMap<String, Object>();
		List<File> excels = getAllFiles(excelFound, rootDir, "xls", "xlsx");
		excelMap.put("headimg", R.drawable.filetype_excel);
		excelMap.put("content", getString(R.string.fileexcel));
		excelMap.put("sendname", excels.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(excels)));
		excelMap.put("num", excels.size() + "");
		filetype.add(excelMap);
		//ppt
		ArrayList<File> pptFound = new ArrayList<File>();
		Map<String, Object> pptMap = new LinkedHashMap<String, Object>();
		List<File> ppts = getAllFiles(pptFound, rootDir, "ppt", "pptx");
		pptMap.put("headimg", R.drawable.filetype_ppt);
		pptMap.put("content", getString(R.string.fileppt));
		pptMap.put("sendname", ppts.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(ppts)));
		pptMap.put("num", ppts.size() + "");
		filetype.add(pptMap);
		//pdf
		ArrayList<File> pdfFound = new ArrayList<File>();
		Map<String, Object> pdfMap = new LinkedHashMap<String, Object>();
		// pdf has a single extension, so it is passed twice.
		List<File> pdfs = getAllFiles(pdfFound, rootDir, "pdf", "pdf");
		pdfMap.put("headimg", R.drawable.filetype_pdf);
		pdfMap.put("content", getString(R.string.filepdf));
		pdfMap.put("sendname", pdfs.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(pdfs)));
		pdfMap.put("num", pdfs.size() + "");
		filetype.add(pdfMap);
		//rtf
		ArrayList<File> rtfFound = new ArrayList<File>();
		Map<String, Object> rtfMap = new LinkedHashMap<String, Object>();
		List<File> rtfs = getAllFiles(rtfFound, rootDir, "rtf", "rtf");
		rtfMap.put("headimg", R.drawable.filetype_rtf);
		rtfMap.put("content", getString(R.string.filerpt));
		rtfMap.put("sendname", rtfs.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(rtfs)));
		rtfMap.put("num", rtfs.size() + "");
		filetype.add(rtfMap);
		//text
		ArrayList<File> txtFound = new ArrayList<File>();
		Map<String, Object> txtMap = new LinkedHashMap<String, Object>();
		// The text category matches both .txt and .log files.
		List<File> txts = getAllFiles(txtFound, rootDir, "txt", "log");
		txtMap.put("headimg", R.drawable.filetype_txt);
		txtMap.put("content", getString(R.string.textfile));
		txtMap.put("sendname", txts.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(txts)));
		txtMap.put("num", txts.size() + "");
		filetype.add(txtMap);
		// others
		ArrayList<File> otherFound = new ArrayList<File>();
		Map<String, Object> otherMap = new LinkedHashMap<String, Object>();
		// Collects every file not matched by the six named categories, so each file under the
		// folder is counted in exactly one row.
		List<File> others = getAllOtherFiles(otherFound, rootDir);
		otherMap.put("headimg", R.drawable.filetype_other);
		otherMap.put("content", getString(R.string.fileother));
		otherMap.put("sendname", others.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(others)));
		otherMap.put("num", others.size() + "");
		filetype.add(otherMap);
		// sdcard
		Map<String, Object> sdcardMap = new LinkedHashMap<String, Object>();
		sdcardMap.put("headimg", R.drawable.sdcard);
		sdcardMap.put("content", getString(R.string.sdcard));
		sdcardMap.put("sendname", getString(R.string.sdcardFile));
		// The value "sdcard" in num marks this row for onItemClick; the row carries no count.
		sdcardMap.put("num", "sdcard");
		filetype.add(sdcardMap);
		return filetype;

	}

	/**
	 * 引用模版
	 * 
	 * @return viewIds
	 */
	private List<Integer> getViewIds() {
		// Three view ids, in the same order as the first three row keys: headimg, content and
		// sendname.
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.filemanager_list_imageView);
		viewIds.add(R.id.filemanager_list_textView_title);
		viewIds.add(R.id.filemanager_list_textView_content);
		return viewIds;
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
		case 1023:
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
		// Every row's num is a String; the SD card row is told apart by the value "sdcard".
		String count = (String) mDataList.get(position).get("num");
		if (!count.equals("sdcard")) {
			// headimg is stored as an Integer, so the toString and parseInt round trip yields the
			// same drawable id, which is sent on as the "headimg" extra.
			int headimg = Integer.parseInt(mDataList.get(position).get("headimg").toString());
			Intent intent = new Intent();
			intent.putExtra("headimg", headimg);
			intent.putExtra("count", count);
			intent.putExtra("categoryID", categoryID);
			intent.setClass(PersonalUploadFileActivity.this, PersonalUploadFileListActivity.class);
			startActivityForResult(intent, 4);
		} else {
			// The SD card browser opens only when Util.sdCardIsExsit reports a card; otherwise a
			// toast is shown and nothing starts.
			if (Util.sdCardIsExsit()) {
				Intent intent = new Intent();
				intent.setClass(PersonalUploadFileActivity.this, UploadSDFileActivity.class);
				startActivityForResult(intent, 4);
			} else {
				DialogUtil.showToast(PersonalUploadFileActivity.this, getString(R.string.isSDcardExit));
			}
		}
	}

	/**
	 * The left title button mirrors Back: it refreshes the registered file list's adapter if one
	 * exists, points Constants.currentPage back at PersonalFileListActivity, then finishes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			PersonalFileListActivity personalFileListActivity = (PersonalFileListActivity) ActivityManagerUtil.getObject("PersonalFileListActivity");
			if(personalFileListActivity != null) {
				personalFileListActivity.personalFileListAdapter.notifyDataSetChanged();
			}
			Constants.currentPage = "PersonalFileListActivity";
			PersonalUploadFileActivity.this.finish();
			break;
		}
	}

	/**
	 * Back is consumed here; other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PersonalFileListActivity personalFileListActivity = (PersonalFileListActivity) ActivityManagerUtil.getObject("PersonalFileListActivity");
			if(personalFileListActivity != null) {
				personalFileListActivity.personalFileListAdapter.notifyDataSetChanged();
			}
			Constants.currentPage = "PersonalFileListActivity";
			PersonalUploadFileActivity.this.finish();
			return true;
		} else
			return false;
	}

	/**
	 * Unregisters this activity so later lookups under its key find nothing.
	 */
	@Override
	protected void onDestroy() {
		mBaseAdapter = null;
		mEmployeeService = null;
		categoryID = null;
		mDataList = null;
		mEmployeeService = null;
		ActivityManagerUtil.remove("PersonalUploadFileActivity");
		super.onDestroy();
	}

	/**
	 * 获取目录下所有指定扩展名的文件
	 */
	private List<File> getAllFiles(ArrayList<File> list, File root, String extension1, String extension2) {
		// listFiles returns null for a missing or unreadable directory, which ends that branch and
		// leaves the list unchanged.
		File[] files = root.listFiles();
		if (files == null) {
			return list;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// The recursive call appends into the same list, so files from all subfolders are
				// collected and its return value is not needed.
				getAllFiles(list, f, extension1, extension2);
			} else {
				String fileName = f.getName();
				// The extension is the text after the last dot, lowercased. With no dot,
				// lastIndexOf gives -1, so the whole name is used; for example, "Report.DOCX"
				// gives "docx" and "README" gives "readme".
				String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
				if (end.equals(extension1) || end.equals(extension2)) {
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * 获取目录下所有的其他类型文件
	 */
	private List<File> getAllOtherFiles(ArrayList<File> list, File root) {
		File[] files = root.listFiles();
		if (files == null) {
			return list;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				getAllOtherFiles(list, f);
			} else {
				String fileName = f.getName();
				String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
				// Excludes exactly the ten extensions claimed by the named categories.
				if (end.equals("doc") || end.equals("docx") || end.equals("xls") || end.equals("xlsx") || end.equals("ppt") || end.equals("pptx") || end.equals("txt") || end.equals("pdf") || end.equals("rtf") || end.equals("log")) {
					continue;
				} else {
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * 获取其他类型文件总大小
	 */
	@SuppressWarnings("unused")
	private long getOtherFileCount(List<File> files) {
		long count = 0l;
		for (File file : files) {
			count += file.length();
		}
		return count;
	}

	/**
	 * 获取文件总大小
	 */
	private long getFileCount(List<File> files) {
		// Sums byte lengths in a long, so totals above 2 GB do not overflow; for example, files of
		// 1,000 and 2,048 bytes give 3,048.
		long count = 0l;
		for (File file : files) {
			count += file.length();
		}
		return count;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that carries data under request code 4, from either child screen and whatever
		// its result code, is relayed. The chosen path and position (0 if absent) are returned to
		// the caller with result code 4, and this screen closes.
		if ((requestCode == 4) && (data != null)) {
			String uploadFilepath = data.getStringExtra("filepath");
			int rightPosition = data.getIntExtra("position", 0);
			Intent intent = new Intent();
			intent.putExtra("filepath", uploadFilepath);
			intent.putExtra("position", rightPosition);
			setResult(4, intent);
			PersonalUploadFileActivity.this.finish();
		}
	}	
	
}
