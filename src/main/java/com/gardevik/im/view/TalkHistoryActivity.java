/*
 * Shows one conversation's stored message history, person-to-person or group, in pages of 20 rows,
 * with first, previous, next and last buttons and a delete-all action. getData reads rows from
 * TalkService into maps held in MainBaseAdapter.mDataList, and the row position is the shared key
 * throughout. Tapping a voice, image or file row registers its progress bar and image views in the
 * 200-slot arrays at that position, and DownloadService or UploadService later broadcast progress
 * that carries the same position. ProgressBroadCasta turns those broadcasts into mHandler
 * messages, and onCallback does the same for ThreadCallback results such as group member lists, so
 * updates from other threads reach the list on the main thread. The paging fields must be set
 * before each getData call, because getData reads them for its query.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.OnClickListeners;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.service.UploadService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.RecorderUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkHistoryActivity extends Activity implements View.OnClickListener, ThreadCallback{
	/**
	 * Paging state: page is the zero-based page shown, pageNumber the total page count, start the
	 * first row offset (page * 20) and endLen the row count requested; getData reads start and
	 * endLen, so every path that changes page sets them first.
	 */
	private long page = 0,pageNumber = 0,start = 0,endLen = 0;  
	private  LinearLayout mTalkhistory_firstpage,mTalkhistory_uppage,mTalkhistory_nextpage,
	                       mTalkhistory_lastpage,mTalkhistory_delete;
    public MainBaseAdapter mBaseAdapter;
    public ListView mTalkhistory_listView;
    private ProgressBroadCasta mProgressBroadCasta;
    /**
     * mConversation_id is read only by the delete action; temp holds the row position whose
     * finished voice download is auto-played by handler message 22; mMembertype drops to -1 when a
     * group event removes the user and 0 when one re-admits them, and uploads are refused while it
     * is -1 in a group.
     */
    private int mConversation_id,temp = 0,mMembertype;
    public int mEmployee_id,mGrouptype;
    private long mCount;
    private String mName;
	private Dialog mDialog;
	private TalkService mTalkService;
	private SystemMessageService mSystemMessageService;
	private BroadcaseService mBroadcaseService;
	private EmployeeService mEmployeeService;
	private GroupService mGroupService;
	/**
	 * Indexed by list row position and filled only when a row is tapped, so handler messages for a
	 * row that was never tapped find null entries and skip their view work.
	 */
	public ImageView[] mTalk_list_imageviews,mTalk_list_voiceanims;
	public ProgressBar[] mProgressBars;
	public int[] mProgressBarMaxs;
	/**
	 * Gates ProgressBroadCasta: while false, transfer broadcasts are ignored, which stops
	 * leaving-screen paths from touching views after finish.
	 */
	private boolean isRun;
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the receiver is registered so broadcasts arriving right after registration
		// are handled.
		isRun = true;
		// Fixed size of 200 slots per array; broadcasts carry a row position, and isValidPosition
		// rejects any position outside these arrays or the current data list.
		mTalk_list_imageviews = new ImageView[200];
		mTalk_list_voiceanims = new ImageView[200];
		mProgressBars = new ProgressBar[200];
		mProgressBarMaxs = new int[200];
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.talkhistory);	
		// Marks this screen as current and registers it in ActivityManagerUtil so services and
		// group-event handling can find it; onDestroy undoes both.
		Constants.currentPage = "TalkHistoryActivity";
		ActivityManagerUtil.putObject("TalkHistoryActivity", this);
		
		// Each shared service is looked up by name and, when absent, created and registered, so
		// other screens reuse the same instance instead of making a second one.
		mEmployeeService = (EmployeeService)ActivityManagerUtil.getObject("EmployeeService");
    	if (mEmployeeService == null){
    		mEmployeeService = new EmployeeService();
    		ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
    	}
    	
    	mGroupService = (GroupService)ActivityManagerUtil.getObject("GroupService");
    	if (mGroupService == null){
    		mGroupService = new GroupService(this);
    		ActivityManagerUtil.putObject("GroupService", mGroupService);
    	}
    	
		LinearLayout mianLayout = (LinearLayout) this.findViewById(R.id.talkhistory_layout);
		UpdateUI.newInstance().setBackground(this, mianLayout, -1);
		// Extras default to -1 for employee_id and membertype and 0 for conversation_id and
		// grouptype; a grouptype of 0 is treated as a person-to-person chat throughout, -3 and -5
		// as the two group kinds.
		Intent item = getIntent(); 
		mName = item.getStringExtra("name");
		mEmployee_id = item.getIntExtra("employee_id", -1);
		mConversation_id = item.getIntExtra("conversation_id", 0);
		mGrouptype = item.getIntExtra("grouptype", 0);
		mMembertype = item.getIntExtra("membertype", -1);
		
		//获取Service实例
		mTalkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null){
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		mSystemMessageService = (SystemMessageService)ActivityManagerUtil.getObject("SystemMessageService");
		if (mSystemMessageService == null){
			mSystemMessageService = new SystemMessageService(this);
			ActivityManagerUtil.putObject("SystemMessageService", mSystemMessageService);
		}
		mBroadcaseService = (BroadcaseService)ActivityManagerUtil.getObject("BroadcaseService");
		if (mBroadcaseService == null){
			mBroadcaseService = new BroadcaseService(this);
			ActivityManagerUtil.putObject("BroadcaseService", mBroadcaseService);
		}
		
		RecorderUtil.initSound(this);
		// Opens on the last page. With 45 rows, 45 % 20 is 5, so pageNumber is 3, page 2 and start
		// 40, and endLen stays 20. With 0 rows, pageNumber is 0, page -1, start -20 and endLen is
		// capped to 0, so getData asks for nothing.
		mCount = mTalkService.getCount(mEmployee_id,mGrouptype);
		pageNumber = ((mCount % 20) == 0) ?
		(mCount / 20) : ((mCount / 20) + 1);   
		page = pageNumber - 1;
		start = page * 20;
		endLen = 20;
		if(endLen > mCount){
			endLen = mCount;
		}
		/*
		 * 将此人的所有的记录的未读状态改成 已读状态
		 */
		mTalkService.updata(mEmployee_id,mGrouptype);
		 
		//查询是否有未读消息
		if (!(mTalkService.isNewMessage())){
			// Reached after all of this contact's messages are marked read; when no unread message
			// remains anywhere, MainTabActivity is told to hide its new-message image. It must
			// already be registered under that name.
			MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			mainTabActivity.hideNewImage();
		}
		mTalkhistory_firstpage = (LinearLayout)findViewById(R.id.talkhistory_firstpage);
		mTalkhistory_firstpage.setOnClickListener(this);
		mTalkhistory_uppage = (LinearLayout)findViewById(R.id.talkhistory_uppage);
		mTalkhistory_uppage.setOnClickListener(this);
		mTalkhistory_nextpage = (LinearLayout)findViewById(R.id.talkhistory_nextpage);
		mTalkhistory_nextpage.setOnClickListener(this);
		mTalkhistory_lastpage = (LinearLayout)findViewById(R.id.talkhistory_lastpage);
		mTalkhistory_lastpage.setOnClickListener(this);
		mTalkhistory_delete = (LinearLayout)findViewById(R.id.talkhistory_delete);
		mTalkhistory_delete.setOnClickListener(this);
		mTalkhistory_listView = (ListView)findViewById(R.id.talkhistory_listView);
		// getData runs here, so the paging fields above must already be set.
		mBaseAdapter = new MainBaseAdapter(this,R.layout.talkhistory_list_item,getViewIds(),getData());	
		// Only the second OnClick carries logic for this screen; the first is an empty body
		// required by the OnClickListeners interface.
		mBaseAdapter.setDownloadListener(new OnClickListeners() {
			
			@Override
			public void OnClick(int employee_id, String name,int headimg,String leftbutton) {
			}

			@Override
			@SuppressWarnings("unchecked")
			public void OnClick(final int position,final ProgressBar progressBar,final ImageView... imageView) {
				// External storage must be mounted because downloaded and recorded files live
				// there; otherwise only a toast is shown.
				if(Environment.getExternalStorageState().equals(   
                        Environment.MEDIA_MOUNTED)){
					
					// Registers this row's views at its position so later handler messages for the
					// same position can update the progress bar and play animations.
					mProgressBars[position] = progressBar;
					mTalk_list_imageviews[position] = imageView[0];
				    mTalk_list_voiceanims[position] = imageView[1];  
					// A visibility of 0 is View.VISIBLE, so the work below runs only when no
					// transfer is already showing progress on this row; a busy row just gets a
					// toast.
					if (mProgressBars[position] != null && mProgressBars[position].getVisibility() != 0) {
						// First case: the message has a server file id and fileState 0, meaning it
						// was received but not yet downloaded or played here.
						if ((mBaseAdapter.mDataList.get(position).get("fileid") != null && Integer
								.parseInt(mBaseAdapter.mDataList.get(position).get("fileid").toString()) != 0)
								&& (mBaseAdapter.mDataList.get(position).get("fileState") != null && Integer.parseInt(mBaseAdapter.mDataList
										.get(position).get("fileState").toString()) == 0)) {
							// A server download needs the login state; offline, a network-error
							// dialog is shown instead.
							if (Constants.currentLoginState) {
								// A tap while any voice plays only stops it, so a second tap is
								// needed to start this one.
								if (RecorderUtil.isPlay()) {
									RecorderUtil.stopMusic();
								} else {
									String path = mBaseAdapter.mDataList.get(position).get("filepath").toString();
									// A non-empty local .amr voice file is played at once without
									// downloading; extension, length and the [eksound] tag must
									// all match.
									if (("amr").equals(path.substring(path.lastIndexOf(".") + 1)) && new File(path).length() > 0
											&& mBaseAdapter.mDataList.get(position).get("content").toString().contains("[eksound]")) {
										if (!new File(mBaseAdapter.mDataList.get(position).get("filepath").toString()).exists()) {
											DialogUtil.showAuthorityDialog(TalkHistoryActivity.this, getString(R.string.theFileDeleted));
										} else {
											// Playing counts as having received the file:
											// fileState becomes 1 in the database and the row, and
											// the new-voice marker is hidden.
											mTalkService.updataFileState(Integer.parseInt(mBaseAdapter.mDataList.get(position).get("fileid").toString()),1);
											mBaseAdapter.mDataList.get(position).put("fileState", 1);
											mBaseAdapter.mDataList.get(position).put("newvoice", View.GONE);
											mBaseAdapter.mDataList.get(position).put("isplay", true);
											// Rows whose name contains the current user's name use
											// the outgoing voice animation, all others the
											// incoming one.
											if (mBaseAdapter.mDataList.get(position).get("name") != null
													&& mBaseAdapter.mDataList.get(position).get("name").toString().contains(Constants.currentUsername)) {
												RecorderUtil.playMusic(TalkHistoryActivity.this, path, imageView,
														R.anim.talk_voicesms_my,position);
											} else {
												RecorderUtil.playMusic(TalkHistoryActivity.this, path, imageView,
														R.anim.talk_voicesms_other,position);
											}
										}
									} else {
										// Otherwise the progress bar is shown and DownloadService
										// is started with this row's position, which comes back in
										// each progress broadcast so ProgressBroadCasta can find
										// the row.
										mProgressBars[position].setVisibility(View.VISIBLE);
										Intent intent = new Intent(TalkHistoryActivity.this, DownloadService.class);
										intent.putExtra("FileID", Integer.parseInt(mBaseAdapter.mDataList
												.get(position).get("fileid").toString()));
										intent.putExtra("ViewGuid", mBaseAdapter.mDataList
												.get(position).get("viewguid").toString());
										intent.putExtra("EditGuid", mBaseAdapter.mDataList
												.get(position).get("editguid").toString());
										intent.putExtra("Del", 1);
										intent.putExtra("filepath",mBaseAdapter.mDataList
												.get(position).get("filepath").toString());
										intent.putExtra("position", position);
										intent.putExtra("type", "other");
										startService(intent);
										
									}
								}
							} else {
								DialogUtil.showDialog(TalkHistoryActivity.this, getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
							}
						} else if ((mBaseAdapter.mDataList.get(position).get("fileState") != null && Integer.parseInt(mBaseAdapter.mDataList
								.get(position).get("fileState").toString()) == 1) && (mBaseAdapter.mDataList.get(position).get("filepath") != null)) {
							// Second case: fileState 1 with a known path means the file is local.
							// A deleted file gives a dialog; otherwise the file opens by extension
							// and content tag.
							if (!new File(mBaseAdapter.mDataList.get(position).get("filepath").toString()).exists()) {
								DialogUtil.showAuthorityDialog(TalkHistoryActivity.this, getString(R.string.theFileDeleted));
							} else {
								try {
									String path = mBaseAdapter.mDataList.get(position).get("filepath").toString();
									// Extension checks ignore case here, so "a.JPG" opens as an
									// image; the row content must also carry the [ekimg] tag for
									// PhotoActivity to open.
									if (("jpg").equalsIgnoreCase(path.substring(path.lastIndexOf(".") + 1))
											|| ("jpeg").equalsIgnoreCase(path.substring(path.lastIndexOf(".") + 1))
											|| ("png").equalsIgnoreCase(path.substring(path.lastIndexOf(".") + 1))
											|| ("bmp").equalsIgnoreCase(path.substring(path.lastIndexOf(".") + 1))
											|| ("gif").equalsIgnoreCase(path.substring(path.lastIndexOf(".") + 1))) {
										if (path != null && !path.equals("")
												&& mBaseAdapter.mDataList.get(position).get("content").toString().contains("[ekimg]")) {
											Intent intent = new Intent(TalkHistoryActivity.this, PhotoActivity.class);
											intent.putExtra("filePath", path);
											intent.putExtra("type", "lookOrEdit_img");
											startActivity(intent);
										}
									} else if (("amr").equals(path.substring(path.lastIndexOf(".") + 1))
											&& mBaseAdapter.mDataList.get(position).get("content").toString().contains("[eksound]")) {
										// Same toggle as above: a tap during playback only stops
										// it, and the return skips the [ekfile] check below.
										if (RecorderUtil.isPlay()) {
											RecorderUtil.stopMusic();
											return;
										} else {
											mBaseAdapter.mDataList.get(position).put("isplay", true);
											if (mBaseAdapter.mDataList.get(position).get("name") != null
													&& mBaseAdapter.mDataList.get(position).get("name").toString().contains(Constants.currentUsername)) {
												RecorderUtil.playMusic(TalkHistoryActivity.this, path, imageView,
														R.anim.talk_voicesms_my,position);
											} else {
												RecorderUtil.playMusic(TalkHistoryActivity.this, path, imageView,
														R.anim.talk_voicesms_other,position);
											}
										}
									}
									// Checked apart from the extension tests, so a [ekfile] row
									// whose file has an image extension gets no PhotoActivity,
									// since that needs [ekimg], but is opened by openFile.
									if(mBaseAdapter.mDataList.get(position).get("content").toString().contains("[ekfile]")){
										openFile(new File(path));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else if ((mBaseAdapter.mDataList.get(position).get("failure") != null && Integer.parseInt(mBaseAdapter.mDataList
								.get(position).get("failure").toString()) == 0)
								&& (mBaseAdapter.mDataList.get(position).get("fileState") != null && Integer.parseInt(mBaseAdapter.mDataList
										.get(position).get("fileState").toString()) == 0)) {
							// Third case: failure 0 with fileState 0 marks a local file whose
							// upload failed or never finished; if it still exists a resend dialog
							// is offered.
							if (new File(mBaseAdapter.mDataList.get(position).get("filepath").toString()).exists()) {
								showDialogs(R.layout.logout_dialog, 0, "upload", position);
								
							} else {
								DialogUtil.showAuthorityDialog(TalkHistoryActivity.this, getString(R.string.theFileDeleted));
							}
						}
					}else{
						// A busy row reports so by toast, except for [ekfile] rows, which show
						// nothing.
						if(!mBaseAdapter.mDataList.get(position).get("content").toString().contains("[ekfile]"))
						DialogUtil.showToast(TalkHistoryActivity.this, getString(R.string.talk_clickmsg));
					}
				}else{
                	DialogUtil.showToast(TalkHistoryActivity.this, getString(R.string.talk_toast6));
                }
			}

			@Override
			public void OnClick(String str) {
				// 文件夹消息打开文件列表，其余消息弹出复制框
				if(str != null && !str.trim().equals("") && str.contains("[ekmdir]")){
					// A folder message leaves this screen, so transfers and playback are stopped
					// first.
					stopUploadAndDownloadServer();
					mHandler.sendEmptyMessage(8);
					// Splits at ':'; the packid is the first part after its leading 8 characters,
					// the length of "[ekmdir]", and the name is the second part with 8 characters
					// cut from the front and 9 from the end.
					String[] strs = str.split(":");
					String packid = strs[0].substring(8);
					Intent intent = new Intent(TalkHistoryActivity.this, FileListTabActivity.class);
					intent.putExtra("packid", packid);
					intent.putExtra("name", strs[1].subSequence(8, strs[1].length() - 9));
					startActivity(intent);
				}else{
					// Any other text, empty text included, gets the one-item copy dialog.
					showCopyDialog(str);
				}
			}
		});
		
    	// With rows present, loading is handed to TalkHistoryAsyncTask; with none, the adapter is
    	// attached here directly.
    	if (mTalkService.getCount(mEmployee_id, mGrouptype) > 0){
    		new TalkHistoryAsyncTask(TalkHistoryActivity.this).execute("");
    	}else{
    		mTalkhistory_listView.setAdapter(mBaseAdapter);	
    	}  
		// Gives "n/n" because the screen opens on the last page, for example "3/3"; with no rows
		// pageNumber is 0 and the title carries no counter at all.
		String titletexts = ((pageNumber == 0 ? 1 : pageNumber) + "/" + (pageNumber == 0 ? 1 : pageNumber));		
		if(pageNumber == 0){			
			UpdateUI.newInstance().setChildTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
					getString(R.string.groupperation_text2), this);
		}else{			
			UpdateUI.newInstance().setChildTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
					getString(R.string.groupperation_text2) + "(" + titletexts + ")", this);
		}
		
		//注册广播接收器，接收下载的相关状态处理。
		mProgressBroadCasta = new ProgressBroadCasta();
		// These four actions are the only ones ProgressBroadCasta tells apart; the receiver stays
		// registered until onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Start");
		filter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Progress");
		filter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Done");
		filter.addAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.failure");
		registerReceiver(mProgressBroadCasta, filter);
		// Warns at open time as well, since every transfer and playback path needs mounted
		// storage.
		if(!Environment.getExternalStorageState().equals(   
                Environment.MEDIA_MOUNTED)){
			DialogUtil.showToast(this, getString(R.string.talk_toast6));
		}
		// Only the two group kinds load member lists; the results arrive through onCallback and
		// end up in Constants.groupUserids, which group file messages use as recipients.
		if(mGrouptype == -3){
			//获取内部群组所有成员信息
			mGroupService.getGroupInfo(Constants.currentOrgid, mEmployee_id, this);
		}else if(mGrouptype == -5){
			//获取讨论群组所有成员信息
			mGroupService.getGroupUserList(Constants.currentOrgid,mEmployee_id,this);
		}
	}
	
	/**
	 * 短按消息记录弹出复制框
	 */
	public void showCopyDialog(final String str){
		// Single-item list; choosing it puts the whole message text on the clipboard, and a touch
		// outside closes the dialog.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		CharSequence[] charSequence = { getString(R.string.talk_popupwindow_copy)};
		build.setItems(charSequence, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//复制
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				// Uses the older android.text.ClipboardManager, which holds plain text only.
				clipboard.setText(str);
			}
		});
		final AlertDialog alert = build.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Posts message 5, which reloads the current page so changes made while this screen was
		// hidden show up.
		mHandler.sendEmptyMessage(5);
	}
	@Override
	protected void onStop() {
		super.onStop();
		/**终止上传与下载服务**/
		stopUploadAndDownloadServer();
	}
	/**
	 * Ends any running upload or download through the instances registered in ActivityManagerUtil
	 * and stops voice playback; used when the screen stops, opens a folder or is destroyed.
	 */
	public void stopUploadAndDownloadServer(){
		UploadService uploadService = (UploadService)ActivityManagerUtil.getObject("UploadService");
		if (uploadService != null){
			uploadService.onDestroys();
		}
		DownloadService downloadService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
		if (downloadService != null){
			downloadService.onDestroys();
		}
		RecorderUtil.stopMusic();
	}
	/**
	 * Reads the stream in 1024-byte chunks until read returns -1, then closes both streams,
	 * including the caller's input stream. An empty stream gives an empty array.
	 */
	public  static byte[] readStream(InputStream inStream) throws Exception{
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;

	}
	
	@Override
	public void onClick(View view) {
		// Each paging button changes page, start and endLen, rebuilds the row list through
		// getData, and rewrites the title counter as "(page + 1)/pageNumber".
		int id = view.getId();
		switch (id) {
		 case R.id.talkhistory_firstpage:
			 // Works only with more than one page and not already on the first; for example, from
			 // page 2 of 3 it loads rows 0 to 19 and the title reads "(1/3)".
			 if(pageNumber > 1 && page > 0){
				 page = 0;
				 start = 0;
				 endLen = 20;
				 mBaseAdapter.mDataList.clear();
				 mBaseAdapter.mDataList = getData();
				 mBaseAdapter.notifyDataSetChanged();
			     UpdateUI.newInstance().setChildTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
							getString(R.string.groupperation_text2) + "(" + (page + 1) + "/" + pageNumber + ")", this);
			 }
		 break;
		 case R.id.talkhistory_uppage:
			 // Steps back one page: from page 2 to page 1, start becomes 20.
			 if(pageNumber > 1 && page > 0){
				 //page > 0 才上翻
				 page = page - 1;
				 start = page * 20;
				 endLen = 20;
				 mBaseAdapter.mDataList.clear();
				 mBaseAdapter.mDataList = getData();
				 mBaseAdapter.notifyDataSetChanged();
			     UpdateUI.newInstance().setChildTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
						getString(R.string.groupperation_text2) + "(" + (page + 1) + "/" + pageNumber + ")", this);
			 }
		 break;
		 case R.id.talkhistory_nextpage:
			 // Moves forward only while page + 1 is below pageNumber. With 45 rows, from page 1 to
			 // page 2 start becomes 40, and the last page holds the remaining 5 rows.
			 if(pageNumber > 1 && (page + 1) < pageNumber){
				 page = page + 1;
				 start = page * 20;
				 endLen = 20;
			     if(endLen > mCount){
					 endLen = mCount;
				 }
				 mBaseAdapter.mDataList.clear();
				 mBaseAdapter.mDataList = getData();
				 mBaseAdapter.notifyDataSetChanged();
			     UpdateUI.newInstance().setChildTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
						getString(R.string.groupperation_text2) + "(" + (page + 1) + "/" + pageNumber + ")", this);
			 }
		 break;
		 case R.id.talkhistory_lastpage:
			 // Jumps to page pageNumber - 1; the same bounds test as next keeps it from running
			 // when already on the last page.
			 if(pageNumber > 1 && (page + 1) < pageNumber){
				 page = pageNumber - 1;
				 start = page * 20;
				 endLen = 20;
			     if(endLen > mCount){
					 endLen = mCount;
				 }
				 mBaseAdapter.mDataList.clear();
				 mBaseAdapter.mDataList = getData();
				 mBaseAdapter.notifyDataSetChanged();
			     UpdateUI.newInstance().setChildTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
						getString(R.string.groupperation_text2) + "(" + (page + 1) + "/" + pageNumber + ")", this);
			 }           
		 break;
		 case R.id.talkhistory_delete:
			 // The delete dialog is offered only when rows exist.
			 if(mCount > 0){
				 showDialogs(R.layout.logout_dialog,2,"",0);
			 }
		 break;
		 // Title-bar back button, handled like the hardware back key: receiver gating off,
		 // transfers stopped, result 118, then finish.
		 case R.id.left_button:
             //返回
			 isRun = false;
             //终止下载服务
			 DownloadService downloadService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
			 if (downloadService != null){
				 downloadService.onDestroys();
			 }
			 UploadService uploadService = (UploadService)ActivityManagerUtil.getObject("UploadService");
			 if (uploadService != null){
				 uploadService.onDestroys();
			 }
			 // Result code 118 is what the caller receives for a normal return from this screen.
			 setResult(118);
			 finish();
		 break;
		}
	}
	
	/**
	 * Row view ids from talkhistory_list_item, handed to MainBaseAdapter together with the row
	 * maps from getData.
	 */
	private List<Integer> getViewIds(){
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.talkhistory_list_textView_date);
		viewIds.add(R.id.talkhistory_list_textView_title);
		viewIds.add(R.id.talkhistory_list_textView_content);
		viewIds.add(R.id.talkhistory_list_imageview);
		viewIds.add(R.id.talkhistory_list_failureimageview);
		viewIds.add(R.id.talkhistory_list_textView_title2);
		viewIds.add(R.id.talkhistory_list_imageview_text);
		viewIds.add(R.id.talkhistory_list_newvoice);
		viewIds.add(R.id.talkhistory_list_newfile);
		return viewIds;
	}
	
	/**
	 * Formats a duration in seconds as mm:ss; hours are dropped. 125 gives "02:05", and 3725 also
	 * gives "02:05" because 3725 % 3600 is 125.
	 */
	private String intToTime(int size){
		StringBuilder sb = new StringBuilder();
		int mm = size % 3600 / 60;
		int ss = size % 3600 % 60;
		if(mm < 10){
			sb.append("0").append(mm).append(":");
		}else{
			sb.append(mm).append(":");
		}
		if(ss < 10){
			sb.append("0").append(ss);
		}else{
			sb.append(ss);
		}
		return sb.toString();
	}
	
	/**
	 * Divides by 1024 until the value is below 1024 and picks the unit by the number of divisions,
	 * with at most two decimals. 1536 gives "1.5KB", 500 gives "500B", 1048576 gives "1MB".
	 */
	public String intToByte(double size){
		DecimalFormat df = new DecimalFormat("###.##");
		String[] units = {"B","KB","MB","GB","TB","PB"};
		double mod = 1024.0;
		int i = 0;
		while(size >= mod){
			size = size / mod;
			i++;
		}
		return df.format(new Float(size).doubleValue()) + units[i];
	}
	
	/**
	 * 每一页展示的数据
	 */
	@SuppressWarnings("unchecked")
	List<Map<String,Object>> getData() {
		// Builds one map per stored message for the current page, using start and endLen as set by
		// the caller.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(); 
		// Rows are fetched in ascending order, so the newest message is last on a page, which
		// matches the setSelection to the last row after a new message.
		List<TalkHistory> talkHistorys = mTalkService.getTalkHistoryScrollData(mEmployee_id,start,endLen, "asc",mGrouptype);
		//更新读回复状态
		TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
		// Only when no TalkActivity is open, the fetched rows are passed to batchSendMessage and
		// batchUpdateReadstatus; presumably an open TalkActivity handles read status itself.
		if (talkActivity == null){
			mEmployeeService.batchSendMessage(talkHistorys);
			mTalkService.batchUpdateReadstatus(talkHistorys);
		}
		for(TalkHistory talkHistory : talkHistorys){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", talkHistory.getId());
			map.put("talkdate", UpdateUI.parseDate(talkHistory.getTalkdate(),"talk"));
			// Names longer than 3 characters are cut to 3 plus "..", so a 9-letter name shows as
			// its first 3 letters and "..".
			map.put("name", talkHistory.getName().length() > 3 ?  
					   talkHistory.getName().substring(0,3) + "..": talkHistory.getName());
			map.put("content", talkHistory.getContent());
			map.put("filepath", talkHistory.getFilePath());
			map.put("fileState", talkHistory.getFileState());
			map.put("fileid", talkHistory.getFileId());
			map.put("viewguid", talkHistory.getViewGuid());
			map.put("editguid", talkHistory.getEditGuid());
			map.put("packid", talkHistory.getPackid());
			map.put("isplay", false);
			map.put("bar", View.GONE);
			map.put("bar_size", 0);
			// "sex" is added only for groups, as true when getSex() is not -1.
			if(mGrouptype != 0){
				map.put("sex", talkHistory.getSex() != -1 ? true : false);
			}
			map.put("isoneself", talkHistory.isIsoneself());
			// fileSize is stored in a different form per tag: mm:ss for voice, a byte size after
			// two line breaks for images, the raw number for files, and a byte size for folders.
			if(talkHistory.getContent().indexOf("[/eksound]") != -1 && talkHistory.getFileType() != null){
				map.put("fileSize", intToTime(talkHistory.getFileSize()));
				map.put("filetype", talkHistory.getFileType());
			}else if(talkHistory.getContent().indexOf("[/ekimg]") != -1){
				map.put("fileSize", "\n\n" + intToByte(talkHistory.getFileSize()));
				// A local image is shown as a rounded thumbnail; a missing image already marked
				// downloaded gets a rounded default picture instead, and a missing undownloaded
				// one gets no scaleBitmap.
				if(new File(talkHistory.getFilePath()).exists()){
					map.put("scaleBitmap", UpdateUI.getRoundedCornerBitmap(UpdateUI.getBitmapOptions(this, talkHistory.getFilePath())));
				}else if(!(new File(talkHistory.getFilePath()).exists()) && (talkHistory.getFileState() == 1)){
					DisplayMetrics dm = new DisplayMetrics();
				    getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Screens taller than 1000 pixels use the larger default image.
					Bitmap bm = BitmapFactory.decodeResource(
							this.getResources(), dm.heightPixels > 1000 ? R.drawable.talk_receive_default_h : R.drawable.talk_receive_default);
					bm = UpdateUI.getRoundedCornerBitmap(bm);
					map.put("scaleBitmap", bm);
				}
				map.put("filetype", talkHistory.getFileType());
			}else if(talkHistory.getContent().contains("[ekfile]")){
				map.put("fileSize", talkHistory.getFileSize());
				map.put("filetype", talkHistory.getFileType());
			}else if(talkHistory.getContent().contains("[ekmdir]")){
				map.put("fileSize", intToByte(talkHistory.getFileSize()));
				map.put("filetype", "dir");
			}
			map.put("cancelsend", View.GONE);
			// failure 4 marks rows that are done or inbound; failure 0 marks local files with no
			// server id yet, the ones the click handler offers to resend. Inbound voice and file
			// rows not yet fetched show the new-voice or new-file marker.
			if(talkHistory.getFileState() == 1){
				map.put("failure", 4);
				map.put("newvoice", View.GONE);
				map.put("newfile", View.GONE);
			}else if((talkHistory.getContent().indexOf("[ekimg]") != -1) && talkHistory.getFileId() == 0 && talkHistory.getFileState() == 0){
				map.put("failure", 0);
				map.put("newvoice", View.GONE);
			}else if(talkHistory.getContent().indexOf("[eksound]") != -1 && talkHistory.getFileId() == 0 && talkHistory.getFileType() != null && talkHistory.getFileState() == 0){
				map.put("failure", 0);
				map.put("newvoice", View.GONE);
			}else if(talkHistory.getContent().indexOf("[eksound]") != -1 && talkHistory.getFileId() != 0 && talkHistory.getFileType() != null && talkHistory.getFileState() == 0){
				map.put("failure", 4);
				map.put("newvoice", View.VISIBLE);
			}else if(talkHistory.getContent().contains("[ekfile]") && talkHistory.getFileId() == 0 && talkHistory.getFileState() == 0){
				map.put("failure", 0);
				map.put("newfile", View.GONE);
			}else if(talkHistory.getContent().contains("[ekfile]") && talkHistory.getFileId() != 0 && talkHistory.getFileState() == 0){
				map.put("failure", 4);
				map.put("newfile", View.VISIBLE);
			}	
			// Folder rows always show the new-file marker, whatever their file state.
			if(talkHistory.getContent().contains("[ekmdir]")){
				map.put("newfile", View.VISIBLE);
			}
			list.add(map);
		}
		return list;
	}	
	/**
	 * 显示各种dialog
	 */
	
	private void showDialogs(int view,int n,final String type,final int position){
		// Both cases inflate the same layout and reuse its buttons. n 0 is the resend or
		// re-download prompt for one row, n 2 the delete-all prompt; mDialog holds the open dialog
		// so the button handlers can close it.
		mDialog = DialogUtil.showDialog(this,getLayoutInflater().inflate(view, null), "coversation");		
		switch(n){
		   case 0:			   
			    // The switch-user button is hidden, and the title and confirm label are chosen by
			    // type; a type other than "download" or "upload" leaves them as the layout has
			    // them.
			    final Button okButton = (Button)mDialog.findViewById(R.id.conversation_switchuser);
			    okButton.setVisibility(View.GONE);
			    TextView dialog_title = (TextView)mDialog.findViewById(R.id.dialog_title);
			    if(type.equals("download")){
			    	dialog_title.setText(getString(R.string.talk_dialog_resetreceivetitle));
			    }else if(type.equals("upload")){
			    	dialog_title.setText(getString(R.string.talk_dialog_resetsendtitle));
			    }
			    dialog_title.setVisibility(View.VISIBLE);
			    Button okButton1 = (Button)mDialog.findViewById(R.id.conversation_logout);
			    if(type.equals("download")){
			    	okButton1.setText(getString(R.string.talk_dialog_resetreceive));
			    }else if(type.equals("upload")){
			    	okButton1.setText(getString(R.string.talk_dialog_resetsend));
			    }
				okButton1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// Both actions need the login state; otherwise a network-error dialog
						// replaces them.
						if(Constants.currentLoginState){
							// Rows whose content has the closing [/ekfile] tag show their
							// cancel-send control while the transfer runs.
							if(mBaseAdapter.mDataList.get(position).get("content").toString().contains("[/ekfile]")){
							    mBaseAdapter.mDataList.get(position).put("cancelsend", View.VISIBLE);
							}
							// Starts the download for this row and marks it fileState 1 at once,
							// so a second tap goes to the local-file branch.
							if(type.equals("download")){
								Intent intent = new Intent(TalkHistoryActivity.this, DownloadService.class);
								intent.putExtra("FileID", Integer.parseInt(mBaseAdapter.mDataList.get(position).get("fileid").toString()));
								intent.putExtra("ViewGuid", mBaseAdapter.mDataList.get(position).get("viewguid").toString());
								intent.putExtra("EditGuid", mBaseAdapter.mDataList.get(position).get("editguid").toString());
								intent.putExtra("Del", 1);
								intent.putExtra("filepath", mBaseAdapter.mDataList.get(position).get("filepath").toString());
								intent.putExtra("position", position);
								startService(intent);   
								mBaseAdapter.mDataList.get(position).put("fileState", 1);					
							}else if(type.equals("upload")){
								// Uploads are allowed in person-to-person chats, or in groups only
								// while mMembertype is above -1; a removed member gets a dialog
								// whose text depends on the group kind.
								if((mGrouptype == 0) || (mGrouptype != 0 && mMembertype > -1)){
									String filePath = mBaseAdapter.mDataList.get(position).get("filepath").toString(); 
									Intent intent = new Intent(TalkHistoryActivity.this, UploadService.class);
									// Name and type come from the path: "/sdcard/a/b.jpg" gives
									// filename "b.jpg" and filetype "jpg".
									intent.putExtra("filename",filePath.substring(filePath.lastIndexOf("/") + 1));
									intent.putExtra("filepath", filePath);      
									intent.putExtra("position", position);
									intent.putExtra("filetype", filePath.substring(filePath.lastIndexOf(".") + 1));
									startService(intent);
									// Non-file rows are marked fileState 1 now; [/ekfile] rows
									// keep their state, and every row gets failure 4 so the resend
									// branch no longer matches.
									if((mBaseAdapter.mDataList.get(position).get("content") != null) && 
										(mBaseAdapter.mDataList.get(position).get("content").toString().indexOf("[/ekfile]") == -1)){
										mBaseAdapter.mDataList.get(position).put("fileState", 1);
									}
									mBaseAdapter.mDataList.get(position).put("failure", 4);  
									// Message 9 redraws the list so the changed row maps show.
									mHandler.sendEmptyMessage(9);
								}else{
									DialogUtil.showDialog(TalkHistoryActivity.this,(mGrouptype == -3) ? (getString(R.string.talk_dialog_text1)) : getString(R.string.talk_dialog_text4), getString(R.string.login_dialogbutton));
								}
							}
						}else{
							DialogUtil.showDialog(TalkHistoryActivity.this,
									getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
						}
					}				
				});
				Button cancelButton  = (Button)mDialog.findViewById(R.id.conversation_cancel);
				cancelButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}			
				});
			break;
		   case 2:			   		
			    // The layout's logout button is hidden, and the switch-user button is restyled to
			    // serve as the delete button.
			    Button conversation_logout = (Button)mDialog.findViewById(R.id.conversation_logout);
			    conversation_logout.setVisibility(View.GONE);
			    conversation_logout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
					}				
				});
				Button delete_talk = (Button)mDialog.findViewById(R.id.conversation_switchuser);
				delete_talk.setText(getString(R.string.delete_talk));
				delete_talk.setTextColor(Color.WHITE);
				delete_talk.setBackgroundResource(R.drawable.logout_button_bg);
				delete_talk.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// Deletes this conversation's stored messages, empties the list, and
						// recomputes paging from the new count, then resets to page 0 and drops
						// the title counter.
						mTalkService.delete(mConversation_id,mEmployee_id,mGrouptype);
						mBaseAdapter.mDataList.clear();
						mBaseAdapter.notifyDataSetChanged();
						mCount = mTalkService.getCount(mEmployee_id,mGrouptype);
						pageNumber = ((mCount % 20) == 0) ?
						(mCount / 20) : ((mCount / 20) + 1); 
						page = 0;
						start = page * 20;
						endLen = 20;
						if(endLen > mCount){
							endLen = mCount;
						}
						UpdateUI.newInstance().setChildTitleBar(TalkHistoryActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
								getString(R.string.groupperation_text2), TalkHistoryActivity.this);
						// Asks the media scanner to rescan the external storage root, so media
						// lists reflect files that are no longer referenced.
						File sdcard = Environment.getExternalStorageDirectory();
						Uri localUri = Uri.fromFile(sdcard);
						Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);	
						sendBroadcast(localIntent);
					}				
				});
				Button conversation_cancel = (Button)mDialog.findViewById(R.id.conversation_cancel);
				conversation_cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}				
				});
		    break;	
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the title-bar back button and consumed by returning true; other
		// keys return false without calling the superclass.
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isRun = false;
			DownloadService downloadService = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
			if (downloadService != null){
				downloadService.onDestroys();
			}
			UploadService uploadService = (UploadService)ActivityManagerUtil.getObject("UploadService");
			if (uploadService != null){
				uploadService.onDestroys();
			}
			setResult(118);
			finish();
			flag = true;
		}
		return flag;
	}
	@Override
	protected void onDestroy() {
		// Pending handler messages are removed and mHandler nulled first, so queued messages never
		// run against the cleared fields below, and onCallback skips posting once mHandler is
		// null.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("TalkHistoryActivity");
		// Hands "current page" back to the screen this one was opened over: the group screen for
		// groups, otherwise TalkActivity if still registered, else MainTabActivity.
		if (mGrouptype != 0){
    		Constants.currentPage = "GroupManagerActivity";
    	}else{
    		if(ActivityManagerUtil.getObject("TalkActivity") != null){
    			Constants.currentPage = "TalkActivity"; 			
    		}else{
        		Constants.currentPage = "MainTabActivity";    			
    		}
    	}
		// Paired with registerReceiver in onCreate; it must run once per creation, since
		// unregistering a receiver that is not registered throws.
		unregisterReceiver(mProgressBroadCasta);
		mTalkhistory_firstpage = null;
		mTalkhistory_uppage = null;
		mTalkhistory_nextpage = null;
		mTalkhistory_lastpage = null;
		mTalkhistory_delete = null;
		page = 0;
		pageNumber = 0;
		start = 0;
		endLen = 0;
		if(mBaseAdapter != null){
			mBaseAdapter.onDestroy();
			mBaseAdapter = null;
		}
		temp = 0;
		if(mTalkhistory_listView != null){
			mTalkhistory_listView.destroyDrawingCache();
			mTalkhistory_listView = null;
		}
		mProgressBroadCasta = null;
		mName = null;
		mConversation_id = 0;
		mEmployee_id = 0;
		mTalkService = null;
		mSystemMessageService = null;
		mBroadcaseService = null;
		mEmployeeService = null;
		mCount = 0;
		mTalk_list_imageviews = null;
		mTalk_list_voiceanims = null;
		mProgressBars = null;
		mProgressBarMaxs = null;
		isRun = false;
		// Stops playback and transfers, then lets ProgressUtil and RecorderUtil release what they
		// hold before the superclass tears down.
		if(RecorderUtil.isPlay()){
			RecorderUtil.stopMusic();
		}
		stopUploadAndDownloadServer();
		ProgressUtil.onDestroy();
		RecorderUtil.onDestroy();
		super.onDestroy();
	}
	
	private boolean getState(Context context,String key){
    	// Reads a per-user flag from the "im" preferences with the current user id appended to the
    	// key, defaulting to false; handler case 2 checks "remind_voice" this way to decide on
    	// auto-play.
    	SharedPreferences sharedPreferences = context.getSharedPreferences("im",0);
    	boolean state = sharedPreferences.getBoolean(key + "_" + Constants.currentUserid,false);
    	return  state;
    }
	
	/**
	 * 根据文件后缀名打开文件
	 */
	private void openFile(File f){
		// Opens the file in another app chosen by the MIME type from Util.getMIMEType; when no app
		// can handle it, the exception becomes a "not supported" toast. A missing file is silently
		// ignored.
		if(f.exists()){
			 try{
				 Intent intent = new Intent(Intent.ACTION_VIEW); 
				 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 intent.addCategory(Intent.CATEGORY_DEFAULT);
		         String type = Util.getMIMEType(f);
		         intent.setDataAndType(Uri.fromFile(f), type); 
		         startActivity(intent);
			 }catch (Exception e){
				 DialogUtil.showToast(this, getString(R.string.noSupportFile));
				 isRun = true;
		    	 e.printStackTrace();
		     }
		}
	}
	
	/**
	 * 将字符串转换成数字型的list
	 */
	private List<Integer> strConverInt(String ids){
		// Splits a comma list and drops the current user's id: "12,34,56" with user id "34" gives
		// [12, 56]. A non-numeric entry throws NumberFormatException.
		List<Integer> userIds = new ArrayList<Integer>();
		String[] arr = ids.split(","); 
		for(int i = 0;i < arr.length;i++){
		   if(!(Constants.currentUserid.equals(arr[i]))){
			   userIds.add(Integer.parseInt(arr[i]));
		   }
		}
		return userIds;
	}
	
	/**
	 * 把list转换成数组
	 */
	private int[] listConverInt(List<Integer> list){
		// Unboxes the list in order into a new int array of the same size.
		int[] ids = new int[list.size()];
		for(int i = 0;i < list.size();i++){
			ids[i] = list.get(i);
		}
		return ids;
	}
	
	public void cancelItemUpload(int position){
		// Posts message 3 with an empty text, so the handler resets the row's progress bar, sets
		// fileState 0 and failure 0, and shows no toast; the row can then be resent.
		Message msg = new Message();
		msg.what = 3;
		msg.arg2 = position;
		msg.obj = "";
		mHandler.sendMessage(msg);
	}
	
    @SuppressWarnings("unchecked")
	@Override
	public void onCallback(Object object, boolean callback,int callid) {
    	// May run off the main thread, so each result is forwarded as a Message; nothing is posted
    	// once onDestroy has nulled mHandler. Unlisted call ids are ignored.
    	if (mHandler != null){
    		MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
    		Message msg = new Message();
    		switch (callid){
    		  case 1008:
    			msg.what = 1008;
    			msg.obj = object;
    			mHandler.sendMessage(msg);
    		  break;
    		  case 1016:
    			msg.what = 1016;
    			msg.obj = object;
    			mHandler.sendMessage(msg);
    		  break;
    		  case 1023:
    			// For 1023 the logout, client close and auto-login removal happen here before
    			// message 4 shows the forced-quit dialog. MainTabActivity must be registered,
    			// since its flag is written first.
    			mainTabActivity.mNetRequest = false;
    			mEmployeeService.logout();
    			mEmployeeService.clientClose();
    			mEmployeeService.deleteAutoLogin(this);
    			ActivityManagerUtil.remove("MainTabActivity");
    			msg.what = 4;
    			msg.obj = object;
    			mHandler.sendMessage(msg);
    		  break;
    		  case 1027:
    			msg.what = 1027;
    			msg.obj = object;
    			mHandler.sendMessage(msg);
    		  break;
    		  case 1037:
    			msg.what = 1037;
    			msg.obj = object;
    			mHandler.sendMessage(msg);
    			break;
    		}
        } 
	}
    /**
     * Created with no Looper argument during the activity's construction, so it is bound to the
     * main thread's Looper and every case below can touch views.
     */
    public Handler mHandler = new Handler(){     	
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			    case 1008: 
			    	// Rebuilds the shared group member id list from the Employee results, leaving
			    	// out the current user.
			    	if(msg.obj != null){
			    		List<Employee> employees = (List<Employee>)msg.obj;
						Constants.groupUserids.clear();
						for(Employee employee : employees){
							if(!Constants.currentUserid.equals(employee.getUserid())){
								Constants.groupUserids.add(Integer.parseInt(employee.getUserid()));
							}
						}
			    	}
				break;
			    case 1016:
			    	TalkHistory talkHistory = (TalkHistory)msg.obj;			    			    	
			    	// A new message arrives: the count and paging are recomputed to the last page
			    	// and the title refreshed before deciding how to show it.
			    	mCount = mTalkService.getCount(mEmployee_id,mGrouptype);
					pageNumber = ((mCount % 20) == 0) ?
					(mCount / 20) : ((mCount / 20) + 1);   
					page = pageNumber - 1;
					start = page * 20;
					endLen = 20;
					if(endLen > mCount){
						endLen = mCount;
					}
				    String titletext = ((pageNumber == 0 ? 1 : pageNumber) + "/" + (pageNumber == 0 ? 1 : pageNumber));		
					if(pageNumber == 0){			
						UpdateUI.newInstance().setChildTitleBar(TalkHistoryActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
								getString(R.string.groupperation_text2), TalkHistoryActivity.this);
					}else{			
						UpdateUI.newInstance().setChildTitleBar(TalkHistoryActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), 
								getString(R.string.groupperation_text2) + "(" + titletext + ")", TalkHistoryActivity.this);
					}

					// Only messages whose id or group id matches this conversation change the
					// list; others only update the counters and title.
					if (mEmployee_id == talkHistory.getId()
							|| (mEmployee_id == talkHistory.getGroupid())) {
						// page was just set to pageNumber - 1, so the first test holds and the
						// choice rests on the shown list having fewer than 20 rows. If so the
						// message is appended; otherwise transfers stop and the page is rebuilt
						// from the database.
						if ((page + 1) == pageNumber && (mBaseAdapter.mDataList.size() < 20)) {
							Map<String, Object> map = new HashMap<String, Object>();
							int talkId = -1;
        		          	// When the message has a temporary guid, the stored row id is looked
        		          	// up by it; -1 from that lookup falls back to the message's own id.
        		          	if(talkHistory.getTempGuid() != null){
        		           	    talkId = mTalkService.getIdByTempGuid(talkHistory.getTempGuid());
        		            }
        		            if(talkId == -1){
        		            	talkId = talkHistory.getId();
        		            }
        		            map.put("id", talkId);
							map.put("talkdate", UpdateUI.parseDate(talkHistory.getTalkdate(), "talk"));
							map.put("name", talkHistory.getName());
							map.put("content", talkHistory.getContent());
							map.put("filepath", talkHistory.getFilePath());
							map.put("fileState", talkHistory.getFileState());
							map.put("fileid", talkHistory.getFileId());
							map.put("viewguid", talkHistory.getViewGuid());
							map.put("editguid", talkHistory.getEditGuid());
							map.put("packid", talkHistory.getPackid());
							map.put("failure", 4);
							map.put("isplay", false);
							map.put("bar", View.GONE);
							map.put("bar_size", 0);
							if (mGrouptype != 0) {
								map.put("sex", talkHistory.getSex() != -1 ? true : false);
							}
							// An appended row is always treated as inbound, with failure 4 and no
							// cancel control; the name here is not shortened the way getData
							// shortens it.
							map.put("isoneself", false);
							map.put("cancelsend", View.GONE);
							// Any playing voice stops, because the rows may shift under the
							// playback animation.
							if (RecorderUtil.isPlay()) {
								RecorderUtil.stopMusic();
							}
							if (talkHistory.getContent().indexOf("[/eksound]") != -1 && talkHistory.getFileType() != null) {
								map.put("newvoice", View.VISIBLE);
								map.put("fileSize", intToTime(talkHistory.getFileSize()));
								map.put("filetype", talkHistory.getFileType());
							} else if (talkHistory.getContent().indexOf("[/ekimg]") != -1) {
								map.put("newvoice", View.GONE);
								map.put("fileSize", "\n\n" + intToByte(talkHistory.getFileSize()));
							}else if(talkHistory.getContent().contains("[ekfile]") && talkHistory.getContent().contains("[/ekfile]")){
								map.put("newfile", View.VISIBLE);
								map.put("fileSize", talkHistory.getFileSize());
								map.put("filetype", talkHistory.getFileType());
							}else if(talkHistory.getContent().contains("[ekmdir]") && talkHistory.getContent().contains("[/ekmdir]")){
								map.put("newfile", View.VISIBLE);
								map.put("fileSize", intToByte(talkHistory.getFileSize()));
								map.put("filetype", talkHistory.getFileType());
							}

							// addList puts the map on the adapter's list, and the notify below
							// redraws.
							mBaseAdapter.addList(map);
						} else {
							/** 终止上传与下载服务 **/
							UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
							if (uploadService != null) {
								uploadService.onDestroys();
							}
							DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
							if (downloadService != null) {
								downloadService.onDestroys();
							}
							mBaseAdapter.mDataList.clear();
							mBaseAdapter.mDataList = getData();
						}
						mBaseAdapter.notifyDataSetChanged();
						// Scrolls to the last row, where ascending order puts the newest message.
						mTalkhistory_listView.setSelection(mBaseAdapter.mDataList.size() - 1);
						// A new inbound voice message is downloaded at once, using the last row of
						// the list, which the steps above made its row.
						if ((talkHistory.getFileType() != null ) && ("amr").equals(talkHistory.getFileType()) && talkHistory.getContent().contains("[/eksound]")) {
							// 下载录音
							new Thread() {
								@Override
								public void run() {
									super.run();
									Intent intent = new Intent(TalkHistoryActivity.this, DownloadService.class);
									// Runs on a separate thread but only builds the intent and
									// calls startService; the position extra is the last row
									// index.
									intent.putExtra("FileID", Integer.parseInt(mBaseAdapter.mDataList.get(mBaseAdapter.mDataList.size() - 1).get("fileid")
											.toString()));
									intent.putExtra("ViewGuid", mBaseAdapter.mDataList.get(mBaseAdapter.mDataList.size() - 1).get("viewguid").toString());
									intent.putExtra("EditGuid", mBaseAdapter.mDataList.get(mBaseAdapter.mDataList.size() - 1).get("editguid").toString());
									intent.putExtra("Del", 1);
									intent.putExtra("filepath", mBaseAdapter.mDataList.get(mBaseAdapter.mDataList.size() - 1).get("filepath").toString());
									intent.putExtra("filetype", "amr");
									intent.putExtra("position", mBaseAdapter.mDataList.size() - 1);
									intent.putExtra("type", "other");
									startService(intent);
								}
							}.start();
						}
						// A read reply is sent only for the listed message types and tags, when
						// the message's num is 0, its readreplystatus is 1 and no TalkActivity is
						// open; the employee id is set from the message id before sending.
						if (talkHistory.getNum() == 0 && talkHistory.getReadreplystatus() == 1 && ((talkHistory.getMsgtype() == 3 && talkHistory.getContent().contains("[ekimg]")) 
							|| (talkHistory.getMsgtype() == 3 && talkHistory.getContent().contains("[eksound]")) || (talkHistory.getMsgtype() == 11 && talkHistory.getContent().contains("[ekfile]")) 
							|| (talkHistory.getMsgtype() == 10 && talkHistory.getContent().contains("[ekmdir]")) || (talkHistory.getMsgtype() == 1))) {
							talkHistory.setEmployee_id(talkHistory.getId());
							List<TalkHistory> talkHistorys = new ArrayList<TalkHistory>();
							talkHistorys.add(talkHistory);
							TalkActivity talkActivity = (TalkActivity) ActivityManagerUtil.getObject("TalkActivity");
							if (talkActivity == null) {
								mEmployeeService.batchSendMessage(talkHistorys);
							}
						}
					}
			     break;
			    case 1027:
			    	// The group's member ids arrive as a comma string, converted by strConverInt
			    	// without the current user.
			    	if(msg.obj != null){
			    		GroupBean groupBean = (GroupBean)msg.obj;
						if(groupBean.getUserIds() != null){
			    		  Constants.groupUserids = strConverInt(groupBean.getUserIds());
						}
					}
			    break;
			    case 1037:
			    	// Group events apply only in groups and only to this group's id. The first set
			    	// of operation codes marks the user removed, the second re-admits, the last
			    	// two reload the member info or member list.
			    	if(mGrouptype != 0){
			    		GroupEvent groupEvent = (GroupEvent)msg.obj;
			    		if(groupEvent != null && (groupEvent.getSubGroupOp() == 6 || groupEvent.getSubGroupOp() == 41
			    				|| groupEvent.getSubGroupOp() == 18 || groupEvent.getSubGroupOp() == 20
			    				|| groupEvent.getSubGroupOp() == 25) && groupEvent.getGroupid() == mEmployee_id){
			    			// Uploads are refused from here on, and the forced-quit dialog shows
			    			// only if this screen is current.
			    			mMembertype = -1;
			    			if("TalkHistoryActivity".equals(Constants.currentPage)){
			    				DialogUtil.showForceQuitGroupDialog(TalkHistoryActivity.this, groupEvent.getSubGroupOp(), groupEvent.getGroupname());
			    			}
			    		}else if(groupEvent != null && (groupEvent.getSubGroupOp() == 4 || groupEvent.getSubGroupOp() == 14
			    				|| groupEvent.getSubGroupOp() == 23) && groupEvent.getGroupid() == mEmployee_id){
			    			// Re-admission reopens uploads and closes any forced-quit dialog still
			    			// showing.
			    			mMembertype = 0;
			    			DialogUtil.dismissforceQuitGroupDialog();
			    		}else if(groupEvent != null && (groupEvent.getSubGroupOp() == 11 || groupEvent.getSubGroupOp() == 7
			    				|| groupEvent.getSubGroupOp() == 5) && groupEvent.getGroupid() == mEmployee_id){
			    			mGroupService.getGroupInfo(Constants.currentOrgid, mEmployee_id, TalkHistoryActivity.this);
			    		}else if(groupEvent != null && (groupEvent.getSubGroupOp() == 37 || groupEvent.getSubGroupOp() == 38)
			    				&& groupEvent.getGroupid() == mEmployee_id){
			    			mGroupService.getGroupUserList(Constants.currentOrgid, mEmployee_id, TalkHistoryActivity.this);
			    		}
			    	}
			    break;
				case 4:
					// The reason is parsed as an int from the callback text by Util.getReason; a
					// non-numeric reason throws NumberFormatException here.
					int exittype = Integer.parseInt(Util.getReason((String)msg.obj));
					DialogUtil.showForceQuitDialog(TalkHistoryActivity.this,exittype);
				break;
				case 0:
					if (mBaseAdapter != null){
			    		if (mBaseAdapter.mDataList != null){
			    			// Transfer started: the bar is reset and shown, and its maximum is
			    			// kept in mProgressBarMaxs, because later progress messages carry only
			    			// the current size.
			    			if (mProgressBars[msg.arg2] != null){
			    				if (mBaseAdapter.mDataList.get(msg.arg2) != null){
			    					mProgressBars[msg.arg2].setProgress(0);
			    					mProgressBars[msg.arg2].setVisibility(View.VISIBLE);
			    					mBaseAdapter.mDataList.get(msg.arg2).put("bar", View.VISIBLE);
			    					mBaseAdapter.mDataList.get(msg.arg2).put("bar_size", 0);
			    				    mProgressBars[msg.arg2].setMax(msg.arg1);
			    				    mProgressBarMaxs[msg.arg2] = msg.arg1;
			    				}

			    			}
			    		}
			    	}
				break;
				case 1:
					if (mBaseAdapter != null){
			    		if (mBaseAdapter.mDataList != null){
			    			if (mProgressBars[msg.arg2] != null){
			    				if (mBaseAdapter.mDataList.get(msg.arg2) != null){
			    					Log.v("@@@@@@@@@@@@@@@@@@@@@", "===========talkHistory===1====="+msg.arg2);
			    					// Progress: the size is stored in the row map so a redrawn row
			    					// keeps it, and the stored maximum is set again before the
			    					// progress value.
			    					mBaseAdapter.mDataList.get(msg.arg2).put("bar_size", msg.arg1);
			    					mProgressBars[msg.arg2].setMax(mProgressBarMaxs[msg.arg2]);
			    					mProgressBars[msg.arg2].setProgress(msg.arg1);	
			    					// notifyDataSetInvalidated makes the list rebind its rows, so
			    					// the adapter re-reads bar_size and the other map values.
			    					mBaseAdapter.notifyDataSetInvalidated();
			    				}
			    				
			    			}
			    		}
			    	}
				break;
				case 2:
					if (mBaseAdapter != null){
			    		if (mBaseAdapter.mDataList != null){
			    			if (mProgressBars[msg.arg2] != null){
			    				if (mBaseAdapter.mDataList.get(msg.arg2) != null){
			    					TalkHistory msgTalkHistory = (TalkHistory)msg.obj;
			    					// Transfer finished: the bar and cancel control are hidden.
			    					// Type 6000 is paired with download messages and 6001 with
			    					// upload messages in the failure branch of ProgressBroadCasta.
			    					mProgressBars[msg.arg2].setVisibility(View.GONE);
			    					mBaseAdapter.mDataList.get(msg.arg2).put("cancelsend", View.GONE);
			    					if (msg.arg1 == 6000){
			    						if (("jpg").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
			    								|| ("jpeg").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
			    								|| ("png").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
			    								|| ("bmp").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
			    								|| ("gif").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))){
			    							// A downloaded image replaces the row's placeholder
			    							// with its rounded thumbnail, but only if the row was
			    							// tapped, so its ImageView is registered.
			    							if (mTalk_list_imageviews[msg.arg2] != null){
			    								mTalkService.updataFileState(Integer.parseInt(mBaseAdapter.mDataList.get(msg.arg2).get("fileid").toString()),1);
			    								Bitmap bm = UpdateUI.getRoundedCornerBitmap(UpdateUI.getBitmapOptions(TalkHistoryActivity.this,msgTalkHistory.getFilePath()));
			    								mBaseAdapter.mDataList.get(msg.arg2).put("scaleBitmap", bm);
			    						    	  mTalk_list_imageviews[msg.arg2].setBackgroundDrawable(new BitmapDrawable(bm));
			    						    	  mTalk_list_imageviews[msg.arg2].setScaleType(ImageView.ScaleType.MATRIX);
			    						    	  mBaseAdapter.mDataList.get(msg.arg2).put("fileState", 1);
			    							}
			    						}
			    					    mBaseAdapter.mDataList.get(msg.arg2).put("failure", 4);  
			    					    mBaseAdapter.mDataList.get(msg.arg2).put("bar", View.GONE);
		    					        mBaseAdapter.mDataList.get(msg.arg2).put("bar_size", 0); 
			    					    Message message = new Message();
			    					    message.what = 22;
			    					    // Remembers the row for message 22, which plays the file
			    					    // path it carries.
			    					    temp = msg.arg2;
			    					    // With the per-user remind_voice flag on, a downloaded
			    					    // voice is marked read and auto-played via message 22; a
			    					    // downloaded [ekfile] is recorded with
			    					    // Util.SendPackageOperateRecord and marked received, and
			    					    // anything else just redraws.
			    					    if(getState(TalkHistoryActivity.this,"remind_voice") && ("amr").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
			    					    		&& mTalk_list_imageviews[msg.arg2] != null){
			    					    	mTalkService.updataFileState(Integer.parseInt(mBaseAdapter.mDataList.get(msg.arg2).get("fileid").toString()),1);
			    					    	mBaseAdapter.mDataList.get(msg.arg2).put("fileState", 1);
			    					    	mBaseAdapter.mDataList.get(msg.arg2).put("newvoice", View.GONE);
			    					    	mBaseAdapter.notifyDataSetInvalidated();
			    					    	message.obj = msgTalkHistory.getFilePath();
			    					    	mHandler.sendMessage(message);
			    					    }else if(mBaseAdapter.mDataList.get(msg.arg2).get("content").toString().contains("[ekfile]") && 
			    					    		new File(msgTalkHistory.getFilePath()).length() > 0 && mTalk_list_imageviews[msg.arg2] != null){
			    					    	String viewguid = mBaseAdapter.mDataList.get(msg.arg2).get("viewguid").toString();
			    					    	String packid = mBaseAdapter.mDataList.get(msg.arg2).get("packid").toString();
			    					    	String fileid = mBaseAdapter.mDataList.get(msg.arg2).get("fileid").toString();
			    					    	String result = Util.SendPackageOperateRecord(TalkHistoryActivity.this,viewguid,packid,"",fileid,
			    					    			Constants.currentOrgid + "",Constants.currentUserid,Constants.currentUsercode,
			    					    			Constants.currentUsername,"1","1");

			    					    	Log.v("@@@@@@@@@@@@@@@@@@@@@", "===========DOWNLOADSERVICE ===== result ===" + result);
			    					    	mTalkService.updataFileState(Integer.parseInt(mBaseAdapter.mDataList.get(msg.arg2).get("fileid").toString()),1);
			    					    	mTalkService.updataFileStateByFileId(Integer.parseInt(mBaseAdapter.mDataList.get(msg.arg2).get("fileid").toString()),1);
			    					    	mBaseAdapter.mDataList.get(msg.arg2).put("fileState", 1);
			    					    	mBaseAdapter.mDataList.get(msg.arg2).put("newfile", View.GONE);
			    					    	mBaseAdapter.notifyDataSetInvalidated();
			    					    }else{
			    					    	mBaseAdapter.notifyDataSetInvalidated();
			    					    }
			    					}else if(msg.arg1 == 6001){
			    						// Upload finished: the row is marked by its stored id as
			    						// fileState 1 and failure 4, then the other side is told
			    						// about the file.
			    						mTalkService.updataFileStateById(Integer.parseInt(mBaseAdapter.mDataList.get(msg.arg2).get("id").toString()),1);
			    						mBaseAdapter.mDataList.get(msg.arg2).put("failure", 4);  
			    					    mBaseAdapter.mDataList.get(msg.arg2).put("fileState", 1);
			    						mBaseAdapter.mDataList.get(msg.arg2).put("bar", View.GONE);
		    					        mBaseAdapter.mDataList.get(msg.arg2).put("bar_size", 0); 
		    					    	mBaseAdapter.notifyDataSetInvalidated();
		    					    	int fileType = 0;
		    				            int fileDuration = 0;
		    					    	String filecontent = mBaseAdapter.mDataList.get(msg.arg2).get("content").toString();
		    					        // Files use fileType 11, images 1 and voice 2; a file is
		    					        // registered through Util.sendFileForSOAP and announced by
		    					        // its own message, while images and voice go out as a file
		    					        // message below.
		    					        if(filecontent.contains("[ekfile]")){
		    					        	fileType = 11;
		    					        	fileDuration = 0;
		    					        	int filesize = msgTalkHistory.getFileSize();
		    					            String filename = msgTalkHistory.getName();

		    					            // The current time is formatted, parsed back and moved
		    					            // one calendar month ahead; both strings are passed to
		    					            // sendFileForSOAP as the two dates.
		    					            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					    		            String filedate = sdf.format(new java.util.Date());
					    		            Calendar c = Calendar.getInstance();
					    		            try {
					    		            	Date date = sdf.parse(filedate);
					    		            	c.setTime(date);
					    		            	c.add(Calendar.MONTH, 1);
					    					} catch (ParseException e) {
					    						e.printStackTrace();
					    					}
					    		            Util.sendFileForSOAP(TalkHistoryActivity.this, msgTalkHistory.getViewGuid(), 
						    	                    (filename.lastIndexOf(".") == -1 ? filename : filename.substring(0, filename.lastIndexOf("."))), Constants.currentOrgid + "",Constants.currentUsername, 
						    	                    Integer.parseInt(Constants.currentUserid), Constants.currentOrgid + "", filesize, filedate,
						    	                    sdf.format(c.getTime()), msgTalkHistory.getViewGuid(), Constants.currentOrgid + "", mEmployee_id, mName, filename, 
						    	                    msgTalkHistory.getFileId(), msgTalkHistory.getViewGuid(), msgTalkHistory.getEditGuid(), filesize, "");
		    				    		     //发送消息提醒对方用户
		    				                    String fileMessage = getString(R.string.filetopic) + (filename.lastIndexOf(".") == -1 ? filename : filename.substring(0, filename.lastIndexOf("."))) + "\n    " + 
		    				                            filename + "   " + getString(R.string.talkfile) + "  " + intToByte(filesize);
		    		    			            // The file name without its extension is used as the
		    		    			            // title, and the announcement text adds the full
		    		    			            // name and a size from intToByte.
		    		    			            mEmployeeService.sendFileOrFolderMessage(fileMessage,mEmployee_id,msgTalkHistory.getFileId() + "",msgTalkHistory.getViewGuid(),msgTalkHistory.getEditGuid(),
		    		    			            		fileType, (int)new File(msgTalkHistory.getFilePath()).length(), fileDuration, msgTalkHistory.getViewGuid());
		    		    			            // This break leaves the whole switch, so the image
		    		    			            // and voice sending below never runs for files.
		    		    			            break;
		    					        }else if(("jpg").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1)) 
    				    						|| ("jpeg").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
    			                    		|| ("png").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
    			 	                    	|| ("bmp").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))
    			            	            || ("gif").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))){
		    				    			   // A file with an unlisted extension keeps fileType
		    				    			   // 0.
		    				    			   fileType = 1;
		    				    			   fileDuration = 0;
		    				    	  }else if(("amr").equals(msgTalkHistory.getFilePath().substring(msgTalkHistory.getFilePath().lastIndexOf(".") + 1))){
		    				    		  fileType = 2;
		    				    	  } 
		    				          
				    	    		   // The recipients depend on the conversation kind: the two
				    	    		   // group kinds send to Constants.groupUserids, and a
				    	    		   // person-to-person chat sends to mEmployee_id.
				    	    		   if(mGrouptype == -3){
				    	    			// 群内文件消息
						   	             mEmployeeService.sendGroupFileMessage(msgTalkHistory.getContent(),mEmployee_id,listConverInt(Constants.groupUserids),Constants.groupUserids.size()
						   		            ,msgTalkHistory.getFileId() + "",msgTalkHistory.getViewGuid(),msgTalkHistory.getEditGuid(),fileType, (int)new File(msgTalkHistory.getFilePath()).length(), fileDuration);
				    	    		   }else if(mGrouptype == -5){
				    	    			   // 讨论组文件消息
						   	             mEmployeeService.sendDiscuFileMsg(msgTalkHistory.getContent(),mEmployee_id,listConverInt(Constants.groupUserids),Constants.groupUserids.size()
						   		            ,msgTalkHistory.getFileId() + "",msgTalkHistory.getViewGuid(),msgTalkHistory.getEditGuid(),fileType, (int)new File(msgTalkHistory.getFilePath()).length(), fileDuration);
				    	    		   }else{
							             mEmployeeService.sendFileMessage(msgTalkHistory.getContent(),mEmployee_id,msgTalkHistory.getFileId() + "",
							            		 msgTalkHistory.getViewGuid(),msgTalkHistory.getEditGuid(),fileType, (int)new File(msgTalkHistory.getFilePath()).length(), fileDuration);     				    		  
				    	    		   }
			    					}
		    					}
			    			}
			    		}
			    	}
				break;
				case 3:
					// Failure or cancel: a non-empty message is toasted, and the row goes back to
					// fileState 0 with its bar hidden.
					if(msg.obj != null && !msg.obj.toString().trim().equals("")){
				   	  DialogUtil.showToast(TalkHistoryActivity.this, msg.obj.toString());
					}
	    			if (mProgressBars[msg.arg2] != null){
	    				mProgressBars[msg.arg2].setVisibility(View.INVISIBLE);
	    				mProgressBars[msg.arg2].setProgress(0);
	    				mBaseAdapter.mDataList.get(msg.arg2).put("fileState", 0);
	    				mBaseAdapter.mDataList.get(msg.arg2).put("cancelsend", View.GONE);
	    				// Upload failures and the empty cancel text set failure 0, which the click
	    				// handler treats as resendable; download failures leave failure as it was.
	    				if((msg.obj).equals(getString(R.string.upload_failure)) || (msg.obj).equals(getString(R.string.uploadfile_failure)) ||  (msg.obj).equals(getString(R.string.uploadamr_failure)) || (msg.obj).equals("")){
	    					mBaseAdapter.mDataList.get(msg.arg2).put("failure", 0);  
	    				}
	    				mBaseAdapter.mDataList.get(msg.arg2).put("bar", View.GONE);
				        mBaseAdapter.mDataList.get(msg.arg2).put("bar_size", 0); 
				    	mBaseAdapter.notifyDataSetInvalidated();
	    			}
				break;
				case 22:
					// Auto-play of a downloaded voice: any current playback stops, then the row
					// stored in temp plays with its registered views.
					if (RecorderUtil.isPlay()) {
					    RecorderUtil.stopMusic();
		            }
					mBaseAdapter.mDataList.get(temp).put("isplay", true);
					if (mBaseAdapter.mDataList.get(temp).get("name") != null
							&& mBaseAdapter.mDataList.get(temp).get("name").toString().contains(Constants.currentUsername)) {
						RecorderUtil.playMusic(TalkHistoryActivity.this, (String) msg.obj, new ImageView[] { mTalk_list_imageviews[temp],mTalk_list_voiceanims[temp] },
								R.anim.talk_voicesms_my, temp);
					} else {
						RecorderUtil.playMusic(TalkHistoryActivity.this, (String) msg.obj, new ImageView[] { mTalk_list_imageviews[temp],mTalk_list_voiceanims[temp] },
								R.anim.talk_voicesms_other, temp);
					}
				break;
				case 5:
					// Reloads the current page, posted from onRestart.
					mBaseAdapter.mDataList = getData();
					mBaseAdapter.notifyDataSetChanged();
				break;
				case 9:
	    		    // Redraws rows after a row map changed, posted after a resend is started.
	    		    mBaseAdapter.notifyDataSetInvalidated();
				break;
			}
		}
	};

	/**
	 * Turns DownloadService and UploadService broadcasts into handler messages: Start into 0,
	 * Progress into 1, Done into 2 and failure into 3, each carrying the row position in arg2.
	 */
	class ProgressBroadCasta extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is handled while isRun is false, so broadcasts arriving after the screen
			// began to leave are dropped.
			if(isRun){
			    Message msg = new Message();
			    msg.arg2 = intent.getIntExtra("position", 0);
			    // A position outside the arrays or the current data list is dropped, since every
			    // handler case indexes with it.
			    if (!isValidPosition(msg.arg2)) {
			    	return;
			    }
	    		if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.Start")) {
	    			//设置进度条最大值。
	    			msg.what = 0;
	    			msg.arg1 = intent.getIntExtra("totalsize", 0);
	    			mHandler.sendMessage(msg);
	    		}else if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.Progress")) {
	    			msg.what = 1;
	    			msg.arg1 = intent.getIntExtra("size", 0);
	    			mHandler.sendMessage(msg);
	    		}else if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.Done")) {
	    			// Done broadcasts always carry the file path; only uploads (type 6001) also
	    			// rebuild the message's content tag, ids and name from the extras.
	    			TalkHistory th = new TalkHistory();
	    			th.setFilePath(intent.getStringExtra("filepath"));
	    			msg.arg1 = intent.getIntExtra("type", 0);
	    			// The content tag is chosen by file type, so handler case 2 can tell a plain
	    			// file from an image or voice.
	    			if(msg.arg1 == 6001){
	    				if(("jpg").equals(intent.getStringExtra("filetype"))
    						|| ("jpeg").equals(intent.getStringExtra("filetype"))
                    		|| ("png").equals(intent.getStringExtra("filetype"))
 	                    	|| ("bmp").equals(intent.getStringExtra("filetype"))
            	            || ("gif").equals(intent.getStringExtra("filetype"))){
	    				   th.setContent("[ekimg]" + intent.getStringExtra("EditGuid") + "[/ekimg]");
	    			    }else if(("amr").equals(intent.getStringExtra("filetype"))){
	    				   th.setContent("[eksound]" + intent.getStringExtra("EditGuid") + "[/eksound]");
	    			    }else{
	    					th.setContent("[ekfile]" + intent.getStringExtra("OrigName") + "[/ekfile]");
	    				}
	    				// FileID and FileSize arrive as strings; if either is not a number the
	    				// broadcast is dropped without any handler message.
	    				try {
	    					th.setFileId(Integer.parseInt(intent.getStringExtra("FileID")));
	    					th.setFileSize(Integer.parseInt(intent.getStringExtra("FileSize")));
	    				} catch (NumberFormatException e) {
	    					e.printStackTrace();
	    					return;
	    				}
	    				th.setEditGuid(intent.getStringExtra("EditGuid"));
	    				th.setViewGuid(intent.getStringExtra("ViewGuid"));
	    				th.setName(intent.getStringExtra("OrigName"));
	    			}
	    			msg.what = 2;
	    			msg.obj = th;
	    			mHandler.sendMessage(msg);
	       		}else if (intent.getAction().equals("com.gardevik.im.TalkActivity.DownloadBroadCasta.failure")){
	       			msg.what = 3;
	       			// Upload failures get a message by file type; when the isRun extra is false
	       			// the text is emptied, so the handler shows no toast but still marks the row
	       			// resendable.
	       			if(intent.getIntExtra("type", 0) == 6001){
	       				if(("jpg").equals(intent.getStringExtra("filetype"))
    						|| ("jpeg").equals(intent.getStringExtra("filetype"))
                    		|| ("png").equals(intent.getStringExtra("filetype"))
 	                    	|| ("bmp").equals(intent.getStringExtra("filetype"))
            	            || ("gif").equals(intent.getStringExtra("filetype"))){
	    				   msg.obj = getString(R.string.upload_failure);
	    			    }else if(("amr").equals(intent.getStringExtra("filetype"))){
	    				   msg.obj = getString(R.string.uploadamr_failure);
	    			    }else{
	    			       msg.obj = getString(R.string.uploadfile_failure);	
	    				}
	       				if(!intent.getBooleanExtra("isRun", false)){
	       					msg.obj = "";
	       				}
	       			}else if(intent.getIntExtra("type", 0) == 6000){
	       				if(("jpg").equals(intent.getStringExtra("filetype"))
    						|| ("jpeg").equals(intent.getStringExtra("filetype"))
                    		|| ("png").equals(intent.getStringExtra("filetype"))
 	                    	|| ("bmp").equals(intent.getStringExtra("filetype"))
            	            || ("gif").equals(intent.getStringExtra("filetype"))){
	    				   msg.obj = getString(R.string.download_failure);
	    			    }else if(("amr").equals(intent.getStringExtra("filetype"))){
	    				   msg.obj = getString(R.string.downloadamr_failure);
	    			    }else{
	    			       msg.obj = getString(R.string.downloadfile_failure);	
	    				}
	       			}
	    			// A failure with a type other than 6000 or 6001 is posted with no message
	    			// text.
	    			mHandler.sendMessage(msg);
	       		}
			}
		}

		/**
		 * Checks the position against both 200-slot arrays and the current data list; each null
		 * check comes before its length test, so a destroyed screen fails here instead of
		 * throwing.
		 */
		private boolean isValidPosition(int position) {
			return position >= 0 && mProgressBars != null && position < mProgressBars.length
					&& mProgressBarMaxs != null && position < mProgressBarMaxs.length
					&& mBaseAdapter != null && mBaseAdapter.mDataList != null
					&& position < mBaseAdapter.mDataList.size();
		}
	}
	
}
