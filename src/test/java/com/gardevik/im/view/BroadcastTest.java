/*
 * Drives the app under Robolectric against the test IM server im to check broadcasts and system
 * messages end to end. The tests cover receipt as notifications and conversation rows, paging and
 * clearing history, sending a broadcast to chosen departments, roles and users, opening a system
 * message link with single sign-on, and merging offline batches. The helpers log in, poll
 * conditions with waitUntil, find list rows by their displayed text, and hand child results back
 * to the parent activities. Each test logs in through logInAndWait first, so later messages count
 * as online ones. The receiver-choice test first restarts the server on edited data.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.widget.WheelView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ImServer;

/** 广播与系统消息 */
public class BroadcastTest extends AppTest {

	// ------------------------------------------------------------------ 工具

	/** 登录并等到离线消息收完（1051），此后的消息按在线消息处理 */
	private MainTabActivity logInAndWait(String user) throws Exception {
		MainTabActivity main = logIn(user, "123456");
		// This polls a static flag, so the wait ends only once the offline batch has been reported
		// finished.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Constants.currentOfflineMsgFin;
			}
		});
		// 1051先置标志，再在回调线程上把_bak表并入正式表
		im.awaitIdle();
		return main;
	}

	private ConversationActivity conversation() {
		// The activity is looked up by its registered name string, and the cast assumes that name
		// maps to the live conversation list.
		return (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
	}

	/** 会话列表中employee_id为id的行（-1广播，-2系统消息），没有时为null */
	private Map<String, Object> conversationRow(String id) {
		ConversationActivity conv = conversation();
		for (Map<String, Object> row : conv.mMainBaseAdapter.mDataList) {
			// The id is compared with equals, so a row matches only if its employee_id is that
			// same string.
			if (id.equals(row.get("employee_id"))) {
				return row;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop stops at the first read that returns 0 or -1, and each pass copies only the n
		// bytes actually read.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** 等会话列表中该行的未读数变为newnum */
	private void waitForConversationRow(final String id, final String newnum) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Object> row = conversationRow(id);
				// A missing row keeps the wait going, and newnum must equal the string exactly,
				// e.g. "21".
				return row != null && newnum.equals(row.get("newnum"));
			}
		});
	}

	/** 点会话列表中的广播或系统消息行，打开对应界面 */
	private <T extends Activity> T openFromConversation(String id, Class<T> cls) {
		ConversationActivity conv = conversation();
		ListView list = (ListView) conv.findViewById(R.id.conversation_listView);
		int position = conv.mMainBaseAdapter.mDataList.indexOf(conversationRow(id));
		View row = conv.mMainBaseAdapter.getView(position, null, list);
		// The click position is shifted by one because the list has a header ahead of the data
		// rows, while getView above takes the data index.
		list.performItemClick(row, position + 1, 0);
		return startNext(cls);
	}

	/** 列表中第index个数据行的界面 */
	private View row(ListView list, int index) {
		// Adapter indexes include header views, so adding the header count makes index 0 the first
		// data row.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 把子界面的结果交给打开它的界面（Robolectric不自动交回） */
	private void returnResult(Activity parent, Activity child) {
		// The child's own intent serves as the request, and its recorded result code and data go
		// to the parent's onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** 列表中显示text的那一行的位置（含表头），没有时为-1 */
	private int positionOf(ListView list, String text) {
		// These positions index the adapter directly, headers included, which matches what
		// performItemClick expects in tapRow.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (contains(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
	}

	private boolean contains(View view, String text) {
		if (view instanceof TextView) {
			// Only an exact whole-text match counts, so a TextView holding the text as part of a
			// longer string does not match.
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (contains(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 等列表出现显示text的行，再点它 */
	private void tapRow(final ListView list, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return positionOf(list, text) >= 0;
			}
		});
		// The position is looked up again after the wait because the list may have changed while
		// polling.
		int position = positionOf(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** 在发送广播页点一个添加接收者的栏，打开选择页 */
	private <T extends Activity> T openChoice(BroadSendActivity send, int layoutId, Class<T> cls) {
		send.findViewById(layoutId).performClick();
		return startNext(cls);
	}

	/** 在选择页点完成，回到发送广播页 */
	private void finishChoice(BroadSendActivity send, Activity choice) {
		// The done button sets the choice activity's result, and returnResult then delivers it to
		// the send page.
		choice.findViewById(R.id.right_button).performClick();
		returnResult(send, choice);
	}

	/** 从更多页打开广播消息，再点发广播 */
	private BroadSendActivity openBroadSend(MainTabActivity main) throws Exception {
		main.getTabHost().setCurrentTabByTag("tab_more");
		Activity more = main.getLocalActivityManager().getActivity("tab_more");
		// The row is found by its label, the same string that receivesABroadcast expects as the
		// notification title.
		tapRow((ListView) more.findViewById(R.id.more_listView), app.getString(R.string.more_list_text2));
		BroadCastActivity inbox = startNext(BroadCastActivity.class);
		inbox.findViewById(R.id.right_button).performClick();
		return startNext(BroadSendActivity.class);
	}

	/** 某用户收到的最后一条广播的正文，没有时为null */
	private String lastBroadcast(String user) {
		String body = null;
		for (ImServer.Msg m : im.received(user)) {
			// The value is overwritten on each match, so the last message with msgtype 2 wins, and
			// other types are ignored.
			if (m.msgtype == 2) {
				body = m.body;
			}
		}
		return body;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// ------------------------------------------------------------------ 各项工作

	@Test
	public void receivesABroadcast() throws Exception {
		logInAndWait("zhangwei");
		// 用户回到桌面：应用进程转入后台，来消息时才发通知
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), Process.myPid(), null);
		// Only this one entry is given to setProcesses, so the process list holds the app at
		// cached importance.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Collections.singletonList(process));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final ShadowNotificationManager notifications = shadowOf(nm);

		// The body's first line carries the receivers after the prefix, then the theme, then the
		// content lines, and the last argument names the recipient.
		im.broadcast("zhouqiang", "接收者：全体员工\n周五发版\n请各部门提前提测", "zhangwei");

		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notifications.getAllNotifications().size() > 0;
			}
		});
		Notification n = notifications.getAllNotifications().get(0);
		// The notification shows fixed strings for title and text, not the broadcast body.
		assertEquals(app.getString(R.string.more_list_text2), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.conversation_broad2), n.extras.getString(Notification.EXTRA_TEXT));
		waitForConversationRow("-1", "1");
		assertEquals(app.getString(R.string.conversation_broad2), conversationRow("-1").get("content"));
	}

	@Test
	public void readsPagesAndClearsBroadcasts() throws Exception {
		logInAndWait("zhangwei");
		// There are 21 broadcasts, so the inbox shows 12 of them and history splits into pages of
		// 20 and 1.
		for (int i = 1; i <= 21; i++) {
			im.broadcast("zhouqiang", "接收者：全体员工\n通知" + i + "\n第" + i + "条内容\n附言", "zhangwei");
		}
		waitForConversationRow("-1", "21");

		// 收件箱：每行标题为发送人、内容为主题
		BroadCastActivity inbox = openFromConversation("-1", BroadCastActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.broadcast_listView);
		// Header views are subtracted so only data rows are counted.
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount());
		View first = row(list, 0);
		assertEquals("周强", text(first, R.id.broadcast_list_textView_title));
		// The content column shows the theme, which is the second line of the body.
		assertTrue(text(first, R.id.broadcast_list_textView_content).startsWith("通知"));

		// 详情：接收者、全部内容，并标为已读
		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		BroadDetailActivity detail = startNext(BroadDetailActivity.class);
		assertEquals("全体员工", text(detail, R.id.broaddetail_receiver));
		String content = text(detail, R.id.broaddetail_content);
		// The detail content is everything after the receiver line: theme, body line and
		// postscript.
		assertTrue(content, content.matches("通知\\d+\n第\\d+条内容\n附言"));
		// Opening one detail marks it read, which drops the unread count from 21 to 20.
		assertEquals(20, ((BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService"))
				.getNewmsgCount());

		// 历史：每页20条，从末页打开
		inbox.button.performClick();
		BroadHistoryActivity history = startNext(BroadHistoryActivity.class);
		ListView pages = (ListView) history.findViewById(R.id.broadhistory_listView);
		// History opens on its last page: 21 items at 20 per page gives page 2 of 2, holding only
		// item 21.
		assertEquals(app.getString(R.string.broadhistory_title) + "(2/2)", text(history, R.id.title_textView));
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals("通知21", text(row(pages, 0), R.id.broadhistory_list_textView_content));
		history.findViewById(R.id.broadhistory_firstpage).performClick();
		assertEquals(20, pages.getAdapter().getCount());
		// The first page starts with the oldest broadcast, item 1, and holds 20 items.
		assertEquals("通知1", text(row(pages, 0), R.id.broadhistory_list_textView_content));

		// 清空：历史关闭并返回1，收件箱重新读出空列表
		history.findViewById(R.id.broadhistory_delete).performClick();
		// Deletion goes through a confirm dialog, and the confirm button there makes history
		// finish itself.
		ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_delete).performClick();
		assertTrue(history.isFinishing());
		returnResult(inbox, history);
		// Idling the main looper lets the inbox finish handling the returned result before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.broadcast_emptylayout).getVisibility());
		assertEquals(app.getString(R.string.broadcast_history_null), inbox.button.getText().toString());
	}

	@Test
	public void sendsABroadcastToChosenReceivers() throws Exception {
		BroadSendActivity send = openBroadSend(logInAndWait("zhangwei"));
		((EditText) send.findViewById(R.id.broadsend_theme)).setText("版本发布");
		((EditText) send.findViewById(R.id.broadsend_content)).setText("今晚八点发版");
		// 有效期：在滚轮上选7天
		send.findViewById(R.id.broadsend_adddays_layout).performClick();
		Dialog days = ShadowDialog.getLatestDialog();
		((WheelView) days.findViewById(R.id.broadsend_daysdialog)).setCurrentItem(6);
		days.findViewById(R.id.broadsend_daysdialog_ok).performClick();
		assertEquals(app.getString(R.string.broadsend_date) + "：7" + app.getString(R.string.broadsend_days),
				text(send, R.id.broadsend_daystextview));

		// 部门：总部 > 研发中心 > 测试部
		DepChoiceActivity deps = openChoice(send, R.id.broadsend_adddep_layout, DepChoiceActivity.class);
		ListView depList = (ListView) deps.findViewById(R.id.group_listView);
		tapRow(depList, "总部");
		tapRow(depList, "研发中心");
		// Each tap goes one level deeper, and tapping the last one selects that department as a
		// receiver.
		tapRow(depList, "测试部");
		finishChoice(send, deps);
		// 角色：管理角色组 > 项目经理
		RoleChoiceActivity roles = openChoice(send, R.id.broadsend_addrole_layout, RoleChoiceActivity.class);
		ListView roleList = (ListView) roles.findViewById(R.id.group_listView);
		tapRow(roleList, "管理角色组");
		tapRow(roleList, "项目经理");
		finishChoice(send, roles);
		// 人员：搜索吴昊
		UserChoiceActivity users = openChoice(send, R.id.broadsend_adduser_layout, UserChoiceActivity.class);
		((EditText) users.findViewById(R.id.userchoice_search)).setText("吴");
		users.findViewById(R.id.userchoice_cancelbutton).performClick();
		tapRow((ListView) users.findViewById(R.id.userchoice_listView), "吴昊");
		finishChoice(send, users);
		assertEquals("测试部", text(send, R.id.broadsend_receivedep));
		assertEquals("项目经理", text(send, R.id.broadsend_receiverole));
		assertEquals("吴昊", text(send, R.id.broadsend_receiveuser));

		// Sending is asynchronous, so the test waits for the send page to finish before checking
		// the toast.
		send.findViewById(R.id.right_button).performClick();
		final BroadSendActivity sending = send;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sending.isFinishing();
			}
		});
		assertEquals(app.getString(R.string.broadsend_success), ShadowToast.getTextOfLatestToast());
		// Receivers are joined with commas in department, role, user order, and the chosen number
		// of days does not appear in the body.
		String body = "接收者：测试部,项目经理,吴昊\n版本发布\n今晚八点发版";
		assertEquals(body, lastBroadcast("sunli"));
		assertEquals(body, lastBroadcast("zhouqiang"));
		assertEquals(body, lastBroadcast("wuhao"));
		// A user covered by none of the three choices gets no broadcast.
		assertEquals(null, lastBroadcast("lina"));
	}

	@Test
	public void receivesListsAndClearsSystemMessages() throws Exception {
		logInAndWait("zhangwei");
		im.sendAppMessage("zhangwei", "OA", "请假审批", "李娜提交了请假申请，共2天", "Portal/App.aspx?sign=OA&id=7", false);
		waitForConversationRow("-2", "1");
		assertEquals(app.getString(R.string.conversation_system2), conversationRow("-2").get("content"));

		SystemMessageActivity messages = openFromConversation("-2", SystemMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.systemmessage_listView);
		View first = row(list, 0);
		assertEquals("请假审批", text(first, R.id.systemmessage_list_textView_title));
		assertEquals("协同办公:李娜提交了请假申请，共2天", text(first, R.id.systemmessage_list_textView_content));

		messages.button.performClick();
		SystemHistoryActivity history = startNext(SystemHistoryActivity.class);
		// A single message gives page 1 of 1.
		assertEquals(app.getString(R.string.systemmessagehistory_title) + "(1/1)", text(history, R.id.title_textView));
		ListView pages = (ListView) history.findViewById(R.id.systemhistory_listView);
		assertEquals("请假审批", text(row(pages, 0), R.id.systemhistory_list_textView_title));

		history.findViewById(R.id.systemhistory_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.systemmessage_delete).performClick();
		returnResult(messages, history);
		// Idling lets the list rebuild from the result before its empty layout is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, messages.findViewById(R.id.systemmessage_emptylayout).getVisibility());
		// 返回会话列表（结果118使它重读），系统消息行已随清空删除
		messages.findViewById(R.id.left_button).performClick();
		returnResult(conversation(), messages);
		assertEquals(null, conversationRow("-2"));
	}

	@Test
	public void opensASystemMessageLinkWithSingleSignOn() throws Exception {
		logInAndWait("zhangwei");
		im.sendAppMessage("zhangwei", "HR", "入职提醒", "新同事今天报到", "Portal/App.aspx?sign=HR", false);
		im.sendAppMessage("zhangwei", "OA", "请假审批", "李娜提交了请假申请", "Portal/App.aspx?sign=OA&id=7", false);
		waitForConversationRow("-2", "2");
		SystemMessageActivity messages = openFromConversation("-2", SystemMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.systemmessage_listView);
		// The row is found by title because two messages are listed and their order isn't
		// asserted.
		int oa = positionOf(list, "请假审批");
		list.performItemClick(list.getAdapter().getView(oa, null, list), oa, 0);

		ShortcutBrowser browser = startNext(ShortcutBrowser.class);
		// 浏览器标题是这一行所属应用的名称
		assertEquals("协同办公", browser.getIntent().getStringExtra("title"));
		final ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webview));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return web.getLastLoadedUrl() != null;
			}
		});
		String url = web.getLastLoadedUrl();
		// The URL is T6_SERVER, a slash, the message's own link, then the single sign-on
		// parameters, with the token last so the prefix check stops before its value.
		assertTrue(url, url.startsWith(Constants.T6_SERVER + "/Portal/App.aspx?sign=OA&id=7&sso=1&ssoProvider=TokenSSO&ssoToken="));
		// 单点登录票据让门户认出本人
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// A real request to the portal shows that the token is accepted and maps to the logged-in
		// user.
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(readAll(page.getInputStream()), "UTF-8").contains("当前用户：张伟"));
		// 打开的这条已读，入职提醒仍未读
		assertEquals(1, ((SystemMessageService) ActivityManagerUtil.getObject("SystemMessageService")).getNewmsgCount());
	}

	// ------------------------------------------------------------------ 规则

	@Test
	public void messagesOfTheOfflineBatchGoThroughTheBakTables() throws Exception {
		// 未登录时发来的广播和系统消息在1051前的离线批次里送达，先存进_bak表，1051时并入正式表
		im.broadcast("zhouqiang", "接收者：全体员工\n离线通知\n周一例会改到下午", "zhangwei");
		im.broadcast("lina", "接收者：移动开发部\n代码评审\n下午三点", "zhangwei");
		im.sendAppMessage("zhangwei", "HR", "入职提醒", "新同事今天报到", "Portal/App.aspx?sign=HR", false);
		logInAndWait("zhangwei");

		BroadcaseService broadcasts = (BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService");
		SystemMessageService systemMessages = (SystemMessageService) ActivityManagerUtil.getObject("SystemMessageService");
		// An empty _bak count shows the merge emptied those tables, while the unread counts keep
		// both broadcasts and the one system message.
		assertEquals(0, broadcasts.getCountByBak());
		assertEquals(2, broadcasts.getNewmsgCount());
		assertEquals(0, systemMessages.getCountByBak());
		assertEquals(1, systemMessages.getNewmsgCount());
		waitForConversationRow("-1", "2");
		waitForConversationRow("-2", "1");
		BroadCastActivity inbox = openFromConversation("-1", BroadCastActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.broadcast_listView);
		assertTrue(positionOf(list, "离线通知") >= 0);
		assertTrue(positionOf(list, "代码评审") >= 0);
	}

	@Test
	public void receiverChoiceRules() throws Exception {
		// 第一层部门另加14个（分部31至分部44），共16个，多于一页
		String data = new String(Files.readAllBytes(new File("stubs/data/im.xml").toPath()), "UTF-8");
		// Each pass inserts one department before the closing org tag, so ids 31 to 44 end up in
		// that order; replace changes every occurrence of the tag.
		for (int i = 31; i <= 44; i++) {
			data = data.replace("</org>", "<dept id=\"" + i + "\" name=\"分部" + i + "\"/></org>");
		}
		File file = File.createTempFile("im-roots", ".xml");
		// The edited copy is a temporary file removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), data.getBytes("UTF-8"));
		int port = im.getPort();
		im.stop();
		// The server restarts on the same port, so the login that follows reaches it at the same
		// address.
		im = ImServer.start(file, port);
		BroadSendActivity send = openBroadSend(logInAndWait("zhangwei"));

		// 主题、内容或接收者为空时只提示，不发送
		send.findViewById(R.id.right_button).performClick();
		assertEquals(app.getString(R.string.broadsend_null), ShadowToast.getTextOfLatestToast());
		DialogUtil.cancelToast();
		((EditText) send.findViewById(R.id.broadsend_theme)).setText("团建");
		((EditText) send.findViewById(R.id.broadsend_content)).setText("周六去香山");
		send.findViewById(R.id.right_button).performClick();
		assertEquals(app.getString(R.string.broadsend_receivertoast), ShadowToast.getTextOfLatestToast());

		// 再次打开选择页时已选的角色仍是勾选的，再点一次取消
		RoleChoiceActivity roles = openChoice(send, R.id.broadsend_addrole_layout, RoleChoiceActivity.class);
		tapRow((ListView) roles.findViewById(R.id.group_listView), "全体员工");
		finishChoice(send, roles);
		assertEquals("全体员工", text(send, R.id.broadsend_receiverole));
		roles = openChoice(send, R.id.broadsend_addrole_layout, RoleChoiceActivity.class);
		ListView roleList = (ListView) roles.findViewById(R.id.group_listView);
		tapRow(roleList, "全体员工");
		finishChoice(send, roles);
		// A second tap on an already checked role clears it, so the role line becomes empty.
		assertEquals("", text(send, R.id.broadsend_receiverole));

		// 本部门的“含下级部门”一行发给整棵子树（移动开发部、测试部），不发给别的部门
		DepChoiceActivity deps = openChoice(send, R.id.broadsend_adddep_layout, DepChoiceActivity.class);
		ListView depList = (ListView) deps.findViewById(R.id.group_listView);
		tapRow(depList, "总部");
		tapRow(depList, "研发中心");
		// The subtree row is labelled with the department name followed by the contain_child_dept
		// string in parentheses.
		tapRow(depList, "研发中心(" + app.getString(R.string.contain_child_dept) + ")");
		// 勾选后返回，回到上一层总部，不是第一层
		deps.findViewById(R.id.left_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("总部", text(deps, R.id.title_textView));
		// 再返回到第一层，点“加载更多”：接着列出第一层的第16个部门（不是总部的下级），常用部门仍只一行，列完后不再显示
		deps.findViewById(R.id.left_button).performClick();
		settle();
		String more = app.getString(R.string.staff_refresh);
		((ViewGroup) depList.getAdapter().getView(positionOf(depList, more), null, depList)).getChildAt(0).performClick();
		settle();
		// The count is 17: one row for frequent departments plus the 16 first-level departments,
		// so 分部44 sits last at index 16.
		assertEquals(17, deps.mDataList.size());
		assertEquals("分部44", deps.mDataList.get(16).get("title"));
		// Once every department is listed, the load-more row disappears.
		assertEquals(-1, positionOf(depList, more));
		finishChoice(send, deps);
		send.findViewById(R.id.right_button).performClick();
		waitUntil(new Callable<Boolean>() {
			// The wait targets a user inside the chosen subtree, and the checks below follow once
			// that user has the broadcast.
			public Boolean call() {
				return lastBroadcast("sunli") != null;
			}
		});
		assertEquals("接收者：研发中心(含下级部门)\n团建\n周六去香山", lastBroadcast("lina"));
		// A user outside the chosen subtree receives nothing.
		assertEquals(null, lastBroadcast("wuhao"));
	}
}
