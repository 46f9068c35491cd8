/*
 * Shows the contents of one folder taken from an XML text passed in the starting intent and lets
 * the user walk down into subfolders, back up again, open files that are already downloaded, and
 * start file downloads. Every listing re-parses that text with SaxParse and MyDefaultHandler.
 * Folder nodes are matched by their parentID and file nodes by their folderID, and each becomes a
 * row map that MyAdapter binds. A download hands the file's details to DownloadService. The
 * service's broadcasts reach ProgressBroadCastFolder, which turns them into messages for mHandler,
 * and mHandler updates the button stored for that list position. The static returnID tracks which
 * folder is on screen. Back navigation climbs one parent at a time and finishes the activity once
 * returnID equals id0, the folder the activity was opened on.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本类功能：文件目录列表
 *
 */

public class FileFolderListActivity extends Activity implements OnClickListener, OnItemClickListener, ThreadCallback {
	/**
	 * XML text from the starting intent. getItemData, getReturnID, getReturnName and getReturnData
	 * each parse it again from the start.
	 */
	public String result = "";
	public List<Map<String, Object>> mDataList;
	public MyAdapter mMainBaseAdapter;
	public ListView listView;

	private ProgressBroadCastFolder mProgressBroadCasta;
	public ViewHolder holder;
	/**
	 * Id of the folder on screen. getItemData and getReturnData set it. Because it is static,
	 * every instance of this activity shares it.
	 */
	public static String returnID;
	public Button downloadbutton;
	/**
	 * Folder id the activity was opened with. When returnID equals it, back navigation leaves the
	 * screen instead of climbing further.
	 */
	public String id0;
	private EmployeeService mEmployeeService;
	private TalkService mTalkService;
	/**
	 * Download buttons indexed by list position, filled when a download starts so that progress
	 * messages can find their button. This array and the two size arrays below are grown together
	 * by ensureCapacity.
	 */
	private Button[] mDownloadButtons = new Button[100];
	/**
	 * Total size per position, set by the Start message and used as the divisor of the Progress
	 * percentage.
	 */
	private int[] fileSizes = new int[100];
	private int[] downloadedSizes = new int[100];
	private LinearLayout emptyLayout;
	/**
	 * Package id from the starting intent. It is sent to DownloadService for every file in place
	 * of the per-file packageID held in downloadinfo.
	 */
	private String packid = "";
	/**
	 * Position of the most recent download started from this screen. onPause uses it to cancel
	 * that download.
	 */
	public int mPosition;

	/**
	 * Message codes: 0 is start with total size, 1 is progress, 2 is done and 3 is failure, all
	 * coming from ProgressBroadCastFolder. Code 4 is a forced logout posted by onCallback. Because
	 * the Handler is created with the activity, these messages are handled on the thread that owns
	 * the buttons.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int position = msg.arg2;
			// The downloaded size is zeroed on every message, so only a Progress message leaves a
			// value in it. arg2 is the list position and indexes the arrays, which grow to fit
			// it.
			ensureCapacity(position);
			downloadedSizes[position] = 0;
			switch (msg.what) {
			case 0:
				fileSizes[position] = 0;
				fileSizes[position] = msg.arg1;
				break;
			case 1:
				if (mDownloadButtons[position] != null) {
					downloadedSizes[position] = msg.arg1;
					// The 1.0 factor makes the division floating point, so the result is not
					// truncated to 0 by integer division. Example: 512 of 2048 bytes gives
					// 1.0*512/2048*100 = 25.0, and the button shows "25%".
					int progress = Double
							.valueOf(1.0 * downloadedSizes[position] / fileSizes[position] * 100).intValue();
					if (progress == 100) {
						mDownloadButtons[position].setEnabled(false);
						mDownloadButtons[position].setVisibility(View.VISIBLE);
						mDownloadButtons[position].setText(getString(R.string.downloaded));
					} else
						mDownloadButtons[position].setText(progress+"%");
				}
				break;
			case 2:
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setVisibility(View.VISIBLE);
					mDownloadButtons[position].setEnabled(false);
					mDownloadButtons[position].setText(getString(R.string.downloaded));
				}
				break;
			// A failure re-enables the button with its download label so the user can try again,
			// then shows the failure dialog.
			case 3:
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setEnabled(true);
					mDownloadButtons[position].setText(getString(R.string.downloadfile));
					DialogUtil.showAuthorityDialog(FileFolderListActivity.this, getString(R.string.downloadfail));
				}
				break;
			case 4: {
				String obj = (String) msg.obj;
				// The message text from onCallback is passed to Util.getReason, and its result
				// must parse as an integer before the dialog can be shown.
				int reason = Integer.parseInt(Util.getReason(obj));
				DialogUtil.showForceQuitDialog(FileFolderListActivity.this, reason);
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Builds the first listing for the folder id in the intent. The list or the empty layout is
	 * shown depending on whether any row matched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.currentPage = "FileFolderListActivity";
		ActivityManagerUtil.putObject("FileFolderListActivity", this);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.folderlist);

		String name = getIntent().getStringExtra("name");
		// Long titles are cut to their first five characters plus "...". For example, "Documents"
		// becomes "Docum...", while a six-character name is kept as it is.
		if (name.length() > 6) {
			name = name.substring(0, 5) + "...";
		}
		final UpdateUI postUpdateUI = new UpdateUI();
		postUpdateUI.setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), name, null, this, this);

		// Both services are looked up in the shared ActivityManagerUtil registry and only created
		// and registered when absent, so other screens reuse the same instances.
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

		// The receiver is registered before any download can start. onDestroy unregisters it.
		registerBroadcastReceiver();
		id0 = getIntent().getStringExtra("id");
		result = getIntent().getStringExtra("result");
		packid = getIntent().getStringExtra("packid");
		emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);
		listView = (ListView) findViewById(R.id.folder_listView);
		// Besides building the rows, getItemData sets returnID to id0, which starts the
		// back-navigation state at the opening folder.
		mDataList = getItemData(id0);
		if (mDataList.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			// The adapter is created only when the first listing has rows. Later listings reuse it
			// by swapping its mDataList.
			mMainBaseAdapter = new MyAdapter(FileFolderListActivity.this, mDataList);
			listView.setAdapter(mMainBaseAdapter);
			listView.setOnItemClickListener(this);
		}
	}

	private void registerBroadcastReceiver() {
		mProgressBroadCasta = new ProgressBroadCastFolder();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0");
		filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0");
		filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0");
		filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0");
		this.registerReceiver(mProgressBroadCasta, filter);
	}

	/**
	 * Rows whose "id" is "0" are files. Any other value is a folder id to descend into.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String id0 = (String) mDataList.get(position).get("id");
		final String name = (String) mDataList.get(position).get("name");
		String downloadinfo = (String) mDataList.get(position).get("downloadinfo");
		if (!id0.equals("0")) {
			DownloadService mServices = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
			if (mServices != null) {
				// Moving to another folder stops the running download through the registered
				// service. The button stored for the tapped position is then reset to its download
				// label.
				mServices.onDestroys();
				ensureCapacity(position);
				if(mDownloadButtons[position] != null) {
					mDownloadButtons[position].setEnabled(true);
					mDownloadButtons[position].setVisibility(View.VISIBLE);
					mDownloadButtons[position].setText(getString(R.string.downloadfile));
				}
			}
			// mDataList is the same list object the adapter holds, so it is cleared before a new
			// list replaces it.
			mDataList.clear();
			mDataList = getItemData(id0);
			final UpdateUI postUpdateUI2 = new UpdateUI();
			postUpdateUI2.setTitleBar(FileFolderListActivity.this, R.drawable.titlebar_button_background2,
					getString(R.string.talk_titlebar__button), name, null, this, FileFolderListActivity.this);
			if (mDataList.size() == 0) {
				listView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				mMainBaseAdapter.mDataList = mDataList;
				mMainBaseAdapter.notifyDataSetChanged();
			}
		} else {
			// The first colon-separated field of downloadinfo is the fileID. The file opens only
			// when TalkService reports state 1, which getView also treats as downloaded. Folder
			// rows carry an empty downloadinfo.
			if (!downloadinfo.equals("")
					&& mTalkService.getFileStateByFileID(Integer.parseInt(downloadinfo.split(":")[0])) == 1) {
				String filePath = mTalkService.getFilePathByFileID(Integer.parseInt(downloadinfo.split(":")[0]));
				openFile(new File(filePath));
			}
		}
	}

	/**
	 * 用第三方应用打开文件
	 */
	private void openFile(File f) {
		// A missing file is silently ignored.
		if (f.exists()) { // 判断文件是否存在
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK lets the viewer app run in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The MIME type comes from Util.getMIMEType. If no installed app can handle it,
				// startActivity throws, and the catch shows the unsupported-file toast.
				String type = Util.getMIMEType(f);
				intent.setDataAndType(Uri.fromFile(f), type); // 设置intent的data和type属性
				startActivity(intent);
			} catch (Exception e) {
				DialogUtil.showToast(this, getString(R.string.noSupportFile));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the rows of folder id2. A node counts as a folder when it carries all six folder keys
	 * (id, parentID, name, subFoldersCount, totalSize and subFilesCount), and as a file when it
	 * carries the six file keys (fileID, name, fileSize, viewGUID, editGUID and folderID). Rows
	 * appear in document order. If parsing or a number conversion throws, the rows gathered so far
	 * are returned.
	 */
	public List<Map<String, Object>> getItemData(String id2) {
		returnID = id2;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			SaxParse saxParse = SaxParse.newInstance();
			MyDefaultHandler handler = new MyDefaultHandler();
			saxParse.parse(result, handler);
			List<Map<String, String>> nodeList = handler.getNodeList();

			for (Map<String, String> mapNode : nodeList) {
				Map<String, Object> map0 = new HashMap<String, Object>();
				if (mapNode.get("id") != null && mapNode.get("parentID") != null && mapNode.get("name") != null
						&& mapNode.get("subFoldersCount") != null && mapNode.get("totalSize") != null
						&& mapNode.get("subFilesCount") != null) {
					String mapNodeId = mapNode.get("id").toString();
					String mapNodeParentID = mapNode.get("parentID").toString();
					String mapNodeName = mapNode.get("name").toString();
					String mapNodeTotalSize = mapNode.get("totalSize").toString();
					String mapNodeSubFilesCount = mapNode.get("subFilesCount").toString();

					// Folders whose parentID is the literal "root" are never listed here, even
					// when id2 is "root". getReturnData has no such exclusion.
					if (!mapNodeParentID.equals("root") && mapNodeParentID.equals(id2)) {
						// As a side effect, returnID becomes the listed folder's id, even when
						// no row matches. Back navigation compares it with id0.
						returnID = mapNodeParentID;
						map0.put("id", mapNodeId);
						map0.put("headimg", R.drawable.folder);
						map0.put("name", mapNodeName);
						// The content line is the sub-file count, the file-count label, four
						// spaces and the total size formatted by Util.convertFileSize.
						map0.put("content", mapNodeSubFilesCount + getString(R.string.filenum) + "    "
								+ Util.convertFileSize(Long.parseLong(mapNodeTotalSize)));
						map0.put("downloadinfo", "");
						list.add(map0);
					}
				}
				if (mapNode.get("fileID") != null && mapNode.get("name") != null && mapNode.get("fileSize") != null
						&& mapNode.get("viewGUID") != null && mapNode.get("editGUID") != null
						&& mapNode.get("folderID") != null) {
					String mapNodefileID = mapNode.get("fileID").toString();
					String mapNodeName = mapNode.get("name").toString();
					String mapNodeSize = mapNode.get("fileSize").toString();
					String mapNodeViewGUID = mapNode.get("viewGUID").toString();
					String mapNodeEditGUID = mapNode.get("editGUID").toString();
					String mapNodeFolderID = mapNode.get("folderID").toString();
					String mapNodePackageID = mapNode.get("packageID").toString();
					if (mapNodeFolderID.equals(id2)) {
						returnID = mapNodeFolderID;
						// An id of "0" marks this row as a file for onItemClick and getView.
						map0.put("id", "0");
						map0.put("headimg", Util.getFileIcon(mapNodeName));
						map0.put("name", mapNodeName);
						map0.put("content", Util.convertFileSize(Long.parseLong(mapNodeSize)));
						// Seven fields joined by ":" in the order fileID, name, viewGUID,
						// editGUID, fileSize, packageID, folderID. getView's click handler splits
						// them back by index 0 to 6.
						map0.put("downloadinfo",
								mapNodefileID + ":" + mapNodeName + ":" + mapNodeViewGUID + ":" + mapNodeEditGUID + ":"
										+ mapNodeSize + ":" + mapNodePackageID + ":" + mapNodeFolderID);
						list.add(map0);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/*
	 * 自己定义一个适配器，继承BaseAdapter，重写4个方法。
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Holds the rows to bind. The activity replaces this list after each navigation and then
		 * calls notifyDataSetChanged.
		 */
		public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
		private LayoutInflater mInflater;

		public MyAdapter(Context context, List<Map<String, Object>> data) {
			this.mInflater = LayoutInflater.from(context);
			this.mDataList = data;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			// onItemClick reads rows from mDataList directly, so it does not depend on getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses a recycled row view through the ViewHolder kept in its tag. The holder is also
		 * stored in the activity's holder field. Folder rows hide the button. File rows set the
		 * button from the state TalkService holds for the fileID.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.folder_list_item, null);
				holder = new ViewHolder();
				holder.id = (TextView) view.findViewById(R.id.drawer_list_id);
				holder.heading = (ImageView) view.findViewById(R.id.drawer_list_headimg);
				holder.name = (TextView) view.findViewById(R.id.drawer_list_textView_name);
				holder.content = (TextView) view.findViewById(R.id.drawer_list_textView_sign);
				holder.downloadinfo = (TextView) view.findViewById(R.id.drawer_list_info);
				holder.downloadfile = (Button) view.findViewById(R.id.downloadfile);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.id.setText(mDataList.get(position).get("id").toString());
			holder.heading.setBackgroundResource((Integer) mDataList.get(position).get("headimg"));
			holder.name.setText(mDataList.get(position).get("name").toString());
			holder.content.setText(mDataList.get(position).get("content").toString());
			holder.downloadinfo.setText(mDataList.get(position).get("downloadinfo").toString());
			final String info = holder.downloadinfo.getText().toString();
			if (!mDataList.get(position).get("id").toString().equals("0")) {
				holder.downloadfile.setVisibility(View.GONE);
			} else {
				final int fileState = mTalkService
						.getFileStateByFileID(Integer.parseInt(info.split(":")[0]));
				String filepath = mTalkService
						.getFilePathByFileID(Integer.parseInt(info.split(":")[0]));
				// State 0 offers a download. State 1 counts as downloaded only while the stored
				// path still exists, and otherwise offers the download again. State 2 shows the
				// failure label but stays clickable.
				if (fileState == 0) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(getString(R.string.downloadfile));
				} else if (fileState == 1 && !new File(filepath).exists()) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(getString(R.string.downloadfile));
				} else if (fileState == 1 && new File(filepath).exists()) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(false);
					holder.downloadfile.setText(getString(R.string.downloaded));
				} else if (fileState == 2) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(R.string.downloadfail);
				}
			}
			// The listener captures this row's position and downloadinfo, so each click starts the
			// download of the row it was bound for.
			holder.downloadfile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A new download starts only when Util.isServiceRunning reports false.
					// Otherwise the user is asked to wait.
					if (!Util.isServiceRunning(FileFolderListActivity.this)) {
						String[] strs = info.split(":");
						String fileID = strs[0];
						String fileName = strs[1];
						String viewGUID = strs[2];
						String editGUID = strs[3];
						String fileSize = strs[4];
						String packageID = strs[5];
						String folderID = strs[6];
						// 10485760 bytes is 10 × 1024 × 1024. A file of 10485759 bytes is
						// accepted, while one of exactly 10485760 bytes gets the size-limit
						// dialog.
						if(Long.parseLong(fileSize)<10485760){
							String timeFolder = Util.getTimeFolder();
							// Target directory on external storage, under the current user id and
							// a folder named by Util.getTimeFolder.
							String dowloadDir = Environment.getExternalStorageDirectory() + "/GardevikIM/"
									+ Constants.currentUserid + "/file/" + timeFolder + "/";
							File file = new File(dowloadDir + fileName);
							// Compares canonical paths so a file name that resolves outside the
							// target directory is refused. For example, a name of "../x.txt"
							// resolves to the parent directory and fails the check.
							if (!isInsideFolder(new File(dowloadDir), file)) {
								DialogUtil.showAuthorityDialog(FileFolderListActivity.this,
										getString(R.string.downloadfail));
								return;
							}
							ensureCapacity(position);
							mPosition = position;
							// The clicked button is stored under its position so that later
							// broadcast messages with the same position can update it.
							mDownloadButtons[position] = (Button)v;
							mDownloadButtons[position].setEnabled(false);
							mDownloadButtons[position].setText(getString(R.string.downloading));
							if (!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							// The file and its target path are recorded through TalkService.
							// getView and onItemClick later read its state and path by fileID.
							mTalkService.saveFileList(Integer.parseInt(fileID), viewGUID, editGUID, fileName,
									Integer.parseInt(fileSize),packageID,dowloadDir + fileName);
							 Intent intent = new Intent(FileFolderListActivity.this, DownloadService.class);
							 intent.putExtra("FileID", Integer.parseInt(fileID));
							 intent.putExtra("ViewGuid", viewGUID);
							 intent.putExtra("folderID", folderID);
							 intent.putExtra("EditGuid", editGUID);
							 intent.putExtra("Del", 1);
							 intent.putExtra("filepath",dowloadDir + fileName);
							 // The position travels with the request, and the service's broadcasts
							 // carry it back as the handler's arg2.
							 intent.putExtra("position",position);
							 intent.putExtra("type", "file0");
							 intent.putExtra("packageID",packid);
							 startService(intent);
						}else{
							DialogUtil.showAuthorityDialog(
									FileFolderListActivity.this, getString(R.string.maxDownloadFileSize));
						}
					}else{
						DialogUtil.showToast(FileFolderListActivity.this,getString(R.string.downloadForWait));
					}
				}
			});
			return view;
		}
	}

	/**
	 * Handles the title bar's left button with the same back navigation as onKeyDown.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// At the opening folder, the FolderListActivity found in the registry is refreshed,
			// marked as the current page, and this screen finishes.
			if (returnID.equals(id0)) {
				final FolderListActivity mMainActivity = (FolderListActivity) ActivityManagerUtil.getObject("FolderListActivity");
				mMainActivity.mMainBaseAdapter.notifyDataSetChanged();
				Constants.currentPage = "FolderListActivity";
				this.finish();
			} else {
				DownloadService mServices = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
				if (mServices != null)
					mServices.onDestroys();
				mDataList.clear();
				// Climbs one level. getReturnID gives the parent id, and getReturnData lists it
				// and sets returnID to it, so getReturnName then reads the parent's name. Example:
				// starting at A and entered A then B then C, one back press shows B, the next
				// shows A, and the third finishes.
				String id1 = getReturnID(returnID);
				mDataList = getReturnData(id1);
				String textname = getReturnName(returnID);
				if (textname.length() > 6) {
					textname = textname.substring(0, 5) + "...";
				}
				final UpdateUI postUpdateUI2 = new UpdateUI();

				postUpdateUI2.setTitleBar(FileFolderListActivity.this, R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button), textname, null, this, FileFolderListActivity.this);
				if (mDataList.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					mMainBaseAdapter.mDataList = mDataList;
					mMainBaseAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	/**
	 * Back key handling that mirrors onClick's left button. It consumes the key by returning true,
	 * so the system does not finish the activity on its own.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (returnID.equals(id0)) {
				final FolderListActivity mMainActivity = (FolderListActivity) ActivityManagerUtil
						.getObject("FolderListActivity");
				mMainActivity.mMainBaseAdapter.notifyDataSetChanged();
				Constants.currentPage = "FolderListActivity";
				this.finish();
			} else {
				DownloadService mServices = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
				if (mServices != null)
					mServices.onDestroys();
				mDataList.clear();
				String id1 = getReturnID(returnID);
				mDataList = getReturnData(id1);
				String textname = getReturnName(returnID);
				if (textname.length() > 6) {
					textname = textname.substring(0, 5) + "...";
				}
				final UpdateUI postUpdateUI3 = new UpdateUI();

				postUpdateUI3.setTitleBar(FileFolderListActivity.this, R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button), textname, null, this, FileFolderListActivity.this);
				if (mDataList.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					mMainBaseAdapter.mDataList = mDataList;
					mMainBaseAdapter.notifyDataSetChanged();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Caches the six child views of a row so getView avoids repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView id;
		public ImageView heading;
		public TextView name;
		public TextView content;
		public Button downloadfile;
		public TextView downloadinfo;
	}

	/**
	 * Maps the four actions registered in registerBroadcastReceiver onto handler codes 0 to 3. The
	 * list position arrives in the "position" extra, which defaults to 0 when absent.
	 */
	class ProgressBroadCastFolder extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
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
			} else if (intent.getAction().equals(
					"com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0")) {
				msg.what = 2;
				int fileID = intent.getIntExtra("fileID", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				String viewguid = intent.getStringExtra("viewGuid");
				String packageID = intent.getStringExtra("packageID");
				String folderID = intent.getStringExtra("folderID");
				// On completion, an operation record is sent through
				// Util.SendPackageOperateRecord. The file's state is then set to 1 in both the
				// file list and the talk history, before the handler is asked to update the
				// button.
				Util.SendPackageOperateRecord(context, viewguid, packageID, folderID,
						String.valueOf(fileID),
						Constants.currentOrgid + "",
						Constants.currentUserid,
						Constants.currentUsercode,
						Constants.currentUsername, "3", "3");
				mTalkService.updataFileStateByFileId(fileID, 1);
				mTalkService.updataTalkhistoryState(fileID, 1);
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals(
					"com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0")) {
				msg.what = 3;
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Grows the three per-position arrays together so any position valid in one is valid in all.
	 * From length 100, position 150 grows them to max(151, 200) = 200, and position 250 grows them
	 * to max(251, 200) = 251. Existing entries are kept.
	 */
	private void ensureCapacity(int position) {
		if (position >= mDownloadButtons.length) {
			int size = Math.max(position + 1, mDownloadButtons.length * 2);
			mDownloadButtons = Arrays.copyOf(mDownloadButtons, size);
			fileSizes = Arrays.copyOf(fileSizes, size);
			downloadedSizes = Arrays.copyOf(downloadedSizes, size);
		}
	}

	/**
	 * Appending the separator keeps a sibling whose name only starts with the folder's name, such
	 * as ".../t2/a" against ".../t", from matching. If canonicalisation fails, the result is false
	 * and the download is refused.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the parentID of the folder node whose id equals id2. When no folder node matches or
	 * parsing fails, id2 is returned unchanged.
	 */
	public String getReturnID(String id2) {
		try {
			SaxParse saxParse = SaxParse.newInstance();
			MyDefaultHandler handler = new MyDefaultHandler();
			saxParse.parse(result, handler);
			List<Map<String, String>> nodeList = handler.getNodeList();

			for (Map<String, String> mapNode : nodeList) {
				if (mapNode.get("id") != null && mapNode.get("parentID") != null && mapNode.get("name") != null
						&& mapNode.get("subFoldersCount") != null && mapNode.get("totalSize") != null
						&& mapNode.get("subFilesCount") != null) {
					String mapNodeId = mapNode.get("id").toString();
					String mapNodeParentID = mapNode.get("parentID").toString();
					if (mapNodeId.equals(id2))
						id2 = mapNodeParentID;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return id2;
	}

	/**
	 * Returns the name of the folder node whose id equals id2. If several nodes match, the last
	 * one wins, and the result is null when none matches.
	 */
	public String getReturnName(String id2) {
		String textName = null;
		try {
			SaxParse saxParse = SaxParse.newInstance();
			MyDefaultHandler handler = new MyDefaultHandler();
			saxParse.parse(result, handler);
			List<Map<String, String>> nodeList = handler.getNodeList();

			for (Map<String, String> mapNode : nodeList) {
				if (mapNode.get("id") != null && mapNode.get("parentID") != null && mapNode.get("name") != null
						&& mapNode.get("subFoldersCount") != null && mapNode.get("totalSize") != null
						&& mapNode.get("subFilesCount") != null) {
					String mapNodeId = mapNode.get("id").toString();
					String mapNodeName = mapNode.get("name").toString();
					if (mapNodeId.equals(id2))
						textName = mapNodeName;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return textName;
	}

	/**
	 * Same row building as getItemData, but folders whose parent is "root" are included and
	 * returnID changes only when a row matches.
	 */
	public List<Map<String, Object>> getReturnData(String id2) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			SaxParse saxParse = SaxParse.newInstance();
			MyDefaultHandler handler = new MyDefaultHandler();
			saxParse.parse(result, handler);
			List<Map<String, String>> nodeList = handler.getNodeList();

			for (Map<String, String> mapNode : nodeList) {
				Map<String, Object> map0 = new HashMap<String, Object>();
				if (mapNode.get("id") != null && mapNode.get("parentID") != null && mapNode.get("name") != null
						&& mapNode.get("subFoldersCount") != null && mapNode.get("totalSize") != null
						&& mapNode.get("subFilesCount") != null) {
					String mapNodeId = mapNode.get("id").toString();
					String mapNodeParentID = mapNode.get("parentID").toString();
					String mapNodeName = mapNode.get("name").toString();
					String mapNodeTotalSize = mapNode.get("totalSize").toString();
					String mapNodeSubFilesCount = mapNode.get("subFilesCount").toString();
					if (mapNodeParentID.equals(id2)) {
						returnID = mapNodeParentID;
						map0.put("id", mapNodeId);
						map0.put("headimg", R.drawable.folder);
						map0.put("name", mapNodeName);
						map0.put("content", mapNodeSubFilesCount + getString(R.string.filenum) + "    "
								+ Util.convertFileSize(Long.parseLong(mapNodeTotalSize)));
						map0.put("downloadinfo", "");
						list.add(map0);
					}
				}
				if (mapNode.get("fileID") != null
						&& mapNode.get("name") != null
						&& mapNode.get("fileSize") != null
						&& mapNode.get("viewGUID") != null
						&& mapNode.get("editGUID") != null
						&& mapNode.get("folderID") != null) {
					String mapNodefileID = mapNode.get("fileID").toString();
					String mapNodeName = mapNode.get("name").toString();
					String mapNodeSize = mapNode.get("fileSize").toString();
					String mapNodeViewGUID = mapNode.get("viewGUID").toString();
					String mapNodeEditGUID = mapNode.get("editGUID").toString();
					String mapNodeFolderID = mapNode.get("folderID").toString();
					String mapNodePackageID = mapNode.get("packageID")
							.toString();
					if (mapNodeFolderID.equals(id2)) {
						map0.put("id", "0");
						returnID = mapNodeFolderID;
						map0.put("headimg", Util.getFileIcon(mapNodeName));
						map0.put("name", mapNodeName);
						map0.put("content",
								Util.convertFileSize(Long.parseLong(mapNodeSize)));
						map0.put("downloadinfo", mapNodefileID + ":"
								+ mapNodeName + ":" + mapNodeViewGUID + ":"
								+ mapNodeEditGUID + ":" + mapNodeSize + ":"
								+ mapNodePackageID + ":" + mapNodeFolderID);
						list.add(map0);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * For callback id 1023, the user is logged out: the main tab's request flag is cleared, the
	 * session is closed, auto-login is removed and the main tab is dropped from the registry. The
	 * reason is then posted as message 4, so the dialog opens through mHandler.
	 */
	@Override
	public void onCallback(Object object, boolean result, int callBackid) {
		final MainTabActivity mMainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callBackid) {
		case 1023:
			mMainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(FileFolderListActivity.this);
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = 4;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		}
	}
	
	/**
	 * Leaving the screen cancels the download started at mPosition and returns its button to the
	 * download label. The slot is then emptied so that later messages for that position skip it.
	 * The adapter refresh rebinds every button from the stored file states.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DownloadService mServices = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
		if (mServices != null && mDownloadButtons[mPosition] != null)
		{
			mServices.onDestroys();
			mDownloadButtons[mPosition].setEnabled(true);
			mDownloadButtons[mPosition].setText(getString(R.string.downloadfile));
			mDownloadButtons[mPosition] = null;
		}
		if (mMainBaseAdapter != null)
			mMainBaseAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The receiver is unregistered first so that no broadcast reaches the handler after the arrays
	 * are released below.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mProgressBroadCasta);
		DownloadService mServices = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
		if (mServices != null)
			mServices.onDestroys();
		mMainBaseAdapter = null;
		mEmployeeService = null;
		mDataList = null;
		listView = null;
		mProgressBroadCasta = null;
		downloadbutton = null;
		holder = null;
		id0 = null;
		mTalkService = null;
		mDownloadButtons = null;
		emptyLayout = null;
		super.onDestroy();
	}
}
