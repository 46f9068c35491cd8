/*
 * Lists the current user's local files of one document type so one can be picked for upload and
 * sent back to the calling screen. onCreate reads a type icon id and a count from the launching
 * intent. getData then walks the user's file folder through getAllFiles and turns each match into
 * a row map for FolderListBaseAdapter. A tap is checked for login state and size in onItemClick,
 * then showDialog asks for confirmation and returns the path and row position with result code 4.
 * A forced-logout callback is routed through mHandler to show the quit dialog.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.FolderListBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalUploadFileListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {

	/**
	 * Shows the forced-quit dialog on the thread that built the activity; onCallback posts what 4
	 * with the server content, from which Util.getReason yields the integer reason code.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 4:
				String content = (String) msg.obj;
				int reason = Integer.parseInt(Util.getReason(content));
				DialogUtil.showForceQuitDialog(PersonalUploadFileListActivity.this,
						reason);
				break;
			}
		}
	};
	/**
	 * mDataList and mBaseAdapter stay null when the intent's count is "0", because only the else
	 * branch of onCreate builds them.
	 */
	public FolderListBaseAdapter mBaseAdapter;
	public List<Map<String, Object>> mDataList;
	/**
	 * Taken from ActivityManagerUtil under "EmployeeService" when another screen registered one;
	 * used here only for the forced-logout teardown.
	 */
	private EmployeeService mEmployeeService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.currentPage = "PersonalUploadFileListActivity";
		// Registered by name so other screens can look this activity up until onDestroy removes
		// it.
		ActivityManagerUtil.putObject("PersonalUploadFileListActivity", this);
		// Android requires window features to be requested before setContentView;
		// UpdateUI.setTitleBar then fills the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.folderlist);
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.selectUploadFileTitle), null, this, this);

		// headimg is the type icon's drawable id, defaulting to 0; count arrives as a string, and
		// "0" shows the empty layout without scanning storage.
		int headimg = this.getIntent().getIntExtra("headimg", 0);
		String count = this.getIntent().getStringExtra("count");
		ListView file_listView = (ListView) findViewById(R.id.folder_listView);
		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);

		if (count.equals("0")) {
			file_listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			file_listView.setVisibility(View.VISIBLE);
			mDataList = getData(headimg);
			mBaseAdapter = new FolderListBaseAdapter(this,
					R.layout.folder_list_item, getViewIds(), mDataList);
			file_listView.setAdapter(mBaseAdapter);
			file_listView.setOnItemClickListener(this);
		}
	}
	
	/**
	 * Example path: external storage + "/GardevikIM/" + currentUserid + "/file". Each map holds the
	 * file path under "id" and the size as a boxed Long under "filesize".
	 */
	public List<Map<String, Object>> getData(int headimg) {
		String path = Environment.getExternalStorageDirectory()
				+ "/GardevikIM/" + Constants.currentUserid + "/file";
		// myfile.tmp is only used to reach its parent, which is the folder itself, so a first
		// visit creates the folder and lists it empty.
		File myfile = new File(path + "/myfile.tmp");
		if (!myfile.getParentFile().exists()) {
			myfile.getParentFile().mkdirs();
		}
		File myfile1 = new File(path);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		ArrayList<File> list0 = new ArrayList<File>();

		String key1 = null;
		String key2 = null;
		// Maps the icon id to two lowercase extensions; the txt icon matches both txt and log, and
		// single-format types repeat one extension. The other icon uses "*", which getAllFiles
		// treats as "none of the known extensions".
		if (headimg == R.drawable.filetype_word) {
			key1 = "doc";
			key2 = "docx";
		} else if (headimg == R.drawable.filetype_excel) {
			key1 = "xls";
			key2 = "xlsx";
		} 
		if (headimg == R.drawable.filetype_ppt) {
			key1 = "ppt";
			key2 = "pptx";
		} 
		if (headimg == R.drawable.filetype_txt) {
			key1 = "txt";
			key2 = "log";
		} 
		if (headimg == R.drawable.filetype_pdf) {
			key1 = "pdf";
			key2 = "pdf";
		} 
		if (headimg == R.drawable.filetype_rtf) {
			key1 = "rtf";
			key2 = "rtf";
		} 
		if (headimg == R.drawable.filetype_log) {
			key1 = "log";
			key2 = "log";
		} 
		if (headimg == R.drawable.filetype_other) {
			key1 = "*";
			key2 = "*";
		}
		// list0 is filled by the recursive walk and returned as is, so rows follow listFiles order
		// folder by folder.
		List<File> files = getAllFiles(list0, myfile1, key1, key2);
		for (File file : files) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", file.getPath());
			map.put("headimg", Util.getFileIcon(file.getName()));
			map.put("name", file.getName());
			map.put("content", getFileTime(file.lastModified()) + "    "
					+ Util.convertFileSize(file.length()));
			map.put("viewGUID", "");
			// The raw byte count is kept apart from the formatted text so onItemClick can apply
			// the size limit.
			map.put("filesize", file.length());
			list.add(map);
		}
		return list;
	}
	
/**
 * Formats epoch milliseconds in the device's default time zone with a new formatter on each call.
 */
private String getFileTime(long time) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return dateFormat.format(new Date(time));
}
	/**
	 * Handed, in this order, to FolderListBaseAdapter together with folder_list_item in onCreate.
	 */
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

	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		final String name = (String) mDataList.get(position).get("name");
		final long filesize = (Long) mDataList.get(position).get("filesize");
		if (Constants.currentLoginState) {
			// 10485760 bytes is 10 × 1024 × 1024; a 12,000,000-byte file gets the size-limit
			// dialog and never reaches the confirm dialog. Offline users get the network-error
			// dialog instead.
			if(filesize > 10485760L){
				DialogUtil.showAuthorityDialog(this, this.getString(R.string.maxUploadFileSize));
			}else{
				showDialog(name, getString(R.string.noUpload), getString(R.string.upload),position);
			}
		} else {
			DialogUtil.showDialog(this,
					getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
		}
	}

	/**
	 * Confirm dialog on the logout_confirm layout: the message is the file name, button1 only
	 * dismisses, and button2 returns the file.
	 */
	public void showDialog(String message, String button1, String button2,final int position) {
		View progressView = getLayoutInflater().inflate(R.layout.logout_confirm,
				null);
		final Dialog dialog = DialogUtil.showDialog(this, progressView, "");
		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.loginconfirm_msg);
		login_dialogmessage.setText(message);
		Button loginconfirm_cancel = (Button) dialog
				.findViewById(R.id.loginconfirm_cancel);
		loginconfirm_cancel.setText(button1);
		loginconfirm_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button loginconfirm_ok = (Button) dialog
				.findViewById(R.id.loginconfirm_ok);
		loginconfirm_ok.setText(button2);
		loginconfirm_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String filePath = (String) mDataList.get(position).get("id");
				
				Intent intent = new Intent();
				intent.putExtra("filepath", filePath);
				// The caller reads the position under "position".
				intent.putExtra("position", position);
				// Result code 4 carries the path and position back to the activity that started
				// this one for a result; finish delivers it.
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
			// Refreshes the file list screen's adapter if it is still registered, then finishes
			// without setResult, so the caller gets RESULT_CANCELED and no path.
			PersonalFileListActivity personalFileListActivity = (PersonalFileListActivity) ActivityManagerUtil
					.getObject("PersonalFileListActivity");
			if (personalFileListActivity != null)
				personalFileListActivity.personalFileListAdapter
						.notifyDataSetChanged();
			Constants.currentPage = "PersonalUploadFileActivity";
			PersonalUploadFileListActivity.this.finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does the same as the title bar's left button; returning true consumes the key,
			// and other keys fall through with false.
			PersonalFileListActivity personalFileListActivity = (PersonalFileListActivity) ActivityManagerUtil
					.getObject("PersonalFileListActivity");
			if (personalFileListActivity != null)
				personalFileListActivity.personalFileListAdapter
						.notifyDataSetChanged();
			Constants.currentPage = "PersonalUploadFileActivity";
			PersonalUploadFileListActivity.this.finish();

			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		mDataList = null;
		mBaseAdapter = null;
		// Unregistering stops ActivityManagerUtil lookups from returning this finished activity.
		ActivityManagerUtil.remove("PersonalUploadFileListActivity");
		super.onDestroy();
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
		case 1023:// 被强制下线
			// Ends the session and drops MainTabActivity from the registry before posting what 4
			// to mHandler; other callids do nothing.
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(PersonalUploadFileListActivity.this);
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = 4;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		}

	}
	/**
	 * Depth-first walk that appends matches to the given list and returns that same list; when
	 * listFiles gives null (not a readable directory) the list is unchanged.
	 */
	private List<File> getAllFiles(ArrayList<File> list, File root,String key1,String key2) {
        File[] files = root.listFiles();
        String fileName;
        String end;
        if (files != null) {
	        for (File f : files) {
	            if (f.isDirectory()) {
	                getAllFiles(list, f,key1,key2);
	            } else {
	            	fileName = f.getName();
	            	// Suffix after the last dot, lowercased: "Report.DOCX" gives "docx"; with no
	            	// dot lastIndexOf is -1, so "README" becomes "readme".
	            	end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
	            	if(!key1.equals("*") && !key2.equals("*")){
	            		if(end.equals(key1) || end.equals(key2)){
	            			list.add(f);
	            		}
	            	}else{
	            		// With "*", only files whose suffix is none of the ten known extensions
	            		// are kept, so this category never repeats a file the typed categories
	            		// show.
	            		if(!end.equals("doc") 
	            				&& !end.equals("docx")
	            				&& !end.equals("xls")
	            				&& !end.equals("xlsx")
	            				&& !end.equals("ppt") 
	            				&& !end.equals("pptx")
	            				&& !end.equals("txt")
	            				&& !end.equals("pdf")
	            				&& !end.equals("rtf")
	            				&& !end.equals("log")){
	            			list.add(f);
	            		}
	            	}
	            }
	        }
	        return list;
        }
        return list;
    }
}
