/*
 * Shows one level of a personal file tree that is parsed from an XML string passed in the
 * launching intent, lets the user go into folders and back out, and downloads or opens files.
 * onCreate builds the list for the starting folder with getItemData; onItemClick reloads the list
 * for a tapped folder; the back button and back key climb one level with getReturnID,
 * getReturnData and getReturnName. Each of these parse the whole "result" string again rather than
 * keeping a tree. A row's download button starts DownloadService, and its broadcasts become
 * Handler messages that update that row's button text. The static returnID holds the folder now
 * shown and is compared with id0 to decide whether going back closes the activity.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the title-bar buttons and the list rows, and as the
 * ThreadCallback that receives results from the services.
 */
public class PersonalTrueFileListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,ThreadCallback{
	/**
	 * Rows now shown; each map carries "id", "headimg", "name", "content" and "downloadinfo". An
	 * "id" of "0" marks a file row, and any other value is the id of a folder row.
	 */
	public List<Map<String, Object>> mDataList;
	public ListView listView;
	public MyAdapter mMainBaseAdapter;
	private EmployeeService mEmployeeService;
	private ProgressBroadCastFolder mProgressBroadCasta;
	private TalkService  mTalkService;
	public ViewHolder holder;
	/**
	 * Id of the folder the activity was opened on; reaching it again while going back finishes the
	 * activity instead of climbing further.
	 */
	public String id0;
	/**
	 * Id of the folder whose contents are on screen, rewritten by the load methods and by
	 * onItemClick; it is static, so its value is shared by every instance of the activity.
	 */
	public static String returnID;
	/**
	 * XML text from the intent; every lookup in this class parses it again from the start.
	 */
	public String result="";
	private LinearLayout emptyLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.folderlist);
		// Registers this instance under its page name so that other screens can find it through
		// ActivityManagerUtil.
		Constants.currentPage = "PersonalTrueFileListActivity";
		ActivityManagerUtil.putObject(Constants.currentPage, this);
		String name = getIntent().getStringExtra("name");
		// Titles longer than six characters are cut to their first five plus "...", e.g.
		// "Quarterly" becomes "Quart...".
		if(name.length()>6){
			name=name.substring(0, 5)+"...";
		}
		new UpdateUI().setTitleBar(PersonalTrueFileListActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), name, null,this,this);
		// Shares one EmployeeService and one TalkService through ActivityManagerUtil, creating and
		// storing each one only if no other screen has done so yet.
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
		// The receiver must be registered before any download can start, otherwise the progress
		// broadcasts for this screen's rows would be lost; onDestroy unregisters it.
		registerBroadcastReceiver();
		id0=getIntent().getStringExtra("id");
		result=getIntent().getStringExtra("result");
		emptyLayout=(LinearLayout)findViewById(R.id.emptylayout);
		listView = (ListView) findViewById(R.id.folder_listView);
		// Starts with the folder being shown equal to the entry folder, so an immediate back press
		// finishes the activity.
		returnID=id0;
		mDataList=getItemData(id0);
		// An empty folder shows the empty layout instead of the list. In that case no adapter is
		// created, so later code that writes mMainBaseAdapter.mDataList relies on the first folder
		// having had rows.
		if(mDataList.size()==0){
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			mMainBaseAdapter=new MyAdapter(this, mDataList);
			listView.setAdapter(mMainBaseAdapter);
			listView.setOnItemClickListener(this);
		}
	}

	/**
	 * 注册广播接收器
	 */
	private void registerBroadcastReceiver() {
	    // Listens for four actions sent by DownloadService: start, progress, done and failure.
	    // Each is turned into a Handler message with what values 0 to 3.
	    mProgressBroadCasta = new ProgressBroadCastFolder();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0");
	    filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0");
	    filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0");
	    filter.addAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0");
	    registerReceiver(mProgressBroadCasta, filter);
	}
	/**
	 * item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long rowId) {
		// Reads the row's fields from mDataList by position, so the list and the adapter must hold
		// the same rows in the same order.
		String id = (String) mDataList.get(position).get("id");
		String name = (String) mDataList.get(position).get("name");
		String downloadinfo=(String) mDataList.get(position).get("downloadinfo");	
		// Any id other than "0" is a folder: the list is rebuilt with that folder's children. A
		// file row opens the file locally if it was downloaded before.
		if(!id.equals("0")){
			// Entering a folder stops a running download and puts the button recorded at this
			// position back to its "download" state, because positions in the new list will refer
			// to other rows.
			DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
			if(downloadService!=null){
				downloadService.onDestroys();
				ensureCapacity(position);
				if(mDownloadButtons[position]!=null){
					mDownloadButtons[position].setEnabled(true);
					mDownloadButtons[position].setVisibility(View.VISIBLE);
					mDownloadButtons[position].setText(getString(R.string.downloadfile));
				}
			}
			// Clears the old list before getItemData returns a new one. The adapter's own
			// reference is only swapped when the new folder has rows.
			mDataList.clear();
			mDataList=getItemData(id);
			returnID=id;
			if(mDataList.size()==0){
				listView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}else{
				new UpdateUI().setTitleBar(PersonalTrueFileListActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), name, null,this,this);
				listView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				// Hands the new list to the adapter because getItemData returns a new instance
				// rather than filling the old one.
				mMainBaseAdapter.mDataList=mDataList;
				mMainBaseAdapter.notifyDataSetChanged();
			}
		}else{
			// downloadinfo is empty for folders and starts with the numeric file id for files.
			// fileState 1 is the state that the done broadcast stores, so only a finished download
			// is opened.
			if(!downloadinfo.equals("")){
			int fileState=mTalkService.getFileStateByFileID(Integer.parseInt(downloadinfo.split(":")[0]));
			if(fileState==1){
				String filePath=mTalkService.getFilePathByFileID(Integer.parseInt(downloadinfo.split(":")[0]));			
				Util.openFile(this,new File(filePath));
			}
		}
		}
	}
	/**
	 * 传入ID获得对应的所有子数据
	 * @param id
	 * @return
	 */
	public List<Map<String, Object>> getItemData(String id){

		// Returns the folders whose parentID equals id and the files whose folderID equals id, in
		// the order the nodes appear in the XML. On a parse error it returns whatever rows were
		// collected before the failure.
		List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map=new HashMap<String, Object>();
		SaxParse saxParse=SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler=new MyDefaultHandler();
		try {	
			saxParse.parse(result,myDefaultHandler);
			List<Map<String,String>> list = myDefaultHandler.getNodeList();
			// uploadTime is carried over from the most recent node that had one, so a file node
			// shows the time read from itself or from an earlier node.
			String uploadTime = null;
			for(Map<String,String> maps:list ){
				map= new HashMap<String, Object>();
				if(maps.get("uploadTime")!=null){
					uploadTime =maps.get("uploadTime").toString();
				}
				// A node counts as a folder only if all six folder fields are present; nodes whose
				// parent is "root" are never listed here.
				if(maps.get("id")!=null&&maps.get("parentID")!=null&&maps.get("name")!=null&&maps.get("subFoldersCount")!=null&&maps.get("totalSize")!=null&&maps.get("subFilesCount")!=null){
				String myid = maps.get("id").toString();
				String parentID=maps.get("parentID").toString();
				String name=maps.get("name").toString();
				String totalSize=maps.get("totalSize").toString();
				String subFilesCount=maps.get("subFilesCount").toString();
				// Because folders whose parent is "root" are skipped, the entry folder's own
				// children are found by matching their parentID against the id passed in.
				if(!parentID.equals("root")){
		             if(parentID.equals(id)){
		            	 returnID=parentID;
		            	 map.put("id", myid);
		            	 map.put("headimg",R.drawable.folder);
		            	 map.put("name",name);
		            	 // The content line is the file count followed by the size formatted from
		            	 // the byte count in totalSize, joined by four spaces.
		            	 map.put("content", subFilesCount+getString(R.string.filenum)+"    "+Util.convertFileSize(Long.parseLong(totalSize)));
		            	 map.put("downloadinfo","");
		            	 mData.add(map);
		             }
				}
				}
				
				/**
				 * 文件列表
				 */
				if(maps.get("fileID")!=null&&maps.get("name")!=null&&maps.get("fileSize")!=null&&maps.get("viewGUID")!=null&&maps.get("editGUID")!=null&&maps.get("folderID")!=null){
				    // A node is a file when fileID, name, fileSize, viewGUID, editGUID and
				    // folderID are all present. packageID is read without a null check.
				    String  fileID=maps.get("fileID").toString();
				    String  fileName=maps.get("name").toString();
				    String  fileSize=maps.get("fileSize").toString();
				    String  viewGUID=maps.get("viewGUID").toString();
				    String  editGUID=maps.get("editGUID").toString();
				    String  folderID=maps.get("folderID").toString();
				    String  packageID=maps.get("packageID").toString();
				    // Files get the id "0" so that the click handlers and the adapter treat them
				    // as files.
				    if(folderID.equals(id)){
				    	returnID=folderID;
				        map.put("id", "0");
				        map.put("headimg",Util.getFileIcon(fileName));
				        map.put("name",fileName);
				        map.put("content",Util.getPersonalFileTime(uploadTime)+"    "+Util.convertFileSize(Long.parseLong(fileSize)));
				        // Packs the download fields into one colon-separated string:
				        // fileID:fileName:viewGUID:editGUID:fileSize:packageID:folderID. The
				        // adapter and onItemClick read them back by index after split(":").
				        map.put("downloadinfo",fileID+":"+fileName+":"+viewGUID+":"+editGUID+":"+fileSize+":"+packageID+":"+folderID);
						mData.add(map);
					}
			     }
				}
			return mData;
		} catch (Exception e){
			e.printStackTrace();
		}
		return mData;
	}
	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View view) {
			switch(view.getId()){
			case R.id.left_button:
				// At the entry folder, back refreshes the previous list screen and closes this
				// one; anywhere deeper it stops downloads and shows the parent folder.
				if(returnID.equals(id0)){
					PersonalFileListActivity activity=(PersonalFileListActivity) ActivityManagerUtil.getObject("PersonalFileListActivity");
					if (activity != null) {
						activity.personalFileListAdapter.notifyDataSetChanged();
					}
					Constants.currentPage = "PersonalFileListActivity";
					this.finish();
				}else{
					DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
					if(downloadService!=null){
						downloadService.onDestroys();
					}
					mDataList.clear();
					// Looks up the parent of the folder now shown; getReturnData then loads that
					// parent's children, and the title uses the parent's name.
					String rid=getReturnID(returnID);
					mDataList=getReturnData(rid);
					// The name lookup uses returnID after getReturnData has run, and getReturnData
					// sets returnID to the parent whenever the parent has at least one row.
					String name=getReturnName(returnID);
					if(name.length()>6){
						name=name.substring(0, 5)+"...";
					}
					new UpdateUI().setTitleBar(PersonalTrueFileListActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), name, null,this,this);
					if(mDataList.size()==0){
						listView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
					}else{
						listView.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.GONE);
						mMainBaseAdapter.mDataList=mDataList;
						mMainBaseAdapter.notifyDataSetChanged();
					}
				}
			}
	}
	/**
	 * 按返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed, with the same steps as the title-bar left button;
		// returning false for other keys leaves them to the system.
		boolean b=false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			b=true;
			if(returnID.equals(id0)){
				PersonalFileListActivity activity=(PersonalFileListActivity) ActivityManagerUtil.getObject("PersonalFileListActivity");
				if (activity != null) {
					activity.personalFileListAdapter.notifyDataSetChanged();
				}
				Constants.currentPage = "PersonalFileListActivity";
				this.finish();
			}else{
				DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
				if(downloadService!=null){
					downloadService.onDestroys();
				}
				mDataList.clear();
				String rid=getReturnID(returnID);
				mDataList=getReturnData(rid);
				String name=getReturnName(returnID);
				if(name.length()>6){
					name=name.substring(0, 5)+"...";
				}
				new UpdateUI().setTitleBar(PersonalTrueFileListActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), name, null,this,this);
				if(mDataList.size()==0){
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}else{
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					mMainBaseAdapter.mDataList=mDataList;
					mMainBaseAdapter.notifyDataSetChanged();
				}
			}
		}
		return b;
	}
	/**
	 * Scans every folder node and replaces the given id with the parentID of a node whose id
	 * matches. If nothing matches, the id comes back unchanged.
	 */
	public String getReturnID(String returnID) {
		SaxParse saxParse=SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler=new MyDefaultHandler();
		try {	
			saxParse.parse(result,myDefaultHandler);
			List<Map<String,String>> list = myDefaultHandler.getNodeList();
			for(Map<String,String> maps:list ){
				if(maps.get("id")!=null&&maps.get("parentID")!=null&&maps.get("name")!=null&&maps.get("subFoldersCount")!=null&&maps.get("totalSize")!=null&&maps.get("subFilesCount")!=null){
					String myid = maps.get("id").toString();
					String parentID=maps.get("parentID").toString();
					// The parameter is reassigned inside the loop, so nodes after a match are
					// compared against the new parent id.
					if(myid.equals(returnID)){
						 returnID=parentID;
		        	  }
			   }
			}
			return returnID;
		} catch (Exception e){
			e.printStackTrace();
		}
		return returnID;
	}

	/**
	 * Returns the name of the folder node whose id matches, or null if there is none; with
	 * duplicate ids the last match wins.
	 */
	public String getReturnName(String returnID) {
		SaxParse saxParse=SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler=new MyDefaultHandler();
		String name=null;
		try {	
			saxParse.parse(result,myDefaultHandler);
			List<Map<String,String>> list = myDefaultHandler.getNodeList();
			for(Map<String,String> maps:list ){
				if(maps.get("id")!=null&&maps.get("parentID")!=null&&maps.get("name")!=null&&maps.get("subFoldersCount")!=null&&maps.get("totalSize")!=null&&maps.get("subFilesCount")!=null){
					String myid = maps.get("id").toString();
					String reName=maps.get("name").toString();
					if(myid.equals(returnID)){
						name=reName;
		        	  }
			   }
			}
			return name;
		} catch (Exception e){
			e.printStackTrace();
		}
		return name;
	}
	/**
	 * 传入ID获得对应的所有子数据
	 * @param returnid
	 * @return
	 */
	public List<Map<String, Object>> getReturnData(String returnid){

		// Same row building as getItemData, except that folders under "root" are not skipped, so
		// climbing back can reach root-level folders.
		List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map=new HashMap<String, Object>();
		SaxParse saxParse=SaxParse.newInstance();
		MyDefaultHandler myDefaultHandler=new MyDefaultHandler();
		try {	
			saxParse.parse(result,myDefaultHandler);
			List<Map<String,String>> list = myDefaultHandler.getNodeList();
			String uploadTime = null;
			for(Map<String,String> maps:list ){
				map= new HashMap<String, Object>();
				if(maps.get("uploadTime")!=null){
					uploadTime =maps.get("uploadTime").toString();
				}
				if(maps.get("id")!=null&&maps.get("parentID")!=null&&maps.get("name")!=null&&maps.get("subFoldersCount")!=null&&maps.get("totalSize")!=null&&maps.get("subFilesCount")!=null){
				    String myid = maps.get("id").toString();
				    String parentID=maps.get("parentID").toString();
				    String name=maps.get("name").toString();
				    String totalSize=maps.get("totalSize").toString();
				    String subFilesCount=maps.get("subFilesCount").toString();
				    // returnID becomes the folder being listed, so the next back press climbs from
				    // here.
				    if(parentID.equals(returnid)){
				            returnID=parentID;
			            	 map.put("id", myid);
			            	 map.put("headimg",R.drawable.folder);
			            	 map.put("name",name);
			            	 map.put("content", subFilesCount+getString(R.string.filenum)+"    "+Util.convertFileSize(Long.parseLong(totalSize)));
			            	 map.put("downloadinfo","");
			            	 mData.add(map);
			         }
				}
				/**
				 * 文件列表
				 */
				if(maps.get("fileID")!=null&&maps.get("name")!=null&&maps.get("fileSize")!=null&&maps.get("viewGUID")!=null&&maps.get("editGUID")!=null&&maps.get("folderID")!=null){
				    String  fileID=maps.get("fileID").toString();
				    String  fileName=maps.get("name").toString();
				    String  fileSize=maps.get("fileSize").toString();
				    String  viewGUID=maps.get("viewGUID").toString();
				    String  editGUID=maps.get("editGUID").toString();
				    String  folderID=maps.get("folderID").toString();
				    String  packageID=maps.get("packageID").toString();
				    if(folderID.equals(returnid)){
				        map.put("id", "0");
				        returnID=folderID;
				        map.put("headimg",Util.getFileIcon(fileName));
				        map.put("name",fileName);
				        map.put("content",Util.getPersonalFileTime(uploadTime)+"    "+Util.convertFileSize(Long.parseLong(fileSize)));
				        map.put("downloadinfo",fileID+":"+fileName+":"+viewGUID+":"+editGUID+":"+fileSize+":"+packageID+":"+folderID);
						mData.add(map);
					}
			     }
				}
			return mData;
		} catch (Exception e){
			e.printStackTrace();
		}
		return mData;
	}
 /**
  * 回调接口
  */
	@Override
	public void onCallback(Object res, boolean b, int id) {
		// Callback id 1023 marks the session as ended: the network flag is cleared, the employee
		// session is logged out and closed, and automatic login is removed. A handler message with
		// what 4 then shows the forced-quit dialog on the UI thread.
		MainTabActivity Activity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
		Message message=new Message();
		switch(id){
		case 1023:
			Activity.mNetRequest = false;
			mEmployeeService.logout();
			mEmployeeService.clientClose();
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			message.what = 4;
			message.obj = res;
			mHandler.sendMessage(message);
			break;	
		}
	}
	 /**
	  * These three arrays are indexed by list position and start with 100 slots. They hold the
	  * button of each row being downloaded, the total size reported at start and the last size
	  * received.
	  */
	 private Button[] mDownloadButtons=new Button[100];
	 private int[] fileSizes=new int[100];
	 private int[] downloadedSizes=new int[100];
	 /**
	  * Grows all three arrays together so that any position can be indexed. E.g. pos 150 with
	  * length 100 gives max(151, 200) = 200 slots.
	  */
	 private void ensureCapacity(int pos){
		 if(pos>=mDownloadButtons.length){
			 int size=Math.max(pos+1, mDownloadButtons.length*2);
			 mDownloadButtons=Arrays.copyOf(mDownloadButtons, size);
			 fileSizes=Arrays.copyOf(fileSizes, size);
			 downloadedSizes=Arrays.copyOf(downloadedSizes, size);
		 }
	 }
	 /**
	  * Runs on the main thread and receives the messages built by the receiver and by onCallback.
	  * arg2 carries the list position of the download.
	  */
	 Handler mHandler = new Handler() {
	        public void handleMessage(Message message) {
	        	int pos=message.arg2;
	        	ensureCapacity(pos);
	        	// The stored downloaded size is reset on every message and set again only by a
	        	// progress message.
	        	downloadedSizes[pos]=0;
	        	switch(message.what){
	        	case 0:
	        		fileSizes[pos]=0;
	        		fileSizes[pos]=message.arg1;
	        		break;
	        	case 1:
	        		if(mDownloadButtons[pos]!=null){
	                	downloadedSizes[pos]=message.arg1;
	                	// Percentage of the stored total size. E.g. 512 received of 2048 gives
	                	// 25.0, shown as "25%"; at exactly 100 the button turns into a disabled
	                	// "downloaded" button.
	                	Double jindu=downloadedSizes[pos]*1.0/fileSizes[pos]*100.0;
	                	int progress=jindu.intValue();
	                	if(progress==100){
	                		mDownloadButtons[pos].setEnabled(false);
	                		mDownloadButtons[pos].setVisibility(View.VISIBLE);
	                		mDownloadButtons[pos].setText(getString(R.string.downloaded));
	                	}else{
	                		mDownloadButtons[pos].setText(progress+"%");
	                	}
	        		}
	                break;
	        	case 2:
	        		if(mDownloadButtons[pos]!=null){
	            	mDownloadButtons[pos].setVisibility(View.VISIBLE);
	    			mDownloadButtons[pos].setEnabled(false);
	    			mDownloadButtons[pos].setText(getString(R.string.downloaded));
	    			}
	        		break;
	        	// A failed download lets the user press the button again and shows a failure
	        	// dialog.
	        	case 3:
	        		if(mDownloadButtons[pos]!=null){
	                mDownloadButtons[pos].setEnabled(true);
	    			mDownloadButtons[pos].setText(getString(R.string.downloadfile));
	    			DialogUtil.showAuthorityDialog(PersonalTrueFileListActivity.this, getString(R.string.downloadfail));
	        		}
	    			break;
	        	case 4:
					String responseText = (String) message.obj;
					// The server's response text is reduced to a numeric reason code by
					// Util.getReason, and that code selects the text of the forced-quit dialog.
					int reason = Integer.parseInt(Util.getReason(responseText));
					DialogUtil.showForceQuitDialog(PersonalTrueFileListActivity.this, reason);
					break;
				default:
				break;
	        	}
	      }
	    };
	    
	    /**
	     * Caches the views of one list row so that recycled rows skip findViewById.
	     */
	    public final class ViewHolder{
			public TextView id;
			public ImageView heading;
			public TextView name;
			public TextView content;
			public TextView downloadinfo;
			public Button downloadfile;
		}
		
		/**
		 * Builds a row for each map in mDataList. For file rows it sets the download button from
		 * the state stored in TalkService and attaches a click listener that starts the download.
		 */
		private class MyAdapter extends BaseAdapter{
			private LayoutInflater mInflater;
			/**
			 * Replaced by the activity whenever a new folder is loaded; notifyDataSetChanged must
			 * follow each replacement.
			 */
			public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
			
			/**
			 * MyAdapter构造函数
			 * @param context	上下文对象
			 * @param list		内容链表
			 */
			public MyAdapter(Context context,List<Map<String, Object>> list){
				mInflater = LayoutInflater.from(context);
				mDataList = list;
			}
			
			@Override
			public int getCount() {
				return mDataList.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem and getItemId return placeholders; the click handler reads rows from
				// mDataList directly.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
				
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Inflates and tags a new row only when no recycled view is given. The holder is
				// stored in the activity field, so it refers to the row bound most recently.
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.folder_list_item, null);
					holder = new ViewHolder();
					holder.id=(TextView) convertView.findViewById(R.id.drawer_list_id);
					holder.heading = (ImageView) convertView.findViewById(R.id.drawer_list_headimg);
					holder.name = (TextView) convertView.findViewById(R.id.drawer_list_textView_name);
					holder.content = (TextView) convertView.findViewById(R.id.drawer_list_textView_sign);
					holder.downloadinfo=(TextView) convertView.findViewById(R.id.drawer_list_info);
					holder.downloadfile=(Button) convertView.findViewById(R.id.downloadfile);
					convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.id.setText(mDataList.get(position).get("id").toString());
				// headimg holds a drawable resource id: the folder icon, or the icon
				// Util.getFileIcon picks for the file name.
				holder.heading.setBackgroundResource((Integer)mDataList.get(position).get("headimg"));	
				holder.name.setText(mDataList.get(position).get("name").toString());
				holder.content.setText(mDataList.get(position).get("content").toString());
				holder.downloadinfo.setText(mDataList.get(position).get("downloadinfo").toString());
				// info is captured as a final local so that the click listener below uses this
				// row's download fields.
				final String info=holder.downloadinfo.getText().toString();
				// Folder rows hide the download button; file rows show it according to the state
				// stored for the file id.
				if(!mDataList.get(position).get("id").toString().equals("0")){
					holder.downloadfile.setVisibility(View.GONE);
				}else{
					// State 0 or a missing file offers a download; state 1 with the file present
					// disables the button; state 2 shows the failure text and stays enabled.
					int fileState=mTalkService.getFileStateByFileID(Integer.parseInt((info.split(":"))[0]));
					String filepath=mTalkService.getFilePathByFileID(Integer.parseInt((info.split(":"))[0]));
					if(fileState==0){
						holder.downloadfile.setVisibility(View.VISIBLE);
						holder.downloadfile.setEnabled(true);
						holder.downloadfile.setText(getString(R.string.downloadfile));
					}else if(fileState==1&&!new File(filepath).exists()){
						holder.downloadfile.setVisibility(View.VISIBLE);
						holder.downloadfile.setEnabled(true);
						holder.downloadfile.setText(getString(R.string.downloadfile));
					}else if(fileState==1&&new File(filepath).exists()){
						holder.downloadfile.setVisibility(View.VISIBLE);
						holder.downloadfile.setEnabled(false);
						holder.downloadfile.setText(getString(R.string.downloaded));
					}else if(fileState==2){
						holder.downloadfile.setVisibility(View.VISIBLE);
						holder.downloadfile.setEnabled(true);
						holder.downloadfile.setText(R.string.downloadfail);
					}
				}
				// A new listener is set on every bind, replacing the one from the row's previous
				// position.
				holder.downloadfile.setOnClickListener( new  View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only one download runs at a time: while the download service is running,
						// a toast asks the user to wait.
						if (!Util.isServiceRunning(PersonalTrueFileListActivity.this)) {				
								String fileID = info.split(":")[0];
								String fileName = info.split(":")[1];
								String viewGUID = info.split(":")[2];
								String editGUID = info.split(":")[3];
								String fileSize=info.split(":")[4];
								String packageID=info.split(":")[5];
								String folderID=info.split(":")[6];
								// Files must be smaller than 10485760 bytes (10 × 1024 × 1024);
								// larger files get a size-limit dialog instead.
								if(Long.parseLong(fileSize)<10485760L){
								  // 文件保存目录
								  String timeFolder = Util.getTimeFolder();
								  // Target path is external storage, then GardevikIM, then the
								  // current user id, then file, then a time-based folder, ending
								  // with the file name.
								  String dowloadDir = Environment.getExternalStorageDirectory() + "/GardevikIM/" + Constants.currentUserid + "/file/"+timeFolder+"/";
								  File file = new File(dowloadDir + fileName);
								  // Compares canonical paths, so a file name containing segments
								  // such as "../" that lead out of the download directory is
								  // refused with the failure dialog before anything is written.
								  if (!isInsideFolder(new File(dowloadDir), file)) {
									  DialogUtil.showAuthorityDialog(PersonalTrueFileListActivity.this, getString(R.string.downloadfail));
									  return;
								  }
								// Records the pressed button at its list position so that the
								// handler can update its text as broadcasts arrive.
								ensureCapacity(position);
								mDownloadButtons[position]=(Button) v;
								  mDownloadButtons[position].setEnabled(false);
								  mDownloadButtons[position].setText(getString(R.string.downloading));
								  if (!file.getParentFile().exists())
								  {
								     file.getParentFile().mkdirs();
								  }								  
								  // Saves the file's metadata and local path in TalkService before
								  // the download starts; getView and onItemClick later read the
								  // state and path back by file id.
								  mTalkService.saveFileList(Integer.parseInt(fileID),viewGUID, editGUID, fileName, Integer.parseInt(fileSize), packageID, dowloadDir + fileName);						  
								  Intent intent = new Intent(PersonalTrueFileListActivity.this, DownloadService.class);
								  intent.putExtra("FileID", Integer.parseInt(fileID));
								  intent.putExtra("ViewGuid",viewGUID);
								  intent.putExtra("EditGuid",editGUID);
								  // "position" comes back in every broadcast as arg2 and selects
								  // the button to update; "type" "file0" goes with the actions
								  // ending in "0" that this screen's receiver listens for.
								  intent.putExtra("Del", 1);
								  intent.putExtra("filepath", dowloadDir + fileName);
								  intent.putExtra("position", position);
								  intent.putExtra("type","file0");
								  intent.putExtra("packageID",packageID);
								  intent.putExtra("folderID",folderID);
								  startService(intent);								 
							  }else{
								  DialogUtil.showAuthorityDialog(PersonalTrueFileListActivity.this, getString(R.string.maxDownloadFileSize));
							  }
						}else{
							 DialogUtil.showToast(PersonalTrueFileListActivity.this, getString(R.string.downloadForWait));
						}
					}
				});
			 return convertView;
			}
		}
		
		
	    /**
	     * 广播消息接收
	     */
	    class ProgressBroadCastFolder extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Converts each broadcast into a handler message so that the button updates run on
	            // the main thread. Missing extras default to 0, which points at position 0.
	            Message message = new Message();
	            if (intent.getAction().equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0"))
	            {
	               message.what = 0;
	               message.arg1 = intent.getIntExtra("totalsize", 0);
	               message.arg2 = intent.getIntExtra("position", 0);
	               mHandler.sendMessage(message);
	            }
	            else if (intent.getAction().equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0"))
	            {
	               message.what = 1;
	               message.arg1 = intent.getIntExtra("size", 0);
	               message.arg2 = intent.getIntExtra("position", 0);
	               mHandler.sendMessage(message);
	            }
	            else if (intent.getAction().equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0"))
	            {
	               message.what = 2;
	               int fileId = intent.getIntExtra("fileID", 0);
	               message.arg2 = intent.getIntExtra("position", 0);
	               String viewguid=intent.getStringExtra("viewGuid");
	               String packid=intent.getStringExtra("packageID");
	               String folderID=intent.getStringExtra("folderID");
	               // On completion, first records the download operation with the current user's
	               // identity, then marks the file as downloaded (state 1) in TalkService, and
	               // only then updates the button.
	               Util.SendPackageOperateRecord(context,viewguid ,packid,folderID,String.valueOf(fileId),String.valueOf(Constants.currentOrgid), Constants.currentUserid,Constants.currentUsercode,
	            		   Constants.currentUsername,"3","3");
	               //正常下载完成
	               mTalkService.updataFileStateByFileId(fileId,1);
	               mHandler.sendMessage(message);
	            }
	            else if (intent.getAction().equals("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0")) {
	            	// Failure sends only the position; the handler makes the button retryable and
	            	// shows the dialog.
	            	message.what=3;
	            	message.arg2 = intent.getIntExtra("position", 0);
	            	mHandler.sendMessage(message);
	            }
	        }
	    }
	    @Override
		protected void onDestroy() {
			// Unregisters the receiver registered in onCreate and stops any running download,
			// since no screen would be left to receive its progress.
			unregisterReceiver(mProgressBroadCasta);
			DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
			if(downloadService!=null){
				downloadService.onDestroys();
			}
			// Clears the references to views, adapter, services and arrays when the activity is
			// destroyed.
			mMainBaseAdapter=null;
			mEmployeeService=null;
			mDataList=null;
			listView=null;
			mProgressBroadCasta=null;
			downloadbutton=null;
			holder=null;
			id0=null;
			mTalkService=null;
			mDownloadButtons=null;
			emptyLayout=null;
			super.onDestroy();
		}
		public Button downloadbutton;

		/**
		 * Returns true only when the file's canonical path starts with the folder's canonical path
		 * plus a separator; any IOException while resolving the paths counts as outside.
		 */
		private static boolean isInsideFolder(File folder, File file) {
			try {
				// The trailing separator stops a sibling such as "file/abc2" from matching the
				// folder "file/abc".
				String folderPath = folder.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(folderPath);
			} catch (IOException e) {
				return false;
			}
		}
}
