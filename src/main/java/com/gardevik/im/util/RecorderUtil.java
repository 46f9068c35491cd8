/*
 * Records voice messages to AMR files and plays them back with an animated icon in a chat list,
 * keeping all recorder, player and view state in static fields, so at most one recorder and one
 * player exist at a time. startRecorder opens the recorder on a worker thread, and stopRecorder
 * waits for that thread, stops and releases the recorder on a second thread it also waits for,
 * then returns the file path. playMusic swaps the row icons, starts the animation and plays the
 * file; stopMusic, which also runs when playback completes, undoes all of that and clears the
 * row's "isplay" flag. initSound must run before the cue sound in playSound can play, and
 * onDestroy resets everything.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.view.R;
import com.gardevik.im.view.TalkActivity;
import com.gardevik.im.view.TalkHistoryActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 录音工具类
 */
public class RecorderUtil {

	/**
	 * Non-null only between a successful start and the end of stopRecorder; getMicVolume and the
	 * start thread both test it against null.
	 */
	private static MediaRecorder mMediaRecorder;
	private static MediaPlayer mMediaPlayer;
	/**
	 * Set only once recording has actually started, so stopRecorder skips stop() when prepare or
	 * start failed.
	 */
	private static boolean isRecorder;
	/**
	 * Kept so stopRecorder can join it and never stop a recorder that is still being set up.
	 */
	private static Thread mStartThread;
	/**
	 * 录音文件存放路径
	 */
	private static String mFilePath;

	/**
	 * 动画
	 */
	private static AnimationDrawable mAnimationDrawable;

	/**
	 * 控件
	 */
	private static ImageView[] mImageView;

	/**
	 * 动画资源
	 */
	private static int mAnim;

	/**
	 * 录音上下文
	 */
	private static Context mContext;

	/**
	 * 存放声音对象
	 */
	private static Map<String, Object> mSoundMap;

	/**
	 * 记录播放位置
	 */
	private static int mPosition;

	/**
	 * 
	 * 描述： 获取播放位置.
	 * 
	 * @return
	 */
	public static int getPosition() {
		// Index of the list row whose voice message is playing; stopMusic uses it to clear that
		// row's "isplay" flag.
		return mPosition;
	}

	/**
	 * 
	 * 描述： 获取麦音音量.
	 * 
	 * @return
	 */
	public static int getMicVolume() {
		// getMaxAmplitude gives the peak amplitude sampled since its previous call, so polling it
		// yields the level over each interval; it returns 0 while nothing is recording.
		return mMediaRecorder != null ? mMediaRecorder.getMaxAmplitude() : 0;
	}

	/**
	 * 
	 * 描述： 生成路径.
	 * 
	 * @return
	 */
	private static String generatePath() {
		// The file name is the formatted current time plus ".amr", placed in a per-user sound
		// folder under external storage, keyed by Constants.currentUserid.
		String timeNow = DateFormat.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)).toString();
		timeNow = timeNow + ".amr";
		StringBuffer mFilePathBuffer = new StringBuffer();
		mFilePathBuffer.append(Environment.getExternalStorageDirectory())
				.append("/GardevikIM/").append(Constants.currentUserid)
				.append("/sound/").append(timeNow);
		File mRecAudioFile = new File(mFilePathBuffer.toString());
		// Missing folders are created here so that MediaRecorder can open the output file.
		if (!mRecAudioFile.getParentFile().exists()) {
			mRecAudioFile.getParentFile().mkdirs();
		}
		return mFilePathBuffer.toString();
	}

	/**
	 * 
	 * 描述：初始化声音.
	 * 
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void initSound(Context context) {
		// The context is kept because playSound needs it later to read the music stream volume.
		mContext = context;
		// The pool holds one stream, and the finish cue is loaded once here, with its id and pool
		// stored under fixed keys in mSoundMap.
		SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		int soundId = soundPool.load(context, R.raw.talk_playfinish, 1);
		if (mSoundMap == null)
			mSoundMap = new HashMap<String, Object>();
		mSoundMap.put("soundId", soundId);
		mSoundMap.put("soundPool", soundPool);
	}

	/**
	 * 
	 * 描述：播放声音提醒.
	 */
	private static void playSound() {
		// If initSound has not run, mSoundMap is null and the lookup throws inside this try, so
		// the exception is only logged and no cue plays.
		try {
			if (mSoundMap.get("soundId") != null
					&& mSoundMap.get("soundPool") != null) {
				SoundPool soundPool = (SoundPool) mSoundMap.get("soundPool");
				int soundID = (Integer) mSoundMap.get("soundId");
				AudioManager audioManager = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);
				// The current music stream volume is passed as both the left and right volume,
				// with priority 1, no loop and normal rate.
				int streamMaxVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				soundPool.play(soundID, streamMaxVolume, streamMaxVolume, 1, 0,
						1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 描述：开始录音.
	 */
	public static void startRecorder() {
		// Any playback is stopped first, so a voice message never plays while recording.
		stopMusic();
		mStartThread = new Thread() {
			public void run() {
				super.run();
				// A recorder that already exists is reused, so a second start while one is active
				// opens no new file.
				if (mMediaRecorder == null) {
					try {
						mFilePath = RecorderUtil.generatePath();
						mMediaRecorder = new MediaRecorder();
						mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mMediaRecorder.setOutputFile(mFilePath);
						mMediaRecorder.prepare();
						mMediaRecorder.start();
						isRecorder = true;
					} catch (IOException e) {
						e.printStackTrace();
						// The half-built recorder is released and nulled so the next startRecorder
						// can try again; isRecorder stays false.
						mMediaRecorder.release();
						mMediaRecorder = null;
					}
				}
			}
		};
		mStartThread.start();
	}

	/**
	 * 
	 * 描述：停止录音.
	 */
	public static String stopRecorder() {
		// Waits for the start thread, so the recorder is fully prepared and started, or has
		// failed, before it is stopped.
		joinThread(mStartThread);
		mStartThread = null;
		Thread stopThread = new Thread() {
			public void run() {
				super.run();
				if (mMediaRecorder != null && isRecorder) {
					isRecorder = false;
					try {
						// stop() throws a RuntimeException when no valid audio was captured, as
						// with a very short press; the recorder is still released below.
						mMediaRecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					mMediaRecorder.release();
					mMediaRecorder = null;
					// The cue sound plays only when a recording was really stopped.
					playSound();
				}
			}
		};
		stopThread.start();
		// Joining here makes the stop synchronous for the caller, so the file is finalized when
		// the path is returned.
		joinThread(stopThread);
		// Returns the path set by the last start attempt, whether or not the stop succeeded.
		return mFilePath;
	}

	private static void joinThread(Thread thread) {
		if (thread == null) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 
	 * 描述：设置layout内边距.
	 * 
	 * @param context
	 * @param layout
	 * @param left
	 * @param top
	 * @param right
	 */
	public static void setPadding(Activity context, LinearLayout layout,
			int left, int top, int right) {
		// Only exact resolutions get tuned offsets; bottom padding is always 0. For example,
		// 480x800 with right 120 gives right padding 170. Other sizes with a height of 960 or less
		// get no padding change.
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Integer width = metrics.widthPixels;
		Integer height = metrics.heightPixels;
		if ((height == 480) && (width == 320)) {
			layout.setPadding(left, top, right, 0);
		} else if ((height == 800) && (width == 480)) {
			if (left != 0) {
				left += 70;
			}
			if (right != 0) {
				right += 50;
			}
			layout.setPadding(left, top, right, 0);
		} else if ((height == 854) && (width == 480)) {
			if (left != 0) {
				left += 70;
			}
			if (right != 0) {
				right += 50;
			}
			layout.setPadding(left, top, right, 0);
		} else if ((height == 960) && (width == 640)) {
			top += 30;
			right += 20;
			layout.setPadding(left, top, right, 0);
		} else if ((height == 960) && (width == 540)) {
			left += 55;
			top += 6;
			right += 45;
			layout.setPadding(left, top, right, 0);
		} else {
			if (height > 960) {
				left += 30;
				right += 20;
				layout.setPadding(left, top, right, 0);
			}
		}
	}

	/**
	 * 
	 * 描述：播放声音.
	 * 
	 * @param filePath
	 */
	public static void playMusic(Activity context, String filePath,
			ImageView[] imageView, int anim, int position) {
		// Expects imageView[0] as the play or pause icon and imageView[1] as the animated view
		// inside a LinearLayout. It does nothing while another message is still playing.
		mContext = context;
		if (mMediaPlayer == null) {
			try {
				mPosition = position;
				mAnim = anim;
				mImageView = imageView;
				mImageView[0].setBackgroundResource(R.drawable.talk_voicesms_pause);
				LinearLayout mLinearLayout = (LinearLayout) mImageView[1].getParent();
				DisplayMetrics metrics = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Own messages are aligned right and other people's left. On a 1080x1920 screen an
				// own message passes right 240, and setPadding's >960 branch makes it 260.
				if (mAnim ==  R.anim.talk_voicesms_my) {
					mLinearLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
					if(metrics.heightPixels>1000){
						setPadding(context,mLinearLayout, 0, 0, 240);
					}else{
						setPadding(context,mLinearLayout, 0, 0, 120);
					}
					
				} else if (mAnim == R.anim.talk_voicesms_other) {
					mLinearLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					setPadding(context,mLinearLayout, 178, 0, 0);
					if(metrics.heightPixels>1000){
					    setPadding(context,mLinearLayout, 300, 0, 0);
					}else{
					    setPadding(context,mLinearLayout, 178, 0, 0);
					}
					
					
				}
				mImageView[1].setVisibility(View.VISIBLE);
				mImageView[1].setBackgroundResource(anim);
				// The background set from the anim resource must be an AnimationDrawable, or this
				// cast throws and the catch below cleans up.
				mAnimationDrawable = (AnimationDrawable) mImageView[1]
						.getBackground();
				mAnimationDrawable.setOneShot(false);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(filePath);
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int streamMaxVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The current music stream volume is passed directly as the player's left and
				// right volume.
				mMediaPlayer.setVolume(streamMaxVolume, streamMaxVolume);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// When playback ends, the same cleanup runs as for a manual stop, so the
						// icons and the list flag are restored.
						stopMusic();
					}
				});
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mAnimationDrawable.start();
			} catch (Exception e) {
				e.printStackTrace();
				// Cleanup runs only if the player was created; a failure before that leaves the
				// pause icon in place.
				if (mMediaPlayer != null) {
					stopMusic();
				}
			}
		}
	}

	/**
	 * 
	 * 描述：获得播放状态.
	 * 
	 * @return
	 */
	public static boolean isPlay() {
		// True only while audio is actually playing, not while a prepared player is paused.
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * 
	 * 描述：停止播放.
	 */
	public static void stopMusic() {
		if (mMediaPlayer != null) {
			try {
				// stop() can throw IllegalStateException when the player never reached a playing
				// state; release still follows.
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			mAnimationDrawable.stop();
			mAnimationDrawable = null;
			// Restores the play icon that matches the message direction recorded in mAnim.
			if (mAnim == R.anim.talk_voicesms_my) {
				mImageView[0].setBackgroundResource(R.drawable.talk_voicesms_myplay);
			} else if (mAnim == R.anim.talk_voicesms_other) {
				mImageView[0].setBackgroundResource(R.drawable.talk_voicesms_otherplay);
			}
			mImageView[1].setVisibility(View.GONE);
			// Only the screen whose class name matches the stored context gets its row at
			// mPosition marked not playing, and its list is redrawn.
			if(ActivityManagerUtil.getObject("TalkActivity")!=null&&mContext.getClass().getSimpleName().equals("TalkActivity")){
				((TalkActivity)ActivityManagerUtil.getObject("TalkActivity")).mBaseAdapter.mDataList.get(mPosition).put("isplay", false);
                ((TalkActivity)ActivityManagerUtil.getObject("TalkActivity")).mBaseAdapter.notifyDataSetInvalidated();
			}else if(ActivityManagerUtil.getObject("TalkHistoryActivity")!=null&&mContext.getClass().getSimpleName().equals("TalkHistoryActivity")){
				((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity")).mBaseAdapter.mDataList.get(mPosition).put("isplay", false);
            	((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity")).mBaseAdapter.notifyDataSetInvalidated();
            }
			playSound();
		}
	}

	/**
	 * 
	 * 描述：销毁对象.
	 */
	public static void onDestroy() {
		// Releases the SoundPool and resets every static field, so initSound must run again before
		// any cue sound plays.
		mMediaRecorder = null;
		mMediaPlayer = null;
		mFilePath = null;
		mAnimationDrawable = null;
		mImageView = null;
		mAnim = 0;
		if (mSoundMap != null) {
			if (mSoundMap.get("soundPool") != null)
				((SoundPool) mSoundMap.get("soundPool")).release();
			mSoundMap.clear();
			mSoundMap = null;
		}
		mContext = null;
		mPosition = 0;
		isRecorder = false;
	}
}
