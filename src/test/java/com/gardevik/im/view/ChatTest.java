/*
 * Drives the conversation list and the one-to-one chat screen end to end against the IM server
 * `im` and the HTTP file server `http` that come from AppTest. Each test logs in and has the
 * server push messages or presence changes. Polling helpers built on waitUntil then wait until the
 * adapter data (`mMainBaseAdapter.mDataList` or a TalkActivity's `mBaseAdapter.mDataList`)
 * reflects them, and the test asserts on rows laid out on screen. Robolectric only records started
 * services and activities, so runService and next take the matching Intent off the recorded queues
 * and build the component themselves. The field `started` is shared: runService writes it and the
 * logout test reads its extras. Every helper finds the conversation screen through
 * ActivityManagerUtil, so a test must log in before using them.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.MessageService;
import com.gardevik.im.service.PushService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.UploadService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.RecorderUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ImServer;
import standin.IntegrationServer;
import standin.MediaStoreProvider;

/** 会话列表与单聊：文字、表情、语音、图片、文件、重发、离线消息、聊天记录、注销 */
public class ChatTest extends AppTest {
	/** runService最近运行的服务 */
	private Intent started;

	/**
	 * Looked up by name on every call rather than cached, so the helpers keep working after exit()
	 * and a later login create a new conversation screen.
	 */
	private ConversationActivity conversations() {
		return (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
	}

	/**
	 * Linear scan of the adapter data comparing `employee_id` with equals. Special rows such as
	 * "-1" and "-2" match the same way as people. It returns null when no row matches, and convIs
	 * treats that as "not arrived yet".
	 */
	private Map<String, Object> conv(String id) {
		for (Map<String, Object> map : conversations().mMainBaseAdapter.mDataList) {
			if (id.equals(map.get("employee_id"))) {
				return map;
			}
		}
		return null;
	}

	private View conversationRow(String id) {
		// A data index plus one gives the ListView position, so the list is assumed to hold
		// exactly one view before the data rows.
		return row(list(conversations()), conversations().mMainBaseAdapter.mDataList.indexOf(conv(id)) + 1);
	}

	private static ListView list(Activity a) {
		// The same row helper serves the chat screen and the conversation list because the list id
		// is chosen by activity type.
		return (ListView) a.findViewById(a instanceof TalkActivity ? R.id.talk_listView : R.id.conversation_listView);
	}

	private static View row(ListView list, int position) {
		// A measure and layout pass at 480x8000 px is forced because the list has no child views
		// to return until it is laid out. Child views are indexed from the first visible position,
		// hence the subtraction. A row beyond the laid-out height yields null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void tapConversation(String id) {
		// The same computed position is passed as both the position and the id of the item click.
		int p = conversations().mMainBaseAdapter.mDataList.indexOf(conv(id)) + 1;
		list(conversations()).performItemClick(row(list(conversations()), p), p, p);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void pause(long ms) throws Exception {
		// Waits `ms` of wall-clock time by polling waitUntil until the deadline passes, rather
		// than sleeping the thread.
		final long end = System.currentTimeMillis() + ms;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** 等会话出现（key项为value） */
	private void convIs(final String id, final String key, final String value) throws Exception {
		// With `key` null only the row's presence is needed, which is how open() uses it.
		// Otherwise the stored value is compared through String.valueOf, so an Integer 2 matches
		// "2" and a missing key matches "null".
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return conv(id) != null && (key == null || value.equals(String.valueOf(conv(id).get(key))));
			}
		});
	}

	private void received(final String code, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly `n` messages at the server for that user code, so a count that
				// overshoots `n` never satisfies it.
				return im.received(code).size() == n;
			}
		});
	}

	private void rows(final List<?> rows, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The list is re-read on every poll, so the caller must pass the very list object
				// that the screen keeps updating.
				return rows.size() == n;
			}
		});
	}

	private void state(final Map<String, Object> row, final String key, final String value) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Re-reads the same map on every poll. The caller keeps a reference to one row map
				// and watches one key change in place.
				return value.equals(String.valueOf(row.get(key)));
			}
		});
	}

	/** 运行应用请求启动的服务（Robolectric只记录startService） */
	private <T extends Service> T runService(final Class<T> cls) throws Exception {
		// Drains the recorded started-service queue, throwing away intents for other services,
		// until one for `cls` appears. Intents thrown away here are gone for later calls.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				started = Shadows.shadowOf(app).getNextStartedService();
				while (started != null && !cls.getName().equals(started.getComponent().getClassName())) {
					started = Shadows.shadowOf(app).getNextStartedService();
				}
				return started != null;
			}
		});
		// Builds the service from the captured intent and runs onCreate and then onStartCommand
		// with flags 0 and startId 1. It returns the live instance, and the intent stays in
		// `started` for the caller to inspect.
		return Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
	}

	private <T extends Activity> ActivityController<T> next(Class<T> cls) {
		// Same drain as runService but over started activities and without waiting. It fails with
		// the class's simple name when no matching launch was recorded.
		Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
		while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
			intent = Shadows.shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(cls.getSimpleName(), intent);
		return show(cls, intent);
	}

	private ActivityController<TalkActivity> open(String id) throws Exception {
		// First waits for the conversation row, then taps it and takes the TalkActivity launch. It
		// also waits until at least one message is loaded and `mEmployee` is set, so callers can
		// rely on row 0 holding the existing history.
		convIs(id, null, null);
		tapConversation(id);
		final ActivityController<TalkActivity> ta = next(TalkActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ta.get().mBaseAdapter.mDataList.size() > 0 && ta.get().mEmployee != null;
			}
		});
		return ta;
	}

	private ActivityController<TalkActivity> chatWithLina() throws Exception {
		// The media tests copy files into external storage, so it is marked mounted before login.
		// The greeting guarantees conversation "2" exists for open(). The chat therefore starts
		// with one row, which is why later waits count 2 and then 3 rows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn("zhangwei", "123456");
		im.sendText("lina", "zhangwei", "你好");
		return open("2");
	}

	/** 聊天界面去别的界面后带着结果回来 */
	private static void result(ActivityController<TalkActivity> ta, Intent request, int code, Intent data) {
		// Pauses and stops the chat as if another screen had covered it, restarts it, delivers the
		// result and then resumes. This mirrors the lifecycle order around onActivityResult.
		ta.pause().stop().restart();
		Shadows.shadowOf(ta.get()).receiveResult(request, code, data);
		ta.resume();
	}

	private void record(TalkActivity ta, long ms) throws Exception {
		// The push-to-talk icon swaps the bottom bar to the recorder button. The button is held
		// down for `ms` of real time between the DOWN and UP touches, and that span becomes the
		// voice length.
		ta.findViewById(R.id.talk_bottom_pttImageView).performClick();
		View button = ta.findViewById(R.id.talk_bottom_recorder);
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		pause(ms);
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** 按返回键退出应用 */
	private void exit() throws Exception {
		// The back key on the conversation list shows an exit confirmation. A different latest
		// dialog after confirming means the extra push question appeared. The method waits for the
		// server to report Offline so a following login starts from a disconnected session.
		settle();
		conversations().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.loginconfirm_ok).performClick();
		if (ShadowDialog.getLatestDialog() != exit) {
			// 第一次退出时问是否保留推送
			ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		}
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Offline".equals(im.presence("zhangwei"));
			}
		});
	}

	@Test
	public void conversationListShowsEveryKindOfRowAndEditsThem() throws Exception {
		// Sends two direct texts, two group texts, a broadcast and an app message.
		logIn("zhangwei", "123456");
		im.sendText("lina", "zhangwei", "你好");
		im.sendText("lina", "zhangwei", "在吗");
		im.sendGroupText("lina", 102, "开会了");
		im.sendGroupText("lina", 201, "周报交了吗");
		im.broadcast("zhouqiang", "接收者：张伟\n通知\n明天放假", "zhangwei");
		im.sendAppMessage("zhangwei", "OA", "待办", "请审批", "http://127.0.0.1/oa", false);
		// Each conversation is awaited by its key. Groups appear as "102" and "201", the broadcast
		// as "-1" and the app message as "-2". Conversation "2" counts both direct texts, hence
		// unread 2.
		convIs("102", "newnum", "1");
		convIs("201", "newnum", "1");
		convIs("-1", "newnum", "1");
		convIs("-2", "newnum", "1");
		convIs("2", "newnum", "2");
		// 李娜（在线）用安卓手机登录。新消息之后列表会按库里的数据重画一次，重画前到达的状态随之丢失，
		// 要到下一次状态变化才显示：状态没显示出来就再变一次
		waitUntil(new Callable<Boolean>() {
			// `sent` starts at 0, so the first poll sends presence immediately, and it is sent
			// again every 1500 ms until the mobile icon appears. The drawable id is compared as a
			// string because the map may hold it as an Integer.
			long sent;

			public Boolean call() {
				if (String.valueOf(R.drawable.staff_mobile_android).equals(String.valueOf(conv("2").get("mobile")))) {
					return true;
				}
				if (System.currentTimeMillis() - sent > 1500) {
					im.setPresence("lina", "Online", 2);
					im.setPresence("lina", "Online", 3);
					sent = System.currentTimeMillis();
				}
				return false;
			}
		});
		View lina = conversationRow("2");
		// Title, last message and unread count are joined with spaces so one assertion checks all
		// three.
		assertEquals("李娜 在吗 2", text(lina, R.id.conversation_list_textView_title) + " "
				+ text(lina, R.id.conversation_list_textView_content) + " " + text(lina, R.id.conversation_list_newnum));
		assertEquals(View.VISIBLE, ((View) lina.findViewById(R.id.conversation_list_newnum).getParent()).getVisibility());
		assertEquals(View.VISIBLE, lina.findViewById(R.id.conversation_list_mobile).getVisibility());
		assertEquals("李娜：开会了", text(conversationRow("102"), R.id.conversation_list_textView_content));
		assertEquals("周报讨论(3)", text(conversationRow("201"), R.id.conversation_list_textView_title));

		// Kept before editing so that clearing can be checked on the same list object the adapter
		// holds.
		List<Map<String, Object>> data = conversations().mMainBaseAdapter.mDataList;
		tapConversation("-1");
		assertEquals(BroadCastActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent()
				.getClassName());
		tapConversation("102");
		// Group conversations open their screen with `grouptype` -3, the same value the contacts
		// tab uses for its groups entry.
		assertEquals(-3, Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("grouptype", 0));

		// 编辑：删一个会话，再清空
		MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		// The left title button enters edit mode, and the pause lets the rows redraw with delete
		// icons before one is tapped.
		main.findViewById(R.id.left_button).performClick();
		pause(100);
		// Tapping the delete icon only reveals the row's delete button, and a second tap on that
		// button removes the row.
		conversationRow("2").findViewById(R.id.conversation_list_deleteimg).performClick();
		View delete = conversationRow("2").findViewById(R.id.conversation_list_deletebutton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertNull(conv("2"));
		main.findViewById(R.id.right_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		assertEquals(0, data.size());
		// Clearing must empty the stored conversations too, checked through a first page of up to
		// 30 entries.
		assertEquals(0, new TalkService(app).getConversationScrollData(0, 30).size());
	}

	@Test
	public void textAndFacesGoOutAndTheReplyArrives() throws Exception {
		// The tab badge starts invisible, turns visible on an incoming message and hides again
		// once the chat is opened.
		final View badge = logIn("wuhao", "123456").findViewById(R.id.newImageView);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		im.sendText("lina", "wuhao", "你好");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		final TalkActivity ta = open("2").get();
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// 表情面板里点第4个表情，再输入文字发送
		ta.findViewById(R.id.talk_bottom_cameraImageView).performClick();
		// The camera icon opens the extra panel, and the smiles entry shows a face grid that is
		// given 400 ms to be inflated. Grid position 3, the fourth face, goes out as the code
		// "[face:3]" ahead of the typed text.
		ta.findViewById(R.id.talk_smiles).performClick();
		pause(400);
		GridView faces = (GridView) ((ViewGroup) ta.findViewById(R.id.scrollViewGroup)).getChildAt(0);
		faces.performItemClick(null, 3, 3);
		((EditText) ta.findViewById(R.id.talk_bottom_editText)).append("收到");
		ta.findViewById(R.id.talk_bottom_send).performClick();
		received("lina", 1);
		assertEquals("[face:3]收到", im.received("lina").get(0).body);

		// 回复出现在聊天里；别人的消息发通知（用户打开了通知提醒）
		app.getSharedPreferences("im", Context.MODE_PRIVATE).edit().putBoolean("remind_notification_9", true).commit();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		im.sendText("wangfang", "wuhao", "在吗");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
				// Exactly one notification is required, with ticker "sender: text", so the reply
				// inside the open chat must not add a second.
				return all.size() == 1 && "王芳: 在吗".equals(all.get(0).tickerText.toString());
			}
		});
		im.sendText("lina", "wuhao", "好的[face:1]");
		// The three rows are the opening greeting, the message sent here and the reply. The other
		// contact's message goes to its own conversation.
		rows(ta.mBaseAdapter.mDataList, 3);
		CharSequence mine = ((TextView) row(list(ta), 1).findViewById(R.id.talk_list_textView_content)).getText();
		assertEquals("[face:3]收到", mine.toString());
		// The face code stays in the text, and the displayed content carries one ImageSpan for it.
		assertEquals(1, ((Spanned) mine).getSpans(0, mine.length(), ImageSpan.class).length);
		assertEquals(View.GONE, ((View) row(list(ta), 2).findViewById(R.id.talk_list_failureimageview).getParent())
				.getVisibility());
		// After leaving the chat, the other contact's conversation has one unread message and this
		// one shows the reply with its raw face code.
		ta.findViewById(R.id.left_button).performClick();
		convIs("3", "newnum", "1");
		convIs("2", "content", "好的[face:1]");
	}

	@Test
	public void voiceIsRecordedSentAndAReceivedOnePlays() throws Exception {
		TalkActivity ta = chatWithLina().get();
		// 播放器（宿主设备）按AMR帧数给出时长
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The player's path is read from DataSource's `dataSource` field by reflection.
				String path = ReflectionHelpers.getField(source, "dataSource");
				return new ShadowMediaPlayer.MediaInfo((int) (new File(path).length() - 6) * 20, 0);
			}
		});
		// Recording 2.5 s adds a second row whose `filepath` names the file the upload must send.
		record(ta, 2500);
		rows(ta.mBaseAdapter.mDataList, 2);
		String path = ta.mBaseAdapter.mDataList.get(1).get("filepath").toString();
		runService(UploadService.class);
		received("lina", 1);
		ImServer.Msg m = im.received("lina").get(0);
		assertEquals(2, m.kind);
		// The sent voice message has kind 2, and its body wraps the recorded file's name in
		// [eksound] tags.
		assertEquals("[eksound]" + new File(path).getName() + "[/eksound]", m.body);

		// 收到的语音自动下载，点一下播放
		IntegrationServer.Offer o = http.storeFile("留言.amr");
		// The file is stored on the HTTP server first, and the message then carries its file id,
		// view guid, name and size.
		im.sendFileMessage("lina", "zhangwei", 2, o.fileId, o.viewGuid, o.name, o.size, 3, null);
		rows(ta.mBaseAdapter.mDataList, 3);
		runService(DownloadService.class);
		final Map<String, Object> voice = ta.mBaseAdapter.mDataList.get(2);
		// Waiting for 0 and then 8 makes sure the download both started and finished before the
		// file length is checked.
		state(voice, "bar", "0");
		state(voice, "bar", "8");
		assertEquals(156, new File(voice.get("filepath").toString()).length());
		View r = row(list(ta), 2);
		assertEquals("  00:03　　 ", text(r, R.id.talk_list_textView_content));
		// A new-voice marker stays until the clip has been played.
		assertEquals(View.VISIBLE, r.findViewById(R.id.talk_list_newvoice).getVisibility());
		// Uptime is taken before the tap so the test can check that playback lasted at least the
		// 3000 ms the provider reports.
		long start = SystemClock.uptimeMillis();
		r.findViewById(R.id.talk_list_imageview).performClick();
		assertTrue(RecorderUtil.isPlay());
		assertEquals(View.VISIBLE, r.findViewById(R.id.talk_list_voiceanim).getVisibility());
		// 放完后动画停止，未听标记消失
		state(voice, "isplay", "false");
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		assertEquals(View.GONE, row(list(ta), 2).findViewById(R.id.talk_list_voiceanim).getVisibility());
		assertEquals(View.GONE, row(list(ta), 2).findViewById(R.id.talk_list_newvoice).getVisibility());
	}

	@Test
	public void pictureIsTakenSentAndAReceivedOneDownloadsAndShows() throws Exception {
		// Registers the media provider under authority "media" so the camera's output Uri can be
		// resolved to a file path.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ActivityController<TalkActivity> taC = chatWithLina();
		TalkActivity ta = taC.get();
		ta.findViewById(R.id.talk_bottom_cameraImageView).performClick();
		ta.findViewById(R.id.talk_camera).performClick();
		// 相机（宿主的应用）把照片写到给它的地址
		Intent camera = Shadows.shadowOf(ta).getNextStartedActivityForResult().intent;
		// The DATA column of the output Uri gives the file the camera is expected to write, and
		// the PNG is copied there to act as the camera app.
		Cursor c = app.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		c.moveToFirst();
		Files.copy(new File("stubs/data/files/设计稿/首页.png").toPath(), new File(c.getString(0)).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		result(taC, camera, Activity.RESULT_OK, null);
		// A camera result starts a photo preview for result. Its right button confirms, and the
		// preview's own result is fed back to the chat.
		Intent look = Shadows.shadowOf(ta).getNextStartedActivityForResult().intent;
		PhotoActivity photo = show(PhotoActivity.class, look).get();
		photo.findViewById(R.id.right_button).performClick();
		result(taC, look, Shadows.shadowOf(photo).getResultCode(), Shadows.shadowOf(photo).getResultIntent());
		String path = ta.mBaseAdapter.mDataList.get(1).get("filepath").toString();
		runService(UploadService.class);
		received("lina", 1);
		ImServer.Msg m = im.received("lina").get(0);
		assertEquals(1, m.kind);
		assertEquals("[ekimg]" + new File(path).getName() + "[/ekimg]", m.body);
		// The upload reports 380 bytes for the picture.
		assertEquals(380, m.fileSize);

		// 收到的图片：点一下下载，再点一下查看
		IntegrationServer.Offer o = http.storeFile("设计稿/首页.png");
		im.sendFileMessage("lina", "zhangwei", 1, o.fileId, o.viewGuid, o.name, o.size, 0, null);
		rows(ta.mBaseAdapter.mDataList, 3);
		// The first tap on a received picture starts a download. Once `fileState` is 1, a second
		// tap opens the viewer in "lookOrEdit_img" mode.
		row(list(ta), 2).findViewById(R.id.talk_list_imageview).performClick();
		runService(DownloadService.class);
		state(ta.mBaseAdapter.mDataList.get(2), "fileState", "1");
		row(list(ta), 2).findViewById(R.id.talk_list_imageview).performClick();
		Intent view = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("lookOrEdit_img", view.getStringExtra("type"));
	}

	@Test
	public void fileIsPickedSentAndAReceivedOneDownloadsAndOpens() throws Exception {
		ActivityController<TalkActivity> taC = chatWithLina();
		TalkActivity ta = taC.get();
		// Copied to the external storage root so the picker's storage tab lists it.
		Files.copy(new File("stubs/data/files/会议纪要.txt").toPath(),
				new File(Environment.getExternalStorageDirectory(), "会议纪要.txt").toPath());
		ta.findViewById(R.id.talk_bottom_cameraImageView).performClick();
		ta.findViewById(R.id.talk_file).performClick();
		// The file picker is started for result, and its launch is then taken from the
		// started-activity queue to build it.
		Intent request = Shadows.shadowOf(ta).getNextStartedActivityForResult().intent;
		LocaleFileTabActivity pick = next(LocaleFileTabActivity.class).get();
		pick.findViewById(R.id.tab2).performClick();
		ListView files = ((SDFileActivity) ActivityManagerUtil.getObject("SDFileActivity")).getListView();
		assertTrue(files.getAdapter().getItem(1).toString().endsWith("会议纪要.txt")); // 目录在前
		files.performItemClick(row(files, 1), 1, 1);
		// Picking the file asks for confirmation before the picker returns its result.
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		result(taC, request, Shadows.shadowOf(pick).getResultCode(), Shadows.shadowOf(pick).getResultIntent());
		destroyFinished(); // 关闭选择界面，嵌入的界面随之销毁
		assertNull(ActivityManagerUtil.getObject("SDFileActivity"));
		runService(UploadService.class);
		received("lina", 1);
		ImServer.Msg m = im.received("lina").get(0);
		// File messages use kind 11 and carry the name and byte size separately from a body that
		// starts with a subject line.
		assertEquals(11, m.kind);
		assertEquals("会议纪要.txt 148", m.fileName + " " + m.fileSize);
		assertTrue(m.body, m.body.startsWith("文件主题：会议纪要\n"));

		// 收到的文件：点“接收”下载，再点开
		IntegrationServer.Offer o = http.offerFile("lina", "zhangwei", "需求说明.txt");
		im.sendFileMessage("lina", "zhangwei", 11, o.fileId, o.viewGuid, o.name, o.size, 0, o.packageId);
		rows(ta.mBaseAdapter.mDataList, 3);
		View received = row(list(ta), 2);
		assertEquals("接收", text(received, R.id.talk_list_newfile));
		received.findViewById(R.id.talk_list_newfile).performClick();
		runService(DownloadService.class);
		state(ta.mBaseAdapter.mDataList.get(2), "fileState", "1");
		row(list(ta), 2).findViewById(R.id.talk_list_imageview).performClick();
		Intent view = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Opening a downloaded text file fires ACTION_VIEW with type text/plain on the local copy,
		// whose length must match the 151-byte source.
		assertEquals("text/plain", view.getType());
		assertEquals(151, new File(view.getData().getPath()).length());
	}

	@Test
	public void failedUploadsAndUnconfirmedMessagesAreSentAgain() throws Exception {
		final TalkActivity ta = chatWithLina().get();
		// 文件服务停了：上传失败，行上有失败标记
		int port = http.getPort();
		http.stop();
		record(ta, 1500);
		rows(ta.mBaseAdapter.mDataList, 2);
		runService(UploadService.class);
		// A `failure` value of "0" goes with the visible failure mark on the voice row.
		state(ta.mBaseAdapter.mDataList.get(1), "failure", "0");
		assertEquals(View.VISIBLE, row(list(ta), 1).findViewById(R.id.talk_list_failureimageview).getVisibility());
		// 服务恢复后点这条重发
		http = IntegrationServer.start(port, im.getHost(), im.getPort());
		row(list(ta), 1).findViewById(R.id.talk_list_imageview).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("发送失败，是否重新发送？", text(dialog.getWindow().getDecorView(), R.id.dialog_title));
		// The resend dialog reuses the `conversation_logout` view id for its confirm button.
		dialog.findViewById(R.id.conversation_logout).performClick();
		runService(UploadService.class);
		received("lina", 1);
		assertEquals(View.GONE, ((View) row(list(ta), 1).findViewById(R.id.talk_list_failureimageview).getParent())
				.getVisibility());

		// 服务器未确认的消息：退出时存入消息表，再登录后由重发定时器（60秒）发出
		im.loseMessages(true);
		((EditText) ta.findViewById(R.id.talk_bottom_editText)).setText("收到请回复");
		ta.findViewById(R.id.talk_bottom_send).performClick();
		pause(1000);
		// Only the earlier voice message arrived, so the unconfirmed text has not reached the
		// recipient.
		assertEquals(1, im.received("lina").size());
		ta.findViewById(R.id.left_button).performClick();
		exit();
		// launch() builds a fresh app start for the second login, and the unconfirmed text is
		// found stored through MessageService.
		logIn(launch().get(), "zhangwei", "123456");
		assertEquals("收到请回复", new MessageService(app).find().get(0).getMsg());
		im.loseMessages(false);
		// The loop allows 75 s because the resend timer fires every 60 s. It stops as soon as a
		// second message reaches the recipient.
		long end = System.currentTimeMillis() + 75000;
		while (im.received("lina").size() == 1 && System.currentTimeMillis() < end) {
			pause(1000);
		}
		assertEquals("收到请回复", im.received("lina").get(1).body);
	}

	@Test
	public void offlineMessagesArriveAfterLoginAndAreMergedIntoTheList() throws Exception {
		logIn("zhangwei", "123456");
		im.sendText("lina", "zhangwei", "一");
		convIs("2", "newnum", "1");
		exit();
		im.sendText("lina", "zhangwei", "二");
		im.sendText("lina", "zhangwei", "三");
		im.sendGroupText("lina", 102, "群里有人吗");
		// After relogin the one message received before exit and the two sent while offline add up
		// to 3 unread. The group gets its own row with 1.
		logIn(launch().get(), "zhangwei", "123456");
		// 离线消息存在_bak表，1051到后并入：未读数相加，会话不重复
		convIs("2", "newnum", "3");
		convIs("102", "newnum", "1");
		assertEquals("三", text(conversationRow("2"), R.id.conversation_list_textView_content));
		settle();
		// settle() lets pending work finish before the stored counts are read.
		assertEquals(0, new TalkService(app).getNewnum(true, 2, 0));
		assertEquals(3, new TalkService(app).getConversationScrollData(0, 30).size()); // 群通知、李娜、群
		TalkActivity ta = open("2").get();
		// Rows follow arrival order, so the first offline message sits right after the message
		// received before exit.
		assertEquals("二", ta.mBaseAdapter.mDataList.get(1).get("content"));
	}

	@Test
	public void historyIsPagedFromTheChatMenuAndCanBeDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn("zhangwei", "123456");
		// 25 messages at 20 per page give two pages. The last page, opened first, holds messages
		// 21 to 25, hence 5 rows and "2/2". Paging up shows 20 rows and "1/2".
		for (int k = 1; k <= 25; k++) {
			im.sendText("lina", "zhangwei", "第" + k + "条");
		}
		convIs("2", "newnum", "25");
		TalkActivity ta = open("2").get();
		// Tapping the title opens a popup menu, and its fourth entry, clicked through its parent,
		// opens the history screen.
		ta.findViewById(R.id.title_textView_layout).performClick();
		View menu = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
		((View) menu.findViewById(R.id.popwin_text3).getParent()).performClick();
		TalkHistoryActivity history = next(TalkHistoryActivity.class).get();
		List<Map<String, Object>> rows = history.mBaseAdapter.mDataList;
		rows(rows, 5);
		View title = history.getWindow().getDecorView();
		assertEquals("聊天记录(2/2)", text(title, R.id.title_textView));
		assertEquals("第21条", text(row(history.mTalkhistory_listView, 0), R.id.talkhistory_list_textView_content));
		history.findViewById(R.id.talkhistory_uppage).performClick();
		assertEquals(20, history.mBaseAdapter.mDataList.size());
		assertEquals("聊天记录(1/2)", text(title, R.id.title_textView));
		history.findViewById(R.id.talkhistory_lastpage).performClick();
		assertEquals("第25条", history.mBaseAdapter.mDataList.get(4).get("content"));

		// 删除聊天记录
		history.findViewById(R.id.talkhistory_delete).performClick();
		// The delete confirmation reuses the `conversation_switchuser` view id for its delete
		// option.
		TextView delete = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.conversation_switchuser);
		assertEquals("删除聊天记录", delete.getText().toString());
		delete.performClick();
		assertEquals(0, history.mBaseAdapter.mDataList.size());
		assertEquals("聊天记录", text(title, R.id.title_textView));
		// Deleting history empties the screen, drops the page counter from the title and clears
		// the stored messages.
		assertEquals(0, new TalkService(app).getCount(2, 0));
	}

	@Test
	public void logoutStopsPushAndClearsTheConversations() throws Exception {
		logIn("zhangwei", "123456");
		// The running push service registers itself under "PushService" and is started with the
		// logged-in user's id "1" as an extra.
		PushService push = runService(PushService.class);
		assertEquals(push, ActivityManagerUtil.getObject("PushService"));
		assertEquals("1", started.getStringExtra("currentuserid"));
		im.sendText("lina", "zhangwei", "你好");
		convIs("2", null, null);
		settle();
		MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		main.findViewById(R.id.right_button).performClick();
		// Logout is chosen in the first dialog and confirmed in the second. It unregisters the
		// push service and restarts login in "ConversationActivity" mode.
		ShadowDialog.getLatestDialog().findViewById(R.id.conversation_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		assertNull(ActivityManagerUtil.getObject("PushService"));
		Intent login = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("ConversationActivity", login.getStringExtra("mode"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Offline".equals(im.presence("zhangwei"));
			}
		});
		// After logout the server shows the user Offline and no stored conversations remain.
		assertEquals(0, new TalkService(app).getConversationScrollData(0, 30).size());
	}
}
