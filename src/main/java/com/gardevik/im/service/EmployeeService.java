package com.gardevik.im.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.gardevik.im.bean.Authority;
import com.gardevik.im.bean.BroadcaseBean;
import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.HideDate;
import com.gardevik.im.bean.Message;
import com.gardevik.im.bean.StaffState;
import com.gardevik.im.bean.SystemMessageBean;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.bean.UrlBean;
import com.gardevik.im.bean.VideoCall;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.Base64;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.FaceUtil;
import com.gardevik.im.util.ThreadPool;
import com.gardevik.im.util.Util;
import com.gardevik.im.util.XmlUtil;
import com.gardevik.im.view.BroadCastActivity;
import com.gardevik.im.view.BroadHistoryActivity;
import com.gardevik.im.view.ConversationActivity;
import com.gardevik.im.view.GroupMemberActivity;
import com.gardevik.im.view.MainTabActivity;
import com.gardevik.im.view.OfficeActivity;
import com.gardevik.im.view.R;
import com.gardevik.im.view.ReceiveingFileActivity;
import com.gardevik.im.view.StaffActivity;
import com.gardevik.im.view.SystemHistoryActivity;
import com.gardevik.im.view.SystemMessageActivity;
import com.gardevik.im.view.TalkActivity;
import com.gardevik.im.view.TalkHistoryActivity;
import com.gardevik.im.view.VideoCallActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ThreadCallback so that RequestAPI and Util.getHideConfig, which are handed this
 * instance, deliver their results into onCallback below; the instance owns the resend cache, the
 * resend timer and the sound pools.
 */
public class EmployeeService implements ThreadCallback{
	
	private final String TAG = "IM";
	
	/**
	 * Callback for the parsed result of the latest request. Every request thread overwrites it
	 * before calling JNIAPI, so when two requests are in flight both results go to whichever
	 * caller stored its callback last.
	 */
	private ThreadCallback mThreadCallback;
	/**
	 * Parser and handler are shared by every case of onCallback; each case reads the handler's
	 * node list right after its own parse, and onCallback calls onDestroy on the handler after the
	 * switch.
	 */
	private SaxParse mSaxParse;
	private MyDefaultHandler mMyDefaultHandler;
	/**
	 * Native bridge obtained through JNIAPI.newInstance; every network request in this class goes
	 * through it except getShortcutList and getHideConfig.
	 */
	private JNIAPI mJNIAPI;
	
	//声音池
	private Map<String, Object> mSoundMap; 
	/**
	 * Last MainTabActivity looked up from ActivityManagerUtil. playSound, startShake,
	 * showNotification, the shortcut preference helpers and onCallback each refresh it, and
	 * batchSendMessage and RefreshRunnable read whatever the latest refresh left, which may be
	 * null.
	 */
	private MainTabActivity mMainTabActivity;
	/**
	 * Outgoing one-to-one messages awaiting server confirmation, keyed by taskId: filled by reply
	 * 1021 and by initMessageDB, emptied by reply 1022, restartSendMsg and clientClose. The
	 * synchronized wrapper covers single calls from the timer and callback threads; the iteration
	 * in restartSendMsg locks the map explicitly.
	 */
	private Map<String, Message> msgCache = Collections.synchronizedMap(new HashMap<String, Message>()); 
	
	//发消息服务
	private MessageService mMessageService;
	//发消息
	private Message mMessage;
	/**
	 * Resend timer; replaced by beginTimer and stopped by cancelTimer.
	 */
	private Timer mTimer;
	/**
	 * Most recent pending screen refresh for a live 1016 message; a newer message stops it through
	 * setIsRun(false) before scheduling its own.
	 */
	private RefreshRunnable mRefreshRunnable = null;
	/**
	 * A Handler made with the no-argument constructor binds to the Looper of the thread that runs
	 * the constructor, so the video-call dialogs from reply 1024 are shown on that thread; the
	 * constructor therefore has to run on a thread with a Looper, such as the main thread.
	 */
	private Handler mHandler;
	
	public long mCurrentTime = -1;
	
	/**
	 * Set by the broadcast (2), system and badge (4), file (3) and image or voice (1) branches of
	 * case 1016; plain text messages leave it unchanged. Case 1051 passes it to playSound, so it
	 * selects the sample with that number for the single alert after offline messages.
	 */
	public int lastMsgType = 1;
	
	/**
	 * Creates the dialog handler, starts the resend timer, obtains the parser and native bridge,
	 * then loads the sound samples. initSound needs MainTabActivity or LoginActivity already
	 * registered in ActivityManagerUtil; otherwise no samples are loaded and playSound does
	 * nothing for the life of this instance.
	 */
	public EmployeeService(){
		mHandler = new Handler(){
			
			// Both message types come from reply 1024 with a VideoCall in obj: what 1 shows the
			// incoming-call dialog over the activity registered under Constants.currentPage, what
			// 2 over MainTabActivity. The dialog text is the caller id followed by the
			// videocall_dialog_msg10 string.
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// The cast runs before the switch, so every message sent to this handler must
				// carry a VideoCall in obj.
				VideoCall videoCall = (VideoCall)msg.obj;
				switch (msg.what) {
				case 1:
					DialogUtil.showVideoCallDialog(2, (Activity)ActivityManagerUtil.getObject(Constants.currentPage),
							videoCall.getUserId() + ((Activity)ActivityManagerUtil.getObject(Constants.currentPage)).getString(R.string.videocall_dialog_msg10), 
							videoCall.getUserId(), videoCall.getIsVedio(), videoCall.getIsSound());
					break;
				case 2:
					DialogUtil.showVideoCallDialog(2, (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity"),
							videoCall.getUserId() + ((MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity")).getString(R.string.videocall_dialog_msg10), 
							videoCall.getUserId(), videoCall.getIsVedio(), videoCall.getIsSound());
					break;

				default:
					break;
				}
			}
		};
		
		// The timer starts at construction and keeps firing every 60 seconds until cancelTimer;
		// its task checks login state and cache size itself.
		beginTimer();
		
		// All three fields are still null when the constructor reaches these checks, so each one
		// is assigned here.
		if(mSaxParse == null){
			mSaxParse = SaxParse.newInstance();
		}
		if(mMyDefaultHandler == null){
			mMyDefaultHandler = new MyDefaultHandler();
		}
		if(mJNIAPI == null){
			mJNIAPI = JNIAPI.newInstance();
		}
		
		// Filled by initSound: key "SoundPool"+n holds the SoundPool for sample n and
		// "SoundPool_Id"+n its loaded sample id, for n from 1 to 5; playSound reads both keys. It
		// must exist before initSound runs, which writes into it.
		mSoundMap = new HashMap<String, Object>(); 
		initSound();
	}
	
	/**
	 * 初始化消息数据库
	 */
	public void initMessageDB(Context context){
		
		// Reuses the MessageService registered under "MessageService", or creates one and
		// registers it, so every user of that key shares one database helper. Must run before the
		// resend timer finds messages, because restartSendMsg and saveMessage call
		// mMessageService.
		mMessageService = (MessageService)ActivityManagerUtil.getObject("MessageService");
		
		if(mMessageService == null){
			mMessageService = new MessageService(context);
			ActivityManagerUtil.putObject("MessageService", mMessageService);
		}
		//将数据库未发送消息存入集合
		if(mMessageService.getCount() > 0){
			// Messages persisted by saveMessage at the last clientClose go back into msgCache
			// under their taskIds; the first timer tick after login resends any that are at least
			// 3 seconds old. When two rows share a taskId, the later one in the list is kept.
			List<Message> lstMsg = mMessageService.find();
			for (Message message : lstMsg) {
				msgCache.put(message.getTaskId(), message);
			}
		}
	}
	
	/**
	 * 初始化系统
	 * @return boolean
	 */
	public boolean initSDK(){
		// Returns whatever the native initialisation reports; it runs on the calling thread,
		// unlike the request methods below.
		return mJNIAPI.initSDK();
	}
	
	/**
	 * 连接socket层
	 * @param adress
	 * @param port
	 * @return boolean
	 */
	public boolean initCommLayer(String adress, int port){
		// Opens the native connection to the given address and port on the calling thread and
		// returns its result.
		return mJNIAPI.initCommLayer(adress, port);
	}
	
	/**
	 * 发送消息
	 * @param message
	 * @param toUserId
	 */
	public void sendMessage(final String message, final int toUserId){
		// Each send starts its own thread, so the method returns at once and two quick calls may
		// reach JNIAPI in either order.
		new Thread(){
			@Override
			public void run() {
				super.run();
				// mMessage is set before the native send so that reply 1021, which carries the
				// server's taskId, can cache this exact message for resending; the timestamp is
				// the age that restartSendMsg compares against 3000 ms.
				mMessage = new Message(toUserId, message, System.currentTimeMillis());
				mJNIAPI.sendMessage(message, toUserId);
			}
		}.start();
	}
	/**
	 * 发送分组消息
	 * @param message
	 * @param groupid
	 */
	public void sendGroupMessage(final String message,final  int groupid,final int[] userlist,final int usersize){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Group sends clear mMessage, so a 1021 reply for them caches nothing and group
				// messages are not resent by the timer.
				mMessage = null;	
				mJNIAPI.sendGroupMessage(message, groupid, userlist, usersize);
			}
		}.start();
	
	}
	/**
	 * 发送会话消息
	 * @param message
	 * @param discuid
	 */
	public void sendDiscuMsg(final String message,final  int discuid,final int[] userlist,final int usersize){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// As with group sends, discussion messages are kept out of the resend cache.
				mMessage = null;
				mJNIAPI.sendDiscuMsg(message, discuid, userlist, usersize);
			}
		}.start();
	
	}
	/*
	 *	批量发送系统未读回执
	 * @param talkHistorys
	 */
	public void batchSendMessage(final List<TalkHistory> talkHistorys){
		// Sends a system read receipt for each history entry whose readreplystatus is non-zero,
		// only while logged in. The text is the talk_sysreadreply string formatted with two "\r\n"
		// line breaks, followed by the original content, and goes to the entry's employee id. It
		// reads that string through mMainTabActivity, so the field must have been set by an
		// earlier lookup.
		new Thread(){
			@Override
			public void run() {
				super.run();
				if(Constants.currentLoginState){
					for (TalkHistory talkHistory : talkHistorys) {
						if(talkHistory.getReadreplystatus() != 0){
							try {
								mJNIAPI.sendMessage(
										String.format(mMainTabActivity.getString(R.string.talk_sysreadreply), "\r\n", "\r\n")+talkHistory.getContent(), 
										talkHistory.getEmployee_id());
								// A 200 ms pause spaces out the native sends; an interrupt only
								// logs, and the loop moves on to the next entry.
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * 向组织结构下的人员发广播
	 * 
	 * @param msg
	 * @param depIds 组织id
	 * @param roleIds 角色id
	 * @param userIds 用户id
	 */
	public void sendBroadMsg(final String msg,final int[][] depIds,final int[] roleIds,final int[] userIds,final int[] cfg, final ThreadCallback threadCallback){

		new Thread(){
			@Override
			public void run() {
				super.run();
				// The caller's callback is stored on the worker thread right before the native
				// call; see mThreadCallback for what happens when requests overlap.
				mThreadCallback = threadCallback;
				mJNIAPI.sendBroadMsg(msg, depIds, roleIds, userIds, cfg);
			}
		}.start();
	}
	
	/**
	 * 发送文件
	 * @param message
	 * @param toUserId
	 * @param fileID
	 */
	public void sendFileMessage(final String message, final int toUserId, final String fileID, final String guid, 
			final String fileName, final int Msgtype, final int fileSize, final int duration){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// The cached Message keeps every file field so that restartSendMsg can resend it
				// through sendFileMessage.
				mMessage = new Message(toUserId, message, System.currentTimeMillis(), fileID, guid, fileName, Msgtype, fileSize, duration);
				mJNIAPI.sendFileMessage(message, toUserId, fileID, guid, fileName, Msgtype, fileSize, duration);
			}
		}.start();
	}
	/*
	 * 发送分组文件
	 */
	public void sendGroupFileMessage(final String message, final int groupid, final int[] userlist, final int usersize, final String fileID, final String guid, 
			final String fileName, final int Msgtype, final int fileSize, final int duration){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// File sends to a group clear mMessage, keeping them out of the resend cache like
				// text group sends.
				mMessage = null;
				mJNIAPI.sendGroupFileMessage(message, groupid, userlist, usersize, fileID, guid, fileName, Msgtype, fileSize, duration);
			}
		}.start();
	}
	/*
	 *	发送会话文件
	 * 	
	 */
	public void sendDiscuFileMsg(final String message, final int discuid, final int[] userlist, final int usersize, final String fileID, final String guid, 
			final String fileName, final int Msgtype, final int fileSize, final int duration){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mMessage = null;
				mJNIAPI.sendDiscuFileMsg(message, discuid, userlist, usersize, fileID, guid, fileName, Msgtype, fileSize, duration);
			}
		}.start(); 
		
	}
	/**
	 * 发送文件或文件夹
	 * @param message
	 * @param toUserId
	 * @param fileID
	 */
	public void sendFileOrFolderMessage(final String message, final int toUserId, final String fileID, final String guid, 
			final String fileName, final int Msgtype, final int fileSize, final int duration, final String packid){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Same as sendFileMessage, plus the package id stored on the cached message.
				mMessage = new Message(toUserId, message, System.currentTimeMillis(), fileID, guid, fileName, Msgtype, fileSize, duration);
				mMessage.setPackageId(packid);
				mJNIAPI.sendFileOrFolderMessage(message, toUserId, fileID, guid, fileName, Msgtype, fileSize, duration, packid);
			}
		}.start();
	}
	
	/**
	 * 发送视频请求信令
	 * @param userID，对方id
	 */
	public void sendVideoCallRequest(final int userID, final int isVedio, final int isLive, final String channel, final int status){
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Video signalling sets neither mMessage nor mThreadCallback, so nothing is cached
				// for resending and no stored callback changes.
				mJNIAPI.sendVideoCallRequest(userID, isVedio, isLive, channel, status);
			}
		}.start();
	}
	
	/**
	 * 发送挂断请求
	 * @param userID,对方id
	 */
	public void sendHangupRequest(final int userID){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mJNIAPI.sendHangupRequest(userID);
			}
		}.start();
	}
	
	/**
	 * 发送视频拒绝信令
	 */
	public void sendRejectRequest(final int userID){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mJNIAPI.sendRejectRequest(userID);
			}
		}.start();
	}

	
	/**
	 * 用户状态更新
	 * @param state
	 */
	public void userStateUpdate(final int state, final ThreadCallback threadCallback)
	{
		new Thread() {

			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.userStateUpdate(state);
			}
		}.start();
	}

	/**
	 * 获取常用联系人
	 * @param numperpage
	 * @param currentpage
	 */
	public void getOftenContacts(final int numperpage, final int currentpage, final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				// numperpage and currentpage are passed unchanged to the native paging call.
				mJNIAPI.getOftenContacts(numperpage, currentpage);
			}
		}.start();
	}
	
	/**
	 * 部门下人员列表
	 * 
	 * @param depid
	 *            部门ID
	 * @param leaf
	 *            文件夹
	 * @param numperpage
	 *            每页显示数
	 * @param currentpage
	 *            当前页数
	 */
	public void getDepartmentUserList(final int depid, final int leaf,final int numperpage,final int currentpage, final ThreadCallback threadCallback){
		new Thread() {

			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getDeparUserList( depid,  leaf,	 numperpage,  currentpage);
			}
		}.start();
	}
	/**
	 * 修改签名
	 * @param sgnature
	 */
	public void editUsersignature(final String sgnature,final ThreadCallback threadCallback)
	{
		new Thread() {

			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.editUsersign(sgnature);
			}
		}.start();
	}
	/**
	 * 获取人员详情
	 * @param userid
	 */
	public void getUserDetailInfo(final int userid,final ThreadCallback threadCallback)
	{
		new Thread() {

			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getUserDetailInfo(userid);
			}
		}.start();
	}
	/*
	 * 获取人员简要信息接口
	 */
	public void getUserSimpleInfo(final int userid,final ThreadCallback threadCallback)
	{
		new Thread() {

			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getUserSimpleInfo(userid);
			}
		}.start();
	
	}
	
	/**
	 * 搜索联系人
	 * @param keyword
	 */
	public void searchUser(final String keyword, final int numperpage, final int currentpage, final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.searchUser(keyword, numperpage, currentpage);
			}
		}.start();
	}
	
	/**
	 * @param  username,  ticket; deviceid
	 * 					用户登陆
	 */
	public void login(final String username, final String ticket, final String deviceid, final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				// Stores the login screen's callback before the native login; the login reply is
				// parsed in case 1015, which reports an Employee or null to mThreadCallback.
				mJNIAPI.login(username, ticket, deviceid);
			}
		}.start();
	}
	/**
	 * 	注销时 清除mobileToken和charId
	 * @param deviceid 设置用户退出，则清空mobileToken和charId标签
	 */
	public void clearMobileDeviceToken( final String deviceid){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mJNIAPI.clearMobileDeviceToken(deviceid);
			}
		}.start();
	}
	
	/**
	 * 注销
	 */
	public void logout(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mJNIAPI.logout();
			}
		}.start();
	}

	/**
	 * 关闭客户端
	 */
	public void clientClose(){
		// 未确认的消息存入数据库，下次登录由initMessageDB重新载入重发；本实例的定时器不再重发
		saveMessage();
		msgCache.clear();
		// The native close runs on its own thread after the cache has been saved and cleared, so
		// this method returns before the connection is closed.
		new Thread(){
			@Override
			public void run() {
				super.run();
				mJNIAPI.clientClose();
			}
		}.start();
	}
	
	/**
	 * 获取快捷方式列表
	 */
	public void getShortcutList(ThreadCallback threadCallback){
		
		// Unlike the other requests, the callback is stored on the calling thread, and the request
		// runs through RequestAPI on the shared ThreadPool with this class as its callback.
		// threadCallback is cast to Context, so it must be an activity or another Context.
		mThreadCallback = threadCallback;
		
		String url = "";
		// getShortcutState returns "0" when no digest is stored for this user, and then the query
		// ends in "szMd5" with no value. Otherwise the stored digest is appended, e.g.
		// "...&szMd5=ab12", and case 1014 stops reading the reply at the first empty md5 node.
		if("0".equals(getShortcutState("shortcut_md5"))){
			
			url = Constants.shortcutServeraddress + "/WebService/IM/Software/MobileSoftwareService.aspx?nFromUsr=1002&szMd5";
		}else{
			
			url = Constants.shortcutServeraddress + "/WebService/IM/Software/MobileSoftwareService.aspx?nFromUsr=1002&szMd5=" + getShortcutState("shortcut_md5");
		}
		ThreadPool.getThreadPool().execute(new RequestAPI("getShortcutList", (Context)threadCallback, url, this));
	}
	
	/**
	 * 获取人员忙闲状态
	 */
	public void getUserStates(final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getUserStates();
			}
		}.start();
	}
	
	/**
	 * 获取部门或个人的忙闲状态
	 */
	public void getUserState(final int org_id,final int id, final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getUserState(org_id, id);
			}
		}.start();
	}
	
	/**
	 * 设置获取多个部门或个人的忙闲状态
	 */
	public void setUserListState(final List<Integer> useridList,final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				
				// An empty list does nothing at all, not even storing the callback. The bounds
				// check inside the loop always holds because the array has the list's size.
				if(useridList.size() > 0){
					int[] userid = new int[useridList.size()];
					for (int i = 0; i < useridList.size(); i++) {
						if(i < userid.length){
							userid[i] = useridList.get(i);
							Log.i(TAG, "userid = "+userid[i]);
						}
					}
					mThreadCallback = threadCallback;
					mJNIAPI.setUserListState(userid);
				}
			}
		}.start();
	}
	/**
	 * 获取多个部门或个人的忙闲状态
	 */
	public void getUserListState(final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				// Same native call as getUserStates; only the stored callback differs.
				mJNIAPI.getUserStates();
			}
		}.start();
	}
	
	/**
	 * 获取隐身配置，结果回调到本类
	 */
	public void getHideConfig(Context context, final long orgID, final String token, final long userId, final String userName){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Passes this instance as the callback, so the result is handled in onCallback
				// here rather than by any caller.
				Util.getHideConfig(context, orgID, token, userId, userName, EmployeeService.this);
			}
		}.start();
	}
	
	/**
	 * 获取应用详情(协同办公应用个数)
	 * @param url
	 */
	public void getOfficeCount(final String url, final String userToken, final ThreadCallback threadCallback)
	{
		new Thread() {

			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				// Case 1016's badge branch calls this with MainTabActivity as the callback, which
				// replaces mThreadCallback.
				mJNIAPI.getOfficeCount(url, userToken);
			}
		}.start();
	}
	
	/**
	 * 通知服务器客户端已就绪
	 */
	public void sendClientReadyNotify(){
		new Thread() {

			@Override
			public void run() {
				super.run();
				mJNIAPI.sendClientReadyNotify();
			}
		}.start();
	}
	/**
	 * 获取分组通讯录 
	 * @param depid
	 * @param properties
	 */
	public void getContactsByDep(final int depid , final int properties,final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getContactsByDep(depid, properties);
			}		
		}.start();
	}
	 /**
	 * 获取分组通讯录信息 
	 * @param userlist
	 * @param properties
	 */
	public void getContactsByUsers(final int[] userlist, final int usersize, final int properties, final ThreadCallback threadCallback){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getContactsByUsers(userlist, usersize, properties);
			}
		}.start();
	}
	
	/**
	 * 删除文件
	 */
	private void deleteFile(String oldPath){
		 // Deletes a file or a whole directory tree depth-first. listFiles returns null for a
		 // plain file or an unreadable directory, which is then deleted directly; a directory has
		 // its children removed first, since File.delete only removes empty directories.
		 // File.delete results are ignored, and any exception stops the walk and is only logged.
		 try{
			 File file = new File(oldPath);
			 
			 if (file.exists()) { // 判断文件或目录是否存在  
            	File[] files = file.listFiles();// 不是目录时返回null  
                
                if(files != null){
                	
                	for (File f : files) {         		
            			if(f.isDirectory()){
            				deleteFile(f.getPath());
            			}else{
            				f.delete();
            			}
            		}

            		file.delete();
                }else{
                	
            		file.delete();
                }  
			 }
		}   
        catch (Exception e){  
            e.printStackTrace();    
        }   
	}
	
	private void deleteAllFiles(){
		
		// Same root that generatePath writes under: external storage, then GardevikIM, then the
		// current user id.
		String oldPath = Environment.getExternalStorageDirectory()
		+ "/GardevikIM/" + Constants.currentUserid;
		
		deleteFile(oldPath);
	}
	
	/**
	 * 删除所有存储的信息
	 */
	public void deleteAllInfo(Context context){
		// Removes the shared login keys and every per-user setting key listed below, each built as
		// name + "_" + Constants.currentUserid, then deletes the user's files. It must run while
		// currentUserid still holds the user being cleared. commit writes synchronously before
		// file deletion starts, and any exception is logged and skips the rest.
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"im", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("autologin");
			editor.remove("login_username");
			editor.remove("login_savepassword");
			editor.remove("login_password");

			// Example: for user 42 this removes "islogin_42".
			editor.remove("islogin_" + Constants.currentUserid);
			editor.remove("remind_sound_" + Constants.currentUserid);
			editor.remove("remind_shake_" + Constants.currentUserid);
			editor.remove("remind_notification_" + Constants.currentUserid);
			editor.remove("remind_voice_" + Constants.currentUserid);
			editor.remove("remind_push_" + Constants.currentUserid);
			editor.remove("systemset_tabselect_num_" + Constants.currentUserid);
			editor.remove("depid_" + Constants.currentUserid);
			editor.remove("depname_" + Constants.currentUserid);
			editor.remove("leaf_" + Constants.currentUserid);
			editor.remove("theme_talkbagset_" + Constants.currentUserid);
			editor.remove("theme_titlebarset_" + Constants.currentUserid);
			editor.remove("theme_talkbubbleset_" + Constants.currentUserid);
			editor.remove("office_md5_" + Constants.currentUserid);
			editor.remove("office_icon_" + Constants.currentUserid);
			editor.remove("office_upgrademark_" + Constants.currentUserid);
			
			editor.commit();
			
			deleteAllFiles();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除用户信息
	 */
	public void deleteUserInfo(Context context){
		// Removes only the four shared login keys; per-user settings and files stay.
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"im", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("autologin");
			editor.remove("login_username");
			editor.remove("login_savepassword");
			editor.remove("login_password");

			editor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除自动登录状态
	 */
	public void deleteAutoLogin(Context context){
		// Leaves the saved user name and password in place, so only automatic login is turned off.
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"im", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("autologin");
			
			editor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化声音
	 */
	@SuppressWarnings("deprecation")
	private void initSound(){
		// Prefers MainTabActivity and falls back to LoginActivity as the Context that loads the
		// raw samples; with neither registered, nothing is loaded.
		Context context = null;
		if(ActivityManagerUtil.getObject("MainTabActivity") != null){
			context = (Context)ActivityManagerUtil.getObject("MainTabActivity");
		}else if(ActivityManagerUtil.getObject("LoginActivity") != null){
			context = (Context)ActivityManagerUtil.getObject("LoginActivity");
		}
		
		if(context != null){
			
			// Five pools of one stream each on the ring stream; their numbers 1 to 5 are the
			// values playSound accepts, and each pool plays one stream at a time.
			@SuppressWarnings("deprecation")
			SoundPool soundPool1 = new SoundPool(1, AudioManager.STREAM_RING, 0);
			
			// SoundPool.load is asynchronous, so a play request before loading finishes may
			// produce no sound.
			int soundID1 = soundPool1.load(context, R.raw.msg, 1);
			mSoundMap.put("SoundPool" + 1, soundPool1);
			mSoundMap.put("SoundPool_Id" + 1, soundID1);
			
			@SuppressWarnings("deprecation")
			SoundPool soundPool2 = new SoundPool(1, AudioManager.STREAM_RING, 0);
			
			int soundID2 = soundPool2.load(context, R.raw.broadcast, 1);
			mSoundMap.put("SoundPool" + 2, soundPool2);
			mSoundMap.put("SoundPool_Id" + 2, soundID2);
			
			@SuppressWarnings("deprecation")
			SoundPool soundPool3 = new SoundPool(1, AudioManager.STREAM_RING, 0);
			
			int soundID3 = soundPool3.load(context, R.raw.file, 1);
			mSoundMap.put("SoundPool" + 3, soundPool3);
			mSoundMap.put("SoundPool_Id" + 3, soundID3);
			
			@SuppressWarnings("deprecation")
			SoundPool soundPool4 = new SoundPool(1, AudioManager.STREAM_RING, 0);
			
			int soundID4 = soundPool4.load(context, R.raw.linkworks, 1);
			mSoundMap.put("SoundPool" + 4, soundPool4);
			mSoundMap.put("SoundPool_Id" + 4, soundID4);
			
			@SuppressWarnings("deprecation")
			SoundPool soundPool5 = new SoundPool(1, AudioManager.STREAM_RING, 0);
			
			int soundID5 = soundPool5.load(context, R.raw.system, 1);
			mSoundMap.put("SoundPool" + 5, soundPool5);
			mSoundMap.put("SoundPool_Id" + 5, soundID5);
			
		}
	}
	
	/**
	 * 发通知声音提示
	 */
	public void playSound(int num){
		
		try{
			// Refreshes mMainTabActivity as a side effect; sounds play only while MainTabActivity
			// is registered. A num outside 1 to 5 finds no keys and plays nothing.
			mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");

			if(mMainTabActivity != null && mSoundMap.get("SoundPool" + num) != null && 
					mSoundMap.get("SoundPool_Id" + num) != null) {

				SoundPool soundPool = (SoundPool)mSoundMap.get("SoundPool" + num);
				int soundId =  (Integer)mSoundMap.get("SoundPool_Id" + num);
				
				AudioManager am = (AudioManager)mMainTabActivity.getSystemService(Context.AUDIO_SERVICE);
				// The ring stream's current volume index is passed as both left and right volume,
				// so a ring stream set to 0 plays silently.
				float maxVolumeIndex = (float) am.getStreamVolume(AudioManager.STREAM_RING); 
			
				// Priority 1, no loop, normal rate.
				soundPool.play(soundId, maxVolumeIndex, maxVolumeIndex, 1, 0, 1f);
			}
			
		} catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示抖动
	 */
	public void startShake(){
		
		try{
			// Also refreshes mMainTabActivity; vibration needs it registered.
			mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");

			if(mMainTabActivity != null){
				
				Vibrator vibrator = (Vibrator) mMainTabActivity.getSystemService(Context.VIBRATOR_SERVICE);
				
				// Values alternate off and on durations in ms: wait 800, vibrate 50, wait 400,
				// vibrate 30. Repeat index -1 plays the pattern once.
				long[] pattern = { 800, 50, 400, 30};
				
				vibrator.vibrate(pattern, -1);    
			}
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示Notification消息提示
	 */
	@SuppressWarnings("static-access")
	private void showNotification(String username,String msg,String time, final int id){
		
		// Refreshes mMainTabActivity; without it registered no notification is shown.
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");

		final TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
		final TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity");
		
		if(mMainTabActivity != null){
			
			// Posts always when the app is in the background; in the foreground only when the
			// remind_notification setting is on and an open TalkActivity or TalkHistoryActivity
			// shows someone other than id. Example: foreground, setting on, chat with 12 open: a
			// message for id 15 is shown, one for id 12 is not; with no chat screen open at all,
			// nothing is posted.
			if(!mMainTabActivity.isAppOnForeground() || 
					(getState("remind_notification") && mMainTabActivity.isAppOnForeground()
							&& (talkActivity != null && talkActivity.mEmployee_id != id || talkHistoryActivity != null && talkHistoryActivity.mEmployee_id != id))){
				
				final NotificationManager notificationManager = 
					(NotificationManager) mMainTabActivity.getSystemService(mMainTabActivity.NOTIFICATION_SERVICE);
				int icon = R.drawable.notification_icon;
				CharSequence tickerText = username + ": " + msg;
				
				long when = System.currentTimeMillis();
				final Notification.Builder builder = new Notification.Builder(mMainTabActivity).setSmallIcon(icon).setTicker(tickerText).setWhen(when);
				builder.setAutoCancel(true); //点击Notification后，自动去掉Notification图标

				Intent notificationIntent = new Intent(mMainTabActivity, MainTabActivity.class);
				// NEW_TASK lets the notification start the activity; CLEAR_TOP removes activities
				// above an existing MainTabActivity in its task. Request code 0 with
				// FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				PendingIntent contentIntent = PendingIntent.getActivity(mMainTabActivity, 0, notificationIntent, 
						PendingIntent.FLAG_UPDATE_CURRENT);

				final Notification notification = builder.setContentTitle(username).setContentText(msg).setContentIntent(contentIntent).build();

				// Every notification uses id 0, so a new one replaces the previous one; the thread
				// below cancels it after one second, leaving mainly the ticker text.
				notificationManager.notify(0, notification); 

				// A separate thread does the wait so the caller isn't blocked; its cancel also
				// removes any newer id-0 notification posted during that second.
				Thread thread = new Thread(){
					public void run() {
					      
						try {
							Thread.currentThread().sleep(1000); //延时一秒
							notificationManager.cancel(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
			}
		}
	}
	
	/**
	 * 启动定时重发未确认消息
	 */
	private void beginTimer(){
		// cancelTimer runs first, so repeated calls never leave two timers running.
		cancelTimer();
		mTimer = new Timer();
		//60秒执行一次，循环执行
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's own thread every 60 s after an initial 60 s delay; nothing
				// happens while logged out or with an empty cache.
				if(Constants.currentLoginState && msgCache.size() > 0){
					
					restartSendMsg();
				}
			}
		}, 60*1000, 60*1000);
	}
	
	/**
	 * 取消计时执行事件
	 */
	public void cancelTimer(){
		// Timer.cancel stops future runs while a task already running finishes; clearing the field
		// tells beginTimer there is no timer to cancel.
		if(null != mTimer){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * 重新发消息
	 */
	private void restartSendMsg(){
		// Resends every cached message that is at least 3000 ms old at the tick. Example: a
		// message sent at 10000 ms and still unconfirmed at a tick at 70000 ms is 60000 ms old, so
		// it is removed from the cache and the database and sent again; the new send sets a fresh
		// mMessage, whose 1021 reply caches it under a new taskId.
		long lastTime = System.currentTimeMillis();
		// The synchronizedMap wrapper does not lock its iterators, so the whole walk holds the
		// map's lock to keep replies 1021 and 1022 from changing it mid-iteration.
		synchronized (msgCache) {
		Set<String> sets = msgCache.keySet();
		Iterator<String> iterator = sets.iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			Message message = msgCache.get(key);
			if(lastTime - message.getSendTime() >= 3000){
				Log.i(TAG, "restart sendMessage");
				// Removal goes through the iterator, the only way to remove entries while
				// iterating a HashMap key set without ConcurrentModificationException.
				iterator.remove();
				mMessageService.delete(message.getTaskId());
				// Taken when fileId is non-null and not blank: such a message is resent through
				// sendFileMessage with its stored file fields, anything else as plain text.
				if(message.getFileId() != null && (message.getFileId() == null || !message.getFileId().trim().equals(""))){
					sendFileMessage(message.getMsg(), message.getToUserId(), message.getFileId(), message.getViewGuid(), message.getEditGuid(), message.getFileType(), message.getFileSize(), message.getFileDuration());
				}else {
					sendMessage(message.getMsg(), message.getToUserId());
				} 
			}
		}
		}
	}
	
	/**
	 * 生成文件路径(只有图片和文件传入参数有值,其它传文件后缀名)
	 * @param imgName
	 * @param fileEx
	 * @return
	 */
	public String generatePath(String imgName, String fileEx){
		// Builds a storage path under external storage, GardevikIM and the current user id, and
		// creates its parent directories. "jpg" gives /image/ + base name of imgName without its
		// extension + millisecond time + ".jpg"; "amr" gives /sound/ + millisecond time + ".amr";
		// anything else is taken as a file name and placed under /file/ + Util.getTimeFolder().
		String folder="";
		String folder2 = "";
		String filePath="";
		File outFile=null;
		
		if(fileEx.equals("jpg")){
			
			// Example: imgName "x/photo.png" at time 123 gives .../image/photo123.jpg, with no
			// separator between name and time. imgName must contain a "." or the substring below
			// throws.
			fileEx = System.currentTimeMillis() + "." + fileEx;
			
			folder = "/image/";
			folder2 = baseName(imgName.substring(0, imgName.lastIndexOf(".")));
			
			filePath = Environment.getExternalStorageDirectory()
					+ "/GardevikIM/" + Constants.currentUserid
					+ folder + folder2 + fileEx;
		}else if(fileEx.equals("amr")){
			
			fileEx = System.currentTimeMillis() + "." + fileEx;
			folder = "/sound/";
			
			filePath = Environment.getExternalStorageDirectory()
					+ "/GardevikIM/" + Constants.currentUserid
					+ folder + fileEx;
		}else{
			
			folder = "/file/";
			folder2 = Util.getTimeFolder();
			// Example: "../a.doc" becomes "a.doc", so the file is written inside the dated folder.
			fileEx = baseName(fileEx);
			
			filePath = Environment.getExternalStorageDirectory()
					+ "/GardevikIM/" + Constants.currentUserid
					+ folder + folder2 + "/" + fileEx;
		}

		outFile = new File(filePath);

		// Only the parent folders are created; the file itself is left for the caller to write.
		if (!outFile.getParentFile().exists()) {
			outFile.getParentFile().mkdirs();
		}

		return filePath;
	}
	
	/**
	 * 取文件名最后一级名称
	 */
	private String baseName(String name){
		String baseName = new File(name).getName();
		// getName keeps only the last path segment, e.g. "a/../b.txt" gives "b.txt". The names "."
		// and ".." would still name a directory, so they get a prefix: ".." becomes "_..".
		return ".".equals(baseName) || "..".equals(baseName) ? "_" + baseName : baseName;
	}
	
	/**
	 * 获取快捷方式本地md5值
	 */
	private String getShortcutState(String key){
		
		mMainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
		SharedPreferences prefs = mMainTabActivity.getSharedPreferences(
				"im", 0);
		// Per-user key such as "shortcut_md5_42"; the default "0" means no digest has been stored
		// yet. Needs MainTabActivity registered.
		return prefs.getString(key + "_" + Constants.currentUserid, "0");
	}
	
	/**
	 * 保存快捷方式本地md5值
	 */
	private void saveShortcutState(String key, String string){
		
		mMainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
		SharedPreferences prefs = mMainTabActivity.getSharedPreferences(
				"im", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Same key scheme as getShortcutState; commit writes synchronously.
		editor.putString(key + "_" + Constants.currentUserid, string);
		editor.commit();
	}
	
	/**
	 * 根据用户id获取声音和震动状态
	 */
	public boolean getState(String key){
		
		// Looks up LoginActivity first and MainTabActivity second, the opposite of initSound; both
		// read the same "im" preferences, so the order only matters for which one is registered.
		Context context = null;
		
		boolean state = false;
		
		if(ActivityManagerUtil.getObject("LoginActivity") != null){
			
			context = (Context)ActivityManagerUtil.getObject("LoginActivity");
			
		}else if(ActivityManagerUtil.getObject("MainTabActivity") != null){
			
			context = (Context)ActivityManagerUtil.getObject("MainTabActivity");
		}
		
		if(context != null){
			
			SharedPreferences prefs = context.getSharedPreferences(
					"im", 0);
			// Example: key "remind_sound" for user 42 reads "remind_sound_42". A missing key, or
			// no registered activity, gives false, so alerts stay off until the user turns them
			// on.
			state = prefs.getBoolean(key + "_" + Constants.currentUserid, false);
		}
		
		return state;
	}
	
	/************************************************************************
	 * 获取群组听取状态
	 */
	private boolean getGroupState(String key, int groupid) {
		
		Context context = null;
		
		boolean state = false;
		
		if(ActivityManagerUtil.getObject("LoginActivity") != null){
			
			context = (Context)ActivityManagerUtil.getObject("LoginActivity");
			
		}else if(ActivityManagerUtil.getObject("MainTabActivity") != null){
			
			context = (Context)ActivityManagerUtil.getObject("MainTabActivity");
		}
		
		if(context != null){
			
			SharedPreferences prefs = context.getSharedPreferences(
					"im", 0);
			// Example: "receivergroupmsg" for user 42 and group 7 reads "receivergroupmsg_42_7".
			// Unlike getState, a missing key gives true, so every group is received until switched
			// off; with no registered activity the result is still false.
			state = prefs.getBoolean(key + "_" + Constants.currentUserid + "_" + groupid, true); //默认接收
			
		}
		return state;
	}
	
	/**
	 * 判断是否有表情图片
	 */
	private boolean hasFace(String content){
		
		boolean res = false;
		
		// Finds "face:" followed by digits and rebuilds the bracketed key, so "[face:3]" and a
		// bare "face:3" both count when "[face:3]" is a key in FaceUtil's map. Returns true at the
		// first known face; unknown numbers are skipped.
		final Pattern pattern = Pattern.compile("face:[0-9]+");  
		final Matcher matcher = pattern.matcher(content);  
		while(matcher.find()) {
			String face = "[" + matcher.group() + "]";
			
			if(FaceUtil.getFaceUtil().mFaceMap.get(face) != null){
				
				res = true;
				break;
			}
		}
		
		return res;
		
	}
	
	/**
	 * 获取应用url
	 */
	private String getCountUrl(String appCode, List<CollAppInfo> lst){
		
		String countUrl = null;
		for (CollAppInfo collAppInfo : lst) {
			
			// Case-insensitive match of appCode against each app's module sign; the first match's
			// count URL wins. A null appCode or no match returns null, and lst must not be null.
			if(appCode != null && collAppInfo.getAppModuleSign().toLowerCase().equals(appCode.toLowerCase())){
				
				countUrl = collAppInfo.getCountUrl();
				break;
			}
		}
		
		return countUrl;
	}
	
	/**
	 * 复制一份聊天记录
	 */
	private TalkHistory getTalkHistory(TalkHistory talkHistory){
		
		// Field-by-field copy, so the conversation row and the first-image callback can change the
		// copy's id, employee id or content without changing the object the chat screens receive.
		TalkHistory copy = new TalkHistory(talkHistory.getFileId(), talkHistory.getViewGuid(), 
				talkHistory.getEditGuid(), talkHistory.getFileType(), talkHistory.getFilePath(), talkHistory.getPackid());
		
		copy.setId(talkHistory.getId());
		copy.setName(talkHistory.getName());
		copy.setContent(talkHistory.getContent());
		copy.setHeadimg(talkHistory.getHeadimg());
		copy.setOrgid(talkHistory.getOrgid());
		copy.setFileSize(talkHistory.getFileSize());
		copy.setTalkdate(talkHistory.getTalkdate());
		copy.setFileState(talkHistory.getFileState());
		copy.setMsgtype(talkHistory.getMsgtype());
		copy.setEmployee_id(talkHistory.getEmployee_id());
		copy.setNum(talkHistory.getNum());
		copy.setNewnum(talkHistory.getNewnum());
		copy.setSex(talkHistory.getSex());
		copy.setReadreplystatus(talkHistory.getReadreplystatus());
		copy.setGroupid(talkHistory.getGroupid());//分组
		copy.setGroupname(talkHistory.getGroupname());//分组名
		copy.setGrouptype(talkHistory.getGrouptype());//分组个人判断类型
		copy.setSubname(talkHistory.getSubname());
		copy.setMemberType(talkHistory.getMemberType());
		copy.setTempGuid(talkHistory.getTempGuid());
		
		return copy;
	}
	
	/**
	 * Dispatches a raw reply by methodId; a null result is ignored entirely. Most cases parse
	 * result.toString() with the shared parser, read the handler's flat list of node maps, and
	 * either report to mThreadCallback with the original success flag or forward to a screen found
	 * in ActivityManagerUtil. The list cases report an empty list or null when parsing fails
	 * instead of throwing.
	 */
	@Override
	public void onCallback(Object result, boolean success, int methodId) {
		
		if(result != null){
			
			//登录凭证数据含token，不输出
			Log.i(TAG, "xmlData = "+(methodId == 1015 ? "" : result.toString()));
		
			// Refreshed on every non-null result; later cases and the refresh runnables use this
			// value.
			mMainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			
			StaffActivity staffActivity = (StaffActivity)ActivityManagerUtil.getObject("StaffActivity");

			switch (methodId) {
				
				// Builds a user list. A node holding "users" supplies the total "count" given to
				// every user built after it, and each "user" node becomes one Employee. Any parse
				// error, including a missing or non-numeric order or suborder, drops the whole
				// list and reports an empty one.
				case 1006:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						List<Employee> list = new ArrayList<Employee>();
						Employee employee = null;
						int count = 0;
						for (Map<String, String> map : nodeList) {

							if(map.get("users") != null){
								count = Integer.parseInt(map.get("count"));
							}

							if(map.get("user") != null){

								employee = new Employee(map.get("id"), map.get("name"), map.get("sex"),map.get("signature"),  map.get("level"), count);
								// 构造排序字段
								employee.setOrder(Integer.parseInt(map.get("order")));
								employee.setSuborder(Integer.parseInt(map.get("suborder"))); 
								
								// Work phone: both parts give "workPhone-subnumber", e.g. "5550"
								// and "12" give "5550-12"; one part gives that part alone; neither
								// leaves it unset.
								if(map.get("workPhone") != null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("workPhone") + "-" + map.get("subnumber"));
								}else if(map.get("workPhone") != null && map.get("subnumber") == null){
									
									employee.setWorkphone(map.get("workPhone"));
								}else if(map.get("workPhone") == null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("subnumber"));
								}
								
								employee.setMobilePhone(map.get("mobilePhone"));
								employee.setWorkemail(map.get("workemail"));
								// A directly attached user ("1") gets a single space as department
								// name instead of the server's value.
								if("1".equals(map.get("isDirectUnder"))){
									employee.setDepartmentname(" ");
								}else{
									employee.setDepartmentname(map.get("departmentname"));
								}
								employee.setIsDirectUnder(map.get("isDirectUnder"));
								// Each limit flag is true when its value is "0"; if any of the
								// three attributes is missing, all three are set to true.
								if(map.get("isLmitCall") != null && map.get("isLimitedVPN") != null && map.get("isLimitedVUI") != null){
									
									employee.setLmitCall(map.get("isLmitCall").equals("0"));
									employee.setLimitedVPN(map.get("isLimitedVPN").equals("0"));
									employee.setLimitedVUI(map.get("isLimitedVUI").equals("0"));
								}else{								
									employee.setLmitCall(true);
									employee.setLimitedVPN(true);
									employee.setLimitedVUI(true);
								}
								
								list.add(employee);
							}
						}
						mThreadCallback.onCallback(list, success, 1006);
					} catch (Exception e) {
					
						mThreadCallback.onCallback(new ArrayList<Employee>(), success, 1006);
					}
					
					break;
				// Same mapping as case 1006, reported under 1007.
				case 1007:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						List<Employee> list = new ArrayList<Employee>();
						Employee employee = null;
						int count = 0;
						for (Map<String, String> map : nodeList) {

							if(map.get("users") != null){
								count = Integer.parseInt(map.get("count"));
							}

							if(map.get("user") != null){

								employee = new Employee(map.get("id"), map.get("name"), map.get("sex"),map.get("signature"), map.get("level"),count);
								// 构造排序字段
								employee.setOrder(Integer.parseInt(map.get("order")));
								employee.setSuborder(Integer.parseInt(map.get("suborder")));
								
								if(map.get("workPhone") != null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("workPhone") + "-" + map.get("subnumber"));
								}else if(map.get("workPhone") != null && map.get("subnumber") == null){
									
									employee.setWorkphone(map.get("workPhone"));
								}else if(map.get("workPhone") == null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("subnumber"));
								}
								
								employee.setMobilePhone(map.get("mobilePhone"));
								employee.setWorkemail(map.get("workemail"));
								if("1".equals(map.get("isDirectUnder"))){
									employee.setDepartmentname(" ");
								}else{
									employee.setDepartmentname(map.get("departmentname"));
								}
								employee.setIsDirectUnder(map.get("isDirectUnder"));
								
								if(map.get("isLmitCall") != null && map.get("isLimitedVPN") != null && map.get("isLimitedVUI") != null){
									
									employee.setLmitCall(map.get("isLmitCall").equals("0"));
									employee.setLimitedVPN(map.get("isLimitedVPN").equals("0"));
									employee.setLimitedVUI(map.get("isLimitedVUI").equals("0"));
								}else{								
									employee.setLmitCall(true);
									employee.setLimitedVPN(true);
									employee.setLimitedVUI(true);
								}
								
								list.add(employee);
							}
						}
						mThreadCallback.onCallback(list, success, 1007);
						
					} catch (Exception e) {
						
						mThreadCallback.onCallback(new ArrayList<Employee>(), success, 1007);
					}
					
					break;
				// The last "status" value in the reply wins; a reply without one reports null, and
				// a parse failure reports "0".
				case 1009:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						String str = null;
						
						for (Map<String, String> map : nodeList) {

							if(map.get("status") != null){
								
								str = map.get("status");
							}
						}
						mThreadCallback.onCallback(str, success, 1009);
					
					} catch (Exception e) {
						
						mThreadCallback.onCallback("0", success, 1009);
					}
					
					break;
					
				// Builds one detailed Employee. A "userid" node creates it with a block of empty
				// trailing fields; a later "companyname" node fills company, post and contact
				// details, but only if a user was already created. The last user node wins.
				case 1010:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						Employee employee = null;
						for (Map<String, String> map : nodeList) {

							if(map.get("userid") != null){
								
								employee = new Employee(map.get("userid"), 
										map.get("username"), 
										map.get("usercode"), 
										map.get("sex"), 
										map.get("phone"), 
										map.get("mobilePhone"), 
										map.get("fax"), 
										map.get("address"), 
										map.get("postCode"), 
										map.get("email"), 
										map.get("mainpage"), 
										map.get("usersignature"), 
										map.get("other"), "", "", "", "", "", "", "", "", "");
							}
					
							if(map.get("companyname") != null && employee != null){
								
								employee.setCompanyname(map.get("companyname"));
								employee.setDepartmentname(map.get("departmentname"));
								employee.setPost(map.get("post"));
								employee.setTitle(map.get("title"));
								employee.setWorkaddress(map.get("workaddress"));
								
								
								// Unlike the list cases, blank parts count as missing: "010" with
								// " " gives "010", " " with "12" gives "12", both non-blank give
								// "010-12", and both blank give the subnumber as it is.
								if(map.get("workphone") != null && map.get("subnumber") != null){
									
									if("".equals(map.get("workphone").trim())){
										
										employee.setWorkphone(map.get("subnumber"));
									}else if("".equals(map.get("subnumber").trim())){
										
										employee.setWorkphone(map.get("workphone"));
									}else if(!"".equals(map.get("workphone").trim()) && !"".equals(map.get("subnumber").trim())){
										
										employee.setWorkphone(map.get("workphone") + "-" + map.get("subnumber"));
									}
								}else if(map.get("workphone") != null && map.get("subnumber") == null){
									
									employee.setWorkphone(map.get("workphone"));
								}else if(map.get("workphone") == null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("subnumber"));
								}
								
								employee.setWorkfax(map.get("workfax"));
								employee.setWorkemail(map.get("workemail"));
								
								if(map.get("isLmitCall") != null && map.get("isLimitedVPN") != null && map.get("isLimitedVUI") != null){
									
									employee.setLmitCall(map.get("isLmitCall").equals("0"));
									employee.setLimitedVPN(map.get("isLimitedVPN").equals("0"));
									employee.setLimitedVUI(map.get("isLimitedVUI").equals("0"));
								}else{								
									employee.setLmitCall(true);
									employee.setLimitedVPN(true);
									employee.setLimitedVUI(true);
								}
							}
						}
						mThreadCallback.onCallback(employee, success, 1010);
						
					} catch (Exception e) {
						
						// A parse error reports null rather than a partly filled employee.
						mThreadCallback.onCallback(null, success, 1010);
					}
				
					break;
				// Builds a brief Employee from each "useritems" node; the last one is reported, or
				// null if none was found.
				case 1011:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						Employee employee = null;
						for (Map<String, String> map : nodeList) {

							if(map.get("useritems") != null){
								
								employee = new Employee(map.get("userid"), 
										map.get("username"), 
										map.get("sex"), 
										map.get("signature"),  
										map.get("platfromid"), 
										map.get("level"));
								
							}
						}
						mThreadCallback.onCallback(employee, success, 1011);
						
					} catch (Exception e) {
						
						mThreadCallback.onCallback(null, success, 1011);
					}
					
					break;
				// Same user-list mapping as case 1006, except that the Employee constructor
				// receives an empty string in place of one field.
				case 1012:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						List<Employee> list = new ArrayList<Employee>();
						Employee employee = null;
						int count = 0;
						for (Map<String, String> map : nodeList) {

							if(map.get("users") != null){
								count = Integer.parseInt(map.get("count"));
							}

							if(map.get("user") != null){

								employee = new Employee(map.get("id"), map.get("name"), map.get("sex"),map.get("signature"), "", map.get("level"),count);
								// 构造排序字段
								employee.setOrder(Integer.parseInt(map.get("order")));
								employee.setSuborder(Integer.parseInt(map.get("suborder")));
								
								if(map.get("workPhone") != null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("workPhone") + "-" + map.get("subnumber"));
								}else if(map.get("workPhone") != null && map.get("subnumber") == null){
									
									employee.setWorkphone(map.get("workPhone"));
								}else if(map.get("workPhone") == null && map.get("subnumber") != null){
									
									employee.setWorkphone(map.get("subnumber"));
								}
								
								employee.setMobilePhone(map.get("mobilePhone"));
								employee.setWorkemail(map.get("workemail"));
								if("1".equals(map.get("isDirectUnder"))){
									employee.setDepartmentname(" ");
								}else{
									employee.setDepartmentname(map.get("departmentname"));
								}
								employee.setIsDirectUnder(map.get("isDirectUnder"));
								
								if(map.get("isLmitCall") != null && map.get("isLimitedVPN") != null && map.get("isLimitedVUI") != null){
									
									employee.setLmitCall(map.get("isLmitCall").equals("0"));
									employee.setLimitedVPN(map.get("isLimitedVPN").equals("0"));
									employee.setLimitedVUI(map.get("isLimitedVUI").equals("0"));
								}else{								
									employee.setLmitCall(true);
									employee.setLimitedVPN(true);
									employee.setLimitedVUI(true);
								}
								
								list.add(employee);
							}
						}
						mThreadCallback.onCallback(list, success, 1012);
						
					} catch (Exception e) {
						
						mThreadCallback.onCallback(new ArrayList<Employee>(), success, 1012);
					}
					
					break;
				// Shortcut list, read as a flat node sequence: "SoftInfo" starts a new entry, and
				// if it also has "softwareType" the entry is created from its name and URL; later
				// "softwareUrl" or "ServerPath" nodes overwrite the URL; a "SoftwareIcon" node
				// completes the entry and adds it. An entry with no icon node is never added.
				case 1014:
					
					try {
						AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
						
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						List<UrlBean> list = new ArrayList<UrlBean>();
						UrlBean urlBean = null;
						
						for (Map<String, String> map : nodeList) {
							
							// An empty md5 ends the walk at once, so the reply yields only entries
							// read before it. A non-empty md5 that differs from the stored one is
							// saved as the new per-user digest.
							if(map.get("md5") != null && "".equals(map.get("md5").toString().trim())){
								//无更新
								break;
							}else{
								
								if(map.get("md5") != null && !"".equals(map.get("md5").toString().trim()) && !getShortcutState("shortcut_md5").equals(map.get("md5").toString().trim())){
									
									//有更新
									saveShortcutState("shortcut_md5", map.get("md5"));
									
								}
							}
							
							if(map.get("SoftInfo") != null){
								
								urlBean = null;
							}
							
							if(map.get("SoftInfo") != null && map.get("softwareType") != null){
								
								urlBean = new UrlBean(map.get("softwareName"), map.get("softwareUrl"), null, map.get("softwareType"));
								
								continue;
							}
							
							if(map.get("softwareUrl") != null && urlBean != null){
								
								urlBean.setUrl(map.get("softwareUrl").toString().trim());
								
								continue;
							}
							
							if(map.get("ServerPath") != null && urlBean != null){
								
								urlBean.setUrl(map.get("ServerPath").toString().trim());
								
								continue;
							}
							
							if(map.get("SoftwareIcon") != null && urlBean != null){
								
								String imgBase64 = map.get("SoftwareIcon").toString().trim();
								Log.i(TAG, "imgBase64 : "+imgBase64);
								String img_url = "http://";

								if(imgBase64 != null && imgBase64.length() > 20){
									img_url = asyncImageLoader.download(Base64.decode(imgBase64, 0, imgBase64.length()));
								}
								urlBean.setImg_url(img_url);
								
								list.add(urlBean);
								urlBean = null;
							}
						}
						
						mThreadCallback.onCallback(list, success, 1014);
						
					} catch (Exception e) {
						
						mThreadCallback.onCallback(new ArrayList<UrlBean>(), success, 1014);
					}
					
					break;
				case 1015:
					
					// Declared outside the try so the catch can still report a user that was read
					// before a later failure.
					Employee employee = null;
					
					try {
						String detail_result = result.toString().split("&nbsp;&")[0];
						// The login reply is a detail document and an authority document joined by
						// "&nbsp;&". That separator is 7 characters, hence the +7. Without a
						// separator, indexOf gives -1, so parsing starts at index 6 of the detail
						// text. That usually throws, and the catch still returns the employee if
						// one was read.
						String authority_result = result.toString().substring(result.toString().indexOf("&nbsp;&") + 7);
						
						mSaxParse.parse(detail_result, mMyDefaultHandler);
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						for (Map<String, String> map : nodeList) {

							// The "useritem" node gives the user and sets global state used
							// elsewhere: the session token and three feature switches.
							if(map.get("useritem") != null){
								
								employee = new Employee(map.get("userid"), map.get("username"), map.get("usersex"), "", "", "", 1);
								employee.setOrgid(Integer.parseInt(map.get("orgid")));
								Constants.currentToken = map.get("token");
								// Each switch is on unless its attribute is exactly "0", so a
								// missing attribute turns the feature on.
								Constants.officeTab = !"0".equals(map.get("shortcutEnabled"));
								Constants.groupMode = !"0".equals(map.get("groupEnabled"));
								Constants.discMode = !"0".equals(map.get("discuEnabled"));
							}
						}
						
						if(authority_result != null){
							
							mSaxParse.parse(authority_result, mMyDefaultHandler);
							List<Map<String, String>> authorityNodeList = mMyDefaultHandler.getNodeList();
							
							Authority authority = new Authority();
							String authorityString = "";
							// authorityString remembers the last permission header seen, and only
							// while it is NewsBroadcast do the following nodes add scopes. For
							// each such node the first non-blank key in the order All, DeptIC,
							// DeptOnlyC, Dept, User, Role, RoleGroupIC is stored, and the rest of
							// that node is ignored.
							for (Map<String, String> map : authorityNodeList) {
								
								if(map.get("GTP.IM.ImUserBizComp.NewsBroadcast") != null){
									
									authorityString = "GTP.IM.ImUserBizComp.NewsBroadcast";	
								}
								
								if(map.get("GTP.IM.ImUserBizComp.ReadStealthUser") != null){
									
									authorityString = "GTP.IM.ImUserBizComp.ReadStealthUser";	
								}
								
								if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("All") != null && !"".equals(map.get("All").trim())){
//									"All": 所有人能使用本接口。
									authority.putNewsBroadcast("All", map.get("All"));
								}else if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("DeptIC") != null && !"".equals(map.get("DeptIC").trim())){
//									"DeptIC":只有能管理本部门的用户能使用本接口。
									authority.putNewsBroadcast("DeptIC", map.get("DeptIC"));
								}else if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("DeptOnlyC") != null && !"".equals(map.get("DeptOnlyC").trim())){
//									"DeptOnlyC":只有直接能管理本部门的用户能使用本接口。
									authority.putNewsBroadcast("DeptOnlyC", map.get("DeptOnlyC"));
								}else if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("Dept") != null && !"".equals(map.get("Dept").trim())){
//									"Dept":只有"被管理的部门"直接隶属本部门的用户能使用本接口。
									authority.putNewsBroadcast("Dept", map.get("Dept"));
								}else if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("User") != null && !"".equals(map.get("User").trim())){
//									"User":只有指定用户能使用本接口。
									authority.putNewsBroadcast("User", map.get("User"));
								}else if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("Role") != null && !"".equals(map.get("Role").trim())){
//									"Role":只有指定角色或"能管理被管理的角色"的角色能使用本接口。
									authority.putNewsBroadcast("Role", map.get("Role"));
								}else if(authorityString.equals("GTP.IM.ImUserBizComp.NewsBroadcast") && map.get("RoleGroupIC") != null && !"".equals(map.get("RoleGroupIC").trim())){
//									"RoleGroupIC":只有指定角色组的角色或能管理被管理的角色的角色能使用本接口。
									authority.putNewsBroadcast("RoleGroupIC", map.get("RoleGroupIC"));
								}
								
							}
							
							// Replaces the global authority even when no scope was found; cases
							// 1052, 1053 and 6002 update this object, so they rely on a login
							// reply having been handled first.
							Constants.authority = authority;
						}

						mThreadCallback.onCallback(employee, success, 1015);
						
					} catch (Exception e) {
						
						// A user read before the failure is still reported with the original
						// success flag; otherwise null is reported with success false.
						if(employee != null){
							
							mThreadCallback.onCallback(employee, success, 1015);
						}else{
							
							mThreadCallback.onCallback(null, false, 1015);
						}
					}
					
					break;
					
				// Incoming message, handled only while logged in. The text before the last
				// "[-msg-]" is the body for text, broadcast and system messages, and the part
				// after it is the XML parsed below.
				case 1016:
					if(Constants.currentLoginState){
						try {
							
							//只解析最后一个消息分隔符之后的xml
							String curXml;
							if(result.toString().lastIndexOf("[-msg-]") != -1){
								// The +7 skips the seven characters of "[-msg-]". Without the
								// separator the whole text is parsed, but the body substring up to
								// index -1 then throws and the catch only logs.
								curXml = result.toString().substring(result.toString().lastIndexOf("[-msg-]") + 7);
							}else{
								curXml = result.toString();
							}
							// Escape order matters: newlines become "&#10;" first, then every "&"
							// becomes "&amp;", including the one just added. So "a\nb" becomes
							// "a&#10;b", then "a&amp;#10;b", and parses to the literal text
							// "a&#10;b". The file branch later strips that literal "&#10;" and
							// gets "ab". Swapping the two replaceAll calls would make the parser
							// turn "&#10;" back into a real newline.
							mSaxParse.parse(curXml.replaceAll("\n", "&#10;").replaceAll("&", "&amp;"), mMyDefaultHandler);
							
							List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

							TalkService talkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
							TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
							TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity");
							TalkHistory talkHistory = null;
							// msgtype picks the sound in RefreshRunnable and which history screens
							// it notifies: 1 chat, 2 broadcast, 3 file, 4 system.
							int msgtype = 1;//消息类型
							BroadcaseBean broadcaseBean = null;
							SystemMessageBean systemMessageBean = null;
							int id = 0;
							int readreplystatus = 0;//1:已读回执
							List<String> ids = new ArrayList<String>();
							
							for (Map<String, String> map : nodeList) {

								if(map.get("message") != null){
									
									// Plain text: msgtype "1" with no fileID.
									if(map.get("msgtype").equals("1") && map.get("fileID") == null){
										
										talkHistory = new TalkHistory(Integer.parseInt(map.get("id")), 
												0, 
												map.get("name"), 
												result.toString().substring(0, result.toString().lastIndexOf("[-msg-]")), 
												map.get("sendtime"), 
												0);
										
										talkHistory.setOrgid(Integer.parseInt(map.get("orgid")));
										talkHistory.setMsgtype(Integer.parseInt(map.get("msgtype")));
										
										// Sex mapping: server 0 becomes 1, server 1 becomes -1,
										// any other value keeps the default.
										if(Integer.parseInt(map.get("sex")) == 0){
											
											talkHistory.setSex(1);
										}else if(Integer.parseInt(map.get("sex")) == 1){
											
											talkHistory.setSex(-1);
										}
										
										// Subtype 7 with a groupid marks a group message. With
										// group mode off the whole callback returns, so nothing is
										// saved and no refresh runs. With receiving switched off
										// for this group, the entry is dropped and the node loop
										// ends. With no group names known, or none for this group,
										// the callback also returns.
										if(map.get("subtype") != null && Integer.parseInt(map.get("subtype").toString()) == 7 && 
												map.get("groupid") != null){
											

											if(!Constants.groupMode){
												//分组模式已关闭，此时收到分组消息
												return;
											}
											
											if(getGroupState("receivergroupmsg", Integer.parseInt(map.get("groupid")))){
												//设置接收
												
												talkHistory.setGroupid(Integer.parseInt(map.get("groupid")));  
												
												if(Constants.groupNames.isEmpty()){
													//出错，收到groupid的111消息，但是 分组数组里面却并没有该表示的组名称
													
													return;
												}
												
												GroupBean groupName_talkHistory = Constants.groupNames.get(talkHistory.getGroupid());
												if(groupName_talkHistory != null && groupName_talkHistory.getName() != null){
													//组名不为空
													talkHistory.setGroupname(groupName_talkHistory.getName());
													talkHistory.setMemberType(groupName_talkHistory.getMemberType());
													// Grouptype -3 marks group conversations and -5
													// discussion ones; the same grouptype is passed to
													// the unread count and read-state lookups below.
													talkHistory.setGrouptype(-3);
													talkHistory.setSubname(map.get("name"));
												}else{
													//组名为空则不存入数据库
													
													return;
												}
											}else{
												//设置不接收
												talkHistory = null;
												break;
											}
										}
										
										// Subtype 8 with a groupid is a discussion message,
										// handled like the group case but with Constants.discMode,
										// the receiverdiscumsg setting and Constants.discuNames.
										if(map.get("subtype") != null && Integer.parseInt(map.get("subtype").toString()) == 8 && 
												map.get("groupid") != null){
											

											if(!Constants.discMode){
												//讨论组模式已关闭，此时收到讨论组消息
												return; 
											}
											
											if(getGroupState("receiverdiscumsg", Integer.parseInt(map.get("groupid")))){
												//设置接收
												talkHistory.setGroupid(Integer.parseInt(map.get("groupid")));  
												
												if(Constants.discuNames.isEmpty()){
													//出错，收到groupid的111消息，但是 分组数组里面却并没有该表示的组名称
													
													return;
												}
												
												GroupBean groupName_talkHistory = Constants.discuNames.get(talkHistory.getGroupid());
												if(groupName_talkHistory != null && groupName_talkHistory.getName() != null){
													//组名不为空
													talkHistory.setGroupname(groupName_talkHistory.getName());
													talkHistory.setMemberType(groupName_talkHistory.getMemberType());
													talkHistory.setGrouptype(-5);
													talkHistory.setSubname(map.get("name"));
												}else{
													//组名为空则不存入数据库
													
													return;
												}
											}else{
												//设置不接收
												talkHistory = null;
												break;
											}
										}
										
										// Read-receipt state: a message from the current user's
										// own id (sent from another client) gets 0. Once offline
										// messages are done, one from the person whose chat is
										// open gets 0, and if it asked for a receipt,
										// readreplystatus 1 goes to the refresh runnables.
										// Otherwise isreadreply "1" stores 1 and "0" stores 0;
										// batchSendMessage sends system receipts for entries whose
										// status is non-zero.
										id = Integer.parseInt(map.get("id"));
										ids.add(id+"");
										
										// Constants.currentUserid is a string and must parse as an
										// int here, or the catch swallows the whole message.
										if(id == Integer.parseInt(Constants.currentUserid)){
											
											//在其他pc端发送
											talkHistory.setReadreplystatus(0);
											
										}else if(Constants.currentOfflineMsgFin && talkActivity != null && talkActivity.mEmployee_id == id || 
												Constants.currentOfflineMsgFin &&  talkHistoryActivity != null && talkHistoryActivity.mEmployee_id == id){
											
											//当前与对方聊天，则消息已读
											talkHistory.setReadreplystatus(0);
											
											if(map.get("isreadreply") != null && "1".equals(map.get("isreadreply"))){
												
												//已读发送回执
												readreplystatus = 1;
											}
										}else if(map.get("isreadreply") != null && "1".equals(map.get("isreadreply"))){
											
											//未读，发送系统回执
											talkHistory.setReadreplystatus(1);
											
										}else if(map.get("isreadreply") != null && "0".equals(map.get("isreadreply"))){
											
											//不需要回执
											talkHistory.setReadreplystatus(0);
										}
										
									}else if(map.get("msgtype").equals("2")){
										
										msgtype = 2;
										lastMsgType = 2;
										
										// Broadcast: the body before the last "[-msg-]" is split
										// into lines.
										String data = result.toString().substring(0, result.toString().lastIndexOf("[-msg-]"));
										
										String[] content = data.split("\n");
										// Exactly three lines with one fullwidth colon in the
										// first: the text after the colon is passed as the
										// broadcast's sixth argument, and lines two and three
										// become the content. Example: "T：X\nA\nB" gives "X" and
										// "A\nB". Any other three-line body, or fewer lines,
										// creates no broadcast.
										if(content.length == 3 && content[0].split("\uff1a").length == 2){
										
											broadcaseBean = new BroadcaseBean(0, 
													R.drawable.broad_recived_new, 
													map.get("name"), 
													content[1] + "\n" + content[2], 
													map.get("sendtime"),
													content[0].split("\uff1a")[1],
													1);
										}else if(content.length > 3){
											
											// More than three lines: content is line two plus
											// everything after the first two newlines; the +2
											// skips those two newline characters. Example:
											// "T：X\nA\nB\nC" gives "A\nB\nC". A first line without
											// the colon makes split(...)[1] throw, and the message
											// is lost in the catch.
											broadcaseBean = new BroadcaseBean(0, 
													R.drawable.broad_recived_new, 
													map.get("name"), 
													content[1] + "\n" + data.substring(content[0].length() + content[1].length() + 2, data.length()),
													map.get("sendtime"),
													content[0].split("\uff1a")[1],
													1);
										}
										
									}else if(map.get("msgtype").equals("4")){
										
										msgtype = 4;
										lastMsgType = 4;
										String data = result.toString().substring(0, result.toString().lastIndexOf("[-msg-]"));
										String[] content = data.split("\n");
										
										// System message: exactly four lines, read as app code,
										// title, text and URL; other line counts save nothing but
										// still reach the badge refresh below.
										if(content.length == 4){
											
											String app_code = content[0];
											String title = content[1];
											String msg = content[2];
											String url = content[3];
											
											systemMessageBean = new SystemMessageBean(Integer.parseInt(map.get("id")), 
												map.get("name"), 
												msg, 
												title, 
												url,
												1,
												map.get("sendtime"));
											
											systemMessageBean.setAppCode(app_code);
										}
										
										MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
										
										// Badge counts are refreshed only with the office tab
										// enabled, offline messages finished and MainTabActivity
										// holding its app list.
										if(Constants.officeTab && Constants.currentOfflineMsgFin && mainTabActivity != null && mainTabActivity.mCollAppInfos != null){ //拉取角标
											
											mainTabActivity.batchGetOfficeCount();
										}
										
									}else if(map.get("msgtype").equals("44")){
										
										//正在处理（无声音，无气泡，只处理角标数量）
										
										msgtype = 4;
										lastMsgType = 4;
										
										String data = result.toString().substring(0, result.toString().lastIndexOf("[-msg-]"));
										String[] content = data.split("\n");
										
										// Badge-only message. With four lines, the first is the
										// app code whose count URL is looked up, and the request
										// replaces mThreadCallback with MainTabActivity;
										// OfficeActivity is flagged and redrawn, and the return
										// skips saving, sound and notification. With any other
										// line count nothing is built, so nothing is saved.
										if(content.length == 4){
											
											String app_code = content[0];
											
											MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
											OfficeActivity officeActivity = (OfficeActivity)ActivityManagerUtil.getObject("OfficeActivity");
											
											String countUrl = getCountUrl(app_code, mainTabActivity.mCollAppInfos);
											if(Constants.officeTab && Constants.currentOfflineMsgFin && mainTabActivity != null && countUrl != null){ //拉取角标
												
												getOfficeCount(countUrl, Constants.currentToken, mainTabActivity);
											}
											if(Constants.currentOfflineMsgFin && officeActivity != null){
												officeActivity.isResult = 1;
												officeActivity.updateUI();
											}
											return;
										}
									}else if(map.get("msgtype").equals("3") && map.get("fileID") != null){
										
										// File message.
										msgtype = 3;
										lastMsgType = 3;
										
										String filePath = null;
										
										// Content comes from the parsed msg attribute, not the raw
										// body, with the literal "&#10;" removed.
										talkHistory = new TalkHistory(Integer.parseInt(map.get("id")), 
												0, 
												map.get("name"), 
												map.get("msg").replaceAll("&#10;", ""), 
												map.get("sendtime"), 
												0);
										
										// A temporary image has both "[/ekimg]" and "[/p]". With a
										// num present, the temp guid is taken from the content and
										// unwrapped, e.g. "[p]{g1}|[/p]" becomes "g1"; every
										// "[p]...[/p]" span is then removed from the content.
										if(talkHistory.getContent().contains("[/ekimg]") && talkHistory.getContent().contains("[/p]")){
											//发送了临时图片 guid
											if(map.get("num") != null){

												String currentGuid = XmlUtil.getTempGuid(talkHistory.getContent(), Integer.parseInt(map.get("num").toString()));
								 				currentGuid = currentGuid.replaceAll("\\[p\\]\\{", "");
								 				currentGuid = currentGuid.replaceAll("\\}\\|\\[/p\\]", "");
								 				
								 				talkHistory.setTempGuid(currentGuid);
											}
											//是图片
											talkHistory.setContent(XmlUtil.getRegexpString("\\[p\\](.+?)\\[/p\\]", talkHistory.getContent(), ""));
										}else if(map.get("fileID") != null && !talkHistory.getContent().contains("[/ekimg]") && talkHistory.getContent().contains("}[/p]")){
											
											String tempguid = talkHistory.getContent().replaceAll("\\[p\\]\\{", "");
											tempguid = tempguid.replaceAll("\\}\\[/p\\]", "");
											
											talkService.updataFileInfo(!Constants.currentOfflineMsgFin, Integer.parseInt(map.get("fileID")), map.get("guid"), 
													Integer.parseInt(map.get("fileSize").toString()), tempguid);
											
											id = Integer.parseInt(map.get("id"));
											
											// For group (7) and discussion (8) messages the open
											// screen is matched by group id instead of sender id.
											if(map.get("subtype") != null && 
													(Integer.parseInt(map.get("subtype").toString()) == 7 ||
													Integer.parseInt(map.get("subtype").toString()) == 8)){
												id = Integer.parseInt(map.get("groupid"));
											}
											
											if(Constants.currentOfflineMsgFin){
											
												int idByTempguid = talkService.getIdByTempGuid(tempguid);
												
												if( talkActivity != null && talkActivity.mEmployee_id == id){
													
													// The open chat's row whose database id belongs to
													// this temp guid gets the file id, view guid and
													// formatted size; message 9 asks the screen to
													// redraw. The return afterwards means no new entry,
													// sound or notification.
													for (Map<String, Object> dataMap : talkActivity.mBaseAdapter.mDataList) {
														if(Integer.parseInt(dataMap.get("id").toString()) == idByTempguid){
															dataMap.put("fileid", map.get("fileID"));
															dataMap.put("viewguid", map.get("guid"));
															dataMap.put("fileSize", "\n\n" + talkActivity.intToByte(Integer.parseInt(map.get("fileSize").toString())));
														}
													}
													talkActivity.mHandler.sendEmptyMessage(9);
												}
												
												if(talkHistoryActivity != null && talkHistoryActivity.mEmployee_id == id){
													
													for (Map<String, Object> dataMap : talkHistoryActivity.mBaseAdapter.mDataList) {
														if(Integer.parseInt(dataMap.get("id").toString()) == idByTempguid){
															dataMap.put("fileid", map.get("fileID"));
															dataMap.put("viewguid", map.get("guid"));
															dataMap.put("fileSize", "\n\n" + talkHistoryActivity.intToByte(Integer.parseInt(map.get("fileSize").toString())));
														}
													}
													talkHistoryActivity.mHandler.sendEmptyMessage(9);
												}
											}
											
											return;
										}
										
										// Same sex mapping as the text branch.
										if(Integer.parseInt(map.get("sex")) == 0){
											
											talkHistory.setSex(1);
										}else if(Integer.parseInt(map.get("sex")) == 1){
											
											talkHistory.setSex(-1);
										}
										
										// TalkRefreshRunnable shows the separate image preview
										// only when num is 0.
										if(map.get("num") != null){
											
											talkHistory.setNum(Integer.parseInt(map.get("num").toString()));
										}
										
										if(map.get("fileID") != null && !map.get("fileID").trim().toString().equals("")){
											
											try{
												talkHistory.setFileId(Integer.parseInt(map.get("fileID")));
											}catch(NumberFormatException e){
												e.printStackTrace();
											}
										}
										talkHistory.setViewGuid(map.get("guid"));
										talkHistory.setEditGuid(map.get("fileName"));
										talkHistory.setMsgtype(Integer.parseInt(map.get("msgtype")));
										// Images and voice clips keep message type 3 on the entry
										// but set the local msgtype to 1, so they play the chat
										// sound rather than the file sound. A voice clip stores
										// its duration from fileDuration in the size field.
										if(talkHistory.getContent().contains("[ekimg]")){	

											msgtype = 1;
											lastMsgType = 1;
											talkHistory.setFileType("jpg");
											filePath = generatePath(map.get("fileName"), "jpg");
											talkHistory.setFileSize(Integer.parseInt(map.get("fileSize").toString()));
										}else if(talkHistory.getContent().contains("[eksound]")){

											msgtype = 1;
											lastMsgType = 1;
											talkHistory.setFileType("amr");
											filePath = generatePath(map.get("fileName"), "amr");
											talkHistory.setFileSize(Integer.parseInt(map.get("fileDuration").toString()));//录音时长
										}
										
										// fileType 0 is an ordinary file: type 11, content
										// "[ekfile]name[/ekfile]", a lower-case extension as file
										// type ("Report.PDF" gives "pdf", no dot gives
										// "noSuffix"), and a path in the dated file folder named
										// after the file. packageID must be present.
										if(map.get("fileType") != null && Integer.parseInt(map.get("fileType").toString()) == 0){
											
											talkHistory.setFileSize(Integer.parseInt(map.get("fileSize").toString()));
											talkHistory.setMsgtype(11);
											talkHistory.setContent("[ekfile]" + map.get("fileName").toString() + "[/ekfile]");
											
											if(map.get("fileName") != null){
												String fileName = map.get("fileName").toString();
												if(fileName.lastIndexOf(".") != -1){
													String fileEx = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
													talkHistory.setFileType(fileEx);
												}else{
													talkHistory.setFileType("noSuffix");
												}
												
												filePath = generatePath(map.get("fileName"), fileName);
											}
											
											talkHistory.setPackid(map.get("packageID").toString());
											
										}else if(map.get("fileType") != null && Integer.parseInt(map.get("fileType").toString()) == 10){
											
											// fileType 10 is a folder: type 10, content "[ekmdir]"
											// + the name without its last extension + "[/ekmdir]"
											// ("Docs.zip" gives "Docs"), file type "dir", and a
											// path ending in a folder entry called "dir".
											talkHistory.setMsgtype(10);
											talkHistory.setFileSize(Integer.parseInt(map.get("fileSize").toString()));
											
											String fileName = map.get("fileName").toString();
											if(fileName.contains(".")){
												fileName = fileName.substring(0, fileName.lastIndexOf("."));
											}
											
											talkHistory.setContent("[ekmdir]" + fileName + "[/ekmdir]");
											talkHistory.setFileType("dir");
											
											filePath = generatePath(map.get("fileName"), "dir");
											talkHistory.setPackid(map.get("packageID").toString());
										}
										
										// filePath stays null when none of the image, voice, file
										// or folder branches matched.
										talkHistory.setFileState(0); 
										talkHistory.setFilePath(filePath);
										id = Integer.parseInt(map.get("id"));
										ids.add(id+"");
										
										if(id == Integer.parseInt(Constants.currentUserid)){
											
											//在其他pc端发送
											talkHistory.setReadreplystatus(0);
											
										}else if(Constants.currentOfflineMsgFin && talkActivity != null && talkActivity.mEmployee_id == id || 
												Constants.currentOfflineMsgFin &&  talkHistoryActivity != null && talkHistoryActivity.mEmployee_id == id){
											
											//当前与对方聊天，则消息已读
											talkHistory.setReadreplystatus(0);
											
											if(map.get("isreadreply") != null && "1".equals(map.get("isreadreply"))){
												
												//已读发送回执
												readreplystatus = 1;
											}
										}else if(map.get("isreadreply") != null && "1".equals(map.get("isreadreply"))){
											
											//未读，发送系统回执
											talkHistory.setReadreplystatus(1);
											
										}else if(map.get("isreadreply") != null && "0".equals(map.get("isreadreply"))){
											
											//不需要回执
											talkHistory.setReadreplystatus(0);
										}
										
										// Same group and discussion rules as for text, except that
										// Constants.groupMode and Constants.discMode are not
										// checked here.
										if(map.get("subtype") != null && Integer.parseInt(map.get("subtype").toString()) == 7 && 
												map.get("groupid") != null){
											
											if(getGroupState("receivergroupmsg", Integer.parseInt(map.get("groupid")))){
												//设置接收
												
												talkHistory.setGroupid(Integer.parseInt(map.get("groupid"))); 
												if(Constants.groupNames.isEmpty()){
													//出错，收到groupid的111消息，但是 分组数组里面却并没有该表示的组名称
			
													return;
												}
												GroupBean groupName_talkHistory = Constants.groupNames.get(talkHistory.getGroupid());
												if(groupName_talkHistory != null && groupName_talkHistory.getName() != null){
													//组名不为空
													
													talkHistory.setGroupname(groupName_talkHistory.getName());
													talkHistory.setMemberType(groupName_talkHistory.getMemberType());
													talkHistory.setGrouptype(-3);
													talkHistory.setSubname(map.get("name"));
													
												}else{
													//组名为空则不存入数据库
													
													return;
												}
											}else{
												//设置不接收
												talkHistory = null;
												break;
											}
										}
										
										if(map.get("subtype") != null && Integer.parseInt(map.get("subtype").toString()) == 8 && 
												map.get("groupid") != null){
											
											if(getGroupState("receiverdiscumsg", Integer.parseInt(map.get("groupid")))){
												//设置接收
												talkHistory.setGroupid(Integer.parseInt(map.get("groupid")));
												
												if(Constants.discuNames.isEmpty()){
													//出错，收到groupid的111消息，但是 分组数组里面却并没有该表示的组名称
			
													return;
												}
												GroupBean groupName_talkHistory = Constants.discuNames.get(talkHistory.getGroupid());
												if(groupName_talkHistory != null && groupName_talkHistory.getName() != null){
													//组名不为空
													
													talkHistory.setGroupname(groupName_talkHistory.getName());
													talkHistory.setMemberType(groupName_talkHistory.getMemberType());
													talkHistory.setGrouptype(-5);
													talkHistory.setSubname(map.get("name"));
													
												}else{
													//组名为空则不存入数据库
													
													return;
												}
											}else{
												//设置不接收
												talkHistory = null;
												break;
											}
										}
									}
								}
								
							}
							
							// Services are looked up by name and, if missing, created with the
							// LoginActivity context and registered, so LoginActivity must be
							// registered when such a message arrives.
							SystemMessageService systemMessageService = (SystemMessageService)ActivityManagerUtil.getObject("SystemMessageService");

							if(talkService == null){

								talkService = new TalkService((Context)ActivityManagerUtil.getObject("LoginActivity"));
								ActivityManagerUtil.putObject("TalkService", talkService);
							}
							
							if(systemMessageService == null){

								systemMessageService = new SystemMessageService((Context)ActivityManagerUtil.getObject("LoginActivity"));
								ActivityManagerUtil.putObject("SystemMessageService", systemMessageService);
							}
							
							
							if(talkHistory != null){
								
								talkHistory.setIsoneself(false);
								
								int talkid = 0;
								
								// Unread counts and storage are keyed by the sender id for
								// one-to-one messages and by the group id otherwise.
								if(talkHistory.getGroupid() == 0){
									talkid = id;
								}else{
									talkid = talkHistory.getGroupid();
								}
								// Unread count is the stored count for this conversation and
								// grouptype plus one, e.g. 2 gives 3. The first argument of each
								// service call is true while the offline batch is still arriving
								// (currentOfflineMsgFin false).
								int newNum = talkService.getNewnum(!Constants.currentOfflineMsgFin , talkid, talkHistory.getGrouptype()) + 1;
								talkHistory.setNewnum(newNum);

								talkService.save(!Constants.currentOfflineMsgFin, talkHistory.getName(), talkHistory, id);
							}

							BroadcaseService broadcaseService = (BroadcaseService)ActivityManagerUtil.getObject("BroadcaseService");

							if(broadcaseService == null){

								broadcaseService = new BroadcaseService((Context)ActivityManagerUtil.getObject("LoginActivity"));
								ActivityManagerUtil.putObject("BroadcaseService", broadcaseService);
							}
							
							// The refresh below is skipped only when content ends up as an empty
							// string; null still refreshes.
							String content = null; //显示在通知栏，消息内容
							
							// A system message is saved, then talkHistory is replaced by the
							// summary row of the system conversation (key -2), type 4, with one
							// more unread; its text depends on systemMessageService.isNewMessage.
							// The marker "4" only keeps content non-empty.
							if(systemMessageBean != null){
								
								systemMessageService.save(!Constants.currentOfflineMsgFin, systemMessageBean);
								
								talkHistory = new TalkHistory(1, 
										0, 
										((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.more_list_text10),
										systemMessageService.isNewMessage() ? ((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.conversation_system2) : 
											((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.conversation_system1), 
													systemMessageBean.getTalkdate(), 
													-2);
								
								talkHistory.setMsgtype(4);

								int newNum = talkService.getNewnum(!Constants.currentOfflineMsgFin, -2, 0) + 1;
								
								talkHistory.setNewnum(newNum);
								
								talkService.saveBroadMsg(!Constants.currentOfflineMsgFin, ((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.more_list_text10), talkHistory, -2);

								content = "4";
							}
							
							// A broadcast likewise replaces talkHistory with the summary row of
							// the broadcast conversation (key -1); if one reply held both kinds,
							// the broadcast row is the one passed on.
							if(broadcaseBean != null){
								
								broadcaseService.save(!Constants.currentOfflineMsgFin, broadcaseBean);
								
								talkHistory = new TalkHistory(0, 
										0, 
										((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.more_list_text2), 
										((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.conversation_broad2), 
										broadcaseBean.getTalkdate(), -1);
								
								talkHistory.setMsgtype(2);
								
								int newNum = talkService.getNewnum(!Constants.currentOfflineMsgFin, -1, 0) + 1;
								
								talkHistory.setNewnum(newNum);
								
								talkService.saveBroadMsg(!Constants.currentOfflineMsgFin, ((Context)ActivityManagerUtil.getObject("LoginActivity")).getString(R.string.more_list_text2), talkHistory, -1);
								
								content = "2";
							}
							
							// For a type 1 entry with a view guid, image or voice tags are
							// stripped from content; an image with no other text leaves "", which
							// cancels the refresh.
							if(talkHistory != null && talkHistory.getMsgtype() == 1 && talkHistory.getViewGuid() != null){
								
								content = talkHistory.getContent();
								
								if(talkHistory.getContent().contains("[ekimg]")){
									
									content = XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),"");
								}
								
								if(talkHistory.getContent().contains("[eksound]") && talkHistory.getFileType() != null){
									
									content = XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", talkHistory.getContent(),"");
								}
							}else if(talkHistory != null && talkHistory.getMsgtype() == 3){
								
								// Files, images and voice clips (type 3) use their full content.
								content = talkHistory.getContent();
							}
							
							// Screen work happens only after offline messages have finished;
							// during the offline batch, case 1051 refreshes everything at once.
							if(Constants.currentOfflineMsgFin){

								int _id = 0;
								if(talkHistory != null){
									
									if(talkHistory.getGroupid() == 0){
										_id = id;
									}else{
										_id = talkHistory.getGroupid();
									}
								}
								
								// If an open chat already shows this conversation, it is marked
								// read in storage.
								if(talkHistory != null && talkActivity != null && talkActivity.mEmployee_id == _id){

									talkService.updata(_id, talkHistory.getGrouptype());
								}
								
								if(talkHistory != null && talkHistoryActivity != null && talkHistoryActivity.mEmployee_id == _id){

									talkService.updata(_id, talkHistory.getGrouptype());
								}

								if(!"".equals(content)){

									// Stopping the previous runnable means that, of several
									// messages within 500 ms, only the last one refreshes screens
									// and alerts. Example: messages at 0, 200 and 400 ms leave
									// only the third to run after its delay.
									if(mRefreshRunnable != null){
										mRefreshRunnable.setIsRun(false);
									}
									
									mRefreshRunnable = new RefreshRunnable(readreplystatus, talkHistory, _id, id, success, msgtype, broadcaseBean, systemMessageBean);
									ThreadPool.getThreadPool().execute(mRefreshRunnable);
									
									// The chat screen update runs separately, with no delay and no
									// cancelling, so every message reaches an open chat.
									if((talkActivity != null && talkActivity.mEmployee_id == _id)||
											(talkHistoryActivity != null && talkHistoryActivity.mEmployee_id == _id)){
										TalkRefreshRunnable t = new TalkRefreshRunnable(readreplystatus, talkHistory, _id, id, success, msgtype, broadcaseBean, systemMessageBean);
										ThreadPool.getThreadPool().execute(t);
									}
								}
							}
							
							// This break leaves the switch from inside the try; the outer break is
							// reached only when logged out or after an exception.
							break;
						
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
					break;
					
				// Presence states. Each of Online, Disturb, Leave, Hide and Offline holds a
				// comma-separated id list, and each non-blank id becomes one StaffState; a Mobile
				// list then gives the node's Type to the first state with that id. Example: Online
				// "3,5", Mobile "5", Type "2" gives 3 Online and 5 Online with mobile type 2.
				case 1019:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						List<String> idList = new ArrayList<String>();
						List<StaffState> staffList = new ArrayList<StaffState>();
						
						for (Map<String, String> map : nodeList) {
							if(map != null && map.get("Online") != null){
								
								String[] Online = map.get("Online").toString().split(",");
								for (String code : Online) {
									if(!"".equals(code.trim())){
										idList.add(code.trim());
										
										StaffState state = new StaffState();
										state.setId(code);
										state.setState("Online");
										
										staffList.add(state);
									}
								}
							}
							
							if(map != null && map.get("Disturb") != null){
								
								String[] Disturb = map.get("Disturb").toString().split(",");
								for (String code : Disturb) {
									if(!"".equals(code.trim())){
										idList.add(code.trim());
										
										StaffState state = new StaffState();
										state.setId(code);
										state.setState("Disturb");
										
										staffList.add(state);
									}
								}
							}
							
							if(map != null && map.get("Leave") != null){
								
								String[] Leave = map.get("Leave").toString().split(",");
								for (String code : Leave) {
									if(!"".equals(code.trim())){
										idList.add(code.trim());
										
										StaffState state = new StaffState();
										state.setId(code);
										state.setState("Leave");
										
										staffList.add(state);
									}
								}
							}
							
							if(map != null && map.get("Hide") != null){
								
								String[] Hide = map.get("Hide").toString().split(",");
								for (String code : Hide) {
									if(!"".equals(code.trim())){
										idList.add(code.trim());
										
										StaffState state = new StaffState();
										state.setId(code);
										state.setState("Hide");
										
										staffList.add(state);
									}
								}
							}
							if(map != null && map.get("Offline") != null){
								
								String[] Offline = map.get("Offline").toString().split(",");
								for (String code : Offline) {
									if(!"".equals(code.trim())){
										idList.add(code.trim());
										
										StaffState state = new StaffState();
										state.setId(code);
										state.setState("Offline");
										
										staffList.add(state);
									}
								}
							}
							
							// Mobile ids match only states built earlier in the walk, so a Mobile
							// list whose ids appear in no state list changes nothing.
							if(map != null && map.get("Mobile") != null){
								
								String[] Mobile = map.get("Mobile").toString().split(",");
								for (String code : Mobile) {
									
									if(!"".equals(code.trim())){
										for (StaffState state : staffList) {
											if(state.getId().equals(code.trim())){
												state.setMobileType(Integer.parseInt(map.get("Type").toString()));
												break;
											}
										}
									}
								}
							}
						}
						
						
						ConversationActivity conversationActivity = (ConversationActivity)ActivityManagerUtil.getObject("ConversationActivity");
						GroupMemberActivity groupMemberActivity = (GroupMemberActivity)ActivityManagerUtil.getObject("GroupMemberActivity");
						
						// Results go only to screens currently showing: the conversation or staff
						// tab of MainTabActivity, and GroupMemberActivity when it is the current
						// page. mMainTabActivity must be set, or the exception is only logged.
						if(conversationActivity != null && mMainTabActivity.mCurrentTab.equals("ConversationActivity")){
							
							conversationActivity.onCallback(staffList, success, 1019);
						}
						
						if(staffActivity != null && mMainTabActivity.mCurrentTab.equals("StaffActivity")){
							
							staffActivity.onCallback(staffList, success, 1019);
						}
						
						if(groupMemberActivity != null && Constants.currentPage.equals("GroupMemberActivity"))
						{
							groupMemberActivity.onCallback(staffList, success, 1019);
						}
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
					break;
				case 1021: //这个和1022两个值非常重要，因为会涉及到重发问题个1022的回调有关系
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null){
							// taskId is read from the second parsed node, and the pending mMessage
							// is cached unless that taskId already is. Example: a send sets
							// mMessage M, 1021 with "t1" caches {t1: M}, 1022 with "t1" removes
							// it; without the 1022, the next timer tick at least 3 s later resends
							// M.
							String taskId = nodeList.size() > 1 ? nodeList.get(1).get("taskId").toString() : "";
							if(mMessage != null && msgCache != null && !msgCache.containsKey(taskId)){
								
								mMessage.setTaskId(taskId);
								msgCache.put(taskId, mMessage);
							}
						}
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
					break;
					
				case 1022:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null){

							// A second node without taskId is not treated as a confirmation and
							// leaves the cache as it is.
							if(nodeList.size() > 1 && !nodeList.get(1).containsKey("taskId"))
								break;
						}
						
						if(nodeList != null && msgCache != null){

							String taskId = nodeList.size() > 1 ? nodeList.get(1).get("taskId").toString() : "";
							if(msgCache.containsKey(taskId)){
								
								msgCache.remove(taskId);
							} 
						}
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
					break;
				// Video call signalling. A node with item and isvedio carries the caller and the
				// video and sound flags; item alone marks success; item with isStop hides the call
				// dialog.
				case 1024:
					try {
						
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();

						VideoCall videoCall = null;
						boolean success_ = false;
						
						for (Map<String, String> map : nodeList) {
							
							if(map.get("item") != null && map.get("isvedio") != null){
								
								videoCall = new VideoCall(Integer.parseInt(map.get("userid").toString()), 
										Integer.parseInt(map.get("isvedio").toString()),
										Integer.parseInt(map.get("issound").toString()));
							}else if(map.get("item") != null && map.get("isvedio") == null && map.get("isStop") == null){
								
								success_ = true;
							}else if(map.get("item") != null && map.get("isStop") != null){
								
								DialogUtil.hideVideoCallDialog();
							}
						}
						
						// Routing by Constants.currentPage: a page outside the listed main pages
						// gets the dialog over that page (handler message 1); VideoCallActivity
						// receives the result directly, even with no call data; every other case,
						// including an empty page, shows the dialog over MainTabActivity (message
						// 2). Dialogs go through mHandler to run on its Looper.
						if(!"".equals(Constants.currentPage) && !"MainTabActivity".equals(Constants.currentPage) && 
								!"LoginActivity".equals(Constants.currentPage) && !"MoreActivity".equals(Constants.currentPage)
								 && !"ConversationActivity".equals(Constants.currentPage) && !"StaffActivity".equals(Constants.currentPage)
								 && !"ShortcutActivity".equals(Constants.currentPage) && !"VideoCallActivity".equals(Constants.currentPage)
								){
							
							if(videoCall != null){
								
								android.os.Message message = new android.os.Message();
								message.what = 1;
								message.obj = videoCall;
								mHandler.sendMessage(message);
							}
							
					    }else if("VideoCallActivity".equals(Constants.currentPage)){
					    	
					    	VideoCallActivity videoCallActivity = (VideoCallActivity) ActivityManagerUtil.getObject("VideoCallActivity");
					    	videoCallActivity.onCallback(videoCall, success_, 1024);
					    }else{
					    	
					      if(videoCall != null){

							android.os.Message message = new android.os.Message();
							message.what = 2;
							message.obj = videoCall;
							mHandler.sendMessage(message);
						}
					  }
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
					break;
				// Office badge count: the last "office" node's id and count form the result. It
				// goes to OfficeActivity when the saved tab index is 2 and that screen exists,
				// otherwise to MainTabActivity; success is always reported true and the result may
				// be null.
				case 1026:
					
					try {
						
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
						
						CollAppInfo collAppInfo = null;
						for (Map<String, String> map : nodeList) {
							if(map.get("office") != null){
								
								collAppInfo = new CollAppInfo(map.get("id"), null, null, null, null);
								collAppInfo.setCount(Integer.parseInt(map.get("count").toString()));
							}
						}
						
						OfficeActivity officeActivity = (OfficeActivity)ActivityManagerUtil.getObject("OfficeActivity");
						
						if(mMainTabActivity != null && mMainTabActivity.getSysSetTabState("systemset_tabselect_num") == 2 && officeActivity != null){

							officeActivity.onCallback(collAppInfo, true, 1026);
						}else{
							
							if(mMainTabActivity != null){
								
								mMainTabActivity.onCallback(collAppInfo, true, 1026);
							}
						}
						
					} catch (Exception e) {
						
						
						e.printStackTrace();
					}
					
					break;
					
				case 1051:
					
					try {
						// Set first, so every later 1016 result takes the live path with screen
						// updates.
						Constants.currentOfflineMsgFin = true;
						
						TalkService talkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
						if(talkService == null){

							talkService = new TalkService((Context)ActivityManagerUtil.getObject("LoginActivity"));
							ActivityManagerUtil.putObject("TalkService", talkService);
						}

						// The counts are read before the tables are copied below.
						int talkCount = talkService.getCountByBak();
						
						BroadcaseService broadcaseService = (BroadcaseService)ActivityManagerUtil.getObject("BroadcaseService");
						if(broadcaseService == null){

							broadcaseService = new BroadcaseService((Context)ActivityManagerUtil.getObject("LoginActivity"));
							ActivityManagerUtil.putObject("BroadcaseService", broadcaseService);
						}

						int broadCount = broadcaseService.getCountByBak();
						
						SystemMessageService systemMessageService = (SystemMessageService)ActivityManagerUtil.getObject("SystemMessageService");
						if(systemMessageService == null){

							systemMessageService = new SystemMessageService((Context)ActivityManagerUtil.getObject("LoginActivity"));
							ActivityManagerUtil.putObject("SystemMessageService", systemMessageService);
						}

						int systemMsgCount = systemMessageService.getCountByBak();
						
						final ConversationActivity conversationActivity = (ConversationActivity)ActivityManagerUtil.getObject("ConversationActivity");
						// The unread marker check follows the table copies, so it sees the copied
						// data.
						talkService.copyConversationTable();
						talkService.copyTalkTable();
						broadcaseService.copyBroadTable();
						systemMessageService.copyBroadTable();
						
						if(mMainTabActivity != null && ( talkService.isNewMessage() || broadcaseService.isNewMessage() || systemMessageService.isNewMessage())){
											
							mMainTabActivity.showNewImage();
						}
						
						if(conversationActivity != null){
						
							// Message 1 and the posted Runnable go through the same Handler queue,
							// so setUserListState runs after message 1 has been handled.
							conversationActivity.mHandler.sendEmptyMessage(1);
							// 列表重建(消息1)填好userids之后再请求状态
							conversationActivity.mHandler.post(new Runnable() {
								public void run() {
									conversationActivity.setUserListState();
								}
							});
						}
						
						
						// One sound and one vibration for the whole offline batch, using
						// lastMsgType from the last message that set it.
						if(talkCount > 0 || broadCount > 0 || systemMsgCount > 0){
						
							if(getState("remind_sound")){

								playSound(lastMsgType);
							}

							if(getState("remind_shake")){

								startShake();
							}
						}
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
					break;
				
				// Stamps Constants.authority with the current uptime; with no authority set yet,
				// the exception is only logged.
				case 1052: {
					if(result != null){
						try {
							
							mSaxParse.parse(result.toString(), mMyDefaultHandler);
							List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
							Authority au = Constants.authority;
							au.setUptimeMillis(SystemClock.uptimeMillis());
							if(nodeList != null){
								for (Map<String, String> map : nodeList) {
									map.get("result");
								}
							}
							
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
				}
					break;
				// Same handling as case 1052.
				case 1053: {
					if(result != null){
						try {
							
							mSaxParse.parse(result.toString(), mMyDefaultHandler);
							List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
							Authority au = Constants.authority;
							au.setUptimeMillis(SystemClock.uptimeMillis());
							if(nodeList != null){
								for (Map<String, String> map : nodeList) {
									map.get("result");
								}
							}
							
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
				}
					break;
					
				// Stealth permission reply. For each node: a result node with ret "1" allows
				// stealth and ends the walk; any other ret disallows it and keeps invokingTime as
				// the login time. Once a login time is known, each node with from and to adds a
				// HideDate. Example: [result, ret 0, invokingTime T] then [from a, to b] gives
				// stealth off with one period a to b.
				case 6002:{
					if(result != null){
						try {
							
							mSaxParse.parse(result.toString(), mMyDefaultHandler);
							List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
							Authority au = Constants.authority;
							au.setUptimeMillis(SystemClock.uptimeMillis());
							if(nodeList != null){
								for (Map<String, String> map : nodeList) {
									String result0 = map.get("result");
									if(result0 != null){
										String ret = map.get("ret");
										if(ret != null && "1".equals(ret)){
											au.setAllowStealth(true);
											break;
										}else {
											au.setAllowStealth(false);
											String loginTime = map.get("invokingTime");
											if(loginTime != null) {
												au.setLoginTime(loginTime);
											}
										}
									}
									
									if(au.getLoginTime() != null) {
										String from = map.get("from");
										String to = map.get("to");
										if(from != null && to != null) {
											au.addDate(new HideDate(from, to));
										}
									}
								}
							}
							
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
					break;
					
				// resultcode "1" reports failure at once; otherwise the last "item" node decides,
				// and a missing name counts as failure just like a non-empty one. With no item
				// node, null and false are reported.
				case 10160:
					
					try {
						mSaxParse.parse(result.toString(), mMyDefaultHandler);
						
						List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
						
						boolean b = false;
						String name = null;
						for (Map<String, String> map : nodeList) {
							
							if(map.get("resultcode") != null && "1".equals(map.get("resultcode"))){
								//失败
								b = false;
								break;
							}else if(map.get("item") != null){
								name = map.get("name");
								//name为空串时视为成功
								if(!"".equals(name)){
									b = false;
								}else {
									b = true;
								}
							}
						}
						mThreadCallback.onCallback(name, b, 10160);
						
					} catch (Exception e) {  
						//失败
						mThreadCallback.onCallback(null, false, 10160);
					}
					
					break;
					
				default:
					break;
			}
			
			mMyDefaultHandler.onDestroy();
		}
	}
	
	/**
	 * Writes every pending message to the database through MessageService.batchSave for
	 * initMessageDB to read back; needs mMessageService set by initMessageDB whenever the cache is
	 * non-empty.
	 */
	public void saveMessage(){
		
		if(msgCache.size() > 0){
			mMessageService.batchSave(msgCache);
		}
	}
	
	
	/*********************新消息界面刷新线程***********************************/
	class RefreshRunnable implements Runnable{
		/**
		 * Snapshot of one live 1016 message taken when it is scheduled; _id is the conversation
		 * key (sender or group) and id the sender.
		 */
		int readreplystatus;
		TalkHistory talkHistory;
		int _id;
		int id;
		boolean success;
		int msgtype;
		BroadcaseBean broadcaseBean;
		SystemMessageBean systemMessageBean;
		/**
		 * Cleared by setIsRun(false) from the next message; checked both before and after the 500
		 * ms wait.
		 */
		boolean isRun = true;
		
		public RefreshRunnable(int readreplystatus, TalkHistory talkHistory,
				int _id, int id, boolean success, int msgtype,
				BroadcaseBean broadcaseBean, SystemMessageBean systemMessageBean){
			this.readreplystatus = readreplystatus;
			this.talkHistory = talkHistory;
			this._id = _id;
			this.id = id;
			this.success = success;
			this.msgtype = msgtype;
			this.broadcaseBean = broadcaseBean;
			this.systemMessageBean = systemMessageBean;
		}
		
		public void setIsRun(boolean isRun){
			this.isRun = isRun;
		}
		
		@Override
		public void run() {
			
			try {
				if(isRun){
					// The wait gives a newer message time to cancel this one.
					Thread.sleep(500);
					if(isRun){
						TalkService talkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
						TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
						TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity");
						StaffActivity staffActivity = (StaffActivity)ActivityManagerUtil.getObject("StaffActivity");
						BroadcaseService broadcaseService = (BroadcaseService)ActivityManagerUtil.getObject("BroadcaseService");
						SystemMessageService systemMessageService = (SystemMessageService)ActivityManagerUtil.getObject("SystemMessageService");
						
						// A voice file (type 3 with a voice tag) is downloaded at once through
						// DownloadService when its conversation is not open. The context is
						// mMainTabActivity as last set by onCallback, or else LoginActivity.
						if(talkHistory != null && (talkActivity == null || talkActivity != null && talkActivity.mEmployee_id != _id) && 
								(talkHistoryActivity == null || talkHistoryActivity != null && talkHistoryActivity.mEmployee_id != _id)){

							//新消息开始下载
							if(talkHistory.getMsgtype() == 3){

								if(talkHistory.getContent().contains("[eksound]")){
									
									Activity context = (Activity) mMainTabActivity;
									
									if(context == null){
										
										context = (Activity) ActivityManagerUtil.getObject("LoginActivity");
									}
									
									Intent intent = new Intent(context, DownloadService.class);
									intent.putExtra("FileID", talkHistory.getFileId());
									intent.putExtra("ViewGuid", talkHistory.getViewGuid());
									intent.putExtra("EditGuid", talkHistory.getEditGuid());
									intent.putExtra("Del", 1);
									intent.putExtra("filepath", talkHistory.getFilePath());
									intent.putExtra("position", 0);
									context.startService(intent);
								}
							}
						}
						
						//已读回执立即更改本地数据状态
						if(talkHistory != null && readreplystatus == 1){
							
							// Applies to the object that the screens below receive.
							talkHistory.setReadreplystatus(1);
						}
						
						BroadHistoryActivity broadHistoryActivity = (BroadHistoryActivity)ActivityManagerUtil.getObject("BroadHistoryActivity");
						// Broadcast screens are notified for msgtype 2 and system screens for
						// msgtype 4, each with a null result.
						if(broadHistoryActivity != null && msgtype == 2){
							
							broadHistoryActivity.onCallback(null, success, 1016);
						}
						
						BroadCastActivity broadCastActivity = (BroadCastActivity)ActivityManagerUtil.getObject("BroadCastActivity");
						if(broadCastActivity != null && msgtype == 2){
							
							broadCastActivity.onCallback(null, success, 1016);
						}
						
						SystemHistoryActivity systemHistoryActivity = (SystemHistoryActivity)ActivityManagerUtil.getObject("SystemHistoryActivity");
						if(systemHistoryActivity != null && msgtype == 4){
							
							systemHistoryActivity.onCallback(null, success, 1016);
						}
						
						SystemMessageActivity systemMessageActivity = (SystemMessageActivity)ActivityManagerUtil.getObject("SystemMessageActivity");
						if(systemMessageActivity != null && msgtype == 4){
							
							systemMessageActivity.onCallback(null, success, 1016);
						}
						
						ReceiveingFileActivity receiveingFileActivity = (ReceiveingFileActivity)ActivityManagerUtil.getObject("ReceiveingFileActivity");
						// The receiving-file screen gets a new entry holding only the file fields
						// and content.
						if(talkHistory != null && receiveingFileActivity != null){
							
							TalkHistory newTalkHistory = new TalkHistory(talkHistory.getFileId(), 
									talkHistory.getViewGuid(), 
									talkHistory.getEditGuid(), 
									talkHistory.getFileType(), 
									talkHistory.getFilePath(),
									talkHistory.getPackid());
							
							newTalkHistory.setContent(talkHistory.getContent());

							receiveingFileActivity.onCallback(newTalkHistory, success, 1016);
						}
						
						ConversationActivity conversationActivity = (ConversationActivity)ActivityManagerUtil.getObject("ConversationActivity");
						// The copy keeps -1 (broadcast) or -2 (system) as its key and looks up the
						// row id for that key; any other entry is re-keyed to _id with the row id
						// for _id and its grouptype. Example: a message in group 7 gets employee
						// id 7 and the row id from getConversationByEmployee(7, -3).
						if(( talkHistory != null || broadcaseBean != null || systemMessageBean != null ) && conversationActivity != null){
							
							TalkHistory talkHistory_conversation = getTalkHistory(talkHistory);
							
							if(talkHistory_conversation.getEmployee_id() != -1 && talkHistory_conversation.getEmployee_id() != -2){
								
								talkHistory_conversation.setId(talkService.getConversationByEmployee(_id, talkHistory_conversation.getGrouptype()));
								talkHistory_conversation.setEmployee_id(_id);
								
							}else if(talkHistory_conversation.getEmployee_id() != -1){
								
								talkHistory_conversation.setId(talkService.getConversationByEmployee(-2, talkHistory_conversation.getGrouptype()));
								
							}else if(talkHistory_conversation.getEmployee_id() != -2){

								talkHistory_conversation.setId(talkService.getConversationByEmployee(-1, talkHistory_conversation.getGrouptype()));
							}
							
							// Image, voice (only when a file type is set), file and folder spans
							// in the row text are replaced in turn by short placeholder labels,
							// each step working on the result of the previous one.
							if(talkHistory_conversation.getContent() != null && talkHistory_conversation.getContent().indexOf("[ekimg]") != -1 
									&& talkHistory_conversation.getContent().indexOf("[/ekimg]") != -1){
								
								talkHistory_conversation.setContent(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", 
										talkHistory_conversation.getContent(), "[图片]"));
							}
							
							if(talkHistory_conversation.getContent() != null && talkHistory_conversation.getContent().indexOf("[eksound]") != -1 
									&& talkHistory_conversation.getContent().indexOf("[/eksound]") != -1
									&& talkHistory.getFileType() != null){
								
								talkHistory_conversation.setContent(XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", 
										talkHistory_conversation.getContent(), "[语音]"));
							}
							
							if(talkHistory_conversation.getContent() != null && talkHistory_conversation.getContent().indexOf("[ekfile]") != -1 
									&& talkHistory_conversation.getContent().indexOf("[/ekfile]") != -1){
								
								talkHistory_conversation.setContent(XmlUtil.getRegexpString("\\[ekfile\\](.+?)\\[/ekfile\\]", 
										talkHistory_conversation.getContent(), "[文件]"));
							}
							
							if(talkHistory_conversation.getContent() != null && talkHistory_conversation.getContent().indexOf("[ekmdir]") != -1 
									&& talkHistory_conversation.getContent().indexOf("[/ekmdir]") != -1){
								
								talkHistory_conversation.setContent(XmlUtil.getRegexpString("\\[ekmdir\\](.+?)\\[/ekmdir\\]", 
										talkHistory_conversation.getContent(), "[文件夹]"));
							}
							
							conversationActivity.onCallback(talkHistory_conversation, success, 1016);
						}
						
						// Notification text: the image, voice, file and folder rules each start
						// again from the original content, so the last matching rule wins; a known
						// face then turns face codes into the face label, again from the original
						// content. Example: an image whose text has a known face ends with the
						// face rule's result, image tags intact.
						if(mMainTabActivity != null){

							if(talkHistory != null){
								String notificationMsg = talkHistory.getContent();
								
								if(talkHistory.getContent() != null && talkHistory.getContent().indexOf("[ekimg]") != -1 
										&& talkHistory.getContent().indexOf("[/ekimg]") != -1){
									
									notificationMsg = XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", 
											talkHistory.getContent(), "[图片]");
								}
								
								if(talkHistory.getContent() != null && talkHistory.getContent().indexOf("[eksound]") != -1 
										&& talkHistory.getContent().indexOf("[/eksound]") != -1
										&& talkHistory.getFileType() != null){
									
									notificationMsg = XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", 
											talkHistory.getContent(), "[语音]");
								}
								
								if(talkHistory.getContent() != null && talkHistory.getContent().indexOf("[ekfile]") != -1 
										&& talkHistory.getContent().indexOf("[/ekfile]") != -1){
									
									notificationMsg = XmlUtil.getRegexpString("\\[ekfile\\](.+?)\\[/ekfile\\]", 
											talkHistory.getContent(), "[文件]");
								}
								
								if(talkHistory.getContent() != null && talkHistory.getContent().indexOf("[ekmdir]") != -1 
										&& talkHistory.getContent().indexOf("[/ekmdir]") != -1){
									
									notificationMsg = XmlUtil.getRegexpString("\\[ekmdir\\](.+?)\\[/ekmdir\\]", 
											talkHistory.getContent(), "[文件夹]");
								}
								
								if(talkHistory.getContent() != null && hasFace(talkHistory.getContent())){
									
									notificationMsg = XmlUtil.getRegexpString("\\[face:[0-9]+\\]", 
											talkHistory.getContent(), "[表情]");
								}
								
								showNotification(talkHistory.getName(), notificationMsg, talkHistory.getTalkdate(), _id);
							}else if(broadcaseBean != null){
								String notificationMsg = broadcaseBean.getContent();
								
								if(broadcaseBean.getContent() != null && broadcaseBean.getContent().indexOf("[ekimg]") != -1 &&
										broadcaseBean.getContent().indexOf("[/ekimg]") != -1){
									
									notificationMsg = XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", 
											broadcaseBean.getContent(), "[图片]");
								}
								
								if(broadcaseBean.getContent() != null && broadcaseBean.getContent().indexOf("[eksound]") != -1 
										&& broadcaseBean.getContent().indexOf("[/eksound]") != -1){
									
									notificationMsg = XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", 
											broadcaseBean.getContent(), "[语音]");
								}
								
								showNotification(broadcaseBean.getSendName(), notificationMsg, 
										broadcaseBean.getTalkdate(), _id);
							}
						}
						
						// The new-message marker is shown when no TalkActivity is open or it shows
						// an id other than this entry's, and any of the three services reports new
						// messages.
						if((((TalkActivity)ActivityManagerUtil.getObject("TalkActivity") == null) || (talkHistory != null && ((TalkActivity)ActivityManagerUtil.getObject("TalkActivity") != null) && 
							((TalkActivity)ActivityManagerUtil.getObject("TalkActivity")).mEmployee_id != talkHistory.getId()))
								&& mMainTabActivity != null && ( talkService.isNewMessage() || broadcaseService.isNewMessage() || 
										systemMessageService.isNewMessage())){
												
							mMainTabActivity.showNewImage();
						}
						
						if(((TalkActivity)ActivityManagerUtil.getObject("TalkActivity") == null || (TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity") != null ||
								(TalkActivity)ActivityManagerUtil.getObject("TalkActivity") != null && ((TalkActivity)ActivityManagerUtil.getObject("TalkActivity")).mEmployee_id != talkHistory.getId() || 
								(talkHistory != null && ((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity") != null) && 
							((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity")).mEmployee_id != talkHistory.getId())) && 
								mMainTabActivity != null && ( talkService.isNewMessage() || broadcaseService.isNewMessage() || 
										systemMessageService.isNewMessage())){

									mMainTabActivity.showNewImage();
						}
						
						// Alert for every message that produced an entry; msgtype picks the
						// sample: 1 chat, 2 broadcast, 3 file, 4 system.
						if(talkHistory != null || broadcaseBean != null || systemMessageBean != null){

							if(getState("remind_sound")){

								playSound(msgtype);
							}
							
							if(getState("remind_shake")){

								startShake();
							}
						}
					}
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	
	class TalkRefreshRunnable implements Runnable{
		/**
		 * Same snapshot as RefreshRunnable, but run with no delay or cancelling, and only for an
		 * open chat screen showing this conversation.
		 */
		int readreplystatus;
		TalkHistory talkHistory;
		int _id;
		int id;
		boolean success;
		int msgtype;
		BroadcaseBean broadcaseBean;
		SystemMessageBean systemMessageBean;
		
		public TalkRefreshRunnable(int readreplystatus, TalkHistory talkHistory,
				int _id, int id, boolean success, int msgtype,
				BroadcaseBean broadcaseBean, SystemMessageBean systemMessageBean){
			this.readreplystatus = readreplystatus;
			this.talkHistory = talkHistory;
			this._id = _id;
			this.id = id;
			this.success = success;
			this.msgtype = msgtype;
			this.broadcaseBean = broadcaseBean;
			this.systemMessageBean = systemMessageBean;
		}
		@Override
		public void run() {
			try {
					
					TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
					TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity");
					
					//已读回执立即更改本地数据状态
					if(talkHistory != null && readreplystatus == 1){
						
						talkHistory.setReadreplystatus(1);
					}
					
					if(talkActivity != null && talkActivity.mEmployee_id == _id){
						
						// First notice of an image file (type 3, num 0, with text outside the
						// image span): a copy holding only that text is sent first, so the text
						// appears separately.
						if(talkHistory.getContent() != null && talkHistory.getContent().contains("[ekimg]") && 
								!"".equals(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),""))
								&& talkHistory.getMsgtype() == 3
								&& talkHistory.getNum() == 0){
							
							//第一次收到图片文件消息的通知(num=0)
							TalkHistory talkHistory_showImg = getTalkHistory(talkHistory);
							talkHistory_showImg.setContent(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),""));
							
							talkActivity.onCallback(talkHistory_showImg, success, 1016);
						}
						// Type 1 entries lose their image or voice tags while type 3 entries keep
						// them; the screen receives the entry only if its content is not empty.
						if(talkHistory.getMsgtype() == 1 && talkHistory.getContent().contains("[ekimg]")){
							talkHistory.setContent(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),"").trim());
						}
						if(talkHistory.getMsgtype() == 1 && talkHistory.getContent().contains("[eksound]") && talkHistory.getFileType() != null){
							talkHistory.setContent(XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", talkHistory.getContent(),"").trim());
						}
						if(!"".equals(talkHistory.getContent())){
							talkActivity.onCallback(talkHistory, success, 1016);
						}
					}
					// Same steps for an open TalkHistoryActivity.
					if(talkHistoryActivity != null && talkHistoryActivity.mEmployee_id == _id){
						
						if(talkHistory.getContent() != null && talkHistory.getContent().contains("[ekimg]") && 
								!"".equals(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),""))
								&& talkHistory.getMsgtype() == 3
								&& talkHistory.getNum() == 0){
							
							//第一次收到图片文件消息的通知(num=0)
							TalkHistory talkHistory_showImg = getTalkHistory(talkHistory);
							talkHistory_showImg.setContent(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),""));
							
							talkHistoryActivity.onCallback(talkHistory_showImg, success, 1016);
						}
						if(talkHistory.getMsgtype() == 1 && talkHistory.getContent().contains("[ekimg]")){
							talkHistory.setContent(XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", talkHistory.getContent(),"").trim());
						}
						if(talkHistory.getMsgtype() == 1 && talkHistory.getContent().contains("[eksound]") && talkHistory.getFileType() != null){
							talkHistory.setContent(XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", talkHistory.getContent(),"").trim());
						}
						if(!"".equals(talkHistory.getContent())){
							talkHistoryActivity.onCallback(talkHistory, success, 1016);
						}
					}
				} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
}
