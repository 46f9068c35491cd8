/*
 * Drives video and voice calls between the logged-in app and the test IM server, which plays the
 * other party. The tests cover calling from a chat's options menu, answering, rejecting, hanging
 * up, an unanswered timeout and incoming calls. Helpers build the VideoCallActivity the app
 * started, hand its result back to the chat screen and destroy it. They also poll for a dialog's
 * text, for the server's call state or for a running call timer. Each test logs in first, and
 * openChat creates the conversation row by having the other user send a message.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.ActivityManagerUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** 视频通话和语音通话：发起、接听、拒接、挂断、无人接听 */
public class CallTest extends AppTest {

	/** lina发来一条消息，再从会话列表打开与她的聊天 */
	private TalkActivity openChat() throws Exception {
		// The incoming message is what creates the conversation row that the chat is opened from.
		im.sendText("lina", "zhangwei", "你好");
		final ConversationActivity conversation = (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(conversation) > 0;
			}
		});
		ListView list = (ListView) conversation.findViewById(R.id.conversation_listView);
		// Measuring and laying out the list creates its child views, which getChildAt needs below.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		int position = row(conversation);
		// The child index is the list position minus the first visible position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		return startNext(TalkActivity.class);
	}

	/** 会话列表中lina那一行的位置（列表头占第0行），没有时为0 */
	private static int row(ConversationActivity conversation) {
		List<Map<String, Object>> rows = conversation.mMainBaseAdapter.mDataList;
		for (int i = 0; i < rows.size(); i++) {
			// employee_id is passed through String.valueOf, so a stored Integer or String 2 both
			// match, and i + 1 skips the header, which makes 0 mean not found.
			if ("2".equals(String.valueOf(rows.get(i).get("employee_id")))) {
				return i + 1;
			}
		}
		return 0;
	}

	/** 点菜单的第index项 */
	private static void menu(Activity activity, int index) {
		RoboMenu menu = new RoboMenu(activity);
		// The activity fills the menu itself, so index follows the order it adds items; in these
		// tests on the chat screen 0 starts a video call and 1 a voice call, and on the call
		// screen 1 hangs up.
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(index));
	}

	/** 建起应用刚打开的通话界面 */
	private ActivityController<VideoCallActivity> callScreen() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Intents started before the call screen, such as the chat's own, are skipped until the
		// call screen's intent is reached.
		while (!VideoCallActivity.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		return show(VideoCallActivity.class, intent);
	}

	/** 通话界面结束时（finish时定下的结果）把结果交给打开它的界面 */
	private static void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** 结束了的通话界面被销毁 */
	private static void destroy(ActivityController<VideoCallActivity> call) {
		// The lifecycle steps run in order, and idling the main looper runs whatever they posted.
		call.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 等到通话计时开始 */
	private void awaitTalking(final VideoCallActivity call) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A visible timer that has moved past 00:00:00 shows the call is connected and
				// counting.
				return call.findViewById(R.id.videocall_timerlayout).isShown()
						&& !"00:00:00".equals(text(call.findViewById(R.id.videocall_timer)));
			}
		});
	}

	private void awaitFinishing(final Activity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	private void awaitInCall(final String code, final boolean inCall) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// This polls the server's view of whether that user is in a call, not the app's
				// screen.
				return im.inCall(code) == inCall;
			}
		});
	}

	/** 等到显示文字含text的提示对话框 */
	private Dialog awaitDialog(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Only the latest dialog is checked, and it must be showing and hold the message
				// view with the text.
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.login_dialogmessage) != null
						&& text(dialog.findViewById(R.id.login_dialogmessage)).contains(text);
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private String string(int id) {
		return app.getString(id);
	}

	@Test
	public void videoAndVoiceCallsFromAChat() throws Exception {
		logIn("zhangwei", "123456");
		// 通话服务器是登录时IM服务器的地址
		assertEquals(im.getHost(), Constants.videocallserver_ip);
		TalkActivity talk = openChat();

		menu(talk, 0);
		ActivityController<VideoCallActivity> controller = callScreen();
		VideoCallActivity call = controller.get();
		awaitInCall("lina", true);
		assertTrue(call.findViewById(R.id.videocall_waitlayout).isShown());
		assertTrue(call.findViewById(R.id.videocall_absoluteLayout).isShown());
		im.answerCall("lina");
		awaitTalking(call);
		assertFalse(call.findViewById(R.id.videocall_waitlayout).isShown());
		menu(call, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Hanging up from the menu asks for confirmation first, and confirming finishes the call
		// screen at once.
		assertEquals(string(R.string.videocall_dialog_msg9), text(confirm.findViewById(R.id.loginconfirm_msg)));
		confirm.findViewById(R.id.loginconfirm_ok).performClick();
		assertTrue(call.isFinishing());
		returnResult(talk, call);
		awaitDialog(string(R.string.videocall_dialog_msg1));
		awaitInCall("lina", false);
		destroy(controller);

		// 语音通话：对方接听后挂断，聊天界面显示通话时长
		menu(talk, 1);
		controller = callScreen();
		call = controller.get();
		// A voice call hides the video layout that the video call showed.
		assertFalse(call.findViewById(R.id.videocall_absoluteLayout).isShown());
		awaitInCall("lina", true);
		im.answerCall("lina");
		awaitTalking(call);
		im.hangUp("lina");
		awaitFinishing(call);
		returnResult(talk, call);
		destroy(controller);
		// The prefix "00:00:0" matches any duration under 10 seconds.
		awaitDialog(string(R.string.videocall_dialog_msg7) + "\n" + string(R.string.videocall_dialog_msg8) + "00:00:0");
	}

	@Test
	public void incomingCallOnAMainTabAndInAChat() throws Exception {
		logIn("zhangwei", "123456");
		im.call("lina", true);
		Dialog ring = awaitDialog(string(R.string.videocall_dialog_msg10));
		ring.findViewById(R.id.login_dialogbutton).performClick();
		ActivityController<VideoCallActivity> controller = callScreen();
		VideoCallActivity call = controller.get();
		// Answering an incoming call skips the waiting layout and starts the call directly.
		assertFalse(call.findViewById(R.id.videocall_waitlayout).isShown());
		awaitTalking(call);
		im.hangUp("lina");
		awaitFinishing(call);
		awaitDialog(string(R.string.videocall_dialog_msg7));
		destroy(controller);

		openChat();
		im.call("lina", false);
		ring = awaitDialog(string(R.string.videocall_dialog_msg10));
		assertTrue(ring.findViewById(R.id.videocall_dialog_ignore).isShown());
		ring.findViewById(R.id.videocall_dialog_reject).performClick();
		// Rejecting closes the ringing dialog straight away, and the server then shows the caller
		// out of the call.
		assertFalse(ring.isShowing());
		awaitInCall("lina", false);
	}

	@Test
	public void unansweredCallEndsOnItsTimeout() throws Exception {
		logIn("zhangwei", "123456");
		TalkActivity talk = openChat();
		menu(talk, 1);
		final ActivityController<VideoCallActivity> controller = callScreen();
		// 约30秒的等待，超过waitUntil的20秒，分两段等
		Thread.sleep(15000);
		// The call is still open at 15 seconds, and awaitFinishing covers the rest of the timeout.
		assertFalse(controller.get().isFinishing());
		awaitFinishing(controller.get());
		returnResult(talk, controller.get());
		awaitDialog(string(R.string.videocall_dialog_msg6));
	}

	@Test
	public void laterCallsStillRingAndACancelledCallStopsRinging() throws Exception {
		logIn("zhangwei", "123456");
		im.call("lina", false);
		awaitDialog(string(R.string.videocall_dialog_msg10)).findViewById(R.id.login_dialogbutton).performClick();
		ActivityController<VideoCallActivity> controller = callScreen();
		awaitTalking(controller.get());
		// 接听方挂断：主界面上提示通话已取消
		menu(controller.get(), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		awaitDialog(string(R.string.videocall_dialog_msg1));
		destroy(controller);

		// 通话结束后的来电仍然弹出；对方取消时对话框关闭
		im.call("lina", true);
		final Dialog ring = awaitDialog(string(R.string.videocall_dialog_msg10));
		// Hanging up while the phone is ringing cancels the call, which must close the ringing
		// dialog.
		im.hangUp("lina");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ring.isShowing();
			}
		});
	}

	@Test
	public void rejectedCallEndsTheCallScreen() throws Exception {
		logIn("zhangwei", "123456");
		TalkActivity talk = openChat();
		menu(talk, 0);
		VideoCallActivity call = callScreen().get();
		awaitInCall("lina", true);
		im.rejectCall("lina");
		Dialog rejected = awaitDialog(string(R.string.videocall_dialog_msg2));
		// After a rejection the call screen stays open until the user dismisses the dialog.
		assertFalse(call.isFinishing());
		rejected.findViewById(R.id.login_dialogbutton).performClick();
		assertTrue(call.isFinishing());
	}
}
