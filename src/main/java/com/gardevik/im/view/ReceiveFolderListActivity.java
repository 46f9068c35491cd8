/*
 * Shows one level of a received folder tree, parsed from an XML string passed in the intent, and
 * lets the user browse folders and download the files that are not yet stored on the device.
 * onCreate parses the intent, builds the rows with getItemData and binds them to
 * ReceiveFolderListAdapter. The adapter's download buttons start DownloadService and record each
 * button under its list position. ProgressReceiveFolderList turns the service's broadcasts into
 * messages for mHandler, which updates the matching button. Going back, by the title button or the
 * back key, climbs one folder level using the static returnID, or refreshes ReceiveingFileActivity
 * and finishes once the starting folder is reached.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiveFolderListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/**
	 * Adapter for the current rows; it is only created when the first listing is non-empty, and
	 * later reloads swap its mDataList and notify it.
	 */
	public ReceiveFolderListAdapter mMainBaseAdapter;

	/**
	 * Rows of the folder being shown, each a map with the keys id, headimg, name, content,
	 * fromname and downloadinfo; id is "0" for a file row and the folder id for a folder row.
	 */
	public List<Map<String, Object>> mDataList;
	/**
	 * result holds the folder-tree XML that every lookup re-parses; id is the folder this activity
	 * was opened on and is the point where going back leaves the activity.
	 */
	public String result, id;
	public ListView listView;
	private LinearLayout emptyLayout;
	private TextView textLayout;// 列表为空时显示
	public ViewHolder holder;
	/**
	 * Id of the folder whose contents were listed last; the list builders set it whenever a node
	 * matches, and the back handlers compare it with id to decide between climbing a level and
	 * finishing.
	 */
	public static String returnID;

	private EmployeeService mEmployeeService;
	private TalkService mTalkService;

	/**
	 * These three arrays are indexed by list position, the same position DownloadService echoes
	 * back in its broadcasts, so a progress message can find its button and sizes. They start at
	 * 100 slots and grow through ensureCapacity.
	 */
	private Button[] mDownloadButtons = new Button[100];
	private int[] fileSizes = new int[100];
	private int[] downloadedSizes = new int[100];
	public int mPosition;
	private DisplayMetrics dm;

	/**
	 * Grows the per-position arrays so that the position is a valid index, at least doubling; for
	 * position 100 with length 100 the new size is max(101, 200) = 200. The button array is
	 * skipped when null because onDestroy clears it.
	 */
	private void ensureCapacity(int position) {
		if (position >= fileSizes.length) {
			int size = Math.max(position + 1, fileSizes.length * 2);
			if (mDownloadButtons != null) {
				mDownloadButtons = Arrays.copyOf(mDownloadButtons, size);
			}
			fileSizes = Arrays.copyOf(fileSizes, size);
			downloadedSizes = Arrays.copyOf(downloadedSizes, size);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// The page name is kept in a shared constant; the back handlers reset it to
		// "ReceiveingFileActivity" before finishing.
		Constants.currentPage = "ReceiveFolderListActivity";

		// Registers this instance by name so other screens and onDestroy can reach it through
		// ActivityManagerUtil.
		ActivityManagerUtil.putObject("ReceiveFolderListActivity", this);
		setContentView(R.layout.folderlist);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 顶部
		String name = getIntent().getStringExtra("name");
		// Titles longer than six characters keep their first five plus "..."; a nine-letter name
		// such as "Quarterly" becomes "Quart...".
		if (name.length() > 6) {
			name = name.substring(0, 5) + "...";
		}

		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				name, null, this, this);

		// Both services are shared through ActivityManagerUtil; a new one is created and stored
		// only when none is registered yet.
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

		// The receiver must be registered before any download can start, so that the first Start2
		// broadcast is not missed; onDestroy unregisters it.
		registerBroadcastReceiver();

		id = getIntent().getStringExtra("id");
		// result must be set before getItemData, which parses this string.
		result = UpdateUI.getState(this, getIntent().getStringExtra("result"));

		emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);
		textLayout = (TextView) findViewById(R.id.emptytitle);

		listView = (ListView) findViewById(R.id.folder_listView);
		// An empty listing shows the "all deleted" text instead of the list, and then no adapter
		// or item listener is set up.
		mDataList = getItemData(id);
		if (mDataList.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			textLayout.setText(getString(R.string.allDeleted));
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			mMainBaseAdapter = new ReceiveFolderListAdapter(this, mDataList);
			listView.setAdapter(mMainBaseAdapter);
			listView.setOnItemClickListener(this);
		}
	}

	private ProgressReceiveFolderList mProgressReceiveFolder;

	/**
	 * Listens for the four actions DownloadService sends for this screen: start, progress, done
	 * and failure.
	 */
	private void registerBroadcastReceiver() {
		mProgressReceiveFolder = new ProgressReceiveFolderList();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter
				.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Start2");
		myIntentFilter
				.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Progress2");
		myIntentFilter
				.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Done2");
		myIntentFilter
				.addAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2");
		registerReceiver(mProgressReceiveFolder, myIntentFilter);
	}

	/**
	 * Maps each broadcast to a handler message: what 0 to 3 for start, progress, done and failure.
	 * arg2 always carries the list position, which defaults to 0 when the extra is missing. arg1
	 * carries the total size for start and the bytes received so far for progress.
	 */
	class ProgressReceiveFolderList extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if (intent
					.getAction()
					.equals("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Start2")) {
				msg.what = 0;
				msg.arg1 = intent.getIntExtra("totalsize", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			} else if (intent
					.getAction()
					.equals("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Progress2")) {
				msg.what = 1;
				msg.arg1 = intent.getIntExtra("size", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			} else if (intent
					.getAction()
					.equals("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Done2")) {
				msg.what = 2;
				// On completion, the file's state is set to 1 and its path is recorded through
				// TalkService before the UI message is sent. getView and onItemClick later read
				// that state to hide the button and to open the file.
				int fileID = intent.getIntExtra("fileID", 0);
				msg.arg2 = intent.getIntExtra("position", 0);
				String viewguid = intent.getStringExtra("viewGuid");
				String packid = intent.getStringExtra("packageID");
				String folderID = intent.getStringExtra("folderID");
				String filepath = intent.getStringExtra("filepath");

				// 通知管理界面文件下载成功
				Util.SendPackageOperateRecord(context, viewguid,
						packid, folderID, fileID + "",
						Constants.currentOrgid + "", Constants.currentUserid,
						Constants.currentUsercode, Constants.currentUsername,
						"3", "3");

				mTalkService.updataFileStateByFileId(fileID, 1);
				mTalkService.updataTalkhistoryState(fileID, 1);
				mTalkService.updataTalkhistoryPath(fileID, filepath);
				mHandler.sendMessage(msg);
			} else if (intent
					.getAction()
					.equals("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2")) {
				msg.what = 3;
				msg.arg2 = intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * The handler runs on the looper of the thread that built the activity, so the button updates
	 * for broadcasts and for onCallback's message all run there. Every message first grows the
	 * arrays for its position and resets that position's downloaded size.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.arg2;
			ensureCapacity(position);
			downloadedSizes[position] = 0;
			switch (msg.what) {
			case 0:// 下载开始的回调
				fileSizes[position] = 0;
				fileSizes[position] = msg.arg1;
				break;
			case 1://当前文件下载的进度
				if (mDownloadButtons[position] != null) {
					downloadedSizes[position] = msg.arg1;
					// Percent is received bytes over the start size, times 100, truncated; 512000
					// of 2048000 gives 25, shown as "25%". At exactly 100 the button is disabled
					// and hidden instead. A start size of 0 makes the quotient Infinity, or NaN
					// when nothing has been received, which intValue turns into Integer.MAX_VALUE
					// or 0.
					int percent = Double.valueOf(downloadedSizes[position] * 1.0
							/ fileSizes[position] * 100).intValue();
					if (percent == 100) {
						mDownloadButtons[position].setEnabled(false);
						mDownloadButtons[position].setVisibility(View.GONE);
					} else {
						mDownloadButtons[position].setText(percent + "%");
					}
				}
				break;
			case 2:// 当前文件下载完毕的回调
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setVisibility(View.GONE);
					// Dropping the button reference after completion lets onItemClick open the
					// file, and keeps onPause from resetting a finished button.
					mDownloadButtons[position] = null;
				}
				break;
			case 3:// 当前文件下载异常的回调
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setEnabled(true);
					mDownloadButtons[position]
							.setText(getString(R.string.downloadfile));
					DialogUtil.showAuthorityDialog(ReceiveFolderListActivity.this,
							getString(R.string.downloadfail));
				}
				break;
			// Sent by onCallback when funcFlag is 1023; the reason extracted from the result
			// string must parse as an integer exit code for the force-quit dialog.
			case 4:
				String strmsg = (String) msg.obj;
				int exitcode = Integer.parseInt(Util.getReason(strmsg));
				DialogUtil.showForceQuitDialog(ReceiveFolderListActivity.this,
						exitcode);
				break;
			}
		}
	};

	/**
	 * Folder rows (id not "0") replace the list with that folder's contents. File rows open the
	 * local copy, but only when its recorded state is 1 and no download button is tracked for that
	 * position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String nid = (String) mDataList.get(position).get("id");
		String name = (String) mDataList.get(position).get("name");
		String info = (String) mDataList.get(position).get("downloadinfo");
		ensureCapacity(position);

		// Entering a folder stops any running download and returns that position's button to its
		// "download" label, because the positions are about to refer to different rows.
		if (!nid.equals("0")) {
			DownloadService mDownloadService = (DownloadService) ActivityManagerUtil
					.getObject("DownloadService");
			if (mDownloadService != null) {
				mDownloadService.onDestroys();
				if (mDownloadButtons[position] != null) {
					mDownloadButtons[position].setEnabled(true);
					mDownloadButtons[position].setVisibility(View.VISIBLE);
					mDownloadButtons[position]
							.setText(getString(R.string.downloadfile));
				}
			}
			// The old list is cleared before the new one is built. That old list object is also
			// held by the adapter, so the adapter sees an empty list until its mDataList is
			// replaced.
			mDataList.clear();
			mDataList = getItemData(nid);
			if (mDataList.size() == 0) {
				listView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				textLayout.setText(getString(R.string.allDeleted));
			} else {
				new UpdateUI().setTitleBar(this,
						R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button),
						name, null, this, this);
				listView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				mMainBaseAdapter.mDataList = mDataList;
				mMainBaseAdapter.notifyDataSetChanged();
			}
		} else {
			// downloadinfo starts with the file id, so the part before the first colon is the id
			// used for the state and path lookups.
			if (!info.equals("")) {
				int state = mTalkService.getFileStateByFileID(Integer
						.parseInt(info.split(":")[0]));
				if (state == 1 && mDownloadButtons[position] == null) {
					// 打开文件
					String path = mTalkService.getFilePathByFileID(Integer
							.parseInt(info.split(":")[0]));

					Util.openFile(this, new File(path));
				}
			}
		}
	}

	/**
	 * Re-parses result and builds the rows whose parent folder is id. Folder nodes are the maps
	 * carrying id, parentID, name, subFoldersCount, totalSize and subFilesCount; file nodes carry
	 * fileID, name, fileSize, viewGUID, editGUID and folderID. Any exception, such as a parse
	 * error or a number that fails to parse, stops the loop and returns the rows built so far.
	 */
	public List<Map<String, Object>> getItemData(String id) {
		List<Map<String, String>> nodeList = null;
		List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();

		SaxParse saxParse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

		try {
			saxParse.parse(result, myDefaultHandler);
			nodeList = myDefaultHandler.getNodeList();

			String id_node = "id";
			String parentID = "parentID";
			String name = "name";
			String subFoldersCount = "subFoldersCount";
			String totalSize = "totalSize";
			String subFilesCount = "subFilesCount";

			String fileID = "fileID";
			String name_file = "name";
			String fileSize = "fileSize";
			String viewGUID = "viewGUID";
			String editGUID = "editGUID";
			String folderID = "folderID";
			String packageID = "packageID";

			String fromUserName = null;
			String uploadTime = null;

			// fromUserName and uploadTime are kept across iterations, so a node without them
			// reuses the value from the last node that had them.
			for (Map<String, String> mMap : nodeList) {
				map = new HashMap<String, Object>();
				if (mMap.get("fromUserName") != null)
					fromUserName = mMap.get("fromUserName").toString();

				if (mMap.get("uploadTime") != null)
					uploadTime = mMap.get("uploadTime").toString();

				if (mMap.get(id_node) != null && mMap.get(parentID) != null
						&& mMap.get(name) != null
						&& mMap.get(subFoldersCount) != null
						&& mMap.get(totalSize) != null
						&& mMap.get(subFilesCount) != null) {
					String idStr = mMap.get(id_node).toString();

					String parentIDStr = mMap.get(parentID).toString();
					String nameStr = mMap.get(name).toString();
					String totalSizeStr = mMap.get(totalSize).toString();
					String subFilesCountStr = mMap.get(subFilesCount).toString();

					// Folders whose parent is "root" are never listed here.
					if (parentIDStr.equals("root")) {

					} else {
						if (parentIDStr.equals(id)) {
							returnID = parentIDStr;
							// A folder row is shown only if getSubData finds at least one file
							// below it that is not on the device; fully downloaded folders drop
							// out of the list.
							String sub = getSubData(idStr, nodeList);
							if (!sub.equals("") && Integer.parseInt(sub) > 0) {
								map.put("id", idStr);
								map.put("headimg", R.drawable.folder);
								map.put("name", nameStr);
								// The content line is the folder's file count, the localized
								// "files" label, four spaces and the converted total size.
								map.put(
										"content",
										subFilesCountStr
												+ getString(R.string.filenum)
												+ "    "
												+ Util.convertFileSize(Long
														.parseLong(totalSizeStr)));
								map.put("fromname", fromUserName);
								map.put("downloadinfo", "");
								mDataList.add(map);
							}
						}
					}
				}
				if (mMap.get(fileID) != null && mMap.get(name_file) != null
						&& mMap.get(fileSize) != null && mMap.get(viewGUID) != null
						&& mMap.get(editGUID) != null && mMap.get(folderID) != null) {
					String fileIDStr = mMap.get(fileID).toString();
					String nameStr_file = mMap.get(name_file).toString();

					String fileSizeStr = mMap.get(fileSize).toString();
					String viewGUIDStr = mMap.get(viewGUID).toString();
					String editGUIDStr = mMap.get(editGUID).toString();
					String folderIDStr = mMap.get(folderID).toString();
					// packageID is read without a null check, so a file node lacking it throws and
					// ends the listing through the catch below.
					String packageIDStr = mMap.get(packageID).toString();

					if (folderIDStr.equals(id)) {
						returnID = folderIDStr;
						// A file row is added only when no local path is recorded for it, or when
						// the recorded file no longer exists on disk.
						String filepaths = mTalkService
								.getFilePathByFileID(Integer.parseInt(fileIDStr));
						if (filepaths != null) {
							File file = new File(filepaths);
							if (!file.exists()) {
								map.put("id", "0");
								map.put("headimg",
										Util.getFileIcon(nameStr_file));
								map.put("name", nameStr_file);
								map.put(
										"content",
										Util.getPersonalFileTime(uploadTime)
												+ "    "
												+ Util.convertFileSize(Long
														.parseLong(fileSizeStr)));
								map.put("fromname", fromUserName);
								// The seven fields are joined with colons in the fixed order
								// fileID:name:viewGUID:editGUID:fileSize:packageID:folderID; the
								// download click handler splits them back by these indexes.
								map.put("downloadinfo", fileIDStr + ":"
										+ nameStr_file + ":" + viewGUIDStr + ":"
										+ editGUIDStr + ":" + fileSizeStr + ":"
										+ packageIDStr + ":" + folderIDStr);
								mDataList.add(map);
							}
						} else {
							map.put("id", "0");
							map.put("headimg", Util.getFileIcon(nameStr_file));
							map.put("name", nameStr_file);
							map.put("content",
									Util.getPersonalFileTime(uploadTime) + "    "
											+ Util.convertFileSize(Long
													.parseLong(fileSizeStr)));
							map.put("fromname", fromUserName);
							map.put("downloadinfo", fileIDStr + ":" + nameStr_file
									+ ":" + viewGUIDStr + ":" + editGUIDStr + ":"
									+ fileSizeStr + ":" + packageIDStr + ":"
									+ folderIDStr);
							mDataList.add(map);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mDataList;
	}

	/**
	 * Recursively counts the files under folderid, including those in nested folders, that have no
	 * local path or whose local file is missing, and returns the count as a decimal string. A
	 * child folder is only descended into when its own subFilesCount is not 0. For example, a
	 * folder holding one downloaded and one missing file, plus a child with three missing files,
	 * gives "4".
	 */
	public String getSubData(String folderid, List<Map<String, String>> nodeList) {
		StringBuffer result = new StringBuffer();
		int count = 0;
		for (Map<String, String> mMap : nodeList) {
			if (mMap.get("parentID") != null
					&& mMap.get("parentID").toString().equals(folderid)) {
				if (mMap.get("id") != null && mMap.get("parentID") != null
						&& mMap.get("name") != null
						&& mMap.get("subFoldersCount") != null
						&& mMap.get("totalSize") != null
						&& mMap.get("subFilesCount") != null) {
					String idStr = mMap.get("id").toString();
					if (Integer.parseInt(mMap.get("subFilesCount")
							.toString()) != 0) {
						// The whole node list is scanned again for each level of the recursion, so
						// the cost grows with depth times node count.
						count += Integer.parseInt(getSubData(idStr, nodeList));
					}
				}
			}

			if (mMap.get("folderID") != null
					&& mMap.get("folderID").toString().equals(folderid)) {
				if (mMap.get("fileID") != null && mMap.get("name") != null
						&& mMap.get("fileSize") != null
						&& mMap.get("viewGUID") != null
						&& mMap.get("editGUID") != null
						&& mMap.get("folderID") != null) {
					String fileIDStr = mMap.get("fileID").toString();

					String fileSizeStr = mMap.get("fileSize").toString();
					String filepaths = mTalkService.getFilePathByFileID(Integer
							.parseInt(fileIDStr));
					if (filepaths != null) {
						File file = new File(filepaths);
						if (!file.exists()) {
							count++;
						}
					} else {
						count++;
					}
				}
			}
		}
		result.append(count);
		return result.toString();
	}

	/**
	 * The title bar's left button runs the same back logic as the back key in onKeyDown.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// Back at the starting folder, the previous screen's list is rebuilt from the same XML
			// and shown or replaced by its empty layout, and then this activity finishes.
			if (returnID.equals(id)) {
				ReceiveingFileActivity mReceiveing_file = ((ReceiveingFileActivity) ActivityManagerUtil
						.getObject("ReceiveingFileActivity"));
				mReceiveing_file.mDataList.clear();
				mReceiveing_file.mDataList = mReceiveing_file.getData(result);

				if (mReceiveing_file.mDataList.size() == 0) {
					mReceiveing_file.listView.setVisibility(View.GONE);
					mReceiveing_file.emptyLayout.setVisibility(View.VISIBLE);
				} else {
					if (mReceiveing_file.emptyLayout.getVisibility() == View.VISIBLE)
						mReceiveing_file.emptyLayout.setVisibility(View.GONE);

					mReceiveing_file.listView.setVisibility(View.VISIBLE);
					mReceiveing_file.receiveingFileAdapter.mDataList = mReceiveing_file.mDataList;
					mReceiveing_file.receiveingFileAdapter
							.notifyDataSetChanged();
				}

				Constants.currentPage = "ReceiveingFileActivity";

				// The shared page name is switched before finishing, so the constant names the
				// screen that is visible next.
				finish();
			} else {
				DownloadService mDownloadService = (DownloadService) ActivityManagerUtil
						.getObject("DownloadService");
				if (mDownloadService != null) {
					mDownloadService.onDestroys();
				}
				mDataList.clear();
				// Otherwise the list climbs one level: getReturnID looks up the parent of returnID
				// and getReturnData lists that parent, updating returnID as it goes. The title is
				// taken from getReturnName(returnID), called after that update.
				String reid = getReturnID(returnID);
				mDataList = getReturnData(reid);
				String name = getReturnName(returnID);
				if (name.length() > 6) {
					name = name.substring(0, 5) + "...";
				}
				new UpdateUI().setTitleBar(this,
						R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button),
						name, null, this, this);

				if (mDataList.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					textLayout.setText(getString(R.string.allDeleted));
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					mMainBaseAdapter.mDataList = mDataList;
					mMainBaseAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Consumes the back key and performs the same level-up or finish as the title bar's left
	 * button; other keys return false, so they fall through to default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (returnID.equals(id)) {
				ReceiveingFileActivity mReceiveing_file = ((ReceiveingFileActivity) ActivityManagerUtil
						.getObject("ReceiveingFileActivity"));
				mReceiveing_file.mDataList.clear();
				mReceiveing_file.mDataList = mReceiveing_file.getData(result);

				if (mReceiveing_file.mDataList.size() == 0) {
					mReceiveing_file.listView.setVisibility(View.GONE);
					mReceiveing_file.emptyLayout.setVisibility(View.VISIBLE);
				} else {
					if (mReceiveing_file.emptyLayout.getVisibility() == View.VISIBLE)
						mReceiveing_file.emptyLayout.setVisibility(View.GONE);

					mReceiveing_file.listView.setVisibility(View.VISIBLE);
					mReceiveing_file.receiveingFileAdapter.mDataList = mReceiveing_file.mDataList;
					mReceiveing_file.receiveingFileAdapter
							.notifyDataSetChanged();
				}

				Constants.currentPage = "ReceiveingFileActivity";

				finish();
			} else {
				DownloadService mDownloadService = (DownloadService) ActivityManagerUtil
						.getObject("DownloadService");
				if (mDownloadService != null) {
					mDownloadService.onDestroys();
				}
				mDataList.clear();
				String reid = getReturnID(returnID);
				mDataList = getReturnData(reid);
				String name = getReturnName(returnID);
				if (name.length() > 6) {
					name = name.substring(0, 5) + "...";
				}
				new UpdateUI().setTitleBar(this,
						R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button),
						name, null, this, this);

				if (mDataList.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					textLayout.setText(getString(R.string.allDeleted));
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
	 * Returns the parentID of the folder node whose id matches, with the last match winning; for a
	 * node with id "12" and parentID "5" it returns "5". If nothing matches, or parsing fails, the
	 * input id comes back unchanged.
	 */
	public String getReturnID(String id) {
		List<Map<String, String>> nodeList = null;

		SaxParse saxParse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

		try {
			saxParse.parse(result, myDefaultHandler);
			nodeList = myDefaultHandler.getNodeList();

			String id_node = "id";
			String parentID = "parentID";
			String name = "name";
			String subFoldersCount = "subFoldersCount";
			String totalSize = "totalSize";
			String subFilesCount = "subFilesCount";

			for (Map<String, String> mMap : nodeList) {
				if (mMap.get(id_node) != null && mMap.get(parentID) != null
						&& mMap.get(name) != null
						&& mMap.get(subFoldersCount) != null
						&& mMap.get(totalSize) != null
						&& mMap.get(subFilesCount) != null) {
					String idStr = mMap.get(id_node).toString();
					String parentIDStr = mMap.get(parentID).toString();

					if (idStr.equals(id)) {
						id = parentIDStr;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Returns the name of the folder node with the given id, or null when no folder node matches
	 * or parsing fails.
	 */
	public String getReturnName(String id) {
		List<Map<String, String>> nodeList = null;
		String name = null;
		SaxParse saxParse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

		try {
			saxParse.parse(result, myDefaultHandler);
			nodeList = myDefaultHandler.getNodeList();

			String id_node = "id";
			String parentID = "parentID";
			String name_node = "name";
			String subFoldersCount = "subFoldersCount";
			String totalSize = "totalSize";
			String subFilesCount = "subFilesCount";

			for (Map<String, String> mMap : nodeList) {
				if (mMap.get(id_node) != null && mMap.get(parentID) != null
						&& mMap.get(name_node) != null
						&& mMap.get(subFoldersCount) != null
						&& mMap.get(totalSize) != null
						&& mMap.get(subFilesCount) != null) {
					String idStr = mMap.get(id_node).toString();
					String nameStr = mMap.get(name_node).toString();

					if (idStr.equals(id)) {
						name = nameStr;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Builds the rows under id in the same way as getItemData, with the same row format and the
	 * same partial result on an exception. The difference is that folder nodes whose parentID is
	 * "root" are not excluded, so "root" can be passed to list the top level.
	 */
	public List<Map<String, Object>> getReturnData(String id) {
		List<Map<String, String>> nodeList = null;
		List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();

		SaxParse saxParse = SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

		try {
			saxParse.parse(result, myDefaultHandler);
			nodeList = myDefaultHandler.getNodeList();

			String id_node = "id";
			String parentID = "parentID";
			String name = "name";
			String subFoldersCount = "subFoldersCount";
			String totalSize = "totalSize";
			String subFilesCount = "subFilesCount";

			String fileID = "fileID";
			String name_file = "name";
			String fileSize = "fileSize";
			String viewGUID = "viewGUID";
			String editGUID = "editGUID";
			String folderID = "folderID";
			String packageID = "packageID";

			String fromUserName = null;
			String uploadTime = null;

			for (Map<String, String> mMap : nodeList) {
				map = new HashMap<String, Object>();
				if (mMap.get("fromUserName") != null)
					fromUserName = mMap.get("fromUserName").toString();

				if (mMap.get("uploadTime") != null)
					uploadTime = mMap.get("uploadTime").toString();

				if (mMap.get(id_node) != null && mMap.get(parentID) != null
						&& mMap.get(name) != null
						&& mMap.get(subFoldersCount) != null
						&& mMap.get(totalSize) != null
						&& mMap.get(subFilesCount) != null) {
					String idStr = mMap.get(id_node).toString();

					String parentIDStr = mMap.get(parentID).toString();
					String nameStr = mMap.get(name).toString();
					String totalSizeStr = mMap.get(totalSize).toString();
					String subFilesCountStr = mMap.get(subFilesCount)
							.toString();

					if (parentIDStr.equals(id)) {

						// As in getItemData, returnID follows the folder whose contents are being
						// listed, so the next back press climbs from here.
						returnID = parentIDStr;
						String sub = getSubData(idStr, nodeList);
						if (!sub.equals("") && Integer.parseInt(sub) > 0) {
							map.put("id", idStr);
							map.put("headimg", R.drawable.folder);
							map.put("name", nameStr);
							map.put(
									"content",
									subFilesCountStr
											+ getString(R.string.filenum)
											+ "    "
											+ Util.convertFileSize(Long
													.parseLong(totalSizeStr)));
							map.put("fromname", fromUserName);
							map.put("downloadinfo", "");
							mDataList.add(map);
						}
					}
				}
				if (mMap.get(fileID) != null && mMap.get(name_file) != null
						&& mMap.get(fileSize) != null
						&& mMap.get(viewGUID) != null
						&& mMap.get(editGUID) != null
						&& mMap.get(folderID) != null) {
					String fileIDStr = mMap.get(fileID).toString();
					String nameStr_file = mMap.get(name_file).toString();

					String fileSizeStr = mMap.get(fileSize).toString();
					String viewGUIDStr = mMap.get(viewGUID).toString();
					String editGUIDStr = mMap.get(editGUID).toString();
					String folderIDStr = mMap.get(folderID).toString();
					String packageIDStr = mMap.get(packageID).toString();

					if (folderIDStr.equals(id)) {
						returnID = folderIDStr;
						String filepaths = mTalkService
								.getFilePathByFileID(Integer
										.parseInt(fileIDStr));
						if (filepaths != null) {
							File file = new File(filepaths);
							if (!file.exists()) {
								map.put("id", "0");
								map.put("headimg",
										Util.getFileIcon(nameStr_file));
								map.put("name", nameStr_file);
								map.put(
										"content",
										Util.getPersonalFileTime(uploadTime)
												+ "    "
												+ Util.convertFileSize(Long
														.parseLong(fileSizeStr)));
								map.put("fromname", fromUserName);
								map.put("downloadinfo", fileIDStr + ":"
										+ nameStr_file + ":" + viewGUIDStr
										+ ":" + editGUIDStr + ":" + fileSizeStr
										+ ":" + packageIDStr + ":"
										+ folderIDStr);
								mDataList.add(map);
							}
						} else {
							map.put("id", "0");
							map.put("headimg", Util.getFileIcon(nameStr_file));
							map.put("name", nameStr_file);
							map.put(
									"content",
									Util.getPersonalFileTime(uploadTime)
											+ "    "
											+ Util.convertFileSize(Long
													.parseLong(fileSizeStr)));
							map.put("fromname", fromUserName);
							map.put("downloadinfo", fileIDStr + ":"
									+ nameStr_file + ":" + viewGUIDStr + ":"
									+ editGUIDStr + ":" + fileSizeStr + ":"
									+ packageIDStr + ":" + folderIDStr);
							mDataList.add(map);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mDataList;
	}

	/**
	 * Renders rows from mDataList and decides, per file row, whether a download button is shown
	 * and what it says. Items carry no objects and no ids, since getItem returns null and
	 * getItemId returns 0.
	 */
	private class ReceiveFolderListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();

		public ReceiveFolderListAdapter(Context context,
				List<Map<String, Object>> mDataList) {
			this.mInflater = LayoutInflater.from(context);
			this.mDataList = mDataList;
		}

		public int getCount() {
			return mDataList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows reuse the ViewHolder kept in the view tag. The holder is also written
			// to the activity's shared holder field, which is therefore the holder of the row
			// bound last.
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
				holder.fromname = (TextView) convertView
						.findViewById(R.id.drawer_list_textView_fromname);
				holder.downloadinfo = (TextView) convertView
						.findViewById(R.id.drawer_list_info);
				holder.downloadfile = (Button) convertView
						.findViewById(R.id.downloadfile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.id.setText(mDataList.get(position).get("id").toString());
			holder.heading.setBackgroundResource((Integer) mDataList.get(
					position).get("headimg"));
			holder.name.setText(mDataList.get(position).get("name").toString());
			holder.content.setText(mDataList.get(position).get("content")
					.toString());

			// The width of the content text depends on the exact screen width in pixels, with 260
			// for any width other than 800, 720, 640 or 320.
			if (dm.widthPixels == 800) {
				holder.content.setWidth(600);
			} else if (dm.widthPixels == 720) {
				holder.content.setWidth(420);
			} else if (dm.widthPixels == 640) {
				holder.content.setWidth(380);
			} else if (dm.widthPixels == 320) {
				holder.content.setWidth(170);
			} else {
				holder.content.setWidth(260);
			}

			holder.fromname.setVisibility(View.VISIBLE);
			holder.fromname.setText(mDataList.get(position).get("fromname")
					.toString());
			holder.downloadinfo.setText(mDataList.get(position).get(
					"downloadinfo").toString());

			final String info = holder.downloadinfo.getText().toString();
			// Folder rows never show a download button. For file rows the button depends on the
			// stored state: 0, or 1 with the file missing, shows "download"; 1 with the file
			// present hides it; 2 shows the failure text. Any other state leaves the button as the
			// recycled view had it.
			if (!mDataList.get(position).get("id").toString().equals("0")) {
				holder.downloadfile.setVisibility(View.GONE);
			} else {
				int state = mTalkService.getFileStateByFileID(Integer
						.parseInt(info.split(":")[0]));
				String filepaths = mTalkService.getFilePathByFileID(Integer
						.parseInt(info.split(":")[0]));

				if (state == 0) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(getString(R.string.downloadfile));
				} else if (state == 1 && !new File(filepaths).exists()) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(getString(R.string.downloadfile));
				} else if (state == 1 && new File(filepaths).exists()) {
					holder.downloadfile.setVisibility(View.GONE);
				} else if (state == 2) {
					holder.downloadfile.setVisibility(View.VISIBLE);
					holder.downloadfile.setEnabled(true);
					holder.downloadfile.setText(R.string.downloadfail);
				}
			}

			// A click starts a download only when Util.isServiceRunning reports no running
			// service; otherwise the user is asked to wait with a toast.
			holder.downloadfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Util.isServiceRunning(ReceiveFolderListActivity.this)) {
						// The fields come from splitting downloadinfo at its colons by fixed
						// index; getName keeps only the last path segment of the stored file name.
						String filename = new File(info.split(":")[1]).getName();
						String fileID = info.split(":")[0];
						String viewGuid = info.split(":")[2];
						String editGuid = info.split(":")[3];
						String filesize = info.split(":")[4];
						String packageid = info.split(":")[5];
						String folderid = info.split(":")[6];

						// The limit is 10 * 1024 * 1024 = 10485760 bytes; a 5 MB file downloads,
						// while a 12 MB file only gets the size-limit dialog.
						if (Long.parseLong(filesize) < 10 * 1024 * 1024) {
							// The clicked button is stored under its position and mPosition is
							// updated, so that broadcasts and onPause can find the button again.
							mPosition = position;
							ensureCapacity(position);
							mDownloadButtons[position] = (Button) v;
							mDownloadButtons[position].setEnabled(false);
							mDownloadButtons[position]
									.setText(getString(R.string.downloading));

							String lastdir = Util.getTimeFolder();// 获取日期文件夹
							// Files are saved under the external storage directory in
							// GardevikIM/<user id>/file/<date folder>/; missing parent directories
							// are created first.
							String savePath = Environment
									.getExternalStorageDirectory()
									+ "/GardevikIM/"
									+ Constants.currentUserid
									+ "/file/"
									+ lastdir
									+ "/";// 不带文件名的路径

							File file = new File(savePath + filename);
							if (!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}

							// The file record with its target path is saved before the service
							// starts, so the state and path lookups can find it while the download
							// runs.
							mTalkService.saveFileList(Integer.parseInt(fileID), viewGuid,
									editGuid, filename, Integer.parseInt(filesize), packageid,
									savePath + filename);
							Intent intent = new Intent(
									ReceiveFolderListActivity.this,
									DownloadService.class);
							intent.putExtra("FileID", Integer.parseInt(fileID));
							intent.putExtra("ViewGuid", viewGuid);
							intent.putExtra("EditGuid", editGuid);
							intent.putExtra("Del", 1);
							intent.putExtra("filepath", savePath + filename);
							// The position travels with the request and comes back in every
							// broadcast, tying progress to the right button.
							intent.putExtra("position", position);
							intent.putExtra("type", "file2");
							intent.putExtra("packageID", packageid);
							intent.putExtra("folderID", folderid);

							startService(intent);
						} else {
							DialogUtil.showAuthorityDialog(
									ReceiveFolderListActivity.this,
									getString(R.string.maxDownloadFileSize));
						}
					} else {
						DialogUtil.showToast(ReceiveFolderListActivity.this, getString(R.string.downloadForWait));
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds the views of one list row; it is stored as the row view's tag so recycled rows skip
	 * the findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView id;
		public ImageView heading;
		public TextView name;
		public TextView content;
		public TextView fromname;
		public TextView downloadinfo;
		public Button downloadfile;
	}

	/**
	 * Only funcFlag 1023 is handled: it logs out, closes the client, clears automatic login,
	 * unregisters MainTabActivity and passes the result to the handler as what 4 for the
	 * force-quit dialog. Other flags are ignored.
	 */
	public void onCallback(Object result, boolean infoFlag, int funcFlag) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (funcFlag) {
		case 1023:
			mainTabActivity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = 4;
			msg.obj = result;
			mHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * Pausing with a download service registered and the last-started button still tracked resets
	 * that button to "download", forgets it and stops the service. A finished download has already
	 * cleared its slot and is left alone.
	 */
	protected void onPause() {
		super.onPause();

		DownloadService mDownloadService = (DownloadService) ActivityManagerUtil
				.getObject("DownloadService");
		if (mDownloadService != null && mDownloadButtons[mPosition] != null) {
			mDownloadButtons[mPosition].setEnabled(true);
			mDownloadButtons[mPosition]
					.setText(getString(R.string.downloadfile));
			mDownloadButtons[mPosition] = null;
			mDownloadService.onDestroys();
		}
	}

	/**
	 * Undoes what onCreate set up: removes the registry entry, unregisters the receiver registered
	 * in onCreate and stops any download service before the fields are released.
	 */
	protected void onDestroy() {
		ActivityManagerUtil.remove("ReceiveFolderListActivity");

		unregisterReceiver(mProgressReceiveFolder);

		DownloadService mDownloadService = (DownloadService) ActivityManagerUtil
				.getObject("DownloadService");
		if (mDownloadService != null) {
			mDownloadService.onDestroys();
		}

		mMainBaseAdapter = null;
		mEmployeeService = null;
		mDataList = null;
		result = null;
		id = null;
		listView = null;
		mTalkService = null;
		holder = null;
		mProgressReceiveFolder = null;
		mDownloadButtons = null;
		emptyLayout = null;
		textLayout = null;

		super.onDestroy();
	}

}
