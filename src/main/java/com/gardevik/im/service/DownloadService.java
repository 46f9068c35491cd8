/*
 * Downloads files from a file server on background threads, one per list position, and reports
 * start, progress, completion and failure through broadcasts whose action is chosen by the "type"
 * extra. Each onStart reads the intent extras and starts a thread that first asks the server for a
 * token with getDownloadString, then passes a key built from it to download, which streams the
 * response into the target file. Three static maps keyed by position hold each thread, its target
 * file and its run flag; clearing a flag makes that position's checks and read loop stop. A
 * finished download removes its thread entry and stops the service once none remain, while
 * onDestroys interrupts every thread, deletes their files and clears all state.
 */
package com.gardevik.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.ActivityManagerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service{
	/**
	 * Position from the latest onStart; it is copied into a final local before the thread starts,
	 * so each thread keeps its own value even after later calls overwrite this field.
	 */
	public int mPosition;
	private String mFileType;
	/**
	 * These static maps are shared by every instance and thread; a true entry in mIsRuns means the
	 * download at that position may go on.
	 */
	private static Map<Integer, Thread> mThreads = new HashMap<Integer, Thread>();
	private static Map<Integer, Boolean> mIsRuns = new HashMap<Integer, Boolean>();
	private static Map<Integer, File> mFiles = new HashMap<Integer, File>();
	private final String TAG = "IM"; 
	private Intent mIntent;
	/**
	 * Set by onDestroys; the finally block in download reads it to skip its own cleanup and then
	 * resets it to false.
	 */
	boolean destroyed ;
    private String type;//决定进度广播发给哪个界面
    private String packageID;
    private String folderID;
    private String fileCount;
    /**
     * Cleared only by onDestroys; the read loop, the done broadcast and the failure handling all
     * check it.
     */
    private boolean isRun = true;
    /**
     * Threshold for progress broadcasts, shared by every position in this instance.
     */
    private int lastProgress = 0;
    

    
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        // Registers this instance under "DownloadService"; stopService removes that entry again.
        ActivityManagerUtil.putObject("DownloadService", this);
		mIntent = intent;

		mFileType = intent.getStringExtra("filetype");		
		mPosition = intent.getIntExtra("position", 0);
		type = intent.getStringExtra("type");
		// An empty type makes every equals test fail, so broadcasts fall through to the
		// TalkActivity actions.
		if(type == null)
			type = "";
		
		packageID = intent.getStringExtra("packageID");
		folderID = intent.getStringExtra("folderID");
		fileCount = intent.getStringExtra("fileCount");
		final String filepath = mIntent.getStringExtra("filepath");
		final File file = new File(filepath);
		// Final copies are captured by the thread because later onStart calls replace mIntent and
		// mPosition.
		final Intent startIntent = intent;
		final int position = mPosition;

		Thread thread =  new Thread() {
			@Override
			public void run() {
				Looper.prepare();
			
				// The key is "0600" followed by the text the server returns from the first
				// request; without that text the key is null and the file is not requested.
				String token = getDownloadString(startIntent.getIntExtra("FileID", 0), position);
				download(startIntent.getIntExtra("FileID", 0), startIntent.getStringExtra("ViewGuid"), token == null ? null : "0600"
						+token, startIntent.getStringExtra("EditGuid")
						, startIntent.getIntExtra("Del", 0), startIntent.getStringExtra("filepath"), position);
				Looper.myLooper().quit();
				Looper.loop();
				
			}
		};
		thread.start();
		// Entries under a position already in use replace the earlier thread, file and flag.
		mThreads.put(mPosition, thread);
		mFiles.put(mPosition, file);
		mIsRuns.put(mPosition, true);

	}
	/**
	 * 取消某个位置的下载
	 * @param position
	 */
	public void cancelItemDownload(int position){
		if(mIsRuns == null || mFiles == null)
			return;
		// Only positions that were started are cancelled; the false flag stops the running request
		// or read loop at its next check, and the partial file is removed here.
		if(mIsRuns.get(position) != null){
			mIsRuns.put(position, false);
			File f = mFiles.get(position);
			if(f.exists()){
				f.delete();
			}
			
		}

	}
	
	/**
	 * 从服务器端读下一次下载的路径
	 */
	public String getDownloadString(int fileID, int position){
		StringBuffer actionNetUrl = new StringBuffer();
		try {
			// Token request with fixed act and algo parameters; only FileID varies.
			actionNetUrl.append(Constants.fileServeraddress+ "/Services/FileService/urlDownload.ashx?act=13&algo=0600&FileID="+ fileID);
			
			
			Log.i(TAG, "actionUrl = " +actionNetUrl.toString());
			URL url = new URL(actionNetUrl.toString());
			HttpURLConnection urlConn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url, "GET", null);
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			// Ten seconds for the connection to be made.
			urlConn.setConnectTimeout(10*1000);//设置连接超时时间
			int responseCode = urlConn.getResponseCode();
			Log.i(TAG, "responseCode = " +responseCode);
			// On 200 with the position still running, the whole response body is the token.
			if (responseCode == HttpURLConnection.HTTP_OK
					&&mIsRuns.get(position)) {
				return convertStreamToString(urlConn.getInputStream());
			}else if((responseCode > HttpURLConnection.HTTP_OK)
					&&mIsRuns.get(position)){
				Intent intent = new Intent();
				if(type.equals("file0")){
					intent.setAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0");
				}else if(type.equals("file1")){
					intent.setAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.failure1");
				}else if(type.equals("file2")){
					intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2");
				}else if(type.equals("file3")){
					intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.failure3");
				}else{
					intent.setAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.failure");
				}
				// Unlike sendFailure, this failure broadcast carries no filetype extra.
				intent.putExtra("type", 6000);//下载失败
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Boolean.TRUE.equals also covers a position with no entry, which counts as not
			// running.
			if(Boolean.TRUE.equals(mIsRuns.get(position)))
				sendFailure(position);
		}
		
		return null;
	}

	/**
	 * Picks the failure action from type (file0 to file3, otherwise the TalkActivity action) and
	 * adds type 6000, filetype and position.
	 */
	private void sendFailure(int position){
		Intent intent = new Intent();
		if(type.equals("file0")){
			intent.setAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0");
		}else if(type.equals("file1")){
			intent.setAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.failure1");
		}else if(type.equals("file2")){
			intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2");
		}else if(type.equals("file3")){
			intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.failure3");
		}else{
			intent.setAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.failure");
		}
		intent.putExtra("type", 6000);//下载失败
		intent.putExtra("filetype", this.mFileType);
		intent.putExtra("position", position);
		sendBroadcast(intent);
	}

	
	/**
	 * 将输入流转换为字符串
	 * @param is
	 * @return
	 */
    public String convertStreamToString(InputStream is) {
        // Each line gets a trailing "\n", so a body "abc" comes back as "abc\n" whether or not the
        // server sent a newline; the stream is closed in finally.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
	/**
	 * 
	 * @param fileID
	 * @param viewGuid
	 * @param key
	 * @param editGuid
	 * @param del
	 * @param filePath
	 * @param position 根据下标来判别当前正在下载的是第几个文件
	 */
    public void download(int fileID, String viewGuid, String key,
			String editGuid, int del, String filePath,
			int position){
		StringBuffer actionNetUrl = new StringBuffer();
	        try {
	        	// Inside the try, so that the finally block still stops the service.
	        	if (key==null || !mIsRuns.get(position))
	        		return;
	        	// Parameters are appended as they are, without URL encoding.
	        	actionNetUrl.append(Constants.fileServeraddress+"/Services/FileService/urlDownload.ashx?");
	        	
	        	actionNetUrl.append("FileID="+fileID);
	        	actionNetUrl.append("&ViewGuid="+viewGuid);
	        	actionNetUrl.append("&Key="+key);
	        	
	            Log.i(TAG, "actionUrl = " +actionNetUrl.toString());
	            URL url = new URL(actionNetUrl.toString());
	            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
	            urlConn.setRequestMethod("GET");
	            urlConn.setRequestProperty("Connection", "Keep-Alive");
	            urlConn.setRequestProperty("Cache-Control", "no-cache");
	            urlConn.setChunkedStreamingMode(1024*512);
	            urlConn.setDoInput(true);
	            urlConn.setDoOutput(true);
	            urlConn.setUseCaches(false);
	            urlConn.setRequestProperty("Accept-Encoding", "identity");
	            urlConn.connect();

	            urlConn.setConnectTimeout(10*1000);//设置连接超时时间
	            int responseCode = urlConn.getResponseCode();
	            Log.i(TAG, "responseCode = " +responseCode);
	            // Only a 200 response for a position that is still running is read.
	            if (responseCode == HttpURLConnection.HTTP_OK&&mIsRuns.get(position)) {
	            	Intent intent = new Intent();
	            	//从网络中得到输入流和文件的长度
	            	InputStream in = urlConn.getInputStream();	                
		            // getContentLength gives -1 when the server sends no length; the progress
		            // percent at the division below then turns negative and no progress broadcast
		            // goes out.
		            int totalsize = urlConn.getContentLength();

		            intent.putExtra("totalsize", totalsize);
		            intent.putExtra("position", position);
					// The same intent object is reused for progress and done broadcasts, so they
					// also carry totalsize and position.
					if(type.equals("file0")){
						intent.setAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0");//开始下载
					}else if(type.equals("file1")){
						intent.setAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Start1");//开始下载
					}else if(type.equals("file2")){
						intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Start2");//开始下载
					}else if(type.equals("file3")){
						intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Start3");//开始下载
					}else{
						intent.setAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Start");//开始下载
					}
					sendBroadcast(intent);
		            
	            	
	                File netfile= new File(filePath);
	                // Missing parent directories are created before the file is opened.
	                if(!netfile.getParentFile().exists()){
			            netfile.getParentFile().mkdirs();
			        }
	                // Opening the stream creates or truncates the file, so it exists even if
	                // nothing is then written.
	                FileOutputStream out = new FileOutputStream(netfile);	                
	                int length=-1,buffersize=1024*100;
	                byte[] buffer4 = new byte[buffersize];	                
	                Log.i(TAG, "start receive file");

	                // When not logged in the loop is skipped, the streams are closed and no done
	                // broadcast is sent.
	                if(Constants.currentLoginState){
	                // Ends at end of stream, when onDestroys clears isRun, or when the position is
	                // cancelled.
	                while(-1!=(length=in.read(buffer4))&&isRun&&mIsRuns.get(position)){
                		out.write(buffer4, 0, length);                		
                		if(type.equals("file0")){
                			intent.setAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0");
                		}else if(type.equals("file1")){
							intent.setAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Progress1");
                		}else if(type.equals("file2")){
                			intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Progress2");
                		}else if(type.equals("file3")){
							intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Progress3");
                			
                		}else{
                			intent.setAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Progress");
                		}




	                	// One second per read keeps the loop to at most one 100 KB buffer per
	                	// second; an interrupt from onDestroys throws here and goes to the catch
	                	// block.
	                	Thread.sleep(1000);
	                	//发广播通知界面更新进度条
	            		if(!destroyed&&mIsRuns.get(position)){
	                	// Percent from bytes already on disk: 300 KB written of 1000 KB gives 30.
	                	int progress = (Double.valueOf(netfile.length()*1.0/totalsize*100)).intValue();
	            		// Storing progress + 2 means the next broadcast needs a value more than
	            		// four points higher: after 30 is sent, lastProgress is 32 and the next
	            		// goes out at 35.
	            		if((progress - lastProgress) > 2){
	            			lastProgress = progress + 2;
		            		intent.putExtra("size", (int)netfile.length());
			                intent.putExtra("fileID", fileID);
			                intent.putExtra("position", position);
			                sendBroadcast(intent);
	            		}
	            		}


					}
	                out.flush();
	                }

	                Log.i(TAG, "stop receive file");
	                in.close();
	                out.close();
	                // Done is sent only if the service was not stopped, the user is still logged
	                // in and the position was not cancelled.
	                if(isRun&&Constants.currentLoginState&&mIsRuns.get(position)){//下载完成


				if(type.equals("file0")){
					intent.setAction("com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0");
				}else if(type.equals("file1")){
					intent.setAction("com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Done1");
				}else if(type.equals("file2")){
					intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Done2");					
				}else if(type.equals("file3")){
					intent.setAction("com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Done3");	
				}else{
					intent.setAction("com.gardevik.im.TalkActivity.DownloadBroadCasta.Done");
				}

                	// The done broadcast uses the same type value, 6000, as the failure
                	// broadcasts.
                	intent.putExtra("type", 6000);//下载成功
	                intent.putExtra("filepath", netfile.getPath());
	                intent.putExtra("filetype", this.mFileType);
	                intent.putExtra("fileID", fileID);
	                intent.putExtra("viewGuid", viewGuid);
	                intent.putExtra("packageID", packageID);
	                intent.putExtra("folderID", folderID);
	                intent.putExtra("fileCount", fileCount);
	                intent.putExtra("position", position);
	                sendBroadcast(intent);
	                }
	            }
	            else if((responseCode > HttpURLConnection.HTTP_OK)
	            			&&mIsRuns.get(position)){
	            	sendFailure(position);
	            }
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	            // After onDestroys or a cancel, the file was already deleted there, so here only a
	            // still-running download removes its partial file and reports failure.
	            if(isRun && Boolean.TRUE.equals(mIsRuns.get(position))){
	            	new File(filePath).delete();
	            	sendFailure(position);
	            }
	        }
        finally{
        	// Unless onDestroys ran, this position's thread entry is removed and the service stops
        	// when no thread is left; otherwise the first thread to get here resets destroyed.
        	if(!destroyed){
	        	mThreads.remove(position);
	        	if(mThreads.isEmpty()){
					stopService(mIntent);
				}
        	}else{
        		destroyed = false;
        	}
        	
        }
	}
 	    
    /**
     * Clears flags for keys 0 to size minus one that have an entry.
     */
    private void cancelAllDownload(){
    	if(mIsRuns == null)
    		return;
    	int len = mIsRuns.size();
    	for(int i=0;i<len;i++){
    		if(mIsRuns.get(i)!= null)
    			mIsRuns.put(i, false);
    	}
    	
    }
 	    
    @Override
    public boolean stopService(Intent name) {
        ActivityManagerUtil.remove("DownloadService");
        return super.stopService(name);
    }
 	    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }
    
    /**
     * 停止所有下载，删除未完成的文件并停止服务
     */
    public void onDestroys(){
    	// Set first, so threads finishing during this teardown skip their own cleanup and their
    	// read loops stop.
    	destroyed = true;
    	isRun = false;
    	try{
        	if(mThreads != null &&(!mThreads.isEmpty())){
        		for (Map.Entry<Integer, Thread> entry : mThreads.entrySet()) {
        			int key = entry.getKey();
        			Thread value = entry.getValue();
        			File f = mFiles.get(key);
        			if(f.exists()){
        				f.delete();
        			}
        			// Interrupting wakes a thread blocked in Thread.sleep, sending it to
        			// download's catch block.
        			value.interrupt();
                }
        	}
        	// Flags are set to false before the maps are emptied.
        	cancelAllDownload();
        	if(mIsRuns != null)
        		mIsRuns.clear();
        	if(mThreads != null){
        		mThreads.clear();        
        	}

        	if(mFiles != null)
        		mFiles.clear();
    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	mFileType = null;
    	mPosition  = 0;
    	lastProgress = 0;
    	type = null;
    	packageID= null;
    	folderID = null;
    	fileCount = null;
    	this.stopService(mIntent);

		
	}
	    
}
