/*
 * Uploads one file per start command to the file server as multipart form data, each on its own
 * thread keyed by the list position from the intent. It reports Start, Progress, Done or failure
 * through broadcasts whose actions share the ACTION prefix. mIsRuns, locked on itself, records
 * whether each position should keep going. cancelItemUpload and onDestroys set entries to false,
 * and the worker checks its entry between chunks. When the last running position is removed, the
 * service stops itself.
 */
package com.gardevik.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件上传服务，每个列表位置一个上传线程，进度以广播通知界面
 * 
 */
public class UploadService extends Service {

	private static final String TAG = "UploadService";

	/** 广播前缀（与下载共用聊天界面的广播） */
	private static final String ACTION = "com.gardevik.im.TalkActivity.DownloadBroadCasta.";

	/** 上传的广播类型 */
	private static final int TYPE_UPLOAD = 6001;

	/** 各位置的上传是否继续 */
	private Map<Integer, Boolean> mIsRuns = new HashMap<Integer, Boolean>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ActivityManagerUtil.putObject("UploadService", this);
		final String fileName = intent.getStringExtra("filename");
		final String filePath = intent.getStringExtra("filepath");
		final String fileType = intent.getStringExtra("filetype");
		// Two starts with the same position share one entry: the second resets it to true, and
		// whichever upload finishes first removes it.
		final int position = intent.getIntExtra("position", 0);
		synchronized (mIsRuns) {
			mIsRuns.put(position, true);
		}
		new Thread() {
			@Override
			public void run() {
				upload(fileName, filePath, fileType, position);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 上传文件：multipart方式提交到文件服务，成功后广播服务器返回的文件信息
	 * 
	 * @param fileName
	 * @param filePath
	 * @param fileType
	 *            扩展名，原样放回广播
	 * @param position
	 *            界面列表中的位置
	 */
	private void upload(String fileName, String filePath, String fileType, int position) {
		File file = new File(filePath);
		// Total size in bytes, sent with the Start and Done broadcasts.
		int totalsize = (int) file.length();
		HttpURLConnection conn = null;
		Map<String, String> result = null;
		try {
			// POST <fileServeraddress>/Services/FileService/urlUpload.ashx (multipart/form-data, field "file")
			URL url = new URL(Constants.fileServeraddress + "/Services/FileService/urlUpload.ashx");
			String boundary = MultiPartFormOutputStream.createBoundary();
			conn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url, "POST", boundary);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);
			// Chunked mode streams the body without knowing the full multipart length in advance.
			conn.setChunkedStreamingMode(64 * 1024);

			Intent start = new Intent(ACTION + "Start");
			start.putExtra("totalsize", totalsize);
			start.putExtra("position", position);
			sendBroadcast(start);

			MultiPartFormOutputStream out = new MultiPartFormOutputStream(conn.getOutputStream(), boundary);
			out.startFile("file", Util.getMIMEType(file), fileName);
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8 * 1024];
			int len = -1;
			int size = 0;
			int lastProgress = 0;
			try {
				while (isRun(position) && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					size += len;
					// 进度每增加1%通知一次
					int progress = totalsize > 0 ? (int) (size * 100L / totalsize) : 100;
					if (progress > lastProgress) {
						lastProgress = progress;
						Intent intent = new Intent(ACTION + "Progress");
						intent.putExtra("size", size);
						intent.putExtra("position", position);
						sendBroadcast(intent);
					}
				}
			} finally {
				in.close();
			}
			// After a cancel, the multipart body is left unfinished and no response is read, so
			// result stays null.
			if (isRun(position)) {
				out.endFile();
				out.close();
				int responseCode = conn.getResponseCode();
				Log.i(TAG, "responseCode = " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					result = parseResult(NetworkUtil.convertStreamToString(conn.getInputStream()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Done is sent only when the reply had a node with FileID and the position was not
		// cancelled in the meantime.
		if (result != null && isRun(position)) {
			Intent intent = new Intent(ACTION + "Done");
			intent.putExtra("type", TYPE_UPLOAD);
			intent.putExtra("filepath", filePath);
			intent.putExtra("filetype", fileType);
			intent.putExtra("FileID", result.get("FileID"));
			intent.putExtra("ViewGuid", result.get("ViewGuid"));
			intent.putExtra("EditGuid", result.get("EditGuid"));
			intent.putExtra("OrigName", result.get("OrigName"));
			intent.putExtra("FileSize", result.get("FileSize"));
			intent.putExtra("totalsize", totalsize);
			intent.putExtra("position", position);
			sendBroadcast(intent);
		} else {
			// isRun为false表示用户取消，界面不提示失败
			Intent intent = new Intent(ACTION + "failure");
			intent.putExtra("type", TYPE_UPLOAD);
			intent.putExtra("filetype", fileType);
			intent.putExtra("position", position);
			// false tells the UI the upload was cancelled rather than failed.
			intent.putExtra("isRun", isRun(position));
			sendBroadcast(intent);
		}

		// Removal and the empty check share one lock, so two uploads ending together cannot both
		// miss the empty map and leave the service running.
		synchronized (mIsRuns) {
			mIsRuns.remove(position);
			if (mIsRuns.isEmpty()) {
				stopSelf();
			}
		}
	}

	/**
	 * 解析上传结果，取带FileID的节点
	 */
	private Map<String, String> parseResult(String xml) throws Exception {
		// Returns the first parsed node that has a FileID, or null; parse errors go up to upload's
		// catch.
		MyDefaultHandler handler = new MyDefaultHandler();
		SaxParse.newInstance().parse(xml, handler);
		List<Map<String, String>> nodeList = handler.getNodeList();
		for (Map<String, String> map : nodeList) {
			if (map.get("FileID") != null) {
				return map;
			}
		}
		return null;
	}

	private boolean isRun(int position) {
		synchronized (mIsRuns) {
			// Positions not in the map count as not running.
			Boolean isRun = mIsRuns.get(position);
			return isRun != null && isRun;
		}
	}

	/**
	 * 取消某个位置的上传
	 * 
	 * @param position
	 */
	public void cancelItemUpload(int position) {
		synchronized (mIsRuns) {
			// Only existing entries are marked, so cancelling a finished position adds no entry
			// that would keep the service from stopping.
			if (mIsRuns.get(position) != null) {
				mIsRuns.put(position, false);
			}
		}
	}

	/**
	 * 取消所有上传并停止服务
	 */
	public void onDestroys() {
		synchronized (mIsRuns) {
			// Each worker sees false at its next chunk, sends a failure broadcast with isRun false
			// and removes its own entry.
			for (Map.Entry<Integer, Boolean> entry : mIsRuns.entrySet()) {
				entry.setValue(false);
			}
		}
		ActivityManagerUtil.remove("UploadService");
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Also unregisters when the service stops through stopSelf after its last upload.
		ActivityManagerUtil.remove("UploadService");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
