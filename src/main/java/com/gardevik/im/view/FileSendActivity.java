/*
 * Lists the current user's local file folder in seven document categories, each row showing a file
 * count and total size, and passes a file picked on the next screen up through the parent
 * activity. onCreate makes sure the shared EmployeeService exists, then builds the rows with
 * getData, which walks the folder tree with getAllFiles or getAllOtherFiles and adds up sizes with
 * getFileCount. Tapping a row starts FileExListActivity from the parent with request code 2, and
 * onActivityResult forwards the returned path as the parent's result before finishing both
 * activities. A callback with command 1023 logs out and posts message 4 so that mHandler shows a
 * forced-quit dialog.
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
import android.widget.AdapterView;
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

public class FileSendActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/**
	 * One row per category, in the order getData adds them; onItemClick reads the "num" and
	 * "headimg" keys back by list position, so this order must match the adapter's.
	 */
	public List<Map<String, Object>> mDataList;
	public MainBaseAdapter mBaseAdapter;
	/**
	 * Shared through the ActivityManagerUtil registry under "EmployeeService"; onCreate creates
	 * and registers one only when none is stored yet, so other screens reuse the same instance.
	 */
	private EmployeeService mEmployeeService;
	
	protected void onDestroy() {
		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.currentPage = "FileSendActivity";
		ActivityManagerUtil.putObject("FileSendActivity", this);
		setContentView(R.layout.filemanager);
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		ListView file_listView = (ListView) findViewById(R.id.filemanager_listView);
		// The folder is scanned only here, so counts and sizes show what was on disk when the
		// screen was created.
		mDataList = getData();
		// getViewIds supplies the ids of the row's image, title and content views.
		mBaseAdapter = new MainBaseAdapter(this, R.layout.filemanager_list_item, getViewIds(), mDataList);
		file_listView.setAdapter(mBaseAdapter);
		file_listView.setOnItemClickListener(this);
	}
	
	public List<Map<String, Object>> getData() {
		// For example, user id 42 gives the external storage root followed by /GardevikIM/42/file.
		String fileTempString = Environment.getExternalStorageDirectory() + "/GardevikIM/"
				+ Constants.currentUserid + "/file";
		// make sure the user's file directory exists
		File tempF = new File(fileTempString + "/myfile.tmp"); 
		// Only the parent of the dummy file, which is the user's folder, is created here;
		// myfile.tmp itself is never written.
		if (!tempF.getParentFile().exists()) {
			tempF.getParentFile().mkdirs();
		}
		File path = new File(fileTempString);
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		List<File> fileList;
		Map<String, Object> map;
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			// Each block starts with a fresh list because getAllFiles appends its matches to the
			// list it is given.
			fileList = getAllFiles(alist, path, "doc", "docx");
			map.put("headimg", R.drawable.filetype_word);
			map.put("content", getString(R.string.fileword));
			// Three files of 1000, 2000 and 500 bytes give "3", the filenum string, the total
			// string and Util.convertFileSize(3500).
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			// Kept as a String because onItemClick casts it back to String before passing it on.
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			fileList = getAllFiles(alist, path, "xls", "xlsx");
			map.put("headimg", R.drawable.filetype_excel);
			map.put("content", getString(R.string.fileexcel));
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			fileList = getAllFiles(alist, path, "ppt", "pptx");
			map.put("headimg", R.drawable.filetype_ppt);
			map.put("content", getString(R.string.fileppt));
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			// PDF is passed twice because getAllFiles always matches against exactly two
			// extensions.
			fileList = getAllFiles(alist, path, "pdf", "pdf");
			map.put("headimg", R.drawable.filetype_pdf);
			map.put("content", getString(R.string.filepdf));
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			fileList = getAllFiles(alist, path, "rtf", "rtf");
			map.put("headimg", R.drawable.filetype_rtf);
			map.put("content", getString(R.string.filerpt));
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			// Plain text and log files share the text category.
			fileList = getAllFiles(alist, path, "txt", "log");
			map.put("headimg", R.drawable.filetype_txt);
			map.put("content", getString(R.string.textfile));
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		{
			ArrayList<File> alist = new ArrayList<File>();
			map = new LinkedHashMap<String, Object>();
			// Catches every extension not matched by the six blocks above, so getAllOtherFiles'
			// exclusion list must change whenever a category is added.
			fileList = getAllOtherFiles(alist, path);
			map.put("headimg", R.drawable.filetype_other);
			map.put("content", getString(R.string.fileother));
			map.put("sendname", fileList.size() + " " + getString(R.string.filenum) + ", " + getString(R.string.total) + " " + Util.convertFileSize(getFileCount(fileList)));
			map.put("num", fileList.size() + "");
			dataList.add(map);
		}
		return dataList;
	}
	
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.filemanager_list_imageView);
		viewIds.add(R.id.filemanager_list_textView_title);
		viewIds.add(R.id.filemanager_list_textView_content);
		return viewIds;
	}
	
	public void onCallback(Object object, boolean bSuccess, int cmd) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		Message msg = new Message();
		// Only command 1023 is handled; any other command does nothing.
		switch (cmd) {
		case 1023:
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			// Logout, close and auto-login removal run before the dialog is requested, so the main
			// tab is dropped from the registry even if the dialog fails.
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = 4;
			msg.obj = object;
			// The dialog is posted to mHandler rather than shown here, so it runs on the thread
			// that created the handler.
			mHandler.sendMessage(msg);
			break;
		}
	}
	
	private Handler mHandler = new Handler() {   
         public void handleMessage(Message msg) { 
                switch (msg.what) { 
                case 4:
                	String rs = (String) msg.obj;
    				// msg.obj must be a String whose reason, as returned by Util.getReason, is
    				// numeric; anything else makes parseInt throw.
    				int errcode = Integer.parseInt(Util.getReason(rs));
    				DialogUtil.showForceQuitDialog(FileSendActivity.this, errcode);
                	break;
                default : 
                     break; 
                } 
                super.handleMessage(msg); 
         } 
	}; 
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mDataList directly because the adapter was built from this same
		// list.
		String count = (String) mDataList.get(position).get("num");
		// headimg is stored as an Integer resource id, so converting it to text and parsing it
		// back yields the same int.
		int headimg = Integer.parseInt(mDataList.get(position).get("headimg").toString());
		Intent intent = new Intent();
		intent.putExtra("headimg", headimg);
		intent.putExtra("count", count);
		intent.setClass(this, FileExListActivity.class);
		// Requires this activity to run inside a parent; request code 2 matches the case in
		// onActivityResult.
		getParent().startActivityForResult(intent, 2);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen; any other key is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}
	
	private List<File> getAllFiles(ArrayList<File> alist, File path, String type1, String type2) {
		// listFiles returns null when the path is not a readable directory, which quietly ends
		// that branch of the walk.
		File[] files = path.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					getAllFiles(alist, f, type1, type2);
				} else {
					String name = f.getName();
					// The extension is the text after the last dot, lowercased: "a.DOCX" gives
					// "docx", and a name with no dot such as "README" gives the whole name,
					// "readme".
					String prefix = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
					if (prefix.equals(type1) || prefix.equals(type2)) {
						alist.add(f);
					}
				}
			}
		}
		return alist;
	}
	
	/**
	 * Walks the tree like getAllFiles but keeps files whose extension is none of the ten category
	 * extensions.
	 */
	private List<File> getAllOtherFiles(ArrayList<File> alist, File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					getAllOtherFiles(alist, f);
				} else {
					String name = f.getName();
					String prefix = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
					if (!prefix.equals("doc") && !prefix.equals("docx") && !prefix.equals("xls")
					&& !prefix.equals("xlsx") && !prefix.equals("ppt") && !prefix.equals("pptx")
					&& !prefix.equals("txt") && !prefix.equals("pdf") && !prefix.equals("rtf") && !prefix.equals("log")) {
						alist.add(f);
					}
				}
			}
		}
		return alist;
	}
	
	/**
	 * Returns the total size in bytes, not a file count; an empty list gives 0.
	 */
	private long getFileCount(List<File> flist) {
		long count = 0;
		for (File f : flist) {
			count = count + f.length();
		}
		return count;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
    	case 2:
    		// With no returned data, for example when the list screen is cancelled, this screen
    		// stays open.
    		if (data != null) {
    			String filepath = data.getStringExtra("filepath");
        		// The type sent upward is always "fileImg", whichever category the file came from.
        		String filetype = "fileImg";
        		Intent intentRet = new Intent();
     			intentRet.putExtra("filepath", filepath);
     			intentRet.putExtra("filetype", filetype);
     			// The parent gets result code 2 carrying the path, and then both this activity and
     			// the parent finish.
     			getParent().setResult(2, intentRet);
     			finish();
     			getParent().finish();
     			break;
    		}
    		break;
    	}
	}
}
