/*
 * Exercises the contacts tab (StaffActivity inside MainTabActivity's tab host), personal profiles,
 * signature editing, avatars, export to the phone contacts and opening a chat, against the test
 * server. Assertions work on what is laid out on screen. rows() lays a ListView out and collects
 * each row's visible text through texts(), and row, click and tap find rows by that text rather
 * than by adapter position. openContacts (or a test directly) sets the shared fields `main` and
 * `staff`, which the list helpers read, so it must run first. Waiting helpers poll with waitUntil
 * until the progress dialog is gone and the expected text shows, because lists may be rebuilt
 * between polls. people() encodes each person as name:status:avatar using background resource
 * names.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 联系人页（部门树、人员、搜索、状态）、个人资料、签名、头像、导出联系人、打开聊天 */
public class ContactsTest extends AppTest {

	private MainTabActivity main;
	private StaffActivity staff;

	/** 排版后列表显示的各行文字 */
	static List<List<String>> rows(ListView list) {
		// A forced 480x8000 px layout makes the list create views for every row that fits. Only
		// laid-out children are returned, headers and footers included, not adapter items.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	/** 控件里显示的文字 */
	static List<String> texts(View v) {
		List<String> list = new ArrayList<String>();
		// Depth-first walk. A view that is not VISIBLE is skipped together with everything inside
		// it, and views that are neither text nor groups add nothing. TextView subclasses such as
		// buttons and edit fields count as text.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			list.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return list;
	}

	/** 列表里显示这段文字的一行 */
	static View row(ListView list, String text) {
		// A row matches only when one of its visible strings equals `text` exactly. Otherwise it
		// fails with all rows listed.
		List<List<String>> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	static void click(ListView list, String text) {
		View row = row(list, text);
		// The position is taken from the view itself, so header rows are counted the same way the
		// ListView counts them.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	ListView list(int id) {
		return (ListView) staff.findViewById(id);
	}

	String shown(int id) {
		return rows(list(id)).toString();
	}

	String title() {
		return texts(main.findViewById(R.id.titlebar_linearLayout)).toString();
	}

	/** 等进度框关掉、列表（可能已重建）显示出这段文字 */
	void waitFor(final int listId, final String text) throws Exception {
		// The list is looked up again on every poll because it may be replaced. The match is on
		// the string form of all rows, so a whole row such as "[name, department, signature]" can
		// be awaited.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				View list = staff.findViewById(listId);
				return list != null && !ProgressUtil.isShow() && rows((ListView) list).toString().contains(text);
			}
		});
	}

	void waitShown(final View v) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return v.isShown();
			}
		});
	}

	void waitPresence(final String code, final String state) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return state.equals(im.presence(code));
			}
		});
	}

	/** 登录后打开联系人页，等部门树的第一层 */
	void openContacts(String user) throws Exception {
		main = logIn(user, "123456");
		// Switches the tab by tag and fetches the embedded activity from the LocalActivityManager.
		// The wait for the first-level tree guarantees the list is built.
		main.getTabHost().setCurrentTabByTag("tab_staff");
		staff = (StaffActivity) main.getLocalActivityManager().getActivity("tab_staff");
		waitFor(R.id.group_listView, "总部");
	}

	void openMyDepartment() throws Exception {
		openContacts("zhangwei");
		tap(R.id.group_listView, "我的部门", R.id.staff_listView, "李娜");
	}

	/** 点一行，等列表显示出新内容 */
	void tap(int listId, String text, int resultId, String expect) throws Exception {
		click(list(listId), text);
		waitFor(resultId, expect);
	}

	void up(String expect) throws Exception {
		main.findViewById(R.id.left_button).performClick();
		waitFor(R.id.group_listView, expect);
	}

	/** 点列表底部的"加载更多" */
	void nextPage(int listId, String expect) throws Exception {
		ListView list = list(listId);
		// The footer is the row whose only text is the load-more string, and its first child
		// receives the click.
		int footer = rows(list).indexOf(Arrays.asList(app.getString(R.string.staff_refresh)));
		((ViewGroup) list.getChildAt(footer)).getChildAt(0).performClick();
		waitFor(listId, expect);
	}

	/** 在搜索框输入并按回车 */
	void search(int fieldId, String keyword) {
		DialogUtil.cancelToast();
		EditText field = (EditText) staff.findViewById(fieldId);
		field.setText(keyword);
		// Only the ENTER key's ACTION_DOWN is dispatched, and that alone must start the search.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** 标题栏按钮弹出的菜单里点第n项 */
	static void popup(int n) {
		// The popup is read from DialogUtil's static `mPopupWindow`. `n` indexes four fixed item
		// ids from 0 to 3, and the click goes to the item's parent.
		PopupWindow popup = ReflectionHelpers.getStaticField(DialogUtil.class, "mPopupWindow");
		int[] ids = {R.id.popwin_text0, R.id.popwin_text1, R.id.popwin_text2, R.id.popwin_text3};
		((View) popup.getContentView().findViewById(ids[n]).getParent()).performClick();
	}

	static void menu(Activity a, int n) {
		a.findViewById(R.id.right_button).performClick();
		popup(n);
	}

	static String dialog() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	/** 控件背景图的资源名 */
	String bg(View v) {
		// Icons are told apart by the resource name of the drawable their background was created
		// from.
		return app.getResources().getResourceEntryName(Shadows.shadowOf(v.getBackground()).getCreatedFromResId());
	}

	/** 人员列表各行：姓名:状态图标:头像（g在线男,g1在线女,g2离线男,g3离线女,me1本人） */
	List<String> people() {
		ListView list = list(R.id.staff_listView);
		List<String> people = new ArrayList<String>();
		// The first two child rows are skipped, and so is the load-more footer. Each person's view
		// is found again by name, and "conversation_gravatar" and "staff_myheadimg" are shortened,
		// so "conversation_gravatar1" becomes "g1".
		for (List<String> row : rows(list).subList(2, list.getChildCount())) {
			if (!row.contains(app.getString(R.string.staff_refresh))) {
				View v = row(list, row.get(0));
				people.add(row.get(0) + ":" + bg(v.findViewById(R.id.staff_list_status)).replace("staff_status_", "")
						+ ":" + bg(v.findViewById(R.id.staff_list_headimg)).replace("conversation_gravatar", "g")
								.replace("staff_myheadimg", "me"));
			}
		}
		return people;
	}

	/** 子界面结束后把结果交给打开它的界面 */
	static void back(Activity parent, Activity child) {
		// The child's own launch intent stands as the request. The main looper is idled so posted
		// UI work runs before the caller asserts.
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
				Shadows.shadowOf(child).getResultIntent());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** 点人员列表里某人的头像，打开个人资料 */
	PersonaldataActivity profile(String name) throws Exception {
		// Tapping the avatar opens the profile, which is usable once its progress dialog closes.
		row(list(R.id.staff_listView), name).findViewById(R.id.staff_list_headimg).performClick();
		PersonaldataActivity profile = startNext(PersonaldataActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ProgressUtil.isShow();
			}
		});
		return profile;
	}

	void close(PersonaldataActivity profile) {
		profile.findViewById(R.id.left_button).performClick();
		back(staff, profile);
	}

	static String fields(Activity profile, int listId) {
		return rows((ListView) profile.findViewById(listId)).toString();
	}

	@Test
	public void contactsTabBrowsesTheTreeAndPages() throws Exception {
		openContacts("zhangwei");
		// Fixed entries come first, then the top-level departments.
		assertEquals("[[我的部门], [常用联系人], [常用部门], [群组], [讨论组], [总部], [项目管理办公室]]", shown(R.id.group_listView));
		tap(R.id.group_listView, "总部", R.id.group_listView, "研发中心");
		assertEquals("[[全部人员], [研发中心], [市场部], [行政部]]", shown(R.id.group_listView));
		tap(R.id.group_listView, "研发中心", R.id.group_listView, "移动开发部");
		assertEquals("[  上一级, 研发中心]", title());
		// 18个下级部门：先显示15个和"加载更多"
		List<List<String>> page = rows(list(R.id.group_listView));
		assertEquals(17, page.size());
		assertEquals("[[全部人员], [移动开发部], [测试部]]", page.subList(0, 3).toString());
		assertEquals("[[嵌入式开发部], [加载更多]]", page.subList(15, 17).toString());
		nextPage(R.id.group_listView, "云服务部");
		page = rows(list(R.id.group_listView));
		assertEquals("[[嵌入式开发部], [信息化部], [大数据部], [云服务部]]", page.subList(15, page.size()).toString());
		up("市场部");
		assertEquals("[  上一级, 总部]", title());
		up("常用部门");
		assertEquals("[联系人]", title());
		click(list(R.id.group_listView), "群组");
		// The groups entry opens with `grouptype` -3 and the discussion groups entry with -5.
		assertEquals(-3, Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("grouptype", 0));
		click(list(R.id.group_listView), "讨论组");
		assertEquals(-5, Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("grouptype", 0));
		tap(R.id.group_listView, "常用部门", R.id.group_listView, "市场部");
		assertEquals("[[移动开发部], [市场部]]", shown(R.id.group_listView));
		tap(R.id.group_listView, "市场部", R.id.staff_listView, "刘洋");
		assertEquals("[  返回, 市场部, 查看]", title());
	}

	@Test
	public void departmentStaffInPresenceOrderWithPagesAndRefresh() throws Exception {
		openMyDepartment();
		assertEquals("[  返回, 我的部门, 查看]", title());
		// 本人最前，然后在线、忙碌、离开、离线，同一状态内按id
		assertEquals("[张伟:default:me1, 李娜:default:g1, 李强:default:g, 吴霞:default:g1, 蒋涛:default:g, 钱伟:busy:g, "
				+ "陈鹏:busy:g, 孙浩:leave:g, 褚红:leave:g1, 王静:default:g3]", people().subList(0, 10).toString());
		// The first page holds 15 people and the second brings the total to 28, with the last row
		// an offline male avatar and no load-more row left.
		assertEquals(15, people().size());
		nextPage(R.id.staff_listView, "曹军");
		List<String> people = people();
		assertEquals(28, people.size());
		assertEquals("尤佳:default:g1", people.get(5));
		assertEquals("曹军:default:g2", people.get(27));
		assertTrue(shown(R.id.staff_listView).indexOf("加载更多") < 0);

		// 下拉刷新
		ListView list = list(R.id.staff_listView);
		// Synthesises DOWN at y 10, two MOVEs and UP at y 900, all with the same time t, as a pull
		// of about 890 px. The refresh is judged done when the header label starts with its
		// last-updated text.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			list.onTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, i == 0 ? 10 : 900, 0));
		}
		final TextView updated = (TextView) list.findViewById(R.id.head_lastUpdatedTextView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return updated.getText().toString().startsWith("最近更新");
			}
		});
		// A refresh must leave the same people in the same order.
		assertEquals(people, people());

		// 含下级部门："全部人员"列出各人所在部门
		up("总部");
		tap(R.id.group_listView, "总部", R.id.group_listView, "研发中心");
		tap(R.id.group_listView, "研发中心", R.id.group_listView, "测试部");
		tap(R.id.group_listView, "全部人员", R.id.staff_listView, "李娜");
		assertEquals("[  返回, 研发中心, 查看]", title());
		// In the all-staff view each row also shows the person's own department.
		assertEquals("[李娜, 移动开发部, 今天也要加油]", texts(row(list(R.id.staff_listView), "李娜")).toString());
		nextPage(R.id.staff_listView, "孙丽");
		assertEquals("[孙丽, 测试部]", texts(row(list(R.id.staff_listView), "孙丽")).toString());
	}

	@Test
	public void searchesDepartmentsAndStaff() throws Exception {
		openContacts("zhangwei");
		search(R.id.group_search, "开发");
		waitFor(R.id.group_listView, "前端开发部");
		assertEquals("[[移动开发部], [前端开发部], [后台开发部], [嵌入式开发部]]", shown(R.id.group_listView));
		search(R.id.group_search, "财务");
		// A search with no match shows the empty layout and a toast.
		waitShown(staff.findViewById(R.id.dept_emptylayout));
		assertEquals("没有找到相关部门", ShadowToast.getTextOfLatestToast());
		staff.findViewById(R.id.group_cancelbutton).performClick();
		waitFor(R.id.group_listView, "常用联系人");

		tap(R.id.group_listView, "常用联系人", R.id.staff_listView, "王芳");
		search(R.id.staff_search, "王");
		waitFor(R.id.staff_listView, "王静");
		// Person results start at child row 2, and each shows name and department.
		assertEquals("[[王芳, 测试部], [王静, 移动开发部]]", rows(list(R.id.staff_listView)).subList(2, 4).toString());
		search(R.id.staff_search, "没有这个人");
		waitShown(staff.findViewById(R.id.staff_emptylayout));
		assertEquals("没有找到相关人员", ShadowToast.getTextOfLatestToast());
		search(R.id.staff_search, "  ");
		// A blank keyword is rejected with a prompt instead of searching.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		// 逐字删空后按钮变为"取消"，点它回到常用联系人
		((EditText) staff.findViewById(R.id.staff_search)).setText(" ");
		((EditText) staff.findViewById(R.id.staff_search)).setText("");
		staff.findViewById(R.id.staff_cancelbutton).performClick();
		waitFor(R.id.staff_listView, "[刘洋, 市场部, 在外拜访客户]");
	}

	@Test
	public void ownStateFromTheTitleReachesTheServerAndOthersShowInTheList() throws Exception {
		main = logIn("chenjing", "123456");
		View status = main.findViewById(R.id.staff_titlebar_statusImageView);
		waitShown(status);
		status.performClick();
		// Status menu item 1 sets the Hide presence on the server and the hide icon on the title,
		// and item 0 restores Online.
		popup(1);
		waitPresence("chenjing", "Hide");
		assertEquals("staff_status_hide", bg(status));
		status.performClick();
		popup(0);
		waitPresence("chenjing", "Online");

		// 测试部：孙丽在线在前，王芳忙碌；王芳在苹果手机上线后按id排到前面
		main.getTabHost().setCurrentTabByTag("tab_staff");
		staff = (StaffActivity) main.getLocalActivityManager().getActivity("tab_staff");
		waitFor(R.id.group_listView, "总部");
		tap(R.id.group_listView, "总部", R.id.group_listView, "研发中心");
		tap(R.id.group_listView, "研发中心", R.id.group_listView, "测试部");
		tap(R.id.group_listView, "测试部", R.id.staff_listView, "王芳");
		assertEquals("[孙丽:default:g1, 王芳:busy:g1]", people().toString());
		// After the presence change, both people are online and the order falls back to id,
		// putting the changed person first with a visible phone icon.
		im.setPresence("wangfang", "Online", 2);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return people().get(0).startsWith("王芳:default");
			}
		});
		assertEquals("[王芳:default:g1, 孙丽:default:g1]", people().toString());
		assertEquals("staff_mobile_iphone", bg(row(list(R.id.staff_listView), "王芳").findViewById(R.id.staff_list_mobile)));
		assertTrue(row(list(R.id.staff_listView), "王芳").findViewById(R.id.staff_list_mobile).isShown());
	}

	@Test
	public void profileOfAnotherUserAndOfOneself() throws Exception {
		openMyDepartment();
		PersonaldataActivity profile = profile("李娜");
		assertEquals("[  返回, 李娜的资料, 重命名, 李娜, 今天也要加油, 发消息]",
				texts(profile.getWindow().getDecorView()).subList(0, 6).toString());
		assertEquals("[[帐号：, lina], [性别：, 女], [部门：, 移动开发部], [职务：, Android开发工程师]]",
				fields(profile, R.id.basedata_listView1));
		assertEquals("[[办公电话：, 010-6280-8002], [手机：, 13800000002], [邮箱：, lina@gardevik.com], [办公地址：, ]]",
				fields(profile, R.id.basedata_listView2));
		// Tapping the mobile number row opens a call or text dialog, and its first button dials
		// with a tel: Uri.
		click((ListView) profile.findViewById(R.id.basedata_listView2), "13800000002");
		assertEquals("[13800000002, 打电话, 发短信, 取消]", dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.callphone_dialog_phone1).performClick();
		assertEquals("tel:13800000002", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
		// 右上角菜单：打电话（两个号码）、发短信、发邮件、聊天记录
		menu(profile, 0);
		assertEquals("[打电话, 办公电话：010-6280-8002, 手机：13800000002, 取消]", dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.callphone_dialog_phone1).performClick();
		assertEquals("tel:010-6280-8002", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
		menu(profile, 1);
		assertEquals("[13800000002, 发短信, 取消]", dialog());
		menu(profile, 2);
		assertEquals("[lina@gardevik.com, 发邮件, 取消]", dialog());
		menu(profile, 3);
		Intent history = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(TalkHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(2, history.getIntExtra("employee_id", 0));
		close(profile);

		profile = profile("张伟");
		// One's own profile is titled differently and has no rename or send-message entries.
		assertEquals("[  返回, 我的资料, 张伟, 专注移动办公, 帐号：]", texts(profile.getWindow().getDecorView()).subList(0, 5).toString());
	}

	@Test
	public void editsTheOwnSignature() throws Exception {
		openMyDepartment();
		PersonaldataActivity profile = profile("张伟");
		profile.findViewById(R.id.personaldata_sign).performClick();
		final SignEditActivity sign = startNext(SignEditActivity.class);
		((EditText) sign.findViewById(R.id.sign_editText)).setText("出差中，有事请留言");
		sign.findViewById(R.id.right_button).performClick();
		// Saving finishes the editor asynchronously, so the result is delivered only after
		// isFinishing turns true.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sign.isFinishing();
			}
		});
		back(profile, sign);
		assertEquals("出差中，有事请留言", ((TextView) profile.findViewById(R.id.personaldata_sign)).getText().toString());
		close(profile);
		// Closing the profile carries the new signature into the list row, and reopening reads it
		// back from the server.
		assertEquals("[张伟,  , 出差中，有事请留言]", texts(row(list(R.id.staff_listView), "张伟")).toString());
		// 服务器上也改了：重新打开资料
		profile = profile("张伟");
		assertEquals("出差中，有事请留言", ((TextView) profile.findViewById(R.id.personaldata_sign)).getText().toString());
	}

	@Test
	public void avatarIsDownloadedAndShown() throws Exception {
		openMyDepartment();
		PersonaldataActivity profile = profile("李娜");
		profile.findViewById(R.id.personaldata_head).performClick();
		// The avatar is downloaded before the viewer starts, so the test waits for the launch. The
		// viewer's file must equal the stub avatar byte for byte.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		PhotoActivity photo = startNext(PhotoActivity.class);
		File file = new File(photo.getIntent().getStringExtra("filePath"));
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/data/files/avatars/2.png").toPath()),
				Files.readAllBytes(file.toPath())));
		assertTrue(((ImageView) photo.findViewById(R.id.photo)).getDrawable() != null);
		// 没有头像的人
		close(profile);
		DialogUtil.cancelToast();
		// A person without an avatar gets the not-exist toast instead of a viewer.
		profile("李强").findViewById(R.id.personaldata_head).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.userimage_notexist).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void exportsContactsFromTheTitleButton() throws Exception {
		openMyDepartment();
		menu(main, 0);
		ContactsSettingActivity setting = startNext(ContactsSettingActivity.class);
		// The first page lists 15 people including the user, so the export list holds 15 − 1 = 14.
		assertEquals(14, setting.list.size());
		// 可勾选的各项在可滚动的列表里，"开始导出"在底部
		List<String> shown = texts(setting.getWindow().getDecorView());
		assertEquals("[  返回, 设置, 姓名, 手机, 头像]", shown.subList(0, 5).toString());
		assertEquals("开始导出", shown.get(shown.size() - 1));
		assertEquals("[[头像], [性别], [部门], [职务], [办公电话], [传真], [邮箱], [办公地址]]",
				rows((ListView) setting.findViewById(R.id.chooseitem_listview)).toString());
		click((ListView) setting.findViewById(R.id.chooseitem_listview), "邮箱");
		// The clicked row's position in the option list indexes `choose`: mail is the seventh row,
		// index 6.
		assertTrue(setting.choose[6]);

		menu(main, 1);
		ContactsChooseActivity choose = startNext(ContactsChooseActivity.class);
		ListView list = (ListView) choose.findViewById(R.id.contacts_listView);
		assertEquals(14, rows(list).size());
		click(list, "李娜");
		click(list, "王静");
		// The confirm button counts the picks, and the picks reach the export screen in the order
		// chosen.
		assertEquals("确定(2)", ((TextView) choose.findViewById(R.id.contacts_copybutton)).getText().toString());
		choose.findViewById(R.id.contacts_copybutton).performClick();
		setting = startNext(ContactsSettingActivity.class);
		assertEquals("李娜", setting.list.get(0).getUsername());
		assertEquals("王静", setting.list.get(1).getUsername());
	}

	/** 导出设置里勾选这几项，点"开始导出" */
	static void export(ContactsSettingActivity setting, String... fields) {
		// Ticks each named option in order and then starts the export.
		for (String field : fields) {
			click((ListView) setting.findViewById(R.id.chooseitem_listview), field);
		}
		DialogUtil.cancelToast();
		setting.findViewById(R.id.contacts_startcopy).performClick();
	}

	/** 手机通讯录里的联系人，每人一项："数据类型(类别)=值"，按写入顺序 */
	List<String> phoneContacts() {
		// Reads every Data row. The MIME prefix is stripped and DATA2 appears in parentheses when
		// present. In ContactsContract, phone type 2 is mobile and 3 is work, and email type 2 is
		// work.
		Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2}, null, null, null);
		Map<Long, String> people = new LinkedHashMap<Long, String>();
		while (c.moveToNext()) {
			String row = c.getString(1).replace("vnd.android.cursor.item/", "") + (c.isNull(3) ? "" : "(" + c.getString(3) + ")")
					+ "=" + c.getString(2);
			// Rows are grouped by raw contact id in first-seen order and joined with spaces,
			// giving one string per exported person.
			people.put(c.getLong(0), people.containsKey(c.getLong(0)) ? people.get(c.getLong(0)) + " " + row : row);
		}
		c.close();
		return new ArrayList<String>(people.values());
	}

	@Test
	public void exportsThePeopleToThePhoneContacts() throws Exception {
		openMyDepartment();
		// 自选导出两人，勾选性别、邮箱；孙浩的手机不对本人开放
		menu(main, 1);
		ContactsChooseActivity choose = startNext(ContactsChooseActivity.class);
		click((ListView) choose.findViewById(R.id.contacts_listView), "李娜");
		click((ListView) choose.findViewById(R.id.contacts_listView), "孙浩");
		choose.findViewById(R.id.contacts_copybutton).performClick();
		export(startNext(ContactsSettingActivity.class), "性别", "邮箱");
		// The second person's mobile is not open to the user, so only the gender note and email
		// are written for him.
		assertEquals("[name=李娜 phone_v2(2)=13800000002 note=性别：女 email_v2(2)=lina@gardevik.com, "
				+ "name=孙浩 note=性别：男 email_v2(2)=sunhao@gardevik.com]", phoneContacts().toString());
		assertEquals("完成", ShadowToast.getTextOfLatestToast());

		// 导出本部门（两页都已列出），勾选性别、办公电话：除本人外的每个人，不开放的手机、办公电话不导出
		nextPage(R.id.staff_listView, "曹军");
		menu(main, 0);
		export(startNext(ContactsSettingActivity.class), "性别", "办公电话");
		List<String> department = new ArrayList<String>();
		// The expected entries are built from the server's user data for department "111" without
		// the user. limitVPN "1" drops the mobile and limitVUI "1" drops the office phone, which
		// is written as workPhone-subnumber.
		NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data/im.xml"))
				.getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element u = (Element) users.item(i);
			if ("111".equals(u.getAttribute("dept")) && !"zhangwei".equals(u.getAttribute("code"))) {
				department.add("name=" + u.getAttribute("name")
						+ ("1".equals(u.getAttribute("limitVPN")) ? "" : " phone_v2(2)=" + u.getAttribute("mobile"))
						+ " note=性别：" + u.getAttribute("sex") + ("1".equals(u.getAttribute("limitVUI")) ? ""
								: " phone_v2(3)=" + u.getAttribute("workPhone") + "-" + u.getAttribute("subnumber")));
			}
		}
		List<String> all = phoneContacts();
		// The first two entries come from the earlier two-person export. Both lists are sorted
		// because export order is not asserted, and 28 − 1 = 27 people remain.
		List<String> exported = all.subList(2, all.size());
		Collections.sort(department);
		Collections.sort(exported);
		assertEquals(27, exported.size());
		assertEquals(department, exported);
		assertEquals("完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAPersonOpensTheChat() throws Exception {
		openMyDepartment();
		// Tapping one's own row starts nothing, and tapping another person opens the chat with
		// that person's id.
		click(list(R.id.staff_listView), "张伟");
		assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
		click(list(R.id.staff_listView), "李娜");
		TalkActivity talk = startNext(TalkActivity.class);
		assertEquals(2, talk.getIntent().getIntExtra("employee_id", 0));
		assertEquals(-1, talk.getIntent().getIntExtra("sex", 0));
		assertTrue(texts(talk.getWindow().getDecorView()).contains("李娜"));
	}

	@Test
	public void contactFieldsFollowTheAuthority() throws Exception {
		openMyDepartment();
		// 钱伟：办公电话、邮箱、地址保密，只能拨手机
		PersonaldataActivity profile = profile("钱伟");
		assertEquals("[[办公电话：, 保密], [手机：, 13900000013], [邮箱：, 保密], [办公地址：, 保密]]",
				fields(profile, R.id.basedata_listView2));
		ListView list = (ListView) profile.findViewById(R.id.basedata_listView2);
		// A hidden field shows the default status icon instead of the phone icon.
		assertEquals("staff_status_default", bg(row(list, "邮箱：").findViewById(R.id.basedata_list_img)));
		assertEquals("personaldata_listitem_phone", bg(row(list, "手机：").findViewById(R.id.basedata_list_img)));
		menu(profile, 0);
		assertEquals("[13900000013, 打电话, 取消]", dialog());
		menu(profile, 2);
		// Mailing a contact whose address is hidden only shows the not-open message.
		assertEquals("[对方的联系方式不对您开放, 确定]", dialog());
		close(profile);
		// 孙浩：手机保密，不能发短信
		profile = profile("孙浩");
		assertEquals("[手机：, 保密]", texts(row((ListView) profile.findViewById(R.id.basedata_listView2), "手机：")).toString());
		menu(profile, 1);
		assertEquals("[对方的联系方式不对您开放, 确定]", dialog());
		close(profile);
		// 王芳：号码可见，但不许呼叫
		up("常用联系人");
		tap(R.id.group_listView, "常用联系人", R.id.staff_listView, "王芳");
		profile = profile("王芳");
		// A visible number still cannot be called when the contact's authority forbids it.
		click((ListView) profile.findViewById(R.id.basedata_listView2), "13800000003");
		assertEquals("[对方的联系方式不对您开放, 确定]", dialog());
	}

	@Test
	public void ownRowFirstStealthHiddenAndLostConnectionGreysEveryone() throws Exception {
		openContacts("caojun");
		tap(R.id.group_listView, "我的部门", R.id.staff_listView, "李娜");
		// 本人在第二页，加载后排在最前
		nextPage(R.id.staff_listView, "曹军");
		// The user's own row moves to the top once the second page containing it has loaded.
		assertEquals("[曹军:default:me1, 李娜:default:g1]", people().subList(0, 2).toString());
		up("总部");
		tap(R.id.group_listView, "总部", R.id.group_listView, "行政部");
		tap(R.id.group_listView, "行政部", R.id.staff_listView, "陈静");
		// 没有查看隐身者的权限：隐身的陈静显示为离线
		assertEquals("[吴昊:default:g, 陈静:default:g3]", people().toString());
		// Dropping the server connection turns everyone's avatar offline, so an online male "g"
		// becomes "g2".
		im.closeConnection();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return people().get(0).equals("吴昊:default:g2");
			}
		});
	}
}
