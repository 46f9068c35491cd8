/*
 * Shows the top level of one document package: folders and files whose parent is "root", with a
 * download button on each file row. On create, FolderListAsyncTask reads the package XML cached in
 * shared preferences under packid. If nothing is cached it fetches the XML and stores it. getData
 * then turns the XML into row maps that MyAdapter binds. Starting a download records the row's
 * button in mDownloadButtons at its list position. ProgressFolderList turns DownloadService
 * broadcasts into mHandler messages, which update that button using per-position totals in
 * fileSizes and downloaded bytes in downloadedSizes.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.view.R;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文档包
 */
public class FolderListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/**
	 * Buttons indexed by list position, so a message that carries a position can reach the button
	 * that started that download; ensureCapacity grows this past 100 when needed.
	 */
	public Button[] mDownloadButtons = new Button[100];
	/**
	 * Total bytes per position, set by the start message (what 0) and used as the divisor for the
	 * percentage.
	 */
	private int[] fileSizes = new int[100];
	private int[] downloadedSizes = new int[100];
	/**
	 * Position of the most recently started download; onItemClick resets that button when it stops
	 * the download service before opening a folder.
	 */
	public int mPosition;
	/**
	 * Shared across rows: getView reassigns it on every call, so it only holds the views of the
	 * row bound last.
	 */
	public ViewHolder holder = null;
	public ListView listView;
	public MyAdapter mMainBaseAdapter;
	public List<Map<String, Object>> mDataList;
	private ProgressFolderList mProgressFolderList;
	private SharedPreferences mSharedPreferences;
	private EmployeeService mEmployeeService;
	private TalkService mTalkService;
	public static String returnID;
	/**
	 * Package id from the launching intent; it is also the SharedPreferences key under which the
	 * package XML is cached.
	 */
	private String packid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.currentPage = "FolderListActivity";
		// Must be registered before FolderListAsyncTask is constructed, because that constructor
		// looks this activity up under the same key.
		ActivityManagerUtil.putObject("FolderListActivity", this);
		setContentView(R.layout.folderlist);
		// Reuse the registry's EmployeeService, or create one and register it so later lookups get
		// the same instance; TalkService below follows the same pattern.
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mTalkService = (TalkService) ActivityManagerUtil
				.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// Registered before any download can start; onDestroy unregisters it.
		registerBroadcastReceiver();
		Intent intent = getIntent();
		packid = intent.getStringExtra("packid");
		// onPostExecute runs on the main thread after onCreate returns, so listView, which is
		// assigned below, is set by the time the adapter is attached.
		new FolderListAsyncTask(this).execute("");
		listView = (ListView) findViewById(R.id.folder_listView);// 加载listview控件
		listView.setOnItemClickListener(this);// 控件事件监听
	}

	/**
	 * The four actions are mapped by ProgressFolderList to handler codes 0 (start), 1 (progress),
	 * 2 (done) and 3 (failure).
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = null;
		mProgressFolderList = new ProgressFolderList();
		intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0");
		intentFilter
				.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0");
		intentFilter
				.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0");
		intentFilter
				.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0");
		registerReceiver(mProgressFolderList, intentFilter);
	}

	/**
	 * 保存状态
	 * 
	 * @param key
	 * @param value
	 */
	private void saveState(String key, String value) {
		// The "im" preferences file is opened lazily and shared with getState.
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",
					MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously; its only caller here is doInBackground, so the write
		// happens off the main thread.
		editor.commit();
	}

	/**
	 * 读取保存的状态
	 * 
	 * @return
	 */
	private String getState(String key) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",
					MODE_PRIVATE);
		}
		// A missing key yields "", which doInBackground treats as nothing cached.
		return mSharedPreferences.getString(key, "");
	}

	/**
	 * Compares canonical paths, which resolve ".." and symlinks, so a name such as "../x" fails
	 * the check. The trailing separator stops a sibling folder from matching by prefix, e.g. base
	 * "/a/b/" does not match "/a/bc/x". Any IOException counts as outside.
	 */
	private boolean isInsideFolder(File file, String folder) {
		try {
			String base = new File(folder).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Grows all three arrays together only when position is past the end; e.g. position 120 with
	 * length 100 gives length 121 for each.
	 */
	private void ensureCapacity(int position) {
		if (position >= mDownloadButtons.length) {
			int size = position + 1;
			mDownloadButtons = Arrays.copyOf(mDownloadButtons, size);
			fileSizes = Arrays.copyOf(fileSizes, size);
			downloadedSizes = Arrays.copyOf(downloadedSizes, size);
		}
	}

	/**
	 * Builds one row per root-level node. Folder nodes need six attributes and parentID "root";
	 * file nodes need six others and folderID "root". Any exception ends parsing and returns the
	 * rows built so far, which is an empty list if the XML cannot be parsed.
	 */
	public List<Map<String, Object>> getData(String result) {
		// 创建ArrayList对象
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// 解析xml
			Map<String, Object> map = new HashMap<String, Object>();
			SaxParse saxParse = SaxParse.newInstance();
			// 定义DefaultHandler对象
			MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
			saxParse.parse(result, myDefaultHandler);
			List<Map<String, String>> parseList = myDefaultHandler
					.getNodeList();
			for (Map<String, String> node : parseList) {
				map = new HashMap<String, Object>();
				if (node.get("id") != null && node.get("parentID") != null
						&& node.get("name") != null
						&& node.get("subFoldersCount") != null
						&& node.get("totalSize") != null
						&& node.get("subFilesCount") != null) {
					String folderId = node.get("id").toString();
					String parentId = node.get("parentID").toString();
					String folderName = node.get("name").toString();
					String filesize = node.get("totalSize").toString();
					String subFilesCount = node.get("subFilesCount").toString();
					if (parentId.equals("root")) {
						returnID = parentId;
						map.put("id", folderId);
						map.put("headimg", R.drawable.folder);
						map.put("name", folderName);
						// Row subtitle is the file count, the filenum string, four spaces, then
						// the total size converted by Util.convertFileSize.
						map.put("content", subFilesCount
								+ getString(R.string.filenum)
								+ "    "
								+ Util.convertFileSize(Long
										.parseLong(filesize)));
						map.put("downloadinfo", "");
						list.add(map);
					}
				}
				if (node.get("fileID") != null && node.get("name") != null
						&& node.get("fileSize") != null
						&& node.get("viewGUID") != null
						&& node.get("editGUID") != null
						&& node.get("folderID") != null) {
					String fileId = node.get("fileID").toString();
					String fileName = node.get("name").toString();
					String fileSize = node.get("fileSize").toString();
					String viewGuid = node.get("viewGUID").toString();
					String editGuid = node.get("editGUID").toString();
					String folderId = node.get("folderID").toString();
					String packageID = node.get("packageID").toString();
					if (folderId.equals("root")) {
						returnID = folderId;
						// Id "0" marks the row as a file; onItemClick and getView branch on it.
						map.put("id", "0");
						map.put("headimg", Util.getFileIcon(fileName));
						map.put("name", fileName);
						map.put("content",
								Util.convertFileSize(Long.parseLong(fileSize)));
						// Seven colon-separated fields in a fixed order: fileID, name, viewGUID,
						// editGUID, fileSize, packageID, folderID. The download click handler
						// splits them back out by index 0 to 6.
						map.put("downloadinfo", fileId + ":" + fileName + ":"
								+ viewGuid + ":" + editGuid + ":" + fileSize
								+ ":" + packageID + ":" + folderId);
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any id other than "0" is a folder row.
		String fileId = (String) mDataList.get(position).get("id");
		String folderName = (String) mDataList.get(position).get("name");
		String downloadinfo = (String) mDataList.get(position).get(
				"downloadinfo");
		if (!fileId.equals("0")) {
			DownloadService downloadService = (DownloadService) ActivityManagerUtil
					.getObject("DownloadService");
			// Stops the running download and puts the button at mPosition back to its download
			// text before leaving this screen.
			if (downloadService != null) {
				downloadService.onDestroys();
				if (mDownloadButtons[mPosition] != null) {
					mDownloadButtons[mPosition].setEnabled(true);
					mDownloadButtons[mPosition].setVisibility(View.VISIBLE);
					mDownloadButtons[mPosition]
							.setText(getString(R.string.downloadfile));
				}
			}
			Intent intent = new Intent(FolderListActivity.this,
					FileFolderListActivity.class);
			intent.putExtra("id", fileId);
			// Passes the package XML cached under packid to the next screen along with the folder
			// id.
			intent.putExtra("result", getState(packid));
			intent.putExtra("name", folderName);
			intent.putExtra("packid", packid);
			startActivity(intent);
		} else {
			// A tap on a file row opens the file only when TalkService reports state 1 for its id,
			// the first downloadinfo field; other states do nothing here.
			if (!downloadinfo.equals("")) {
				if (mTalkService.getFileStateByFileID(Integer
						.parseInt(downloadinfo.split(":")[0])) == 1) {
					String filePath = mTalkService
							.getFilePathByFileID(Integer
									.parseInt(downloadinfo.split(":")[0]));
					File file = new File(filePath);
					Util.openFile(FolderListActivity.this, file);
				}
			}
		}

	}

	/**
	 * Only left_button is handled: it stops any download and closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			DownloadService downloadService = (DownloadService) ActivityManagerUtil
					.getObject("DownloadService");
			if (downloadService != null) {
				downloadService.onDestroys();
			}
			FolderListActivity.this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 监听后退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back consumes the event after stopping any download; other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DownloadService downloadService = (DownloadService) ActivityManagerUtil
					.getObject("DownloadService");
			if (downloadService != null) {
				downloadService.onDestroys();
			}
			FolderListActivity.this.finish();
			return true;
		}
		return false;
	}

	/**
	 * Caches a row's child views; it is stored as the row view's tag.
	 */
	public final class ViewHolder {
		public TextView id;
		public ImageView heading;
		public TextView name;
		public TextView content;
		public TextView downloadinfo;
		public Button downloadfile;
	}

	/**
	 * Holds the same list object that onPostExecute assigns to the activity's mDataList.
	 */
	class MyAdapter extends BaseAdapter {
		public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
		private LayoutInflater mInflater;

		public MyAdapter(Context context, List<Map<String, Object>> dataList) {
			this.mInflater = LayoutInflater.from(context);
			mDataList = dataList;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are not used; onItemClick reads mDataList directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.folder_list_item, null);
				holder = new ViewHolder();
				holder.id = (TextView) convertView
						.findViewById(R.id.drawer_list_id);
				holder.heading = (ImageView) convertView
						.findViewById(R.id.drawer_list_headimg);
				holder.name = (TextView) convertView
						.findViewById(R.id.drawer_list_textView_name);
				holder.content = (TextView) convertView
						.findViewById(R.id.drawer_list_textView_sign);
				holder.downloadinfo = (TextView) convertView
						.findViewById(R.id.drawer_list_info);
				holder.downloadfile = (Button) convertView
						.findViewById(R.id.downloadfile);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row's button may still be stored under the position it showed before.
			// Clearing those stale entries stops progress for the old position from changing the
			// button that now shows this row.
			for (int i = 0; i < mDownloadButtons.length; i++) {
				if (i != position && mDownloadButtons[i] == holder.downloadfile) {
					mDownloadButtons[i] = null;
				}
			}
			holder.id.setText(mDataList.get(position).get("id").toString());
			holder.heading.setBackgroundResource((Integer) mDataList.get(
					position).get("headimg"));
			holder.name.setText(mDataList.get(position).get("name").toString());
			holder.content.setText(mDataList.get(position).get("content")
					.toString());
			holder.downloadinfo.setText(mDataList.get(position)
					.get("downloadinfo").toString());
			// Captured as final for the click listener below.
			final String info = holder.downloadinfo.getText().toString();
			// The button follows TalkService's state: 0 offers download, 1 with the file missing
			// offers it again, 1 with the file present shows downloaded and disabled, and 2 shows
			// the failure text. Any other state leaves the button as the recycled view had it.
			if (mDataList.get(position).get("id").toString().equals("0")) {
				int fileState = mTalkService.getFileStateByFileID(Integer
						.parseInt(info.split(":")[0]));
				String filepath = mTalkService.getFilePathByFileID(Integer
						.parseInt(info.split(":")[0]));
				if (fileState == 0) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile
							.setText(getString(R.string.downloadfile));
				} else if (fileState == 1 && !new File(filepath).exists()) {
					// 已下载文件不存在时，提供再次下载功能
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile
							.setText(getString(R.string.downloadfile));
				} else if (fileState == 1 && new File(filepath).exists()) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(false);
					holder.downloadfile
							.setText(getString(R.string.downloaded));
				} else if (fileState == 2) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(R.string.downloadfail);
				}
			} else {
				holder.downloadfile.setVisibility(View.GONE);
			}
			holder.downloadfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No new download starts while Util.isServiceRunning reports true; a toast
					// asks the user to wait instead.
					if (Util.isServiceRunning(FolderListActivity.this)) {
						DialogUtil.showToast(FolderListActivity.this,
								getString(R.string.downloadForWait));
					} else {
						String[] strs = info.split(":");
						String fileId = strs[0];
						String fileName = strs[1];
						String viewGuid = strs[2];
						String editGuid = strs[3];
						String fileSize = strs[4];
						String packageID = strs[5];
						String folderID = strs[6];
						// 文件大小上限 10MB
						if (Long.parseLong(fileSize) < 10485760L) {
							// Each download goes under a subfolder named by Util.getTimeFolder.
							String path = Util.getTimeFolder();
							// E.g. <external storage>/GardevikIM/<userid>/file/<time folder>/a.doc.
							String downloadPath = Environment
									.getExternalStorageDirectory()
									+ "/GardevikIM/"
									+ Constants.currentUserid
									+ "/file/"
									+ path + "/";
							// The file name comes from the server XML. A name that resolves
							// outside downloadPath shows the failure dialog and returns before any
							// button, array or database change.
							File file = new File(downloadPath + fileName);
							if (!isInsideFolder(file, downloadPath)) {
								DialogUtil.showAuthorityDialog(
										FolderListActivity.this,
										getString(R.string.downloadfail));
								return;
							}
							// Arrays are grown before the button is stored at this position;
							// mPosition lets onItemClick reset this button later.
							ensureCapacity(position);
							mPosition = position;
							mDownloadButtons[position] = (Button) v;
							mDownloadButtons[position].setEnabled(false);
							mDownloadButtons[position]
									.setText(getString(R.string.downloading));
							// Creates the time folder on first use.
							if (!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							// Records the file and its target path in TalkService before the
							// service starts. The done broadcast later sets its state to 1.
							mTalkService.saveFileList(Integer
									.parseInt(fileId), viewGuid, editGuid,
									fileName, Integer.parseInt(fileSize),
									packageID, downloadPath + fileName);
							Intent intent = new Intent(
									FolderListActivity.this,
									DownloadService.class);
							intent.putExtra("FileID", Integer.parseInt(fileId));
							intent.putExtra("ViewGuid", viewGuid);
							intent.putExtra("folderID", folderID);
							intent.putExtra("EditGuid", editGuid);
							intent.putExtra("Del", 1);
							intent.putExtra("filepath", downloadPath
									+ fileName);
							// ProgressFolderList reads a "position" extra from each broadcast to
							// pick the button to update.
							intent.putExtra("position", position);
							intent.putExtra("type", "file" + "0");
							intent.putExtra("packageID", packid);
							// 启动下载服务
							startService(intent);
						} else {
							// Reached when fileSize is 10485760 or more, since the check above is
							// strictly less than.
							DialogUtil
									.showAuthorityDialog(
											FolderListActivity.this,
											getString(R.string.maxDownloadFileSize));
						}
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * 接收下载进度广播
	 * 
	 */
	class ProgressFolderList extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each recognised action becomes one Message with what 0 to 3 and arg2 set to the
			// position, which defaults to 0.
			Message msg = new Message();
			if (intent.getAction().equals(
					"com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0")) {
				msg.what = 0;
				msg.arg1 = intent.getIntExtra("totalsize", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			} else if (intent
					.getAction()
					.equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0")) {
				msg.what = 1;
				msg.arg1 = intent.getIntExtra("size", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			} else if (intent
					.getAction()
					.equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0")) {
				msg.what = 2;
				// Before notifying the handler, the done case sends an operate record with codes
				// "3" and "3" and sets the file and its talk-history state to 1. A later getView
				// then shows the row as downloaded if the file exists.
				int fileID = intent.getIntExtra("fileID", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				String viewguid = intent.getStringExtra("viewGuid");
				String packageID = intent.getStringExtra("packageID");
				String folderID = intent.getStringExtra("folderID");
				Util.SendPackageOperateRecord(context, viewguid,
						packageID, folderID, String.valueOf(fileID),
						Constants.currentOrgid + "", Constants.currentUserid,
						Constants.currentUsercode, Constants.currentUsername,
						"3", "3");
				mTalkService.updataFileStateByFileId(fileID, 1);
				mTalkService.updataTalkhistoryState(fileID, 1);
				mHandler.sendMessage(msg);
			} else if (intent
					.getAction()
					.equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0")) {
				msg.what = 3;
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created during activity construction on the main thread, so every case below runs there and
	 * may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String obj = (String) msg.obj;
			int position = msg.arg2;
			// Runs for every message, including what 4, whose arg2 is 0. position must be inside
			// the array bounds, which ensureCapacity grows before a download starts.
			downloadedSizes[position] = 0;
			int reason = 0;
			switch (msg.what) {
			case 0:
				fileSizes[position] = 0;
				fileSizes[position] = msg.arg1;
				break;
			case 1:
				if (mDownloadButtons[position] != null) {
					downloadedSizes[position] = msg.arg1;
					// Truncated percentage, e.g. 512 of 2048 bytes gives 25.0 and then the text
					// "25%".
					int progress = Double.valueOf(
							(downloadedSizes[position] * 1.0 / fileSizes[position]) * 100)
							.intValue();
					// At 100 the button shows downloaded before the done broadcast arrives.
					if (progress == 100) {
						mDownloadButtons[position].setEnabled(false);
						mDownloadButtons[position].setVisibility(View.VISIBLE);
						mDownloadButtons[position]
								.setText(getString(R.string.downloaded));
					} else {
						mDownloadButtons[position].setText(progress + "%");
					}
				}
				break;
			case 2:
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setVisibility(View.VISIBLE);
					mDownloadButtons[position].setEnabled(false);
					mDownloadButtons[position]
							.setText(getString(R.string.downloaded));
				}
				break;
			case 3:
				// The failure dialog appears only while the row's button is still tracked.
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setEnabled(true);
					mDownloadButtons[position]
							.setText(getString(R.string.downloadfile));
					DialogUtil.showAuthorityDialog(FolderListActivity.this,
							getString(R.string.downloadfail));
				}
				break;
			case 4:
				// obj is the callback payload from onCallback; Util.getReason extracts a reason,
				// parsed as an int, for the force-quit dialog.
				reason = Integer.parseInt(Util.getReason(obj));
				DialogUtil.showForceQuitDialog(FolderListActivity.this, reason);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCallback(Object obj, boolean flag, int callbackid) {
		// Looked up on every callback but used only by case 1023.
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callbackid) {
		case 1023:// 强制下线接口
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			// The dialog is shown through mHandler as what 4 rather than from here.
			msg.what = 4;
			msg.obj = obj;
			mHandler.sendMessage(msg);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registration and receiver, stops any download, then drops references
		// to services, views and data.
		ActivityManagerUtil.remove("FolderListActivity");
		unregisterReceiver(mProgressFolderList);
		DownloadService downloadService = (DownloadService) ActivityManagerUtil
				.getObject("DownloadService");
		if (downloadService != null) {
			downloadService.onDestroys();
		}
		mMainBaseAdapter = null;
		mEmployeeService = null;
		mDataList = null;
		listView = null;
		mSharedPreferences = null;
		mTalkService = null;
		mProgressFolderList = null;
		holder = null;
		super.onDestroy();
	}

	/**
	 * Loads the package XML off the main thread and builds the list when it finishes.
	 */
	class FolderListAsyncTask extends AsyncTask<String, Void, String> {
		private Activity mActivity;
		private FolderListActivity flActivity;

		public FolderListAsyncTask(Activity activity) {
			mActivity = activity;
			// The activity is taken from the registry rather than the argument, which relies on
			// onCreate's putObject running first.
			flActivity = (FolderListActivity) ActivityManagerUtil
					.getObject("FolderListActivity");
		}

		@Override
		protected String doInBackground(String... params) {
			// An empty result is still stored after a fetch, so the next open of this package
			// fetches again.
			String result = getState(packid);
			if ("".equals(result)) {
				result = Util.GetPackageContent(mActivity, packid);
				saveState(packid, result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressUtil.dismissProgressDialog();
			// Runs on the main thread: parses the rows, creates the adapter and attaches it, then
			// clears both references.
			flActivity.mDataList = getData(result);
			flActivity.mMainBaseAdapter = new MyAdapter(flActivity,
					flActivity.mDataList);
			listView.setAdapter(flActivity.mMainBaseAdapter);
			mActivity = null;
			flActivity = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is dismissed in onPostExecute.
			ProgressUtil.showProgressDialog(mActivity,
					mActivity.getString(R.string.group_dialog_wait));
			super.onPreExecute();
		}

	}
}
