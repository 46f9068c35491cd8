/*
 * Drives the app's screens under Robolectric after a login, using helpers that click tabs by label
 * and click list or grid items once they are laid out. Other helpers render rows through the
 * adapter to read their text and fetch pages over HTTP to find links. The tests cover the More
 * rows and switching user, the office grid's names and counts with its signed-on browser, and
 * browser navigation, download and close. They also cover per-user remind settings, the stealth
 * period check, and the framework tab downloading a missing app. Static state such as
 * Constants.authority and the vibrator shadow is reset between steps.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.bean.Authority;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadApkService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.util.ActivityManagerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

/**
 * 更多、工作台、提醒设置、应用浏览器、隐身和应用框架
 */
public class MoreTest extends AppTest {

	/** 点标签栏上文字为label的标签，返回打开的界面 */
	private Activity tapTab(MainTabActivity main, int label) {
		// Returns the child activity the tab host shows after the click; fails the test, rather
		// than returning null, when no tab title equals the label.
		TabWidget tabs = main.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			if (main.getString(label).equals(((TextView) tab.findViewById(android.R.id.title)).getText().toString())) {
				tab.performClick();
				return main.getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + main.getString(label));
	}

	/** 点列表（网格）中显示出来的第position项 */
	private void tapItem(final AdapterView<?> list, final int position) throws Exception {
		// Clicking before the item's child view exists would fail, so this waits until more than
		// position children are laid out; position therefore counts displayed children.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > position;
			}
		});
		shadowOf(list).performItemClick(position);
	}

	/** 点列表中标题为title的一行 */
	private void tapRow(AdapterView<?> list, String title) throws Exception {
		// Titles are read by rendering each row through the adapter, and only the first matching
		// row is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(text(list, i, R.id.more_list_textView_title))) {
				tapItem(list, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** 第i行（按用户看到的样子画出）中某个文字 */
	private String text(AdapterView<?> list, int i, int id) {
		// A null convertView makes the adapter build a fresh row, so the text does not depend on
		// which rows the list currently has on screen.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/** 工作台上用户看到的应用：名称，有待办时后跟数量 */
	private String apps(AdapterView<?> grid) {
		// Joins names with "|", and appends a space and the count only when the count view is
		// VISIBLE; for example an app with a hidden count appears as just its name, giving "协同办公
		// 3|客户管理|人事管理 1".
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			TextView num = (TextView) row.findViewById(R.id.office_list_num);
			s.append(i == 0 ? "" : "|").append(((TextView) row.findViewById(R.id.office_list_name)).getText())
					.append(num.getVisibility() == View.VISIBLE ? " " + num.getText() : "");
		}
		return s.toString();
	}

	private void waitForApps(final AdapterView<?> grid, final String expected) throws Exception {
		// Matches the whole rendered string, so order, names and every count must agree before the
		// wait ends.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(apps(grid));
			}
		});
	}

	/** 在工作台上打开第position个应用，等浏览器按单点登录加载页面 */
	private ShortcutBrowser openApp(AdapterView<?> grid, int position) throws Exception {
		// The wait ends once the WebView has been asked to load any URL; callers read that address
		// as the signed-on page.
		tapItem(grid, position);
		ShortcutBrowser browser = startNext(ShortcutBrowser.class);
		final WebView web = (WebView) browser.findViewById(R.id.webview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		return browser;
	}

	/** 像浏览器一样取回页面 */
	private static String fetch(String url) throws Exception {
		// Reads the whole body into memory in 4096-byte chunks and decodes it as UTF-8.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** 页面上文字为label的链接 */
	private static String link(String page, String label) {
		// The label is quoted so characters such as the dot in a file name match literally;
		// "&amp;" in the href is turned back into "&" so the URL can be loaded.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(label) + "</a>").matcher(page);
		assertTrue("no link " + label, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** 在更多里切换用户，返回重新打开的登录界面 */
	private LoginActivity switchUser(MainTabActivity main) throws Exception {
		settle();
		ListView more = (ListView) tapTab(main, R.string.tab_more).findViewById(R.id.more_listView);
		// Confirms the switch in the most recently shown dialog; the login activity started next
		// is what the caller receives.
		tapRow(more, main.getString(R.string.account_manager_switch));
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		LoginActivity login = startNext(LoginActivity.class);
		destroyFinished();
		return login;
	}

	@Test
	public void moreRowsOpenTheirScreensAndSwitchingUserReturnsToTheLoginScreen() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		ListView more = (ListView) tapTab(main, R.string.tab_more).findViewById(R.id.more_listView);
		// Each pair maps a More row title resource to the activity that row must start; every
		// screen must not be finishing right after it starts.
		Object[][] rows = { { R.string.more_list_text13, MyFileManageActivity.class },
				{ R.string.more_list_text2, BroadCastActivity.class },
				{ R.string.more_list_text10, SystemMessageActivity.class },
				{ R.string.groupapproval_text5, GroupApprovalActivity.class },
				{ R.string.more_list_text6, RemindActivity.class } };
		for (Object[] row : rows) {
			tapRow(more, main.getString((Integer) row[0]));
			@SuppressWarnings("unchecked")
			Activity screen = startNext((Class<Activity>) row[1]);
			assertFalse(screen.isFinishing());
		}

		final LoginActivity login = switchUser(main);
		// Switching user must finish the main screen.
		assertTrue(main.isFinishing());
		assertEquals("Offline", im.presence("zhangwei"));
		// 登录界面不再带出上一个用户
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.login_username).isShown();
			}
		});
		assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());

		// 下一个用户的主界面标题栏显示其姓名
		final MainTabActivity sunli = logIn(login, "sunli", "123456");
		// The title view may be absent or not yet filled right after login, so null and visibility
		// are checked inside the polled condition.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView title = (TextView) sunli.findViewById(R.id.title_textView);
				return title != null && title.isShown() && "孙丽".equals(title.getText().toString());
			}
		});
	}

	@Test
	public void officeTabShowsTheAppsWithTheirCountsAndOpensThemSignedOn() throws Exception {
		final MainTabActivity main = logIn("zhangwei", "123456");
		// Waiting for the office new-message indicator first means the grid's counts are already
		// loaded when the tab is first read.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.office_newmsg).getVisibility() == View.VISIBLE;
			}
		});
		Activity office = tapTab(main, R.string.tab_shortcut);
		AdapterView<?> grid = (AdapterView<?>) office.findViewById(R.id.office_app_gallery);
		// Initial counts: 3 for the first app, none shown for the second, 1 for the third; the
		// first tile must also have an icon background.
		assertEquals("协同办公 3|客户管理|人事管理 1", apps(grid));
		assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.office_list_img).getBackground() != null);

		// 应用发来消息，数量随之刷新
		im.sendAppMessage("zhangwei", "CRM", "客户回访", "请回访华东区客户", "Portal/App.aspx?sign=CRM", false);
		// The message for the CRM sign must give the second app a visible count of 1 while the
		// other counts stay unchanged.
		waitForApps(grid, "协同办公 3|客户管理 1|人事管理 1");

		ShortcutBrowser browser = openApp(grid, 0);
		String url = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
		// The signed-on URL must carry the app's sign and fromIM=1, and fetching it must return
		// that app's page rendered for the logged-in user.
		assertTrue(url, url.contains("sign=OA") && url.contains("fromIM=1"));
		String page = fetch(url);
		assertTrue(page, page.contains("<h3>协同办公</h3>") && page.contains("当前用户：张伟"));
	}

	@Test
	public void browserNavigatesDownloadsAFileAndClosesWhenThePageAsks() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		AdapterView<?> grid = (AdapterView<?>) tapTab(main, R.string.tab_shortcut).findViewById(R.id.office_app_gallery);
		waitForApps(grid, "协同办公 3|客户管理|人事管理 1");
		ShortcutBrowser browser = openApp(grid, 2);
		final WebView web = (WebView) browser.findViewById(R.id.webview);
		String first = web.getUrl();
		String page = fetch(first);

		// 页面里打开另一页，再后退、前进、刷新
		String second = first.replace("sign=HR", "sign=OA");
		// A false return means the WebView loads the other app's page itself instead of the app
		// intercepting it.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second));
		// 浏览器内核记下打开过的两页
		shadowOf(web).pushEntryToHistory(first);
		shadowOf(web).pushEntryToHistory(second);
		browser.findViewById(R.id.shortcutbrowser_back).performClick();
		assertEquals(first, web.getUrl());
		browser.findViewById(R.id.shortcutbrowser_progress).performClick();
		assertEquals(second, web.getUrl());
		browser.findViewById(R.id.shortcutbrowser_refresh).performClick();
		// Refresh must trigger exactly one reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// 文件链接：下载后用其他程序打开
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "会议纪要.txt")));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		File file = new File(open.getData().getPath());
		assertTrue(file.getParent(), file.getParent().endsWith("/GardevikIM/1/shortcutfile"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/会议纪要.txt").toPath()),
				Files.readAllBytes(file.toPath()));

		// 页面上的“返回”关闭页面；退出按钮同样关闭
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "返回"));
		// The page's back link finishes the browser with result code 1, and the exit button on a
		// second browser must do the same.
		assertTrue(browser.isFinishing());
		assertEquals(1, shadowOf(browser).getResultCode());
		browser = openApp(grid, 0);
		browser.findViewById(R.id.shortcutbrowser_exit).performClick();
		assertTrue(browser.isFinishing());
		assertEquals(1, shadowOf(browser).getResultCode());
	}

	@Test
	public void remindSettingsAreKeptPerUserAndChooseTheFirstTab() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		tapRow((ListView) tapTab(main, R.string.tab_more).findViewById(R.id.more_listView),
				main.getString(R.string.more_list_text6));
		RemindActivity remind = startNext(RemindActivity.class);
		// 打开振动，默认页选工作台
		remind.findViewById(R.id.remind_setshake).performClick();
		remind.findViewById(R.id.systemset_tabselect_layout).performClick();
		tapItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.customradio_listView), 2);
		assertEquals("工作台", ((TextView) remind.findViewById(R.id.systemset_tabselect_text)).getText().toString());
		remind.findViewById(R.id.left_button).performClick();
		assertTrue(remind.isFinishing());

		// Resetting the vibrator shadow means any pattern read next can only come from the
		// incoming message, expected as 800, 50, 400, 30.
		ShadowVibrator.reset();
		im.sendText("lina", "zhangwei", "下午开会");
		final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return vibrator.getPattern() != null;
			}
		});
		assertArrayEquals(new long[] { 800, 50, 400, 30 }, vibrator.getPattern());

		// 李娜的设置是她自己的：不振动，打开会话页
		ShadowVibrator.reset();
		// The second user never changed her settings, so she starts on the conversation tab and
		// must get no vibration.
		MainTabActivity lina = logIn(switchUser(main), "lina", "123456");
		assertEquals("tab_conversation", lina.getTabHost().getCurrentTabTag());
		im.sendText("zhangwei", "lina", "收到");
		final View newImage = lina.findViewById(R.id.newImageView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return newImage.getVisibility() == View.VISIBLE;
			}
		});
		// The new-message icon can appear before a vibration would, so a short sleep lets a late
		// vibration show up before asserting there was none.
		Thread.sleep(200);
		assertNull(vibrator.getPattern());

		// 张伟再登录时打开工作台，工作台自己取应用和数量
		MainTabActivity again = logIn(switchUser(lina), "zhangwei", "123456");
		// The first user's saved setting opens the office tab on his next login, and its grid must
		// load names and counts without a tab click.
		assertEquals("tab_office", again.getTabHost().getCurrentTabTag());
		waitForApps((AdapterView<?>) again.getCurrentActivity().findViewById(R.id.office_app_gallery),
				"协同办公 3|客户管理|人事管理 1");
	}

	@Test
	public void stealthIsRefusedOnlyInsideTheServersPeriods() throws Exception {
		EmployeeService employeeService = new EmployeeService();
		// Periods are 09:00-12:00, 13:30-18:00 and 22:00-06:00, the last crossing midnight. For
		// example, 18:00:00 counts as inside while 18:00:01 does not, 23:30 and 05:59:59 fall in
		// the overnight period, and 12:30 lies in the gap.
		String[][] cases = { { "2024-05-10 10:30:00", "true" }, { "2024-05-10 12:30:00", "false" },
				{ "2024-05-10 18:00:00", "true" }, { "2024-05-10 18:00:01", "false" },
				{ "2024-05-10 23:30:00", "true" }, { "2024-05-11 05:59:59", "true" }, { "2024-05-11 07:00:00", "false" } };
		for (String[] c : cases) {
			// A fresh Authority for each case keeps flags from the previous callback from carrying
			// over.
			Constants.authority = new Authority();
			employeeService.onCallback("<result ret=\"0\" invokingTime=\"" + c[0] + "\"><period from=\"09:00\" to=\"12:00\"/>"
					+ "<period from=\"13:30\" to=\"18:00\"/><period from=\"22:00\" to=\"06:00\"/></result>", true, 6002);
			assertFalse(Constants.authority.isAllowStealth());
			assertEquals(c[0], Boolean.parseBoolean(c[1]), Constants.authority.isBetween());
		}
		// 服务器时间之后经过的时间也算进去
		Constants.authority = new Authority();
		// The server time 08:59:30 is 30 seconds before 09:00; after the clock advances one minute
		// the time is 09:00:30, inside the period, so isBetween counts time elapsed since the
		// callback.
		employeeService.onCallback("<result ret=\"0\" invokingTime=\"2024-05-10 08:59:30\"><period from=\"09:00\" to=\"12:00\"/></result>",
				true, 6002);
		assertFalse(Constants.authority.isBetween());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		assertTrue(Constants.authority.isBetween());
		// 随时可以隐身的人
		Constants.authority = new Authority();
		// With ret="1" stealth is allowed at any time, and with no periods given isBetween stays
		// false.
		employeeService.onCallback("<result ret=\"1\"/>", true, 6002);
		assertTrue(Constants.authority.isAllowStealth());
		assertFalse(Constants.authority.isBetween());
		// Constants.authority is static, so it is reset for the tests that follow.
		Constants.authority = new Authority();
	}

	@Test
	public void officeCountsFollowTheSignOfTheApp() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		AdapterView<?> grid = (AdapterView<?>) tapTab(main, R.string.tab_shortcut).findViewById(R.id.office_app_gallery);
		waitForApps(grid, "协同办公 3|客户管理|人事管理 1");
		SystemMessageService messages = (SystemMessageService) ActivityManagerUtil.getObject("SystemMessageService");
		// The HR message must raise only the HR count, from 1 to 2, with the stored message count
		// unchanged; the OA message raises OA from 3 to 4 and stores exactly one message.
		int saved = messages.getCount();
		// 只更新角标的消息：只有该应用的数量变，不存为系统消息
		im.sendAppMessage("zhangwei", "HR", "入职", "新员工入职办理", "Portal/App.aspx?sign=HR", true);
		waitForApps(grid, "协同办公 3|客户管理|人事管理 2");
		assertEquals(saved, messages.getCount());
		im.sendAppMessage("zhangwei", "OA", "审批", "请审批出差申请", "Portal/App.aspx?sign=OA", false);
		waitForApps(grid, "协同办公 4|客户管理|人事管理 2");
		assertEquals(saved + 1, messages.getCount());
	}

	@Test
	public void frameworkTabDownloadsTheMissingAppFromTheUpdateServer() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		Activity framework = tapTab(main, R.string.tab_framework);
		AdapterView<?> grid = (AdapterView<?>) framework.findViewById(R.id.framework_apklist_gallery);
		// Six entries are expected, the first labelled 指南针 in its framework_list_imgurl view.
		assertEquals(6, grid.getCount());
		assertEquals("指南针", text(grid, 0, R.id.framework_list_imgurl));

		// 本机没有装指南针：提示下载
		shadowOf(app).checkActivities(true);
		tapItem(grid, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(app).checkActivities(false);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper; other services may have been started first, so
		// intents are skipped until the one for DownloadApkService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		while (!DownloadApkService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(app).getNextStartedService();
		}
		// The download URL must point at the test HTTP server's port and the ClientFiles path.
		assertEquals("http://127.0.0.1:" + http.getPort() + "/ClientFiles/Compass.apk", start.getStringExtra("url"));
		// Robolectric does not run started services by itself, so the service is built from the
		// captured intent and started with start id 1.
		Robolectric.buildService(DownloadApkService.class, start).create().startCommand(0, 1);

		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		// The install step must be an ACTION_VIEW whose file has the same bytes as the source APK.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/Compass.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// 关闭主界面后应用框架不再留着下载广播的接收器
		main.finish();
		destroyFinished();
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.broadcastReceiver instanceof FrameWorkActivity.DownloadApkReceiver);
		}
	}
}
