/*
 * Drives the group and discussion screens in Robolectric against the IM and HTTP fixtures
 * inherited from AppTest, and checks both what the screens show and what the IM fixture recorded.
 * Each test logs in and starts from the contacts tab. Navigation helpers click a row or button and
 * then call open, which finds the matching started intent and shows that activity. close waits for
 * a screen to finish itself before tearing it down, and back also hands the child's result to its
 * parent. row lays a ListView out so its rows exist, and texts reads the visible text under a
 * view. Most results arrive asynchronously, so checks poll through waitUntil instead of reading
 * once.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.service.GroupapproveService;
import com.gardevik.im.service.UploadService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.ProgressUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ImServer;
import standin.IntegrationServer;

/** 群组和讨论组 */
public class GroupsTest extends AppTest {
	/**
	 * The announcement that group 101 starts with: the group info screen lists it, and opening
	 * that group's chat shows it in a dialog.
	 */
	private static final String NOTICE = "本周五下午发版，请大家提前提测";

	/** 联系人页不随测试销毁，部门列表的单例留着上个测试的界面 */
	private <T extends Activity> ActivityController<T> open(Class<T> cls) {
		// Drains the started-activity queue until an intent targets cls, so activities started
		// earlier (for example by the contacts page, which outlives tests) are skipped. If no
		// intent matches, intent becomes null and getComponent throws a NullPointerException.
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (!cls.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		return show(cls, intent);
	}

	/**
	 * Used only for screens the app is expected to finish itself; the controller is torn down
	 * after that.
	 */
	private void close(ActivityController<?> c) throws Exception {
		final Activity a = c.get();
		// Waits for the activity's own finish call first, so a screen that never closes fails here
		// instead of being destroyed by the test.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// Runs the rest of the lifecycle so the finished activity does not stay resumed into later
		// steps.
		c.pause().stop().destroy();
	}

	/**
	 * The title bar's left button is expected to finish the screen, which close then waits for.
	 */
	private void leave(ActivityController<?> c) throws Exception {
		click(c.get(), R.id.left_button);
		close(c);
	}

	/**
	 * Closes the child and gives its result to the parent, which is how a result-returning screen
	 * reaches its caller in these tests.
	 */
	private void back(Activity parent, ActivityController<?> child) throws Exception {
		close(child);
		Activity a = child.get();
		// The child's own starting intent serves as the request, with the child's result code and
		// data passed to the parent through receiveResult.
		shadowOf(parent).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** 联系人页里点"群组"(1000)或"讨论组"(1042) */
	private ActivityController<GroupListActivity> listOf(MainTabActivity main, int id, int rows) throws Exception {
		// The department list belongs to the staff tab, so that tab must be current before its
		// activity is looked up in the registry.
		main.getTabHost().setCurrentTabByTag("tab_staff");
		ListView depts = (ListView) ((Activity) ActivityManagerUtil.getObject("StaffActivity")).findViewById(R.id.group_listView);
		// DepartmentUI is a singleton that keeps its data between tests; waiting for more than
		// five rows gives the group and discussion entries time to load before position searches
		// for them.
		final List<Map<String, Object>> data = DepartmentUI.newInstance().mDataList;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return data.size() > 5;
			}
		});
		// Ids are compared as strings because position uses String.equals, so an id stored as an
		// Integer would never match.
		int p = position(data, "id", id + "");
		depts.performItemClick(row(depts, p), p, p);
		ActivityController<GroupListActivity> c = open(GroupListActivity.class);
		// Waits for the expected row count, so callers receive a list that has already loaded.
		count(list(c.get()), rows);
		return c;
	}

	private GroupListActivity groups() throws Exception {
		// Logs in and opens the group list (entry 1000), which this fixture fills with three
		// groups.
		return listOf(logIn("zhangwei", "123456"), 1000, 3).get();
	}

	/** 点这个群的头像，打开群设置 */
	private ActivityController<GroupManagerActivity> manager(GroupListActivity groups, int groupId) {
		// Clicks the avatar inside the row; clicking the row itself opens the chat instead (see
		// chat).
		int p = position(groups.mAdapter.mDataList, "id", groupId + "");
		row(list(groups), p).findViewById(R.id.grouplist_list_headimg).performClick();
		return open(GroupManagerActivity.class);
	}

	/** 在群设置里点群资料，等资料显示 */
	private ActivityController<GroupInfoActivity> info(Activity manager) throws Exception {
		click(manager, R.id.groupmanager_info);
		ActivityController<GroupInfoActivity> c = open(GroupInfoActivity.class);
		// Waits for a non-empty founder field, used as the sign that the group info has arrived.
		until(c.get(), R.id.groupinfo_founder);
		return c;
	}

	/** 点这个群的一行，打开群聊 */
	private ActivityController<TalkActivity> chat(GroupListActivity groups, int groupId) {
		// A click on the whole row opens the group chat; chat does not wait for the chat to load.
		int p = position(groups.mAdapter.mDataList, "id", groupId + "");
		list(groups).performItemClick(row(list(groups), p), p, p);
		return open(TalkActivity.class);
	}

	private static ListView list(Activity a) {
		// Tries the known list ids in this order and returns the first one present on the screen,
		// or null when the screen has none of them.
		for (int id : new int[] {R.id.grouplist_listview, R.id.groupmember_listview, R.id.groupsearch_listView,
				R.id.myListView, R.id.talk_listView, R.id.conversation_listView}) {
			if (a.findViewById(id) != null) {
				return (ListView) a.findViewById(id);
			}
		}
		return null;
	}

	/**
	 * Returns the index of the first row whose key equals value, or -1 when no row matches.
	 * Because the check is value.equals, a null value in a row never matches.
	 */
	private static int position(List<Map<String, Object>> rows, String key, String value) {
		for (int p = 0; p < rows.size(); p++) {
			if (value.equals(rows.get(p).get(key))) {
				return p;
			}
		}
		return -1;
	}

	/** 列表的一行（先排版，使各行建起） */
	private static View row(ListView list, int position) {
		// Measures and lays out the list at a fixed 480×4000 so that enough rows are built to be
		// read or clicked.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Children are indexed from the first visible row, so a position above the laid-out rows,
		// or -1 from position, gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** 看得见的文字 */
	private static List<String> texts(Object o) {
		// Accepts an Activity, a Dialog or a plain View, and starts from the window's decor view
		// for the first two.
		View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView()
				: o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
		List<String> list = new ArrayList<String>();
		String s = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
		// Collects the children's texts first and then the view's own trimmed text, so empty
		// labels add nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			list.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		if (s.length() > 0) {
			list.add(s);
		}
		// A view that is not VISIBLE drops its whole subtree, so hidden labels inside a row never
		// show up in comparisons.
		return v.getVisibility() == View.VISIBLE ? list : new ArrayList<String>();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int background(View v, int id) {
		// Returns the resource id that the background drawable was inflated from, so it can be
		// compared with R.drawable constants.
		return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static Dialog dialog() {
		// Returns the most recently created dialog even after it has been dismissed, so callers
		// check isShowing where that matters.
		return ShadowDialog.getLatestDialog();
	}

	private static void tap(int id) {
		dialog().findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private ListView search(GroupSearchActivity search, String key, final int rows) throws Exception {
		// Types the key and clicks the button beside the search box, which runs the search on this
		// screen.
		type(search, R.id.groupsearch_search, key);
		click(search, R.id.groupsearch_cancel);
		final ListView lv = list(search);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed: an old count such as 0 could match before the new
				// search starts, so the progress indicator must also be gone.
				return !ProgressUtil.isShow() && lv.getAdapter().getCount() == rows;
			}
		});
		return lv;
	}

	/** 等这个控件有文字 */
	private void until(final Activity a, final int id) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the text again on every poll and waits until it is non-empty.
				return text(a, id).length() > 0;
			}
		});
	}

	private void count(final ListView list, final int rows) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the exact count; a list that grows past rows never satisfies the wait.
				return list.getAdapter().getCount() == rows;
			}
		});
	}

	/** 在群设置里点群成员，等状态回来（本人排到最前） */
	private ActivityController<GroupMemberActivity> members(Activity manager, final int rows) throws Exception {
		click(manager, R.id.groupmanager_lookmember);
		ActivityController<GroupMemberActivity> c = open(GroupMemberActivity.class);
		final ListView list = list(c.get());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Reaching the right count is not enough, because the member states may still be
				// arriving; the wait also requires the logged-in user in row 0, where the list
				// places them first.
				return list.getAdapter().getCount() == rows && texts(row(list, 0)).contains("张伟");
			}
		});
		return c;
	}

	private void shown(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Passes only when a single visible view in the latest showing dialog has exactly
				// this text after trimming.
				return dialog() != null && dialog().isShowing() && texts(dialog()).contains(message);
			}
		});
	}

	/** 等主界面重读完群列表（GroupService 只回复最后的请求者） */
	private void listReread() throws Exception {
		// Keeps a reference to the current map and waits until Constants.groupNames points to a
		// different object. This works only because a reload assigns a new map rather than filling
		// the old one.
		final Map<Integer, GroupBean> names = Constants.groupNames;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Constants.groupNames != names;
			}
		});
	}

	private boolean told(String code, int op) {
		// Looks for the operation code as a subGroupOp attribute in the text of the events the IM
		// fixture recorded for that user.
		return im.groupEvents(code).toString().contains("subGroupOp=\"" + op + "\"");
	}

	/** 等某人收到这个群或讨论组的count条消息 */
	private List<String> bodies(final String code, final int groupId, final int count) throws Exception {
		final List<String> list = new ArrayList<String>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Rebuilds the list on each poll from everything the user has received, keeping
				// only messages of this group.
				list.clear();
				for (ImServer.Msg m : im.received(code)) {
					if (m.groupId == groupId) {
						list.add(m.body);
					}
				}
				// Waits for exactly count messages. With count 0 it passes at once if nothing has
				// arrived yet, so a zero check is only meaningful after another delivery has been
				// waited for.
				return list.size() == count;
			}
		});
		return list;
	}

	@Test
	public void groupAndDiscussionListsFromContacts() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		GroupListActivity groups = listOf(main, 1000, 3).get();
		assertEquals(Arrays.asList("移动开发群"), texts(row(list(groups), 0)));
		// 有人把张伟加进群，列表随之刷新
		assertEquals(0, im.invite("liuyang", 103, "zhangwei"));
		count(list(groups), 4);
		// The new group's row is found by its id because its place in the list is not fixed.
		assertEquals(Arrays.asList("读书会"), texts(row(list(groups), position(groups.mAdapter.mDataList, "id", "103"))));

		// Closes the group list before opening the discussion entry (1042) from the contacts page.
		click(groups, R.id.left_button);
		GroupListActivity discussions = listOf(main, 1042, 2).get();
		// The second discussion row shows its name followed by its member count in parentheses.
		assertEquals(Arrays.asList("版本发布讨论(4)"), texts(row(list(discussions), 1)));
	}

	@Test
	public void groupInfoAndChangedAnnouncementInChat() throws Exception {
		GroupListActivity groups = groups();
		ActivityController<GroupManagerActivity> mgr = manager(groups, 101);
		ActivityController<GroupInfoActivity> info = info(mgr.get());
		// containsAll ignores order and extra texts on the info screen.
		assertTrue(texts(info.get()).containsAll(Arrays.asList("移动开发群", "101", "李娜", "工作群", "移动开发部日常沟通", NOTICE)));
		leave(info);
		leave(mgr);

		// 群聊打开时显示公告；公告改了，群聊因成员变动重读资料时显示新公告
		chat(groups, 101);
		shown(NOTICE);
		tap(R.id.groupannouncement_dialog_ok);
		assertEquals(0, im.editNotice("lina", 101, "周五发版推迟到下周一"));
		// Waits for the main screen's group-list reload triggered by the notice change to finish,
		// so the member removal below starts a separate reload.
		listReread();
		assertEquals(0, im.remove("lina", 101, "zhaomin"));
		// 缓存的旧资料先到、服务器的新资料随后：主线程像设备上那样随到随处理
		long end = System.currentTimeMillis() + 20000;
		while (!(dialog().isShowing() && texts(dialog()).contains("周五发版推迟到下周一"))) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void receiveSwitchIsSentAndKept() throws Exception {
		final GroupListActivity groups = groups();
		ActivityController<GroupManagerActivity> mgr = manager(groups, 101);
		View receive = mgr.get().findViewById(R.id.groupmanager_receivermsg);
		// mIsOpen is the switch's on state; it starts on for a group that still receives messages.
		assertTrue((Boolean) ReflectionHelpers.getField(receive, "mIsOpen"));
		receive.performClick();
		// 服务器收下后列表重读：不接收(4)，显示免打扰图标
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((GroupBean) groups.mAdapter.mDataList.get(0).get("groupBean")).getReceiveType() == 4;
			}
		});
		assertEquals(R.drawable.grouplist_status_disturb, background(row(list(groups), 0), R.id.grouplist_list_status));
		im.sendGroupText("lina", 101, "今晚加班");
		// Waiting for another member to get the message first makes the zero-message check for the
		// logged-in user meaningful.
		bodies("wangjing", 101, 1);
		assertTrue(bodies("zhangwei", 101, 0).isEmpty());
		// 再打开群设置，开关仍是关
		leave(mgr);
		// Opening group settings again must read the switch state back as off.
		assertFalse((Boolean) ReflectionHelpers.getField(manager(groups, 101).get().findViewById(R.id.groupmanager_receivermsg), "mIsOpen"));
	}

	@Test
	public void membersWithPresenceAndRemoval() throws Exception {
		// 本人在前，其后在线、忙碌、离线
		GroupMemberActivity members = members(manager(groups(), 101).get(), 6).get();
		ListView lv = list(members);
		assertEquals(Arrays.asList("张伟", "管理员", "移动开发部"), texts(row(lv, 0)));
		assertEquals(Arrays.asList("李娜", "群主", "移动开发部"), texts(row(lv, 1)));
		assertEquals(Arrays.asList("钱伟", "移动开发部"), texts(row(lv, 3)));
		// Row 3 is a busy member, identified by the resource its status icon was inflated from.
		assertEquals(R.drawable.staff_status_busy, background(row(lv, 3), R.id.groupmember_list_status));
		// 管理：点李强的删除图标，再点删除
		click(members, R.id.right_button);
		// A delete takes two clicks, the row's delete icon and then its delete button; the row is
		// laid out again before each click.
		row(lv, 2).findViewById(R.id.groupmember_list_deleteimg).performClick();
		row(lv, 2).findViewById(R.id.groupmember_list_deletebutton).performClick();
		shown("已移除该成员");
		assertEquals(5, lv.getAdapter().getCount());
		// The removed member must be sent operation 6, the code used elsewhere for removal from a
		// group.
		assertTrue(told("liqiang", 6));
	}

	@Test
	public void editIntroAndDiscussionName() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		GroupInfoActivity info = info(manager(listOf(main, 1000, 3).get(), 101).get()).get();
		// Tapping the intro row opens the shared edit screen, which returns the new text through
		// its result.
		click(info, R.id.groupinfo_introlayout);
		ActivityController<GroupAddOrEditActivity> edit = open(GroupAddOrEditActivity.class);
		type(edit.get(), R.id.groupaddoredit_input, "日常沟通与发版安排");
		click(edit.get(), R.id.right_button);
		// Hands the edit screen's result to the info screen, which should then show the new intro
		// and save it to the fixture.
		back(info, edit);
		assertEquals("日常沟通与发版安排", text(info, R.id.groupinfo_intro));
		assertEquals("日常沟通与发版安排", im.group(101, "intro"));

		GroupManagerActivity mgr = manager(listOf(main, 1042, 2).get(), 201).get();
		// For discussion 201, the info row in settings opens the name editor directly, with no
		// group info screen in between.
		click(mgr, R.id.groupmanager_info);
		edit = open(GroupAddOrEditActivity.class);
		type(edit.get(), R.id.groupaddoredit_input, "周报与月报讨论");
		click(edit.get(), R.id.right_button);
		back(mgr, edit);
		assertEquals("周报与月报讨论", text(mgr, R.id.groupmanager_infotext2));
		assertEquals("周报与月报讨论", im.group(201, "name"));
	}

	@Test
	public void exitGroupAndDissolveGroup() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		// Each case holds the group id, the exit button label for the user's role, and the dialog
		// text after success: leaving group 102 and dissolving group 106.
		String[][] cases = {{"102", "退出该群", "已退出"}, {"106", "解散该群", "群已解散"}};
		for (int i = 0; i < 2; i++) {
			// The list is expected to have one row fewer on the second pass (3 - i), because the
			// first pass removed group 102.
			ActivityController<GroupListActivity> groups = listOf(main, 1000, 3 - i);
			ActivityController<GroupManagerActivity> mgr = manager(groups.get(), Integer.parseInt(cases[i][0]));
			assertEquals(cases[i][1], text(mgr.get(), R.id.groupmanager_exit));
			click(mgr.get(), R.id.groupmanager_exit);
			// The first dialog asks for confirmation; only its OK button sends the request.
			tap(R.id.loginconfirm_ok);
			shown(cases[i][2]);
			// 确定：关闭群设置和列表，在本地去掉这个群
			tap(R.id.login_dialogbutton);
			count(list(groups.get()), 2 - i);
			close(mgr);
			close(groups);
		}
		// The fixture must show the user gone from group 102 and group 106 marked dissolved.
		assertFalse(im.members(102).contains("zhangwei"));
		assertEquals("dissolved", im.group(106, "status"));
	}

	@Test
	public void inviteMembers() throws Exception {
		click(manager(groups(), 101).get(), R.id.groupmanager_invitemember);
		ActivityController<GroupSearchActivity> search = open(GroupSearchActivity.class);
		// Searching by one character should find two people; row 0 shows the person's name and
		// department.
		ListView lv = search(search.get(), "孙", 2);
		assertEquals(Arrays.asList("孙丽", "测试部"), texts(row(lv, 0)));
		lv.performItemClick(row(lv, 0), 0, 0);
		// Selecting a row and clicking the right button sends the invitations and closes the
		// search screen.
		click(search.get(), R.id.right_button);
		close(search);
		assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
		// The invited person must be sent operation 4, the code used elsewhere when a user is
		// added to a group.
		assertTrue(told("sunli", 4));
	}

	@Test
	public void searchGroupsAndApplyToJoin() throws Exception {
		GroupListActivity groups = groups();
		click(groups, R.id.right_button);
		GroupSearchActivity search = open(GroupSearchActivity.class).get();
		// A search with no match must show the empty-result view instead of rows.
		search(search, "没有这个群", 0);
		assertEquals(View.VISIBLE, visibility(search, R.id.groupsearch_groupempty));
		ListView lv = search(search, "读书", 1);
		assertEquals(Arrays.asList("读书会", "兴趣爱好", "加入"), texts(row(lv, 0)));
		// The row's join button opens the group info screen with a join action in the title bar.
		row(lv, 0).findViewById(R.id.groupsearch_list_add).performClick();
		GroupInfoActivity info = open(GroupInfoActivity.class).get();
		until(info, R.id.groupinfo_founder);
		assertEquals("加入", text(info, R.id.right_button));
		click(info, R.id.right_button);
		ActivityController<GroupAddOrEditActivity> apply = open(GroupAddOrEditActivity.class);
		type(apply.get(), R.id.groupaddoredit_input, "我也喜欢读书");
		click(apply.get(), R.id.right_button);
		// The apply text goes back through the edit screen's result; afterwards the fixture lists
		// the user as a member, and both the search row and the group list show it.
		back(info, apply);
		assertEquals("加群申请已发送", ShadowToast.getTextOfLatestToast());
		assertTrue(im.members(103).contains("zhangwei"));
		assertEquals(Arrays.asList("读书会", "兴趣爱好", "已加入"), texts(row(lv, 0)));
		count(list(groups), 4);
	}

	@Test
	public void approveAndRefuseWithReason() throws Exception {
		// 孙丽的申请在登录后作为离线消息送达，吴昊的在登录后提出
		GroupListActivity groups = groups();
		// This application is made after login, while the other one arrives as an offline message,
		// so the approval list holds two entries.
		assertEquals(0, im.applyToJoin("wuhao", 101, "想一起做移动开发"));
		click(manager(groups, 101).get(), R.id.groupmanager_approval);
		GroupApprovalActivity approval = open(GroupApprovalActivity.class).get();
		final ListView lv = list(approval);
		count(lv, 2);
		assertTrue(texts(row(lv, 1)).containsAll(Arrays.asList("孙丽 申请加入群“移动开发”", "附言：希望加入移动开发群，配合测试", "未处理")));
		lv.performItemClick(row(lv, 1), 1, 1);
		// The first popup entry approves; the row should then turn to handled, and the applicant
		// must be sent operation 14.
		tap(R.id.popwin_text0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(row(lv, 1)).contains("已处理");
			}
		});
		assertTrue(told("sunli", 14));

		// 拒绝吴昊，写明理由
		lv.performItemClick(row(lv, 0), 0, 0);
		// The second popup entry refuses and opens a reason screen; the reason is passed back with
		// back(), and the applicant's event must carry operation 15 with that text as
		// szAppContent.
		tap(R.id.popwin_text1);
		ActivityController<GroupRefuseReasonActivity> refuse = open(GroupRefuseReasonActivity.class);
		type(refuse.get(), R.id.groupaddoredit_input, "人数已满");
		click(refuse.get(), R.id.right_button);
		back(approval, refuse);
		assertTrue(texts(row(lv, 0)).contains("已处理"));
		String told = im.groupEvents("wuhao").toString();
		assertTrue(told.contains("subGroupOp=\"15\"") && told.contains("szAppContent=\"人数已满\""));
	}

	@Test
	public void groupAndDiscussionChat() throws Exception {
		// Reports external storage as mounted so the chat can take a picked picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainTabActivity main = logIn("zhangwei", "123456");
		ActivityController<TalkActivity> chat = chat(listOf(main, 1000, 3).get(), 101);
		TalkActivity talk = chat.get();
		shown(NOTICE);
		tap(R.id.groupannouncement_dialog_ok);
		type(talk, R.id.talk_bottom_editText, "下午三点评审");
		click(talk, R.id.talk_bottom_send);
		// Waits until the group owner has received the sent text.
		bodies("lina", 101, 1);
		// 从相册选图发到群里（看图时群聊停下，回来时重新开始）
		click(talk, R.id.talk_bottom_cameraImageView);
		click(talk, R.id.talk_photo);
		// The photo option starts a picker for a result; the test answers it with a file copied
		// into the external cache.
		Intent pick = shadowOf(talk).getNextStartedActivityForResult().intent;
		File picture = new File(app.getExternalCacheDir(), "首页.png");
		Files.copy(new File("stubs/data/files/设计稿/首页.png").toPath(), picture.toPath());
		shadowOf(talk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// While the preview screen is open the chat is paused and stopped; it is restarted, then
		// given the preview's result, then resumed.
		chat.pause().stop();
		ActivityController<PhotoActivity> photo = open(PhotoActivity.class);
		click(photo.get(), R.id.right_button);
		chat.restart();
		back(talk, photo);
		chat.resume();
		// Lays out the chat list so row 1, the picture message, is built.
		row(list(talk), 1);
		// Drains started services until the upload intent; Robolectric does not run started
		// services, so the test builds and starts UploadService itself.
		Intent upload = shadowOf(app).getNextStartedService();
		while (!UploadService.class.getName().equals(upload.getComponent().getClassName())) {
			upload = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		// The second message the owner receives must be a picture tag around a numeric file name.
		assertTrue(bodies("lina", 101, 2).get(1).matches("\\[ekimg\\]\\d+\\.png\\[/ekimg\\]"));

		// The file is stored on the HTTP fixture, and its offer fields are used to send a file
		// message into the group from another member.
		IntegrationServer.Offer o = http.storeFile("设计稿/首页.png");
		im.sendGroupFileMessage("lina", 101, 1, o.fileId, o.viewGuid, o.name, o.size, 0);
		count(list(talk), 3);
		assertTrue(texts(row(list(talk), 2)).containsAll(Arrays.asList("李娜", "点击下载")));

		// 有人退出：群通知里显示
		assertEquals(0, im.leave("liqiang", 101));
		final ConversationActivity conversations = (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The conversation list must gain a row whose content reports that a member left
				// the group.
				return position(conversations.mMainBaseAdapter.mDataList, "content", "李强 退出了群“移动开发”") >= 0;
			}
		});

		// 讨论组：有人同意加入，聊天重读成员，消息也发给他
		TalkActivity discuss = chat(listOf(main, 1042, 2).get(), 202).get();
		assertEquals(0, im.invite("lina", 202, "sunli"));
		assertEquals(0, im.join("sunli", 202));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Id 7 is waited for in Constants.groupUserids, the recipients the discussion chat
				// uses, before the new member's copy of the message is checked.
				return Constants.groupUserids.contains(7);
			}
		});
		type(discuss, R.id.talk_bottom_editText, "周五发版");
		click(discuss, R.id.talk_bottom_send);
		assertEquals(Arrays.asList("周五发版"), bodies("sunli", 202, 1));
		im.sendGroupText("liqiang", 202, "好的");
		count(list(discuss), 2);
		// Skips the row's first visible text and compares the next two, the sender and the body.
		assertEquals(Arrays.asList("李强", "好的"), texts(row(list(discuss), 1)).subList(1, 3));
	}

	@Test
	public void groupEventsByOperationCode() throws Exception {
		GroupListActivity groups = groups();
		final GroupapproveService approvals = (GroupapproveService) ActivityManagerUtil.getObject("GroupapproveService");
		GroupManagerActivity mgr = manager(groups, 102).get();
		// 登录后送达的4条离线通知已记入
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Four offline group notices delivered after login must be recorded before the
				// test starts new events.
				return approvals.getGroupEventList().size() == 4;
			}
		});
		// 6 被移出：群设置收起各行并提示，列表去掉此群，记入群通知
		assertEquals(0, im.remove("wangfang", 102, "zhangwei"));
		shown("你已不在该群中");
		assertEquals(View.GONE, visibility(mgr, R.id.groupmanager_exit));
		count(list(groups), 2);
		// The removal notice is appended as the fifth event.
		assertEquals("王芳 将你移出了群“技术交流”", approvals.getGroupEventList().get(4).getContent());
		// 4 被加回：各行恢复，提示关闭
		assertEquals(0, im.invite("wangfang", 102, "zhangwei"));
		count(list(groups), 3);
		assertFalse(dialog().isShowing());
		assertEquals(View.VISIBLE, visibility(mgr, R.id.groupmanager_exit));
		// 5 成员增加：不记入群通知
		assertEquals(0, im.invite("wangfang", 102, "sunli"));
		// Adding another member must not add an event: after the fixture is idle there are six,
		// the four offline ones plus the removal and the re-add.
		assertTrue(im.awaitIdle());
		assertEquals(6, approvals.getGroupEventList().size());
	}

	@Test
	public void memberRanks() throws Exception {
		GroupListActivity groups = groups();
		// {群, 成员数, 前四行有无删除图标, 能否管理}：群主、管理员、普通成员
		int[][] cases = {{106, 4, 0, 1, 1, 1, 1}, {101, 6, 0, 0, 1, 1, 1}, {102, 4, 0, 0, 0, 0, 0}};
		for (int[] c : cases) {
			ActivityController<GroupManagerActivity> mgr = manager(groups, c[0]);
			// Only a user who can manage sees the invite row; for others it is GONE.
			assertEquals(c[6] == 1 ? View.VISIBLE : View.GONE, visibility(mgr.get(), R.id.groupmanager_invitemember));
			ActivityController<GroupMemberActivity> members = members(mgr.get(), c[1]);
			ListView lv = list(members.get());
			// Without rights the manage button is INVISIBLE, not GONE, and it is clicked only when
			// visible.
			assertEquals(c[6] == 1 ? View.VISIBLE : View.INVISIBLE, visibility(members.get(), R.id.right_button));
			if (c[6] == 1) {
				click(members.get(), R.id.right_button);
			}
			for (int i = 0; i < 4; i++) {
				View mark = row(lv, i).findViewById(R.id.groupmember_list_deleteimg);
				// Each of the first four rows must have a visible delete icon only when its flag
				// is 1.
				assertEquals(c[2 + i] == 1, mark.getVisibility() == View.VISIBLE);
			}
			leave(members);
			leave(mgr);
		}
	}

	@Test
	public void cachedListAndEveryMemberId() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		// 服务器答"未变"（不带内容）时用缓存，有变化时的新列表存入缓存
		ActivityController<GroupListActivity> groups = listOf(main, 1000, 3);
		assertEquals(0, im.invite("liuyang", 103, "zhangwei"));
		count(list(groups.get()), 4);
		leave(groups);
		groups = listOf(main, 1000, 4);
		// 群资料里的成员id逐个比较：15之后的5也在收件人里
		assertEquals(0, im.invite("lina", 106, "chenjing"));
		listReread();
		chat(groups.get(), 106);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Constants.groupUserids.contains(5);
			}
		});
		// The recipient ids must come out in this order, with the newly invited member's id 5
		// after 15.
		assertEquals(Arrays.asList(2, 14, 15, 5), Constants.groupUserids);
	}
}
