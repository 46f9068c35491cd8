/*
 * Shows one level of a personal folder tree from a folder XML string passed in the Intent, and
 * lets the user download listed files, upload local files and walk back up the tree. On creation
 * the list first holds the direct subfolders of the current id found in that XML; then
 * PersonalFileListAsyncTask fetches the category package list over the network, caches it in
 * SharedPreferences and in the static upMap, and appends its root folders and files. Download and
 * upload services report through broadcasts, which the two receivers turn into Messages for
 * mHandler (per-row download buttons) and upHandler (the upload dialog's progress bar). The static
 * categoryID, returnID, upMap and upDataList carry the navigation position, cached listings and
 * uploaded rows across instances of this screen, and back navigation rebuilds the list from them
 * instead of reopening the activity.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.service.UploadService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener for the title bar, OnItemClickListener for list rows and
 * ThreadCallback for the forced-logout callback from the service layer.
 */
public class PersonalFileListActivity extends Activity implements OnClickListener, OnItemClickListener,ThreadCallback{

	/**列表*/
	public ListView listView;
	/**列表项控件*/
	public ViewHolder holder;
	/**员工接口服务*/
	private EmployeeService mEmployeeService;
	/**列表数据*/
	public List<Map<String, Object>> mDataList;
	/**通讯接口服务*/
	private TalkService mTalkService;
	/**文件夹列表结果*/
	public String result;
	/**下载进度广播*/
	public ProgressPersonalFileList mProgressPersonalFile;
	/**
	 * These three arrays are indexed by list position: the button whose download is running and
	 * the total and received byte counts reported by the download broadcasts; ensureCapacity grows
	 * all three together so they stay the same length.
	 */
	private Button[] mDownloadButtons = new Button[100];
	private int[] fileSizes = new int[100];
	private int[] downloadedSizes = new int[100];

	/** 数组按列表位置取下标，位置超出时加长 */
	private void ensureCapacity(int position) {
		// Grows only when position is past the end, to the larger of position + 1 and double the
		// length: with length 100, position 150 gives 200 and position 250 gives 251.
		if (position >= mDownloadButtons.length) {
			int size = Math.max(position + 1, mDownloadButtons.length * 2);
			mDownloadButtons = Arrays.copyOf(mDownloadButtons, size);
			fileSizes = Arrays.copyOf(fileSizes, size);
			downloadedSizes = Arrays.copyOf(downloadedSizes, size);
		}
	}
	
	/**
	 * Assigned only in PersonalFileListAsyncTask.onPostExecute, so code that calls
	 * notifyDataSetChanged on it relies on that task having finished.
	 */
	public PersonalFileListAdapter personalFileListAdapter;
	public ProgressPersnalUploadFileList progressUploadFile;
	public ProgressBar mProgress;
	public Dialog uploadFileDialog;
	/**
	 * Static so rows added by finished uploads survive the finish-and-restart used to enter a
	 * subfolder; each row carries a "parentID" that getReturnData and removeData filter on.
	 */
	public static List<Map<String, Object>> upDataList;
	/**
	 * Caches the category XML fetched by the async task, keyed by category id, so back navigation
	 * can rebuild a parent's file rows without a new request.
	 */
	public static Map<String, String> upMap = new HashMap<String,String>();
	/**
	 * categoryID is the folder now shown and returnID its parent according to the folder XML; both
	 * are static and are overwritten by each new instance's onCreate.
	 */
	public static String categoryID,returnID;
	/**
	 * Position of the last row whose download was started here; the Home-key receiver uses it to
	 * reset that row's button.
	 */
	public int mPosition;
	private String id;
	/**本地存储*/
	private SharedPreferences mSharedPreferences;
	/**是否处理上传广播*/
	private volatile boolean isRun = true;
	/**
	 * The footer's text view, which also acts as the footer's "upload local file" button.
	 */
	private TextView mRefreshButton;
	/**
	 * Handles download Messages on the main thread: arg2 is the row position and what is 0 start,
	 * 1 progress, 2 done, 3 failure, or 4 forced logout.
	 */
	public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	int p = msg.arg2;
        	// The received count is cleared first for every message; a progress message then sets
        	// it again from arg1.
        	downloadedSizes[p] = 0;
        	super.handleMessage(msg);
            switch (msg.what) {
            case 0:
            	// 在开始下载后，获取文件大小
            		fileSizes[p] = 0;
            		fileSizes[p] = msg.arg1;
                break;
            case 1:
            	// 显示正在下载的进度
            		if(mDownloadButtons[p] != null){
            			downloadedSizes[p]= msg.arg1;
            			// Percentage is received over total times 100, truncated by intValue: 1024
            			// of 4096 bytes gives 25.0 and the button shows "25%"; only an exact full
            			// count gives 100 and switches the button to its downloaded state.
            			Double double1 = (downloadedSizes[p] * 1.0) / fileSizes[p] * 100;
            			int mProgress = double1.intValue();
            			if(mProgress == 100){
            				mDownloadButtons[p].setEnabled(false);
            				mDownloadButtons[p].setVisibility(View.VISIBLE);
            				mDownloadButtons[p].setText(getString(R.string.downloaded));
            			}else{
            				mDownloadButtons[p].setText(mProgress+"%");
            			}
            		}
                break;
            case 2:
            	if(mDownloadButtons[p] != null){
            		mDownloadButtons[p].setVisibility(View.VISIBLE);
    			}
    			if(mDownloadButtons[p] != null){
    				mDownloadButtons[p].setEnabled(false);
    				mDownloadButtons[p].setText(getString(R.string.downloaded));
    			}
                break;
            case 3:
            	if(mDownloadButtons[p] != null){
            		mDownloadButtons[p].setEnabled(true);
            		mDownloadButtons[p].setText(getString(R.string.downloadfile));
            		DialogUtil.showAuthorityDialog(PersonalFileListActivity.this, getString(R.string.downloadfail));
            	}
            	break;
            case 4: {
    			// 强制退出登录
    			String username = (String) msg.obj;
    			// The Message object holds the username put there by onCallback; Util.getReason
    			// returns text that is parsed as an int code for the force-quit dialog, so a
    			// non-numeric reason throws NumberFormatException.
    			String reason = Util.getReason(username);
    			int r = Integer.parseInt(reason);
    			DialogUtil.showForceQuitDialog(PersonalFileListActivity.this, r);
    			break;
    		  }
    			default:
    				break;
            }
        }
    };
    
    /**
     * Handles upload Messages: what 0 sets the progress bar's maximum to the total size, 1 moves
     * it to the bytes sent, 2 and 3 close the upload dialog and toast success or failure;
     * mProgress exists only after showUploadFileDialog has run.
     */
    private Handler upHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int p = msg.arg2;
			switch (msg.what) {
			case 0:
				// 在开始上传后，获取文件大小
				if (mProgress != null) {
					mProgress.setProgress(0);
					mProgress.setMax(msg.arg1);
				}
				break;
			case 1:
				// 显示正在上传的进度
				if (mProgress != null)
					mProgress.setProgress(msg.arg1);

				break;
			case 2:
				if(uploadFileDialog != null)
					uploadFileDialog.dismiss();
				
				DialogUtil.showToast(PersonalFileListActivity.this, getString(R.string.uploadFileSuccess));
				break;
			case 3:
				if(uploadFileDialog != null)
					uploadFileDialog.dismiss();
				
				DialogUtil.showToast(PersonalFileListActivity.this, getString(R.string.uploadFileFail));
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 自定义标题
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Records this screen as current in the shared Constants and registers this instance under
		// its class name; the async task's constructor looks the instance up there, so this must
		// happen before it is created below.
		Constants.currentPage = "PersonalFileListActivity";
		ActivityManagerUtil.putObject("PersonalFileListActivity", this);
		
		setContentView(R.layout.folderlist);
		
		//监听Home键，停止下载和上传
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// A receiver registered here is unregistered in onDestroy; the Home key is reported as
		// ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey".
		registerReceiver(homePressReceiver, homeFilter);
		
		String name = getIntent().getStringExtra("name");
		// The "name" extra is required; null throws here. Names over six characters are cut to
		// five plus "...", so "Quarterly" becomes "Quart...".
		if (name.length() > 6) {
			name = name.substring(0, 5) + "...";
		}
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button),
				name, null, this, this);
		
		// Service objects are shared through ActivityManagerUtil: an existing instance is reused,
		// otherwise one is created and registered for later screens.
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		
		registerPersonalBroadcast();
		registerBroadcastReceiver();
		
		//数据集合初始化
		mDataList = new ArrayList<Map<String,Object>>();
		id = getIntent().getStringExtra("id");
		// The field result must be set before getReturnID, which parses the field rather than a
		// parameter.
		result = getIntent().getStringExtra("result");
		
		categoryID = id;
		returnID = getReturnID(id);
		
		// Shows the subfolders of this id found in the passed XML at once; the async task appends
		// the network rows after them.
		mDataList.addAll(getData(result,id));
		
		listView = (ListView) findViewById(R.id.folder_listView);
		// The footer is added before the adapter is set: onPostExecute runs on the main thread and
		// so cannot set the adapter until onCreate has returned, and older ListView versions
		// accept footers only before setAdapter.
		new PersonalFileListAsyncTask(PersonalFileListActivity.this, id).execute("");
		buildFooterView();
		listView.addFooterView(mFooterView);
		listView.setOnItemClickListener(this);
	}
	
	
	/**注册个人文件夹下载广播*/
	public void registerPersonalBroadcast(){
		// The four actions end in Start3, Progress3, Done3 and failure3, and
		// ProgressPersonalFileList matches on exactly these strings.
		mProgressPersonalFile = new ProgressPersonalFileList();
		IntentFilter progressPersonalFileFilter = new IntentFilter();
		progressPersonalFileFilter.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Start3");
		progressPersonalFileFilter.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Progress3");
		progressPersonalFileFilter.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Done3");
		progressPersonalFileFilter.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.failure3");
		registerReceiver(mProgressPersonalFile, progressPersonalFileFilter);
	}
	
	
	/**注册广播---上传文件广播*/
	public void registerBroadcastReceiver(){
		// Despite the Download names, these actions report upload progress and are handled by
		// ProgressPersnalUploadFileList.
		progressUploadFile = new ProgressPersnalUploadFileList();
		IntentFilter progressUploadFileFilter = new IntentFilter();
		progressUploadFileFilter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Start");
		progressUploadFileFilter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Progress");
		progressUploadFileFilter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Done");
		progressUploadFileFilter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.failure");
		registerReceiver(progressUploadFile, progressUploadFileFilter);
	}
	
	/**
	 * 存储文件信息
	 * @param id
	 * @param result
	 * @return void
	 */
	private void saveState(String id,String result){
		// Stores the raw folder XML under the folder id in the private "im" preferences; commit
		// writes synchronously, and the method is called from the async task's background thread.
		if(mSharedPreferences == null){
			mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
		}
		Editor editor = mSharedPreferences.edit();
		editor.putString(id, result);
		editor.commit();
	}
	
	/**
	 * 获得文件信息
	 * @param id
	 * @return
	 * @return String
	 */
	private String getState(String id){
		if(mSharedPreferences == null){
			mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
		}
		// Returns "" when nothing has been stored for this id.
		String result = mSharedPreferences.getString(id, "");
		return result;
	}
	
	/**
	 * 第一次文件（文件夹）列表显示数据
	 * @return
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String, Object>> getData(String resul,String str) {
		// Parses resul and keeps every node that has id, parentID and name and whose parentID
		// equals str, as a custom-folder row with empty content and download info. Nodes missing
		// any of the three are skipped; a parse exception is printed and the rows gathered so far
		// are returned.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		SaxParse parse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
		try {
			parse.parse(resul, myDefaultHandler);
			List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
			for (Map<String, String> m : mapList) {
				map = new HashMap<String, Object>();
				if (m.get("id") == null || m.get("parentID") == null
						|| m.get("name") == null) {
					continue;
				}
				String id = m.get("id").toString();
				String parentID = m.get("parentID").toString();
				String name = m.get("name").toString();
				
				if (parentID.equals(str)) {
					map.put("id", id);
					map.put("headimg", R.drawable.folder_custom);
					map.put("name", name);
					map.put("content", "");
					map.put("downloadinfo", "");
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 返回时文件（文件夹）列表显示数据
	 * @return
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String, Object>> getReturnData(String id) {
		// Same filtering as getData, but on the field result and with the parent given by id;
		// afterwards adds the upDataList rows whose parentID equals id, so files uploaded into
		// that folder reappear when navigating back to it.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		SaxParse parse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
		try {
			parse.parse(result, myDefaultHandler);
			List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
			for (Map<String, String> m : mapList) {
				map = new HashMap<String, Object>();
				if (m.get("id") == null || m.get("parentID") == null
						|| m.get("name") == null) {
					continue;
				}
				String id1 = m.get("id").toString();
				String parentID = m.get("parentID").toString();
				String name = m.get("name").toString();
				
				if (parentID.equals(id)) {
					map.put("id", id1);
					map.put("headimg", R.drawable.folder_custom);
					map.put("name", name);
					map.put("content", "");
					map.put("downloadinfo", "");
					list.add(map);
				}
			}
			
			if(upDataList != null){
				for(Map<String,Object> m : upDataList){
					Map<String,Object> map1 = new HashMap<String, Object>();
					String id1 = m.get("id").toString();
					String headimg = m.get("headimg").toString();
					String name = m.get("name").toString();
					String content = m.get("content").toString();
					String downloadinfo = m.get("downloadinfo").toString();
					String parentID = m.get("parentID").toString();
					if (parentID.equals(id)) {
						map1.put("id", id1);
						// headimg was stored as an Integer drawable id; it goes through toString
						// and is parsed back so the adapter can cast it to Integer.
						map1.put("headimg", Integer.parseInt(headimg));
						map1.put("name", name);
						map1.put("content", content);
						map1.put("downloadinfo", downloadinfo);
						list.add(map1);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 删除数据
	 * @param id
	 * @return void
	 */
	public void removeData(String id){
		if(upDataList != null){
			// Walks backwards so removing an element does not shift the indices still to be
			// visited.
			for(int i = upDataList.size() - 1;i >= 0;i--){
				String id1 = upDataList.get(i).get("parentID").toString();
				if(id1.equals(id)){
					upDataList.remove(i);
				}
			}
		}
	}
	
	/**
	 * 返回时文件夹下的文件（文件夹）列表数据
	 * @param result
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String, Object>> getReturnFileData(String result) {
		// Builds the rows shown for a folder from its category XML: folders whose parentID is
		// "root" and files whose folderID is "root". Output matches
		// PersonalFileListAsyncTask.getData.
		String uploadtime = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		SaxParse parse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
		try {
			parse.parse(result, myDefaultHandler);
			List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
			for (Map<String, String> m : mapList) {
				map = new HashMap<String, Object>();
				if(m.get("uploadTime") != null){
					// uploadTime is taken from the most recent node that carried it and is reused
					// for every later file row until another node replaces it.
					uploadtime = m.get("uploadTime").toString();
				}
				if (m.get("id") == null || m.get("parentID") == null
						|| m.get("name") == null
						|| m.get("subFoldersCount") == null
						|| m.get("totalSize") == null
						|| m.get("subFilesCount") == null) {
				} else {
					String id = m.get("id").toString();
					String parentID = m.get("parentID").toString();
					String name = m.get("name").toString();
					String totalSize = m.get("totalSize").toString();
					String subFilesCount = m.get("subFilesCount").toString();

					if (parentID.equals("root")) {
						map.put("id", id);
						map.put("headimg", R.drawable.folder);
						map.put("name", name);
						// Folder content reads as the file count, the filenum string, four spaces
						// and the converted total size.
						map.put("content", subFilesCount + getString(R.string.filenum) + "    "
								+ Util.convertFileSize(Long.parseLong(totalSize)));
						map.put("downloadinfo", "");
						list.add(map);
					}
				}
				if (m.get("fileID") == null || m.get("name") == null
						|| m.get("fileSize") == null
						|| m.get("viewGUID") == null
						|| m.get("editGUID") == null
						|| m.get("folderID") == null
						|| m.get("packageID") == null) {

				} else {
					String fileID = m.get("fileID").toString();
					String name1 = m.get("name").toString();
					String fileSize = m.get("fileSize").toString();
					String viewGUID = m.get("viewGUID").toString();
					String editGUID = m.get("editGUID").toString();
					String folderID = m.get("folderID").toString();
					String packageID = m.get("packageID").toString();

					if (folderID.equals("root")) {
						map.put("id", "0");
						map.put("headimg", Util.getFileIcon(name1));
						map.put("name", name1);
						map.put("content",
								Util.getPersonalFileTime(uploadtime) + "    "
										+ Util.convertFileSize(Long
												.parseLong(fileSize)));
						// Seven colon-separated fields,
						// fileID:name:viewGUID:editGUID:fileSize:packageID:folderID; the adapter's
						// download button and onItemClick split this string by position, so the
						// order must not change.
						map.put("downloadinfo", fileID + ":" + name1 + ":"
								+ viewGUID + ":" + editGUID + ":" + fileSize
								+ ":" + packageID + ":" + folderID);
						list.add(map);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 获得父级文件夹
	 * @param reID
	 * @return
	 * @return String
	 */
	public String getCategoryID(String reID) {
		// Returns reID: the only assignment copies a node id that already equals reID, so after
		// the parse the value passed in comes back.
		SaxParse parse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
		try {
			parse.parse(result, myDefaultHandler);
			List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
			for (Map<String, String> m : mapList) {
				if (m.get("id") == null || m.get("parentID") == null
						|| m.get("name") == null) {
					continue;
				}
				String id = m.get("id").toString();
				String parentID = m.get("parentID").toString();
				if (id.equals(reID)) {
					reID = id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reID;
	}
	
	/**
	 * 获得返回当前文件夹的ID
	 * @param id
	 * @return
	 * @return String
	 */
	public String getReturnID(String id) {
		// Replaces id with a node's parentID whenever the node's id equals the current value, and
		// keeps scanning with the new value, so the result depends on node order: with C (parent
		// B) listed before B (parent A), "C" yields "A", but with B listed first it yields "B".
		// With no match the input is returned.
		SaxParse parse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
		try {
			parse.parse(result, myDefaultHandler);
			List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
			for (Map<String, String> m : mapList) {
				if (m.get("id") == null || m.get("parentID") == null
						|| m.get("name") == null) {
					continue;
				}
				String id1 = m.get("id").toString();
				String parentID = m.get("parentID").toString();
				
				if (id1.equals(id)) {
					id = parentID;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * 获得返回当前文件夹的name
	 * @param id
	 * @return
	 * @return String
	 */
	public String getReturnName(String id) {
		// Returns the name of the last node whose id equals id, or null when none matches; both
		// callers call length() on the result.
		SaxParse parse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
		String name1 = null;
		try {
			parse.parse(result, myDefaultHandler);
			List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
			for (Map<String, String> m : mapList) {
				if (m.get("id") == null || m.get("parentID") == null
						|| m.get("name") == null) {
					continue;
				}
				String id1 = m.get("id").toString();
				String name = m.get("name").toString();
				
				if (id1.equals(id)) {
					name1 = name;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name1;
	}

	/**
	 * listview的点击事件侦听对象
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// Reads the row straight from mDataList by position, since the adapter's getItem returns
		// null. Rows are told apart by id and icon: a non-"0" id with folder_custom is a
		// subfolder, with folder a package folder, and id "0" is a file.
		String mFolderID = (String)mDataList.get(position).get("id");
		String mName = (String)mDataList.get(position).get("name");
		int mHeadImg = (Integer)mDataList.get(position).get("headimg");
		String downloadInfo = (String)mDataList.get(position).get("downloadinfo");
			if(!mFolderID.equals("0") && mHeadImg == R.drawable.folder_custom){
				// Entering a folder stops any running download and, when a button was recorded for
				// this row, puts it back to its downloadable state.
				DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
				if(downService != null){
					downService.onDestroys();
					ensureCapacity(position);
					if(mDownloadButtons[position] != null){
						mDownloadButtons[position].setEnabled(true);
						mDownloadButtons[position].setVisibility(View.VISIBLE);
						mDownloadButtons[position].setText(getString(R.string.downloadfile));
					}
				}
				// Drops uploaded rows recorded under the folder being entered, then finishes and
				// starts a new instance for it with the same folder XML; that instance's onCreate
				// overwrites the static categoryID and returnID.
				removeData(mFolderID);
				this.finish();
				final Intent intent = new Intent(PersonalFileListActivity.this,	
						PersonalFileListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", mFolderID);
				intent.putExtra("name", mName);
				intent.putExtra("result", result);
				startActivity(intent);
			}else if(!mFolderID.equals("0") && mHeadImg == R.drawable.folder){
				DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
				if(downService != null){
					downService.onDestroys();
					ensureCapacity(position);
					if(mDownloadButtons[position] != null){
						mDownloadButtons[position].setEnabled(true);
						mDownloadButtons[position].setVisibility(View.VISIBLE);
						mDownloadButtons[position].setText(getString(R.string.downloadfile));
					}
				}
				personalFileListAdapter.notifyDataSetChanged();
				Intent intent = new Intent(
						PersonalFileListActivity.this,
						PersonalTrueFileListActivity.class);
				intent.putExtra("id", mFolderID);
				intent.putExtra("name", mName);
				// Passes the category XML cached in SharedPreferences for the current folder, or
				// "" if the async task has not stored one.
				intent.putExtra("result", getState(categoryID));
				startActivity(intent);
			}else if (!downloadInfo.equals("")) {
				// The first download-info field is the numeric file id; only state 1 opens the
				// stored local path, any other state leaves the click without effect.
				int states = mTalkService
						.getFileStateByFileID(Integer
								.parseInt(downloadInfo.split(":")[0]));

				if (states == 1) {
					String filepath = mTalkService
							.getFilePathByFileID(Integer
									.parseInt(downloadInfo.split(":")[0]));
					Util.openFile(PersonalFileListActivity.this, new File(filepath));
				}
			}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// At the top level, meaning the parent is "root" or the current folder's parent is
			// "root", the static caches are cleared and the screen closes; otherwise the list is
			// rebuilt in place for the parent folder.
			if(returnID.equals("root") || getReturnID(categoryID).equals("root")){
				upMap.clear();
				if(upDataList != null)
					upDataList.clear();
				Constants.currentPage = "PersonalFilePackageActivity";
				this.finish();
			}else {
				DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
				if(downService != null)
					downService.onDestroys();
				UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
				if(upService != null)
					upService.onDestroys();
				mDataList.clear();
				// Parent rows are its subfolders from the folder XML plus cached uploads, followed
				// by its root folders and files from the category XML cached in upMap.
				String mResult = upMap.get(returnID);
				mDataList.addAll(getReturnData(returnID));
				mDataList.addAll(getReturnFileData(mResult));
				// The order of these steps matters: the name is read before returnID moves up a
				// level, and removeData uses the old id before id is set to the new current
				// folder.
				String name = getReturnName(returnID);
				categoryID = getCategoryID(returnID);
				returnID = getReturnID(returnID);
				removeData(id);
				id = categoryID;
				if (name.length() > 6) {
					name = name.substring(0, 5) + "...";
				}
				new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button),
						name, null, this, this);
				personalFileListAdapter.mDataList = mDataList;
				listView.setAdapter(personalFileListAdapter);
				personalFileListAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * 键盘按下事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats the left-button navigation for the Back key and always consumes it, so the
		// platform never closes the screen by itself; other keys return false without reaching
		// super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(returnID.equals("root") || getReturnID(categoryID).equals("root")){
				upMap.clear();
				if(upDataList != null)
					upDataList.clear();
				Constants.currentPage = "PersonalFilePackageActivity";
				this.finish();
			}else{
				DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
				if(downService != null)
					downService.onDestroys();
				UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
				if(upService != null)
					upService.onDestroys();
				mDataList.clear();
				String mResult = upMap.get(returnID);
				mDataList.addAll(getReturnData(returnID));
				mDataList.addAll(getReturnFileData(mResult));
				String name = getReturnName(returnID);
				categoryID = getCategoryID(returnID);
				returnID = getReturnID(returnID);
				removeData(id);
				id = categoryID;
				if (name.length() > 6) {
					name = name.substring(0, 5) + "...";
				}
				new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button),
						name, null, this, this);
				personalFileListAdapter.mDataList = mDataList;
				listView.setAdapter(personalFileListAdapter);
				personalFileListAdapter.notifyDataSetChanged();
			}
			return true;
		}
		return false;
	}

	/**
	 * 接口回调函数
	 */
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// Only callid 1023, a forced logout, is handled: network requests stop, the session and
		// auto-login are cleared, upload broadcasts are ignored from then on and both services are
		// stopped before the dialog is shown.
		MainTabActivity tab = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
		// 强制下线
		case 1023: {
			tab.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			isRun = false;
			DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
			if(downService != null)
				downService.onDestroys();
			UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
			// The upload service is stopped only while the upload dialog exists, so both are
			// closed together.
			if(upService != null && uploadFileDialog != null){
				upService.onDestroys();
				uploadFileDialog.dismiss();
			}
			ActivityManagerUtil.remove("MainTabActivity");

			// The dialog is shown through mHandler so it runs on the main thread whatever thread
			// delivered the callback.
			msg.what = 4;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		}

		}
	}

	/**
	 * Builds a one-row list for a newly uploaded file in the same shape as server file rows, with
	 * today's date in content and an extra "parentID" set to the current folder id so
	 * getReturnData and removeData can find it.
	 */
	public List<Map<String, Object>> insertData(String fileName,
			int fileSize, String fileID, String viewGUID, String editGUID,
			String packageID, String folderID) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", "0");
		map.put("headimg", Util.getFileIcon(fileName));
		map.put("name", fileName);
		map.put("content", Util.getDateString(new Date())
				+ "    " + Util.convertFileSize(fileSize));
		map.put("downloadinfo", fileID + ":" + fileName + ":" + viewGUID + ":" + editGUID + ":" + fileSize + ":" + packageID + ":" + folderID);
		map.put("parentID", id);
		list.add(map);
		return list;
	}

	// 获取状态监听广播
	class ProgressPersonalFileList extends BroadcastReceiver{

		/**
		 * Turns each download broadcast into a Message for mHandler; "position" defaults to 0 when
		 * the extra is missing, which targets the first row.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if (intent.getAction().equals("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Start3")) {
				msg.what = 0;
				msg.arg1 = intent.getIntExtra("totalsize", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Progress3")) {
				msg.what = 1;
				msg.arg1 = intent.getIntExtra("size", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Done3")) {
				msg.what = 2;
				int fileID = intent.getIntExtra("fileID", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				String viewguid = intent.getStringExtra("viewGuid");
				String packid = intent.getStringExtra("packageID");
				String folderID = intent.getStringExtra("folderID");
				Util.SendPackageOperateRecord(context, viewguid, packid, folderID,
						String.valueOf(fileID),
						String.valueOf(Constants.currentOrgid),
						Constants.currentUserid,
						Constants.currentUsercode,
						Constants.currentUsername,
						"3", "3");
				// The file is marked as state 1 in TalkService before the Message is sent, so
				// later binds of the row find the stored state and show it as downloaded.
				mTalkService.updataFileStateByFileId(fileID, 1);
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.failure3")) {
				msg.what = 3;
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * One instance per inflated row, stored as the row's tag so recycled rows reuse their child
	 * lookups.
	 */
	public final class ViewHolder {
		public TextView id;
		public ImageView heading;
		/**文件名字*/
		public TextView name;
		/**文件大小*/
		public TextView content; 
		/**文件编号*/
		public TextView downloadinfo; 
		public Button downloadfile;
	}
	
	/**
	 * Wraps the activity's mDataList by reference, so rows the activity adds appear after
	 * notifyDataSetChanged without a new adapter.
	 */
	public class PersonalFileListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public int downloadedSize = 0;
		public int fileSize = 0;
		
		public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();

		public PersonalFileListAdapter(Context context,List<Map<String,Object>> dataList) {
			mInflater = LayoutInflater.from(context);
			mDataList = dataList;
		}

		public int getCount() {
			return mDataList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int index) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled: a new row is inflated only when convertView is null, and each
			// bind overwrites every text, icon and click listener, so no earlier row's state
			// carries over.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.folder_list_item, null);
				holder = new ViewHolder();
				holder.id = (TextView) convertView.findViewById(R.id.drawer_list_id);
				holder.heading = (ImageView) convertView.findViewById(R.id.drawer_list_headimg);
				holder.name = (TextView) convertView.findViewById(R.id.drawer_list_textView_name);
				holder.content = (TextView) convertView.findViewById(R.id.drawer_list_textView_sign);
				holder.downloadinfo = (TextView) convertView.findViewById(R.id.drawer_list_info);
				holder.downloadfile = (Button) convertView.findViewById(R.id.downloadfile);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 将返回的文件信息填写到显示列表里
			holder.id.setText(mDataList.get(position).get("id").toString());
			holder.heading.setBackgroundResource((Integer) mDataList.get(position).get("headimg"));
			holder.name.setText(mDataList.get(position).get("name").toString());
			holder.content.setText(mDataList.get(position).get("content").toString());
			holder.downloadinfo.setText(mDataList.get(position).get("downloadinfo").toString());

			final String info = holder.downloadinfo.getText().toString();
			String id = mDataList.get(position).get("id").toString();
			final int position1 = position;
			int headImage = (Integer)mDataList.get(position1).get("headimg");
			// Subfolders show only a centred name, package folders their counts and size without a
			// button, and file rows a button whose state comes from TalkService's record for the
			// file id.
			if(!id.equals("0") && headImage == R.drawable.folder_custom){
				holder.content.setVisibility(View.GONE);
				holder.name.setGravity(Gravity.CENTER);
				holder.downloadfile.setVisibility(View.GONE);
			}else if(!id.equals("0") && headImage == R.drawable.folder){
				holder.content.setVisibility(View.VISIBLE);
				holder.downloadfile.setVisibility(View.GONE);
			}else{
				int state = mTalkService.getFileStateByFileID(Integer
						.parseInt(info.split(":")[0]));
				String filepath = mTalkService
						.getFilePathByFileID(Integer
								.parseInt(info.split(":")[0]));
				
				if (state == 0) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(getString(R.string.downloadfile));
				} else if (state == 1 && !new File(filepath).exists()) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(getString(R.string.downloadfile));
				} else if(state == 1 && new File(filepath).exists()){
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(false);
					holder.downloadfile.setText(getString(R.string.downloaded));
				}else if(state == 2) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(R.string.downloadfail);
				}  
			}
			
			// The listener is replaced on every bind so it captures this row's download info and
			// position rather than those of a recycled row.
			holder.downloadfile.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									//仅在没有下载服务运行时开始下载
									if(!Util.isServiceRunning(PersonalFileListActivity.this)){
										String[] strs = info.split(":");
										String filesID = strs[0];
										String filesName = strs[1];
										String viewGUID = strs[2];
										String editGUID = strs[3];
										String fileSizes = strs[4];
										String packageID = strs[5];
										String folderID = strs[6];
										// Only files under 10485760 bytes (10 × 1024 × 1024) are
										// downloaded; larger ones get the size-limit dialog.
										if (Long.parseLong(fileSizes) < 10485760) {
											mPosition = position1;
											ensureCapacity(position1);
											// The pressed button is stored at this row's position
											// so the download broadcasts can update it.
											mDownloadButtons[position1] = (Button) v;
											mDownloadButtons[position1].setEnabled(false);
											mDownloadButtons[position1].setText(getString(R.string.downloading));
											String folder = Util.getTimeFolder();
											String path = Environment.getExternalStorageDirectory()
													+ "/GardevikIM/" + Constants.currentUserid
													+ "/file/" + folder + "/";

											// getName keeps only the last path component of the
											// server name; the file goes under external storage,
											// then GardevikIM, the user id, file and a time-based
											// folder.
											String localName = new File(filesName).getName();
											File f = new File(path + localName);
											if (!f.getParentFile().exists()) {
												f.getParentFile().mkdirs();
											}
											// The file is recorded in TalkService with its target
											// path before the service starts, since the adapter
											// and onItemClick later read the state and path from
											// there.
											mTalkService.saveFileList(Integer.parseInt(filesID),
													viewGUID, editGUID, filesName,
													Integer.parseInt(fileSizes), packageID,
													path + localName);

											Intent intent = new Intent(PersonalFileListActivity.this,
													DownloadService.class);
											intent.putExtra("FileID", Integer.parseInt(filesID));
											intent.putExtra("ViewGuid", viewGUID);
											intent.putExtra("EditGuid", editGUID);
											intent.putExtra("Del", 1);
											intent.putExtra("filepath", path + localName);
											intent.putExtra("position", position1);
											// The position extra is what the download broadcasts
											// send back as arg2 to find this row's button.
											intent.putExtra("type", "file3");
											intent.putExtra("packageID", packageID);
											intent.putExtra("folderID", folderID);
											startService(intent);
										} else {
											DialogUtil.showAuthorityDialog(PersonalFileListActivity.this, getString(R.string.maxDownloadFileSize));
										}
									}else {
										DialogUtil.showToast(PersonalFileListActivity.this, getString(R.string.downloadForWait));
									}
								}
		
					});
			
			return convertView;
		}
	}
	
	/**
	 * 返回的异步方法
	 */
	class PersonalFileListAsyncTask extends AsyncTask<String,Void ,String>{
		
		/**
		 * The constructor takes this screen's instance from ActivityManagerUtil, so onCreate must
		 * have registered it first; all three references are cleared once onPostExecute has run.
		 */
		private Activity mActivity;
		private String categoryID;
		private PersonalFileListActivity flActivity;
		public PersonalFileListAsyncTask(Activity activity,String id) {
			mActivity = activity;
			categoryID = id;
			flActivity = (PersonalFileListActivity)ActivityManagerUtil.getObject("PersonalFileListActivity");
		}

		@Override
		protected String doInBackground(String... str) {
			// Runs off the main thread; a non-empty response is also stored in SharedPreferences
			// under the category id for the package-folder screen.
			String result = Util.GetCategoryPackageList(mActivity, categoryID);
			if (result != null && !result.equals("")) {
				saveState(categoryID, result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {  
			ProgressUtil.dismissProgressDialog(); 
			// The response, even a null one, becomes the cached listing for this category that
			// back navigation reads from upMap.
			if(upMap.containsKey(categoryID)){
				upMap.remove(categoryID);
			}
			upMap.put(categoryID, result);
			// Appends the root folders and files after the subfolder rows onCreate already put in
			// the list, then creates the adapter over the same list.
			flActivity.mDataList.addAll(getData(result));
			flActivity.personalFileListAdapter = new PersonalFileListAdapter(mActivity,flActivity.mDataList);
			flActivity.listView.setAdapter(flActivity.personalFileListAdapter);
			mActivity = null;
			flActivity = null;
			categoryID = null;
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			ProgressUtil.showProgressDialog(mActivity, mActivity.getString(R.string.group_dialog_wait));
			super.onPreExecute();
		}

		/**
		 * Same parsing and row format as getReturnFileData, kept inside the task so onPostExecute
		 * can call it on the response.
		 */
		public List<Map<String, Object>> getData(String xml) {
			String uploadtime = null;
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			SaxParse parse = SaxParse.newInstance();
			MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
			try {
				parse.parse(xml, myDefaultHandler);
				List<Map<String, String>> mapList = myDefaultHandler.getNodeList();
				for (Map<String, String> m : mapList) {
					map = new HashMap<String, Object>();
					if(m.get("uploadTime") != null){
						uploadtime = m.get("uploadTime").toString();
					}
					if (m.get("id") == null || m.get("parentID") == null
							|| m.get("name") == null
							|| m.get("subFoldersCount") == null
							|| m.get("totalSize") == null
							|| m.get("subFilesCount") == null) {
					} else {
						String id = m.get("id").toString();
						String parentID = m.get("parentID").toString();
						String name = m.get("name").toString();
						String totalSize = m.get("totalSize").toString();
						String subFilesCount = m.get("subFilesCount").toString();

						if (parentID.equals("root")) {
							map.put("id", id);
							map.put("headimg", R.drawable.folder);
							map.put("name", name);
							map.put("content", subFilesCount + getString(R.string.filenum) + "    "
									+ Util.convertFileSize(Long.parseLong(totalSize)));
							map.put("downloadinfo", "");
							list.add(map);
						}
					}
					if (m.get("fileID") == null || m.get("name") == null
							|| m.get("fileSize") == null
							|| m.get("viewGUID") == null
							|| m.get("editGUID") == null
							|| m.get("folderID") == null
							|| m.get("packageID") == null) {
					} else {
						String fileID = m.get("fileID").toString();
						String name = m.get("name").toString();
						String fileSize = m.get("fileSize").toString();
						String viewGUID = m.get("viewGUID").toString();
						String editGUID = m.get("editGUID").toString();
						String folderID = m.get("folderID").toString();
						String packageID = m.get("packageID").toString();

						if (folderID.equals("root")) {
							map.put("id", "0");
							map.put("headimg", Util.getFileIcon(name));
							map.put("name", name);
							map.put("content",
									Util.getPersonalFileTime(uploadtime) + "    "
											+ Util.convertFileSize(Long
													.parseLong(fileSize)));
							map.put("downloadinfo", fileID + ":" + name
									+ ":" + viewGUID + ":" + editGUID + ":"
									+ fileSize + ":" + packageID + ":" + folderID);	
							list.add(map);
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
	}
	
	//文件上传广播
	class ProgressPersnalUploadFileList extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// While isRun is false, after a cancel, Home press or forced logout, every upload
			// broadcast is dropped until the footer button sets it again.
			if(isRun){
				Message msg = new Message();
				if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.Start")) {
					msg.what = 0;
					msg.arg1 = intent.getIntExtra("totalsize", 0);
					msg.arg2 = intent.getIntExtra("position", 0);
					upHandler.sendMessage(msg);
				} else if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.Progress")) {
					msg.what = 1;
					msg.arg1 = intent.getIntExtra("size", 0);
					msg.arg2 = intent.getIntExtra("position", 0);
					upHandler.sendMessage(msg);
				} else if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.Done")) {
					// The upload time is formatted to whole seconds and parsed back, and c becomes
					// that time plus one calendar month; both strings go into the registration
					// request.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String filedate = df.format(new Date());
					Calendar c = Calendar.getInstance();
					try {
						Date dt = df.parse(filedate);
						c.setTime(dt);
						c.add(Calendar.MONTH, 1);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					String fileID = intent.getStringExtra("FileID");
					msg.arg2 = intent.getIntExtra("position", 0);
					String ViewGuid = intent.getStringExtra("ViewGuid");
					String EditGuid = intent.getStringExtra("EditGuid");
					String OrigName = intent.getStringExtra("OrigName");
					int filesize = intent.getIntExtra("totalsize", 0);
					String name = "";
					// Text before the last dot is used as the display name: "report.final.pdf"
					// gives "report.final", and a name without a dot is used whole.
					if (OrigName.contains(".")) {
						name = OrigName.substring(0, OrigName.lastIndexOf("."));
					} else {
						name = OrigName;
					}
					
					// The dialog is closed and success toasted as soon as the upload finishes,
					// before the registration below has answered.
					msg.what = 2;
					upHandler.sendMessage(msg);
					
					// 登记文件是网络请求，放到后台线程里做；登记成功后回主线程把文件加进列表
					final String soapName = name;
					// Copies the static categoryID now, so navigating away while the request runs
					// does not change the folder the file is registered to and listed under.
					final String category = categoryID;
					new Thread() {
						@Override
						public void run() {
							super.run();
							String result = Util.sendFileForSOAP(context,
									ViewGuid,
									soapName,
									String.valueOf(Constants.currentOrgid),
									Constants.currentUsername,
									Integer.parseInt(Constants.currentUserid),
									String.valueOf(Constants.currentOrgid),
									filesize,
									filedate,
									df.format(c.getTime()),
									ViewGuid, 
									String.valueOf(Constants.currentOrgid),
									Integer.parseInt(Constants.currentUserid),
									Constants.currentUsername, 
									OrigName, 
									Integer.parseInt(fileID),
									ViewGuid,
									EditGuid,
									filesize, category);
							// Only a response of "1" adds the file; the row is placed both in the
							// visible list and in upDataList so it returns on back navigation.
							if (result.equals("1")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// 界面已关闭时不再更新列表
										if (mDataList == null) {
											return;
										}
										if(upDataList == null){
											upDataList = new ArrayList<Map<String,Object>>();
										}
										mDataList.addAll(insertData(OrigName, filesize, String.valueOf(fileID), ViewGuid, EditGuid, category, category));
										upDataList.addAll(insertData(OrigName, filesize, String.valueOf(fileID), ViewGuid, EditGuid, category, category));
				
										personalFileListAdapter.mDataList = mDataList;
										listView.setAdapter(personalFileListAdapter);
										personalFileListAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					}.start();
				} else if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.failure")) {
					msg.what = 3;
					msg.arg2 = intent.getIntExtra("position", 0);
					upHandler.sendMessage(msg);
				}
			}
		}
		
	}
	
	/**
	 * 添加底部布局
	 */
	private LinearLayout mFooterView = null;
	/**
	 * Builds the footer once and reuses it; the click listener starts an upload only while the
	 * text still reads the upload label.
	 */
	private void buildFooterView() {
		if (mFooterView == null) {
			mFooterView = new LinearLayout(this);
			mFooterView.setOrientation(LinearLayout.HORIZONTAL);
			mFooterView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
			mRefreshButton = new TextView(this);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mRefreshButton.getText().equals(getString(R.string.uploadLocalFile))){
						if (Constants.currentLoginState) {
							isRun =true;
							DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
							if(downService != null){
								// Before opening the picker, a running download is stopped and its
								// row button, found by the service's recorded position, is reset.
								mDownloadButtons[downService.mPosition].setEnabled(true);
								mDownloadButtons[downService.mPosition].setText(getString(R.string.downloadfile));
								downService.onDestroys();
							}
							UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
							if(upService != null)
								upService.onDestroys();
							Intent intent = new Intent();
							intent.setClass(PersonalFileListActivity.this, PersonalUploadFileActivity.class);
							intent.putExtra("categoryID", categoryID);
							// Request code 4 is what onActivityResult checks to start the upload
							// of the chosen file.
							PersonalFileListActivity.this.startActivityForResult(intent, 4);
						} else {
							DialogUtil.showDialog(PersonalFileListActivity.this,
									getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
						}
					}
				}
			});

			mRefreshButton.setText(getString(R.string.uploadLocalFile));
			mRefreshButton.setGravity(Gravity.CENTER);
			mRefreshButton.setBackgroundResource(R.drawable.broadcast_historybutton_bg);
			mRefreshButton.setTextColor(R.color.black);
			mRefreshButton.setTextSize(18);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Screens taller than 1000 pixels get an 80-pixel footer button, others a 60-pixel
			// one.
			if (dm.heightPixels > 1000) {
				mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 80));
			} else {
				mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 60));
			}
			((LinearLayout) mRefreshButton.getParent()).setPadding(50, 10, 50, 10);
		}

		mRefreshButton.setText(getString(R.string.uploadLocalFile));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Receivers are unregistered and both services stopped before fields are nulled; a null
	 * mDataList is what the upload thread's UI runnable checks to skip updating a closed screen.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mProgressPersonalFile);
		DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
		if(downService != null)
			downService.onDestroys();
		unregisterReceiver(progressUploadFile);
		UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
		if(upService != null)
			upService.onDestroys();
		mEmployeeService = null;
		mDataList = null;
		result = null;
		listView = null;
		holder = null;
		mTalkService = null;
		mProgressPersonalFile = null;
		mDownloadButtons = null;
		personalFileListAdapter = null;
		progressUploadFile = null;
		mProgress = null;
		uploadFileDialog = null;
		mSharedPreferences = null;
		if(homePressReceiver != null){
			try {
				unregisterReceiver(homePressReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
	
	
	/** 显示上传进度条对话框 */
	public void showUploadFileDialog(Context context, final String filePath, final int position) {
		// The dialog cannot be dismissed by Back, so it closes only through the cancel button or
		// an upload result.
		uploadFileDialog = DialogUtil.showDialog(context, LayoutInflater.from(context).inflate(R.layout.uploadfile_performdialog, null),"");
		uploadFileDialog.setCancelable(false);

		mProgress = (ProgressBar) uploadFileDialog.findViewById(R.id.file_performdialog_progress);
		Button upgrade_performdialog_cancel = (Button) uploadFileDialog.findViewById(R.id.file_performdialog_cancel);

		upgrade_performdialog_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadFileDialog.dismiss();
				// Cancelling sets isRun to false so late progress broadcasts from the stopped
				// service are ignored.
				isRun = false;
				UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
				if(upService != null)
					upService.onDestroys();
			}
		});
		
		new Thread(){
			public void run() {
				super.run();
				Intent intent = new Intent(PersonalFileListActivity.this,
						UploadService.class);
				// The name is the text after the last '/' and the type the text after the last
				// '.': "/sdcard/docs/plan.txt" gives "plan.txt" and "txt".
				intent.putExtra("filename",
						filePath.substring(filePath.lastIndexOf("/") + 1));
				intent.putExtra("filepath", filePath);
				intent.putExtra(
						"filetype",
						filePath.substring(filePath.lastIndexOf(".") + 1));
				intent.putExtra("position", position);
				startService(intent);
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code is accepted as long as an Intent came back; a missing "position" extra
		// defaults to 0.
		if((requestCode == 4) && (data != null)){
			String filePath = data.getStringExtra("filepath");
			int position = data.getIntExtra("position", 0);
			showUploadFileDialog(PersonalFileListActivity.this,filePath,position);
		}
	}
	
	private String SYSTEM_DIALOG_REASON_KEY = "reason";
	private String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private BroadcastReceiver homePressReceiver = new BroadcastReceiver() { 
		public void onReceive(Context context, Intent intent) { 
			 String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {   
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {   
						// Pressing Home stops both transfers, resets the button of the last
						// started download and clears that slot so later broadcasts for it are
						// skipped.
						isRun = false;
						DownloadService downService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
						if(downService != null){
							mDownloadButtons[mPosition].setEnabled(true);
							mDownloadButtons[mPosition].setText(getString(R.string.downloadfile));
							mDownloadButtons[mPosition] = null;
							downService.onDestroys();
						}
						UploadService upService = (UploadService)ActivityManagerUtil.getObject("UploadService");
						if(upService != null && uploadFileDialog != null){
							upService.onDestroys();
							uploadFileDialog.dismiss();
						}
					} 
				} 
			} 
		} 
	};
}
