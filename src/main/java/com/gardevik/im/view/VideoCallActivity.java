/*
 * Runs one voice or video call over the AnyChat SDK. onCreate sets up the SDK, connects to the
 * call server and sends the call request through EmployeeService; the SDK then calls back through
 * connect, login and room entry, and once a peer is in the room the waiting layout gives way to
 * the timer layout and media streams are opened. Two Timer threads (the call clock and countdown,
 * and the video position refresh) and the service callbacks hand UI work to mHandler by message
 * code. onDestroy nulls that handler so later callbacks skip posting, then releases the SDK. Calls
 * end either with a result code for TalkActivity or with a dialog shown on the previous activity,
 * which is looked up by name.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatStateChgEvent;
import com.gardevik.im.view.R;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.VideoCall;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the SDK through SetBaseEvent in InitialSDK, so the connect, login, room and link
 * callbacks below arrive here; the state-change callbacks are left empty. onCallback receives
 * EmployeeService results.
 */
public class VideoCallActivity extends Activity implements AnyChatBaseEvent,
		AnyChatStateChgEvent, View.OnClickListener, ThreadCallback {

	//底层sdk
	public AnyChatCoreSDK mAnyChatCoreSDK;
	//展示视频的界面
	private SurfaceView mOtherSurfaceView;
	//展示自己摄像头的界面
	private SurfaceView mMySurfaceView;
	//容纳双方视频界面的布局
	private AbsoluteLayout mVideocall_absoluteLayout;
	//等待界面
	private LinearLayout mVideocall_waitlayout;
	//计时界面
	private LinearLayout mVideocall_timerlayout;
	//显示视频通话时间
	private TextView mVideocall_timer;
	//翻转本地摄像头
	private ImageView mVideocall_cameraswitch;
	//视频通话连接用户ID
	private int mRoomUserID;
	//布局方式
	private boolean mMyIsFull;
	//创建menu，为了动态点击事件
	private Menu mMenu;
	//设置视频状态
	private String mType;
	//呼叫者接收者ID
	private int mUserID;
	//计时器
	private Timer mTimer;
	//计时
	private int mm;
	/**
	 * Call clock fields are advanced on the Timer thread in startTimer and read by mHandler to
	 * format the display.
	 */
	private int ss;
	private int hh;
	/**
	 * Shared instance taken from the ActivityManagerUtil registry, or created and registered there
	 * by onCreate.
	 */
	private EmployeeService mEmployeeService;
	//剩余时间
	private int countdown;
	//刷新视频显示位置的定时器
	private Timer mVideoTimer;
	//跳转的前一个activity
	private String mPrevActivity;
	//名称
	private String mName;
	//性别
	private int mSex;
	/**
	 * Message codes: 1 and -11 relayout the surfaces, 2 refreshes the clock, 3 marks the call
	 * connected, 99 binds the video streams, 66/77 hide or show video, and the rest end the call
	 * with a dialog or result. Timer tasks run off the UI thread, so they only post codes here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					//设置视频布局
					setLayer(mMyIsFull);
					break;
				case 2:
					//设置显示视频通话时间
					mVideocall_timer.setText((hh<10?("0"+hh):hh)+":"+(mm<10?("0"+mm):mm)+":"+(ss<10?("0"+ss):ss));
					break;
				case 3:
					//显示通话时间,设置和对方建立连接等待布局不显示
					mVideocall_waitlayout.setVisibility(View.GONE);
					mVideocall_timerlayout.setVisibility(View.VISIBLE);
					//连接已建立，声音菜单可用
					if(mMenu != null){
						// Item 0 is the sound toggle. If the menu is not built yet,
						// onCreateOptionsMenu enables it later by checking the timer layout's
						// visibility.
						mMenu.getItem(0).setEnabled(true);
					}
					//开启声音和视频
					openVoiceAndVideo();
					break;
				case 4:
					//网络服务器连接失败
					DialogUtil.showVideoCallDialog(0,(Activity)ActivityManagerUtil.getObject(mPrevActivity),getString(R.string.shortcut_neterror),0,0,0);
					break;
				case 10:
					//设置强制退出
					int flag = Integer.parseInt(Util.getReason((String)msg.obj));
					//显示强制退出标记
					DialogUtil.showForceQuitDialog(VideoCallActivity.this,flag);
					break;
				case 22:
					//等待超时，视频通话结束
					DialogUtil.showVideoCallDialog(0,(Activity)ActivityManagerUtil.getObject(mPrevActivity),getString(R.string.videocall_dialog_msg6),0,0,0);
					break;
				case 33:
					//对方已挂断，显示通话时长
					DialogUtil.showVideoCallDialog(0,(Activity)ActivityManagerUtil.getObject(mPrevActivity),getString(R.string.videocall_dialog_msg7)+"\n"+getString(R.string.videocall_dialog_msg8)+(hh<10?("0"+hh):hh)+":"+(mm<10?("0"+mm):mm)+":"+(ss<10?("0"+ss):ss),0,0,0);
					break;
				case 44:
					//取消电话
					DialogUtil.showVideoCallDialog(0,(Activity)ActivityManagerUtil.getObject(mPrevActivity),getString(R.string.videocall_dialog_msg1),0,0,0);
					break;
				case 55:
					//连接对方请求拒接
					showDialog(getString(R.string.videocall_dialog_msg2));
					break;
				case 66:
					//隐藏视频界面
					mVideocall_absoluteLayout.setVisibility(View.GONE);
					break;
				case 77:
					//显示视频界面
					mVideocall_absoluteLayout.setVisibility(View.VISIBLE);
					break;
				case 88:
					//对方已挂断，返回通话时长
					Intent data = new Intent();
					// The caller receives result code 3 with the call length under "time".
					data.putExtra("time", (hh<10?("0"+hh):hh)+":"+(mm<10?("0"+mm):mm)+":"+(ss<10?("0"+ss):ss));
					setResult(3, data);
					finish();
					break;
				case 99:
					//设置当前视频界面和自己本地摄像头界面
					setSetVideoPos(mRoomUserID,mOtherSurfaceView);
					setSetVideoPos(-1,mMySurfaceView);
					break;
				case -11:
					//设置自己本地摄像头界面
					setMyViewSize(mMyIsFull,mMySurfaceView);
					break;
			}
			super.handleMessage(msg);
		}
	};
	public void onResume(){
		super.onResume();

	}

	public void onPause(){
		super.onPause();

	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK must be created before Connect and InitialLayout, because InitialLayout queries
		// it for the user name. A successful connect continues in OnAnyChatConnectMessage.
		mMyIsFull = false;
		// Counts one-second ticks of startTimer spent without a connection. At 30, the call gives
		// up about 30 seconds after start if no peer joins.
		countdown = 30;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		ActivityManagerUtil.putObject("VideoCallActivity",this);
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if(mEmployeeService == null){
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService",mEmployeeService);
		}
		Constants.currentPage = "VideoCallActivity";
		Intent intent = getIntent();
		mType = intent.getStringExtra("type");
		mUserID = intent.getIntExtra("userid",0);
		mPrevActivity = intent.getStringExtra("prevactivity");
		mName = intent.getStringExtra("name");
		mSex = intent.getIntExtra("sex",0);
		mRoomUserID = 0;
		InitialSDK();
		mAnyChatCoreSDK.Connect(Constants.videocallserver_ip,Constants.videocallserver_port);
		InitialLayout();
		//接听方不显示等待布局
		if(intent.getStringExtra("receive") != null){
			mVideocall_waitlayout.setVisibility(View.GONE);
		}
		// "video" sends flags (1,0), "voice" sends (0,1), and any other type sends (0,0).
		mEmployeeService.sendVideoCallRequest(mUserID,
				"video".equals(mType)?1:0,
						"voice".equals(mType)?1:0,mName,mSex);
		//开始计时
		startTimer();
	}
	
	/**
	* @Title:InitialLayout
	* @Description:布局初始化
	 */
	private void InitialLayout() {
		setContentView(R.layout.videocall);
		setTitle("与"+mAnyChatCoreSDK.GetUserName(mRoomUserID)+"视频通话");
		mVideocall_waitlayout = (LinearLayout)findViewById(R.id.videocall_waitlayout);
		mVideocall_timerlayout = (LinearLayout)findViewById(R.id.videocall_timerlayout);
		mVideocall_absoluteLayout = (AbsoluteLayout)findViewById(R.id.videocall_absoluteLayout);
		mVideocall_timer = (TextView)findViewById(R.id.videocall_timer);
		//实例化连接双方用户时间
		mVideocall_timer.setText("00:00:00");
		mVideocall_cameraswitch = (ImageView)findViewById(R.id.videocall_cameraswitch);
		mVideocall_cameraswitch.setOnClickListener(this);
		//语音通话隐藏视频通话界面
		if(!"video".equals(mType)){
			mVideocall_absoluteLayout.setVisibility(View.GONE);
		}
		mOtherSurfaceView = new SurfaceView(this);
		mOtherSurfaceView.setBackgroundColor(0);
		mOtherSurfaceView.getHolder().setKeepScreenOn(true);
		mOtherSurfaceView.setOnClickListener(this);
		mMySurfaceView = new SurfaceView(this);
		mMySurfaceView.setBackgroundResource(R.drawable.videocall_mysurfaceview_bg0);
		mMySurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mMySurfaceView.setOnClickListener(this);
		// Both surfaces share the absolute layout. Which one draws on top is decided by
		// setZOrderMediaOverlay in setLayer, not by the order they are added.
		mVideocall_absoluteLayout.addView(mOtherSurfaceView);
		mVideocall_absoluteLayout.addView(mMySurfaceView);
		setLayer(false);
	}
	
	/**
	* @Title:openVoiceAndVideo
	* @Description:开始打开视频和音频权限
	 */
	private void openVoiceAndVideo() {
		// The remote camera is requested only for video calls, but remote and local audio are
		// opened for every type. -1 addresses the local user throughout.
		if("video".equals(mType)){
			//接收对方的视频
			mAnyChatCoreSDK.UserCameraControl(mRoomUserID, 1);
		}
		//接收对方的音频
		mAnyChatCoreSDK.UserSpeakControl(mRoomUserID, 1);
		if("video".equals(mType)){
			String[] szCapture=mAnyChatCoreSDK.EnumVideoCapture();
			// With two or more capture devices, the first listed one is chosen. With fewer, the
			// SDK's current choice is kept.
			if (szCapture.length>1) {
				mAnyChatCoreSDK.SelectVideoCapture(szCapture[0]);
			}
			mAnyChatCoreSDK.UserCameraControl(-1, 1);
		}
		mAnyChatCoreSDK.UserSpeakControl(-1, 1);
	}
	
	/**
	* @Title:closeVoiceOrVideo
	* @Description:关闭视频或声音uin区分
	 */
	private void closeVoiceOrVideo(int uin){
		// uin 1 means audio and uin 2 means video. Other values do nothing, and video is touched
		// only when mType is "video".
		switch (uin) {
		case 1:
			//关闭所有的声音
			mAnyChatCoreSDK.UserSpeakControl(mRoomUserID, 0);
			mAnyChatCoreSDK.UserSpeakControl(-1, 0);
			break;
		case 2:
			//关闭所有的视频
			if("video".equals(mType)){
				mAnyChatCoreSDK.UserCameraControl(mRoomUserID, 0);
				mAnyChatCoreSDK.UserCameraControl(-1, 0);
			}
			break;
		}
	}
	
	/**
	* @Title:openVoiceOrVideo
	* @Description:开启声音或者视频uin区分
	 */
	private void openVoiceOrVideo(int uin){
		switch (uin) {
		case 1:
			//开启所有的声音
			mAnyChatCoreSDK.UserSpeakControl(mRoomUserID, 1);
			mAnyChatCoreSDK.UserSpeakControl(-1, 1);
			break;
		case 2:
			//开启所有的视频
			if("video".equals(mType)){
				mAnyChatCoreSDK.UserCameraControl(mRoomUserID, 1);
				String[] szCapture=mAnyChatCoreSDK.EnumVideoCapture();
				if (szCapture.length>1) {
					mAnyChatCoreSDK.SelectVideoCapture(szCapture[0]);
				}
				mAnyChatCoreSDK.UserCameraControl(-1, 1);
			}
			break;
		}
	}
	
	/**
	* @Title:setSetVideoPos
	* @Description:设置视频展示的位置
	 */
	private void setSetVideoPos(int userID,SurfaceView sv){
		// Binding waits until GetCameraState reports 2 and a nonzero width. The surface buffer is
		// then fixed to the stream size and scaled by the view's layout params.
		if(mAnyChatCoreSDK.GetCameraState(userID)==2&&mAnyChatCoreSDK.GetUserVideoWidth(userID)!=0){
            SurfaceHolder holder = sv.getHolder();
            holder.setFormat(PixelFormat.RGB_565);
            holder.setFixedSize(mAnyChatCoreSDK.GetUserVideoWidth(userID), mAnyChatCoreSDK.GetUserVideoHeight(userID));
            mAnyChatCoreSDK.SetVideoPos(userID, holder.getSurface(), 0, 0, 0, 0);
		}
	}
	
	/**
	* @Title:setLayer
	* @Description:设置布局是否全屏
	 */
	private void setLayer(boolean isFull) {
		// The media-overlay surface draws on top. When not full, the own view is small and on top,
		// and the other view fills the screen.
		if(!isFull){
			mMySurfaceView.setZOrderMediaOverlay(true);
			mOtherSurfaceView.setZOrderMediaOverlay(false);
			setViewSize(false,mMySurfaceView);
			setViewSize(true,mOtherSurfaceView);
		}else{
			mMySurfaceView.setZOrderMediaOverlay(false);
			mOtherSurfaceView.setZOrderMediaOverlay(true);
			setViewSize(true,mMySurfaceView);
			setViewSize(false,mOtherSurfaceView);
		}
	}
	
	/**
	* @Title:setViewSize
	* @Description:设置双方视频布局方式
	 */
	private void setViewSize(boolean isfa,SurfaceView surfaceview) {
		// Full means the whole screen. Small means a third of the width and height, placed 20 px
		// from the right edge with its top at 1.5 × h/3. For a 720×1280 screen, the small box is
		// 240×426 at x=460, y=639.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		if(isfa){
			surfaceview.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,0,0));
		}else{
			surfaceview.setLayoutParams(new AbsoluteLayout.LayoutParams(w/3,h/3,w-20-(w/3), (int)((h/3)*1.5)));
		}
	}
	
	/**
	* @Title:setMyViewSize
	* @Description:设置自身摄像头布局方式
	 */
	private void setMyViewSize(boolean isfa,SurfaceView surfaceview) {
		// true restores the small box from setViewSize; false shrinks it to a quarter of its width
		// and a sixth of its height. On 720×1280, false gives 60×71 at x=640, y=639+(426/6*5)=994,
		// using integer division.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		if(isfa){
			surfaceview.setBackgroundResource(R.drawable.videocall_mysurfaceview_bg0);
			surfaceview.setLayoutParams(new AbsoluteLayout.LayoutParams(w/3,h/3,w-20-(w/3), (int)((h/3)*1.5)));
		}else{
			surfaceview.setBackgroundResource(R.drawable.videocall_mysurfaceview_bg1);
			surfaceview.setLayoutParams(new AbsoluteLayout.LayoutParams((w/3)/4,((h/3))/6,w-20-((w/3)/4), (int)((h/3)*1.5+(h/3/6*5))));
		}
	}
	
	public void onClick(View v) {
		// Both surfaces toggle the single mMyIsFull flag. Tapping one view therefore changes what
		// the next tap on the other view does.
		if(mMySurfaceView == v && !mMyIsFull){
			mMyIsFull = true;
			mHandler.sendEmptyMessage(-11);
		}else if(mMySurfaceView == v && mMyIsFull){
			mMyIsFull = false;
			mHandler.sendEmptyMessage(-11);
		}else if(mOtherSurfaceView == v && !mMyIsFull){
			mMyIsFull = true;
			mHandler.sendEmptyMessage(1);
		}else if(mOtherSurfaceView == v && mMyIsFull){
			mMyIsFull = false;
			mHandler.sendEmptyMessage(1);
		}else if(mVideocall_cameraswitch == v){
			// Switching flips between the first two capture devices. With one device, or with a
			// current device that is neither of them, nothing changes.
			String[] szCapture=mAnyChatCoreSDK.EnumVideoCapture();
			String curCapture = mAnyChatCoreSDK.GetCurVideoCapture();
			if (szCapture.length>1 && szCapture[0].equals(curCapture)) {
				mAnyChatCoreSDK.SelectVideoCapture(szCapture[1]);
			}else if(szCapture.length>1 && szCapture[1].equals(curCapture)){
				mAnyChatCoreSDK.SelectVideoCapture(szCapture[0]);
			}
		}
	}
	
	/**
	* @Title:isTalkActivity
	* @Description:是否是从聊天界面TalkActivity跳转的
	 */
	private boolean isTalkActivity() {
		// Decides how the call ends: with a result code for TalkActivity, or with a dialog on the
		// previous activity for any other caller.
		return "TalkActivity".equals(mPrevActivity);
	}

	/**
	* @Title:startTimer
	* @Description:开始计时
	 */
	private void startTimer(){
		//如果计时器已启动，再次调用的时候要终止旧的计时任务
		if(mTimer!=null){
			// Cancelling the old Timer keeps two ticking tasks from advancing the clock twice per
			// second.
			mTimer.cancel();
		}
		mTimer = new Timer();
		//启动定时任务
		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Fields are read once, since onDestroy may clear them on another thread.
				Handler handler = mHandler;
				LinearLayout timerlayout = mVideocall_timerlayout;
				if(handler == null || timerlayout == null){
					return;
				}
				//在倒计时大于0的时候并且连接建立成功
				if(countdown>0 && timerlayout.getVisibility() == View.VISIBLE){
					ss++;
					// A tick with ss=59 gives 60, which rolls to 0 and increments mm. If mm also
					// reaches 60, hh is incremented on the same tick.
					if(ss == 60){
						ss = 0;
						mm++;
					}
					if(mm == 60){
						mm = 0;
						hh++;
					}
					handler.sendEmptyMessage(2);
				}else if(countdown > 0 && timerlayout.getVisibility() != View.VISIBLE){
					// Without a peer, countdown goes from 30 to 0 over 30 ticks, and the following
					// tick ends the call.
					countdown--;
				}else {
					//返回状态码类型，表示操作取消
					if(isTalkActivity()){
					//提示取消视频通话
						setResult(2);
					}else{
						handler.sendEmptyMessage(22);
					}
					finish();
				}
			}
		}, 1000, 1000);
	}
	
	/**
	 * Item 0 is the sound toggle and item 1 is hang-up. Item 0 is enabled only once the call is
	 * connected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		//GroupId = 0, ItemId = 0, order = 0
		menu.add(0, 0, 0, R.string.videocall_closesound).setIcon(R.drawable.videocall_closesound);
		menu.add(0, 1, 1, R.string.videocall_closecall).setIcon(R.drawable.videocall_closecall);
		//如果剩余时间大于0，并且从连接开始正常通话过，音频和视频设置可用
		if(countdown>0 && mVideocall_timerlayout.getVisibility() == View.VISIBLE){
			mMenu.getItem(0).setEnabled(true);
		}else if(countdown > 0 && mVideocall_timerlayout.getVisibility() != View.VISIBLE){
			mMenu.getItem(0).setEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * 给每个点击按钮添加事件
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case 0:
				//开启/关闭声音
				if(mMenu.getItem(0).getTitle().equals(getString(R.string.videocall_closesound))){
					closeVoiceOrVideo(1);
					mMenu.removeItem(0);
					mMenu.add(0, 0, 0, R.string.videocall_opensound).setIcon(R.drawable.videocall_opensound);
				}else if(mMenu.getItem(0).getTitle().equals(getString(R.string.videocall_opensound))){
					openVoiceOrVideo(1);
					mMenu.removeItem(0);
					mMenu.add(0, 0, 0, R.string.videocall_closesound).setIcon(R.drawable.videocall_closesound);
				}
				break;
			case 1:
				//取消视频通话
				showDialogs(R.layout.logout_confirm,getString(R.string.videocall_dialog_msg9),1);
				break;
			case 2:
				//开启或者关闭视频通话
				if(mMenu.getItem(2).getTitle().equals(getString(R.string.videocall_intovoice))){
					//向对方发起切换为语音请求
					mEmployeeService.sendVideoCallRequest(mUserID,0,1,mName,mSex);
					closeVoiceOrVideo(2);
					mVideocall_absoluteLayout.setVisibility(View.GONE);
					mMenu.removeItem(2);
					mMenu.add(0, 2, 2, R.string.videocall_leavevoice).setIcon(R.drawable.videocall_intovideo);
				}else if(mMenu.getItem(2).getTitle().equals(getString(R.string.videocall_leavevoice))){
					//向对方发起切换为视频请求
					mEmployeeService.sendVideoCallRequest(mUserID,1,0,mName,mSex);
					openVoiceOrVideo(2);
					mVideocall_absoluteLayout.setVisibility(View.VISIBLE);
					mMenu.removeItem(2);
					mMenu.add(0, 2, 2, R.string.videocall_intovoice).setIcon(R.drawable.videocall_intovoice);
				}else if(mMenu.getItem(2).getTitle().equals(getString(R.string.videocall_intovideo))){
					//向对方发起切换为视频请求
					mEmployeeService.sendVideoCallRequest(mUserID,1,0,mName,mSex);
					openVoiceOrVideo(2);
					mVideocall_absoluteLayout.setVisibility(View.VISIBLE);
					mMenu.removeItem(2);
					mMenu.add(0, 2, 2, R.string.videocall_leavevideo).setIcon(R.drawable.videocall_intovoice);
				}else if(mMenu.getItem(2).getTitle().equals(getString(R.string.videocall_leavevideo))){
					//向对方发起切换为语音请求
					mEmployeeService.sendVideoCallRequest(mUserID,0,1,mName,mSex);
					openVoiceOrVideo(2);
					mVideocall_absoluteLayout.setVisibility(View.GONE);
					mMenu.removeItem(2);
					mMenu.add(0, 2, 2, R.string.videocall_intovideo).setIcon(R.drawable.videocall_intovideo);
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	/**
	* @Title:InitialSDK
	* @Description:加载sdk基础库
	 */
	private void InitialSDK() {
		// The SDK is created only once per activity. SetBaseEvent must precede Connect so the
		// connect callback reaches this class.
		if(mAnyChatCoreSDK==null){
			mAnyChatCoreSDK = new AnyChatCoreSDK();
			mAnyChatCoreSDK.SetBaseEvent(this);
			mAnyChatCoreSDK.SetSDKOptionInt(17, 1);
			mAnyChatCoreSDK.InitSDK(Build.VERSION.SDK_INT,0);
		}
	}

	public void OnAnyChatConnectMessage(boolean isSuccess) {
		// A failed connect is not acted on here.
		if(isSuccess){
			Login();
		}
	}

	/**
	* @Title:Login
	* @Description:登录服务服务器
	 */
	private void Login() {
		mAnyChatCoreSDK.Login("android","");
	}

	public void OnAnyChatLoginMessage(int userid, int errorcode) {
		// Video options are applied before entering room 1. A login error posts code 4 and
		// finishes.
		if (errorcode == 0){
			ApplyVideoConfig();
			mAnyChatCoreSDK.EnterRoom(1, "");
		}else{
			mHandler.sendEmptyMessage(4);
			finish();
		}
	}

	/**
	* @Title:ApplyVideoConfig
	* @Description:应用视频参数配置
	 */
	private void ApplyVideoConfig() {
		mAnyChatCoreSDK.SetSDKOptionInt(30, 0);
		mAnyChatCoreSDK.SetSDKOptionInt(31, 3);
		mAnyChatCoreSDK.SetSDKOptionInt(33, 0);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//屏幕宽高
		mAnyChatCoreSDK.SetSDKOptionInt(38, dm.widthPixels);
		mAnyChatCoreSDK.SetSDKOptionInt(39, dm.heightPixels);
		mAnyChatCoreSDK.SetSDKOptionInt(34, 1);
		mAnyChatCoreSDK.SetSDKOptionInt(35, 0);
		mAnyChatCoreSDK.SetSDKOptionInt(40, 1);
		mAnyChatCoreSDK.SetSDKOptionInt(92, 1);
		mAnyChatCoreSDK.SetSDKOptionInt(3, 0);
		mAnyChatCoreSDK.SetSDKOptionInt(18, 0);
	}
	
	/**
	* @Title:startVideoTimer
	* @Description:定时刷新视频显示位置
	 */
	private void startVideoTimer() {
		// Restarting cancels the previous refresh timer, since both room callbacks may call this
		// method. The first tick comes after 1 s, then one every 100 ms.
		if(mVideoTimer != null){
			mVideoTimer.cancel();
		}
		mVideoTimer = new Timer();
		mVideoTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Handler handler = mHandler;
				if(handler != null){
					handler.sendEmptyMessage(99);
				}
			}
		}, 1000,100);
	}

	public void OnAnyChatEnterRoomMessage(int roomid, int errorcode) {
		if (errorcode == 0){
			//得到房间中其他人（与自己建立连接的人，只有一个）
			int[] userID = mAnyChatCoreSDK.GetOnlineUser();
			if(userID.length > 0){
				mRoomUserID = userID[0];
				//显示通话时间,设置和对方建立连接等待布局不显示
				mHandler.sendEmptyMessage(3);
				startVideoTimer();
			}
		}else{
			mHandler.sendEmptyMessage(4);
			finish();
		}
	}

	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomid) {
	}

	public void OnAnyChatUserAtRoomMessage(int dwUserid, boolean bEnter) {
		// An arrival follows the same path as OnAnyChatEnterRoomMessage; mRoomUserID is set before
		// code 3 because openVoiceAndVideo uses it.
		if(bEnter){
			int[] userID = mAnyChatCoreSDK.GetOnlineUser();
			if(userID.length > 0){
				mRoomUserID = userID[0];
				mHandler.sendEmptyMessage(3);
				startVideoTimer();
			}
			return;
		}else{
			//对方退出聊天，本人的聊天也终止
			if(isTalkActivity()){
				mHandler.sendEmptyMessage(88);
			}else{
				mHandler.sendEmptyMessage(33);
				finish();
			}
		}
	}

	/**
	 * Any link close is reported as a network error and ends the call.
	 */
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		mHandler.sendEmptyMessage(4);
		finish();
	}

	@Override
	public void OnAnyChatMicStateChgMessage(int userId, boolean isOpenMic) {

	}

	@Override
	public void OnAnyChatCameraStateChgMessage(int userId, int state) {

	}

	@Override
	public void OnAnyChatChatModeChgMessage(int userId, boolean chatMode) {
		
	}

	@Override
	public void OnAnyChatActiveStateChgMessage(int userId, int state) {
		
	}

	@Override
	public void OnAnyChatP2PConnectStateMessage(int userId, int state) {
		
	}
	
	public void onCallback(Object message, boolean result, int msgType) {
		// A null handler means onDestroy has run, so late callbacks are dropped.
		if(mHandler != null){
			MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			Message msg = new Message();
			switch (msgType) {
				case 1023:
					//强制退出
					mainTabActivity.mNetRequest = false;
					mEmployeeService.logout();
					mEmployeeService.clientClose();
					mEmployeeService.deleteAutoLogin(this);
					ActivityManagerUtil.remove("MainTabActivity");
					msg.what = 10;
					msg.obj = message;
					mHandler.sendMessage(msg);
					break;
				case 1024:
					//视频请求回调
					//1.请求--拒接
					//2.或者---切换了
					if(message == null && result){
						//请求--拒接
						mHandler.sendEmptyMessage(55);
					//3.请求接收
					}else if(message != null && !result){
						//解析请求类型
						VideoCall videocall = (VideoCall)message;
						// A video flag of 1 takes priority; the sound flag is checked only when
						// video is not 1.
						if(videocall .getIsVedio() == 1){
							//开启所有权限
							openVoiceOrVideo(2);
							//显示视频界面
							mHandler.sendEmptyMessage(77);
						}else if(videocall.getIsSound() == 1){
							//关闭本地摄像头
							closeVoiceOrVideo(2);
							//隐藏视频界面
							mHandler.sendEmptyMessage(66);
						}
					}
					break;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the same hang-up confirmation as menu item 1, and other keys are left
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialogs(R.layout.logout_confirm,getString(R.string.videocall_dialog_msg9),1);
			return true;
		}
		return false;
	}
	
	/**
	 * 显示对方拒绝请求的提示窗口
	 * 
	 * @param message
	 *            提示信息内容
	 */
	private void showDialog(String message) {
		// 加载并显示提示对话框
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.login_dialog, null), "");
		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);
		login_dialogmessage.setText(message);
		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);
		// Dismissing the rejection notice also closes the call screen.
		login_dialogbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
	}
	
	
	/**
	 * 显示挂断确认对话框
	 * 
	 * @param layoutID
	 */
	private void showDialogs(int layoutID,String msg,final int n) {
		// 加载确认框
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(layoutID, null), "");
		// Only the logout_confirm layout is wired up; any other layout shows without handlers.
		switch (layoutID) {
			case R.layout.logout_confirm:
				TextView loginconfirm_msg = (TextView) dialog
						.findViewById(R.id.loginconfirm_msg);
				loginconfirm_msg.setText(msg);
				Button loginconfirm_ok = (Button) dialog
						.findViewById(R.id.loginconfirm_ok);
				loginconfirm_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						// For TalkActivity, a hang-up is sent to the peer and n becomes the result
						// code (1 from both callers). Other callers get a code 44 dialog, and the
						// activity finishes either way.
						if(isTalkActivity()){
							//发送一条挂断视频通话结束消息	
							mEmployeeService.sendHangupRequest(mUserID);
							setResult(n);
						}else{
							mHandler.sendEmptyMessage(44);
						}
						finish();
					}
				});
				Button loginconfirm_cancel = (Button) dialog
						.findViewById(R.id.loginconfirm_cancel);
				loginconfirm_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				break;
		}
	}
	
	protected void onDestroy() {
		ActivityManagerUtil.remove("VideoCallActivity");
		// Dropping the handler first makes later callbacks skip posting UI work; messages already
		// queued (the video timer's 99) are removed, since they would use the released SDK.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mRoomUserID = 0;
		mUserID = 0;
		if(mOtherSurfaceView !=null){
			mOtherSurfaceView.destroyDrawingCache();
			mOtherSurfaceView = null;
		}
		if(mMySurfaceView !=null){
			mMySurfaceView.destroyDrawingCache();
			mMySurfaceView = null;
		}
		mVideocall_absoluteLayout  = null;
		mVideocall_waitlayout = null;
		mVideocall_timerlayout = null;
		mVideocall_timer = null;
		mVideocall_cameraswitch = null;
		mMyIsFull = false;
		mMenu = null;
		mType = null;
		hh = 0;
		mm = 0;//计时
		ss = 0;
		mEmployeeService = null;
		countdown = 0;
		// Restores the page marker that onCreate replaced with "VideoCallActivity".
		Constants.currentPage = mPrevActivity;
		mPrevActivity = null;
		mName = null;
		mSex = 0;
		// A tick already running may still read fields after this point, which is why both timer
		// tasks copy mHandler before use.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(mVideoTimer != null){
			mVideoTimer.cancel();
			mVideoTimer = null;
		}
		if(mAnyChatCoreSDK !=null){
			// Streams are closed before leaving the room, then the SDK logs out and releases in
			// that order.
			mAnyChatCoreSDK.UserCameraControl(mRoomUserID, 0);
			mAnyChatCoreSDK.UserSpeakControl(mRoomUserID, 0);
			mAnyChatCoreSDK.UserCameraControl(-1, 0);
			mAnyChatCoreSDK.UserSpeakControl(-1, 0);
			mAnyChatCoreSDK.LeaveRoom(2);
			mAnyChatCoreSDK.Logout();
			mAnyChatCoreSDK.Release();
			mAnyChatCoreSDK = null;
		}
		super.onDestroy();
	}
}
