/*
 * Shows the received-files inbox as a list of root-level folders and files, and lets the user open
 * a folder, open a downloaded file, or start a single-file download through DownloadService. When
 * logged in, onCreate starts ReceiveingListAsyncTask, which fetches the package-list XML; getData
 * flattens it into row maps in mDataList, and ReceiveingFileAdapter draws them. Download
 * broadcasts reach ProgressReceiveingFile, which turns each one into a Message for mHandler. The
 * handler then updates the row's button in btns and the row's isUpdate/barSize entries, so
 * recycled views redraw the right state. The adapter, handler and receivers share mDataList, the
 * position-indexed arrays btns, filesize and filesize1, and mPosition.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.view.R;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//接收文件界面
public class ReceiveingFileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback  {

	/**
	 * Row maps built by getData. The adapter is given this same list instance, so a put here
	 * changes what getView draws. Keys are id ("0" for a file row, otherwise the folder id),
	 * headimg, name, content, fromname and downloadinfo, plus isUpdate and barSize on file rows.
	 */
	public List<Map<String, Object>> mDataList;
	public ListView listView;
	public ReceiveingFileAdapter receiveingFileAdapter;
	public ViewHolder holder;
	public LinearLayout emptyLayout;	
	/**
	 * The button showing progress for each list position; a non-null slot marks a row whose
	 * download is being tracked. The slot is set on click and cleared on Done1 or the home key.
	 * Positions index these 500-slot arrays directly, so a position of 500 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Button[] btns = new Button[500];
	/**
	 * Total size per position, taken from the Start1 broadcast; filesize1 holds the last
	 * downloaded size, and the two together give the percentage.
	 */
	private int[] filesize = new int[500];
	private int[] filesize1 = new int[500];
	private EmployeeService mEmployeeService;	
	/**
	 * Position of the most recently started download. getView uses it to follow button recycling,
	 * and the home-key receiver uses it to reset that row.
	 */
	public int mPosition;
	private TalkService mTalkService;
	public ProgressReceiveingFile mProgressReceiveFile;
    /**
     * Read once in onCreate; getView picks the content text width from its widthPixels.
     */
    private DisplayMetrics dm;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home-key receiver is registered before anything else; onDestroy unregisters it
		// inside a try/catch.
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homePressReceiver, homeFilter);
		Constants.currentPage="ReceiveingFileActivity";
		// ReceiveingListAsyncTask looks this activity up under this key in its constructor, so
		// this put must come before the task is created below.
		ActivityManagerUtil.putObject("ReceiveingFileActivity", ReceiveingFileActivity.this);
		setContentView(R.layout.folderlist);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Reuses the shared service objects kept in ActivityManagerUtil, creating and storing them
		// when absent so later lookups get the same instance.
		mEmployeeService =(EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if(mEmployeeService ==null){
			mEmployeeService =new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mTalkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
		if(mTalkService ==null){
			mTalkService =new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// The progress receiver must be registered before a download can be started from a row.
		registerBroadcast();		
		emptyLayout=(LinearLayout)this.findViewById(R.id.emptylayout);
		listView = (ListView) this.findViewById(R.id.folder_listView);
	
		// When not logged in, only the network-error dialog is shown: no adapter is set and
		// mDataList stays null.
		if(Constants.currentLoginState){
			(new ReceiveingListAsyncTask(ReceiveingFileActivity.this)).execute("") ;
		}
		else
		{
			DialogUtil.showDialog(ReceiveingFileActivity.this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
		}				
		listView.setOnItemClickListener(this);				
	}
	
	/**
	 * These action strings must match, character for character, the ones compared in
	 * ProgressReceiveingFile.onReceive.
	 */
	public void registerBroadcast() {
		mProgressReceiveFile = new ProgressReceiveingFile();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Start1");
		filter.addAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Progress1");
		filter.addAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Done1");
		filter.addAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.failure1");
		registerReceiver(mProgressReceiveFile, filter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		// The adapter's getItem returns null, so row data is read straight from mDataList by
		// position.
		String idStr = (String)mDataList.get(position).get("id");
		String nameStr = (String)mDataList.get(position).get("name");
		String downloadinfo= (String)mDataList.get(position).get("downloadinfo");
		
		// Any id other than "0" is a folder row. Opening one stops a running DownloadService and
		// passes the key "receResult", under which onPostExecute saved the raw XML with
		// UpdateUI.saveState.
		if(!idStr.equals("0")){
			DownloadService ds = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
			if(ds!=null)
				ds.onDestroys();
			Intent intent = new Intent(ReceiveingFileActivity.this, ReceiveFolderListActivity.class);
			intent.putExtra("id", idStr);
			intent.putExtra("name", nameStr);
			intent.putExtra("result", "receResult");
			startActivity(intent);		
		}
		else{
			if(!downloadinfo.equals("")){
				// downloadinfo is
				// "fileID:name:viewGUID:editGUID:fileSize:packageID:folderID:fileCount", so
				// element 0 is the file ID. A file is opened only when TalkService reports state 1
				// for it.
				if(mTalkService.getFileStateByFileID(Integer.parseInt(downloadinfo.split(":")[0]))==1){
					// A null slot means no download is tracked on this row, so a row still
					// downloading is not opened.
					if(btns[position]==null){
						String path= mTalkService.getFilePathByFileID(Integer.parseInt(downloadinfo.split(":")[0]));
						File file=new File(path);
						Util.openFile(this, file);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			DialogUtil.cancelToast();
			DownloadService ds = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
			if(ds!=null)
				ds.onDestroys();
			finish();
			break;
		
		default:
			break; 
		}
	}
	
    @Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    // Consumes the back key (returns true) after stopping any download and finishing; every
	    // other key returns false and is left to the system.
	    if(keyCode == KeyEvent.KEYCODE_BACK){   
	    	DialogUtil.cancelToast();
			DownloadService ds = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
			if(ds!=null)
				ds.onDestroys();
			finish();
	        return true;   
	    }   
	    return false;   
    }
    
    /**
     * Caches a row's subviews and is stored as the row view's tag. The activity field holder
     * always refers to the one bound last.
     */
    public final class ViewHolder{		        
        public TextView id;
        public ImageView heading;
        public TextView name;
        public TextView content;
        public Button downloadfile;
        public TextView downloadinfo;
        public TextView fromname;
    }
    
    /**
     * Draws mDataList rows. getItem and getItemId return placeholders (null and 0), and nothing in
     * this file reads them.
     */
    public class ReceiveingFileAdapter extends BaseAdapter{  
        private LayoutInflater mInflater;
        public List<Map<String,Object>> mDataList = new ArrayList<Map<String,Object>>();
        public ReceiveingFileAdapter(Context context,List<Map<String, Object>> dataList){
        	mInflater =LayoutInflater.from(context);
        	mDataList =dataList;
        }
        
		public int downloadedSize=0;
	    public int fileSize=0;
		public int getCount() {			
			return mDataList.size();
		}
		public Object getItem(int arg0) {			
			return null;
		}
		public long getItemId(int arg0) {			
			return 0;
		}    
			
		/**
		 * Rebinds a row from mDataList on every call, so any state that must survive view
		 * recycling lives in the row map, not in the view.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {			
	        if (convertView == null) {	        	
	            convertView = mInflater.inflate(R.layout.folder_list_item, null);
	            holder = new ViewHolder();
	            holder.id=(TextView) convertView.findViewById(R.id.drawer_list_id);
	            holder.heading=(ImageView) convertView.findViewById(R.id.drawer_list_headimg);
	            holder.name=(TextView) convertView.findViewById(R.id.drawer_list_textView_name);
	            holder.content=(TextView) convertView.findViewById(R.id.drawer_list_textView_sign);
	            holder.downloadinfo=(TextView) convertView.findViewById(R.id.drawer_list_info);
	            holder.fromname=(TextView) convertView.findViewById(R.id.drawer_list_textView_fromname);
	            holder.downloadfile=(Button)convertView.findViewById(R.id.downloadfile);
	            convertView.setTag(holder);
	        } else{
	            holder = (ViewHolder) convertView.getTag();
	        }
	        //下载中的行的按钮被复用给别的行时，进度改记到一个不显示的按钮上（mDataList照样更新）；该行再显示时用它现在的按钮
	        if(btns[mPosition]==holder.downloadfile&&position!=mPosition){
	        	btns[mPosition]=new Button(ReceiveingFileActivity.this);
	        }else if(position==mPosition&&btns[mPosition]!=null){
	        	btns[mPosition]=holder.downloadfile;
	        }
	        holder.id.setText(mDataList.get(position).get("id").toString());
	        holder.heading.setBackgroundResource((Integer)mDataList.get(position).get("headimg"));       	       
	        holder.name.setText(mDataList.get(position).get("name").toString());			
	        holder.content.setText(mDataList.get(position).get("content").toString());
	        // Width is chosen by exact screen width: 800→600, 720→420, 640→380 and 320→170; every
	        // other width gets 260.
	        if (dm.widthPixels == 800) {
	        	 holder.content.setWidth(600);
			}else if(dm.widthPixels == 720){
				 holder.content.setWidth(420);
			}else if(dm.widthPixels == 640){
				 holder.content.setWidth(380);
	        }else if(dm.widthPixels == 320){
	            	holder.content.setWidth(170);
	        }else{
	        	holder.content.setWidth(260);
	        }
	        holder.fromname.setVisibility(View.VISIBLE);
	        holder.fromname.setText(mDataList.get(position).get("fromname").toString());
			holder.downloadinfo.setText(mDataList.get(position).get("downloadinfo").toString());
			final String info=holder.downloadinfo.getText().toString();
			
			// Only file rows (id "0") show a button. While isUpdate is "false" and barSize still
			// reads the download label, TalkService's stored state decides the button: 0, or 1
			// with no file on disk, shows Download; 1 with the file present hides it; 2 shows the
			// failure label, still enabled for a retry.
			if(mDataList.get(position).get("id").toString().equals("0")){
				String isUpdate = mDataList.get(position).get("isUpdate").toString();
				String barSize = mDataList.get(position).get("barSize").toString();
				if(isUpdate.equals("false")&&barSize.equals(getString(R.string.downloadfile))){
					int state = mTalkService.getFileStateByFileID(Integer.parseInt(info.split(":")[0]));
					String path = mTalkService.getFilePathByFileID(Integer.parseInt(info.split(":")[0]));
					if(state==0){
						holder.downloadfile.setVisibility(View.VISIBLE);
				        holder.downloadfile.setEnabled(true);
						holder.downloadfile.setText(getString(R.string.downloadfile));
						
					}else if(state==1&&(!new File(path).exists())){
						holder.downloadfile.setVisibility(View.VISIBLE);
				        holder.downloadfile.setEnabled(true);
						holder.downloadfile.setText(getString(R.string.downloadfile));
						
					}else if(state==1&&new File(path).exists()){
						holder.downloadfile.setVisibility(View.GONE);
						
					}else if(state==2){
						holder.downloadfile.setVisibility(View.VISIBLE);
				        holder.downloadfile.setEnabled(true);
						holder.downloadfile.setText(R.string.downloadfail);
					}
				}else{
					// A download is running or just reached 100%: show barSize, for example "45%",
					// on a disabled button.
					holder.downloadfile.setVisibility(View.VISIBLE);
			        holder.downloadfile.setEnabled(false);
					holder.downloadfile.setText(barSize);
				}
			}else{
				holder.downloadfile.setVisibility(View.GONE);
			}
			// A new listener is set on every bind, so it captures this bind's position and info
			// even when the view is recycled.
			holder.downloadfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Only one download runs at a time; while DownloadService is running, the
					// click just shows a wait toast.
					if(!(Util.isServiceRunning(ReceiveingFileActivity.this))){
						String[] strs=info.split(":");
						String downloadFileID =strs[0];
						String downloadFileName =strs[1];
						String downloadViewGUID =strs[2];
						String downloadEditGUID =strs[3];
						String filesize=strs[4];
						String packageID=strs[5];
						String folderID=strs[6];
						String filecount =strs[7];	
						
						// files of 10 MB or more are not downloaded here
						if(Long.parseLong(filesize)<10485760L){
			                String timefolder =  Util.getTimeFolder();//获取日期目录
		                	String dowloadDir = 
		                			Environment.getExternalStorageDirectory()+"/GardevikIM/"+
		                			Constants.currentUserid+"/file/"+timefolder+"/";
		                	
		                	File f = new File(dowloadDir+downloadFileName);
		                	// A name such as "../x" resolves outside dowloadDir; it is refused
		                	// with the failure dialog before any row state or mPosition changes.
		                	if(!isInsideFolder(new File(dowloadDir), f)){
		                		DialogUtil.showAuthorityDialog(ReceiveingFileActivity.this,getString(R.string.downloadfail));
		                		return;
		                	}
		                	
							// Row state is written before the service starts, so if this row is
							// redrawn, getView shows a disabled "downloading" button.
							mPosition = position;
							mDataList.get(position).put("isUpdate", "true");
							mDataList.get(position).put("barSize", getString(R.string.downloading));
		                	btns[position] = (Button)v ;
	                		btns[position].setEnabled(false);
		                	btns[position].setText(getString(R.string.downloading)); 
		                	
		                	if(!f.getParentFile().exists())
		                	{
		                		f.getParentFile().mkdirs();
		                	}
		                		                	
		                	// Records the file ID, GUIDs, name, size, package and target path
		                	// through TalkService before the download service is started.
		                	mTalkService.saveFileList(Integer.parseInt(downloadFileID), 
		                			downloadViewGUID, downloadEditGUID, downloadFileName,
		                			Integer.parseInt(filesize),
		                			packageID,dowloadDir+downloadFileName);		    											                	
		                	
		                	// ProgressReceiveingFile uses the "position" extra of each broadcast
		                	// as the row index into btns and mDataList.
		                	Intent intent= new Intent(ReceiveingFileActivity.this, DownloadService.class);
		        			intent.putExtra("FileID", Integer.parseInt(downloadFileID));
		        			intent.putExtra("ViewGuid", downloadViewGUID);
		        			intent.putExtra("EditGuid", downloadEditGUID);
		        			intent.putExtra("Del", 1);
		        			intent.putExtra("filepath", dowloadDir+downloadFileName);
		        			intent.putExtra("position", position);
		        			intent.putExtra("type", "file1");
		        			intent.putExtra("packageID", packageID);
		        			intent.putExtra("folderID", folderID);	
		        			intent.putExtra("fileCount", filecount);	        							
		        			ReceiveingFileActivity.this.startService(intent);
		                
						}else{
							DialogUtil.showAuthorityDialog(ReceiveingFileActivity.this,getString(R.string.maxDownloadFileSize));
						}
	        
					}else{
						DialogUtil.showToast(ReceiveingFileActivity.this, getString(R.string.downloadForWait));
					}
				}
			});				
			return convertView;		
	    }   
	    
    } 
    
    /**
     * Parses the XML into a flat list of node maps and walks it in document order. fromUserName,
     * fileCount and uploadTime stick: each value, once seen, applies to every later row until
     * another node replaces it. If parsing throws, the exception is printed and the rows built so
     * far (possibly none) are returned.
     */
    public List<Map<String, Object>> getData(String xmlresult) {   
    	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	SaxParse parser = SaxParse.newInstance();         
		MyDefaultHandler handler = new MyDefaultHandler();
		try {
			parser.parse(xmlresult, handler);
			List<Map<String, String>> nodelist = handler.getNodeList();			
			String tmpfromname=null;	
			String tmpcount=null;	
			String tmptime =null;
			for (Map<String, String> map1 : nodelist) {	
				//map1存着节点中的名字和值的一对一对元素   
	            map = new HashMap<String, Object>();   
	            // A fresh map is made for each node, but it is added to data only when the node
	            // qualifies as a root folder or a root file.
	            if(map1.get("fromUserName")!=null)
	            	tmpfromname = (String) map1.get("fromUserName").toString();   
	            if(map1.get("fileCount")!=null)
	            	tmpcount = (String) map1.get("fileCount").toString();   
	            if(map1.get("uploadTime")!=null)
	            	tmptime = (String) map1.get("uploadTime").toString();  
	            
	            //读取文件夹	            
	            if(map1.get("id")!=null && map1.get("parentID")!=null && 
	            		map1.get("name")!=null && map1.get("subFoldersCount")!=null && 
	            		map1.get("totalSize")!=null && map1.get("subFilesCount")!=null ){
					String id  = (String) map1.get("id").toString();
		            String parentID= (String) map1.get("parentID").toString();
		            String name = (String) map1.get("name").toString();
		            String totalSize = (String) map1.get("totalSize").toString();
		            String subFilesCount = (String) map1.get("subFilesCount").toString();
		            
		            // Root folders are listed only if getItemData counts at least one file under
		            // them that is not yet on disk; for example, "0" hides the folder and "3"
		            // shows it.
		            if(parentID.equals("root")){
		            	String file = (String)getItemData(id,nodelist);
		            	if(!file.equals("")){
			            	if(Integer.parseInt(file.split(":")[0])>0){
								map.put("id", id);
			                    map.put("headimg", R.drawable.folder);   
			                    map.put("name", name);  
			                    // The content line is subFilesCount, the filenum label, four
			                    // spaces and the converted totalSize.
			                    map.put("content", subFilesCount+getString(R.string.filenum)+"    "+Util.convertFileSize(Long.parseLong(totalSize)));
			                    map.put("fromname", tmpfromname);
			                    map.put("downloadinfo","");
			                    data.add(map);  
			                }
		            	}
					}
				}
	              
	            //读取文件
	            if(map1.get("fileID")!=null && map1.get("name")!=null && map1.get("fileSize")!=null
	            		&& map1.get("viewGUID")!=null && map1.get("editGUID")!=null && map1.get("folderID")!=null){
	            	String fileID = (String) map1.get("fileID").toString();
					String name = (String) map1.get("name").toString();
					String fileSize = (String) map1.get("fileSize").toString();
					String viewGUID = (String) map1.get("viewGUID").toString();
					String editGUID = (String) map1.get("editGUID").toString();
					String folderID = (String) map1.get("folderID").toString();
					String packageID = (String) map1.get("packageID").toString();
					
					// Root files are listed when TalkService has no recorded path for the ID, or
					// the recorded file no longer exists. A file already saved locally is left out
					// of the list.
					if(folderID.equals("root")){
						
						String filepath= mTalkService.getFilePathByFileID(Integer.parseInt(fileID)) ;
						if(filepath!=null&&!filepath.equals("")){
							File file =new File(filepath);
							if(!file.exists()){
								map.put("id", "0");
				                map.put("headimg", Util.getFileIcon(name));   
				                map.put("name", name);  
				                map.put("content",Util.getPersonalFileTime(tmptime)+"    "+Util.convertFileSize(Long.parseLong(fileSize)));
				                map.put("fromname", tmpfromname);
				                // Field order here must match the split indexes in onItemClick,
				                // getView and the click listener.
				                map.put("downloadinfo", fileID+":"+name+":"+viewGUID+":"+editGUID+":"+fileSize+":"+packageID+":"+folderID+":"+tmpcount);
				                map.put("isUpdate", "false");
								map.put("barSize", getString(R.string.downloadfile));
				                data.add(map); 
							}
		                }else
		                {
		                	map.put("id", "0");
			                map.put("headimg", Util.getFileIcon(name));   
			                map.put("name", name);  
			                map.put("content",Util.getPersonalFileTime(tmptime)+"    "+Util.convertFileSize(Long.parseLong(fileSize)));
			                map.put("fromname", tmpfromname);
			                map.put("downloadinfo", fileID+":"+name+":"+viewGUID+":"+editGUID+":"+fileSize+":"+packageID+":"+folderID+":"+tmpcount);
			                map.put("isUpdate", "false");
							map.put("barSize", getString(R.string.downloadfile));
			                data.add(map);   
		                }
					} 
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}    
        return data;   
    }  
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
	 * keeps base "/a/file/" from matching a sibling such as "/a/file2/x". An IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	//读取此文件夹下的内容
	public String getItemData(String id,List<Map<String, String>> nodelist) {   
	   	// Returns, as a decimal string, how many files under folder id are not on disk, recursing
	   	// into child folders whose subFilesCount is non-zero. Example: folder A holds two files,
	   	// one present locally, plus subfolder B with three absent files, giving 1 + 3 = "4". A
	   	// child with subFilesCount 0 is skipped along with everything beneath it.
	   	StringBuffer buffer = new StringBuffer("");		
	   	int read_folder = 0;
		for (Map<String, String> map1 : nodelist) {
			if(map1.get("parentID")!=null){
				String parentID= (String) map1.get("parentID").toString();
				if(parentID.equals(id) && map1.get("id")!=null && map1.get("name")!=null
						&& map1.get("subFoldersCount")!=null && map1.get("totalSize")!=null
						&& map1.get("subFilesCount")!=null){			    
					String fid = (String) map1.get("id").toString();
					String subFilesCount= (String) map1.get("subFilesCount").toString();
					if(Integer.parseInt(subFilesCount)!=0){
						read_folder +=Integer.parseInt(getItemData(fid,nodelist));
					}	
				}	
			}
			
			if(map1.get("folderID")!=null){
				String folderID= (String) map1.get("folderID").toString();
				if(folderID.equals(id) && map1.get("fileID")!=null && map1.get("name")!=null
						&& map1.get("fileSize")!=null && map1.get("viewGUID")!=null
						&& map1.get("editGUID")!=null){					
					String fileID = (String) map1.get("fileID").toString();
					map1.get("fileSize").toString();

					// A file counts when it has no recorded path, or when its recorded path does
					// not exist.
					String filepath= mTalkService.getFilePathByFileID(Integer.parseInt(fileID)) ;
					if(filepath!=null&&!filepath.equals("")){
						File file =new File(filepath);
						if(!file.exists()){
							read_folder ++;
						}
					}else{
						read_folder ++;
					}
				}	
			}
		}	
	  buffer.append(read_folder);
      return buffer.toString();  
	}
	
	@Override
	protected void onDestroy() {
		// Pending messages are dropped first, so queued progress updates cannot run after the
		// arrays and list below are set to null.
		mHandler.removeCallbacksAndMessages(null);
		ActivityManagerUtil.remove("ReceiveingFileActivity");
		//取消注册
		unregisterReceiver(mProgressReceiveFile);
		DownloadService ds = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
		if(ds!=null)
			ds.onDestroys();
		
		filesize=null;
		filesize1 = null;
		
		mEmployeeService = null;
		mEmployeeService = null;
		if(mDataList!=null){
			mDataList.clear();
			mDataList = null;
		}		
		listView = null;
		holder=null;		
		mTalkService = null;
		mProgressReceiveFile =null;
		btns=null;
		emptyLayout = null;
		receiveingFileAdapter = null;
		dm = null;
		
    	if(homePressReceiver!=null){
    		try {
				unregisterReceiver(homePressReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
		super.onDestroy();
	}
	
	/**
	 * Fetches the inbox package list off the main thread and rebuilds the list on the main thread.
	 * The constructor needs the activity to be registered in ActivityManagerUtil.
	 */
	class ReceiveingListAsyncTask extends AsyncTask<String, Void, String>{
		
		private Activity mActivity;
		private ReceiveingFileActivity flActivity;
		
		public ReceiveingListAsyncTask(Activity activity) {
			mActivity =activity;
			flActivity = (ReceiveingFileActivity)ActivityManagerUtil.getObject("ReceiveingFileActivity");
		}

		@Override
		protected String doInBackground(String... params) {
			String result = Util.GetInboxPackageList(mActivity);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			ProgressUtil.dismissProgressDialog();
			// Saves the raw XML under "receResult", the key ReceiveFolderListActivity is given in
			// onItemClick.
			UpdateUI.saveState(flActivity, "receResult", result);
			flActivity.mDataList =getData(result);	
			// An empty result, including one from a parse failure, shows emptyLayout instead of
			// the list.
			if(flActivity.mDataList.size()==0){
				flActivity.listView.setVisibility(View.GONE);
				flActivity.emptyLayout.setVisibility(View.VISIBLE);				
			}
			else{
				if(flActivity.emptyLayout.getVisibility()==View.VISIBLE)
					flActivity.emptyLayout.setVisibility(View.GONE);
				flActivity.listView.setVisibility(View.VISIBLE);
				receiveingFileAdapter = new ReceiveingFileAdapter(mActivity, flActivity.mDataList);
				flActivity.listView.setAdapter(receiveingFileAdapter);
				
			}
			
			// References are dropped once the list is shown, so the finished task no longer holds
			// the activity.
			mActivity =null;
			flActivity=null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			ProgressUtil.showProgressDialog(mActivity, mActivity.getString(R.string.group_dialog_wait));
			super.onPreExecute();
		}
	}
	

	/**
	 * Forwards callbacks to mHandler so the UI work happens in handleMessage. 1016 carries a
	 * TalkHistory. 1023 is a forced logout: it clears the main tab's request flag, logs out,
	 * closes the client, deletes auto-login, removes MainTabActivity, then shows the quit dialog
	 * via case 4.
	 */
	@Override
	public void onCallback(Object content,boolean iscallback,int callid){ 
		MainTabActivity mainactivity =(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");		
		Message msg =new Message();
		switch (callid) {				
			case 1016:
				msg.what=1016;
				msg.obj=content;
				mHandler.sendMessage(msg);
				break;
		
			case 1023: // 立即强制退出登陆
	
				mainactivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				this.mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msg.what=4;
				msg.obj = content;
				mHandler.sendMessage(msg);
				break;
					
			default:
				break;
			}   	
		}
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// For cases 0–3, arg2 is the row position sent in the broadcast's "position" extra.
			int position = msg.arg2;
			filesize1[position] = 0; 
	    	super.handleMessage(msg);
			switch (msg.what) {			
			case 1016:
				TalkHistory talkhistory= (TalkHistory)msg.obj;
				// Reloads only when the message contains both the opening and closing marker of a
				// file or folder tag. Reloading is skipped while DownloadService runs, because
				// btns and mDataList are indexed by the current row positions.
				if((talkhistory.getContent().contains("[ekfile]") && talkhistory.getContent().contains("[/ekfile]"))||
						(talkhistory.getContent().contains("[ekmdir]") && talkhistory.getContent().contains("[/ekmdir]"))){
					if(!Util.isServiceRunning(ReceiveingFileActivity.this)){
						if(Constants.currentLoginState){
							// The old rows are cleared and the adapter notified, so they disappear
							// while the new list loads.
							if (mDataList != null) {
								mDataList.clear();
								if(receiveingFileAdapter!=null)
									receiveingFileAdapter.notifyDataSetChanged();
							}
							(new ReceiveingListAsyncTask(ReceiveingFileActivity.this)).execute("") ;
						}
						else{
							DialogUtil.showDialog(ReceiveingFileActivity.this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
						}
					}
				}
				break;
			case 0://下载文件总的大小
				filesize[position] =0;
				filesize[position] =msg.arg1;				
				break;
			case 1://刷新进度
				int downloadSize =0;
				if(btns[position]!=null){
					downloadSize = msg.arg1;
					filesize1[position] = downloadSize;
				
					// Example: filesize 2000 and downloaded 500 give 500*1.0/2000*100 = 25.0, so
					// 25. intValue truncates, so 1999 of 2000 gives 99, and 100 is reached only
					// when the downloaded size equals or exceeds the total.
					int pro =Double.valueOf(filesize1[position]*1.0/ filesize[position]*100).intValue();
					if(pro==100){
						btns[position].setEnabled(false);
						btns[position].setText(pro+"%");
						// With isUpdate "false" but barSize "100%", getView shows a disabled
						// "100%" until case 2 restores the download label.
						mDataList.get(position).put("isUpdate", "false");
						mDataList.get(position).put("barSize", pro+"%");
						btns[position].setVisibility(View.GONE);
					}else{
						mDataList.get(position).put("isUpdate", "true");
						mDataList.get(position).put("barSize", pro+"%");
						btns[position].setText(pro+"%");
					}					
				}
				break;
			case 2://下载完成
				// Done: the button is hidden, the slot cleared and barSize reset, so getView falls
				// back to TalkService's stored file state.
				if(btns[position]!=null){	
					btns[position].setVisibility(View.GONE);
					btns[position]=null;
					mDataList.get(position).put("isUpdate", "false");
					mDataList.get(position).put("barSize", getString(R.string.downloadfile));
				}
				break;
			case 3://下载失败
				// Failure: re-enables the button as Download for a retry and shows the failure
				// dialog.
				if(btns[position]!=null){	
					btns[position].setEnabled(true);
					btns[position].setText(getString(R.string.downloadfile));
					DialogUtil.showAuthorityDialog(ReceiveingFileActivity.this,getString(R.string.downloadfail));
					mDataList.get(position).put("isUpdate", "false");
					mDataList.get(position).put("barSize", getString(R.string.downloadfile));
				}
				break;
				//收到强制退出登陆：
			case 4:
				String content = (String)msg.obj;
				int reason =0;
				// The reason code is taken from the logout message content by Util.getReason and
				// parsed as an int.
				reason =Integer.parseInt(Util.getReason(content));
				DialogUtil.showForceQuitDialog(ReceiveingFileActivity.this, reason);
				break;
							
			default:
				break;
			}			
      }
	};
	
	/**
	 * Maps Start1, Progress1, Done1 and failure1 to messages 0, 1, 2 and 3; a missing int extra
	 * defaults to 0.
	 */
	class ProgressReceiveingFile extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int downloadedsize = 0;
			Message msg= new Message();			
			if(intent.getAction().equals("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Start1")){
				msg.what=0;
				msg.arg1 =intent.getIntExtra("totalsize", 0);
    			msg.arg2 =intent.getIntExtra("position", 0);	
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Progress1")){
				msg.what=1;
				downloadedsize =intent.getIntExtra("size", 0);
				msg.arg1 = downloadedsize; 
    			msg.arg2 =intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Done1")){
				msg.what=2;				
				int fileid = intent.getIntExtra("fileID", 0);
    			msg.arg2 =intent.getIntExtra("position", 0);
				String viewguid = intent.getStringExtra("viewGuid");
				String packid = intent.getStringExtra("packageID");
				String folderID = intent.getStringExtra("folderID");
				String filepath = intent.getStringExtra("filepath");
				intent.getStringExtra("fileCount");
				
    			//发送文件读取操作记录:下载文件
				Util.SendPackageOperateRecord(context,viewguid, packid, folderID, String.valueOf(fileid),
						Constants.currentOrgid+"",Constants.currentUserid,Constants.currentUsercode,Constants.currentUsername,"3","3");	
				
				mTalkService.updataFileStateByFileId(fileid, 1);
				mTalkService.updataTalkhistoryState(fileid, 1);
				mTalkService.updataTalkhistoryPath(fileid, filepath);
				
				mHandler.sendMessage(msg);
			}else if(intent.getAction().equals("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.failure1")){
				msg.what=3;
    			msg.arg2 =intent.getIntExtra("position", 0);
				mHandler.sendMessage(msg);
			}
		}
    }	
	
	//监听home键按下
	BroadcastReceiver homePressReceiver = new BroadcastReceiver() {  
        final String SYSTEM_DIALOG_REASON_KEY = "reason";  
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";  

        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction(); 
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {  
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);  
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {  
    				DownloadService ds = (DownloadService)ActivityManagerUtil.getObject("DownloadService");
    				if(ds!=null){
    					// A home press while a tracked download exists resets that row's button
    					// and map entries to Download, clears its slot and stops the service.
    					// Nothing happens when no download is tracked at mPosition.
    					if(btns[mPosition]!=null){
							btns[mPosition].setEnabled(true);
							btns[mPosition].setText(getString(R.string.downloadfile));
							btns[mPosition]=null;
							mDataList.get(mPosition).put("isUpdate", "false");
							mDataList.get(mPosition).put("barSize", getString(R.string.downloadfile));
							ds.onDestroys();
    					}
					}
                }  
            }  
        }  
    };  
	
}
