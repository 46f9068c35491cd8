/*
 * Exercises login and what hangs on it: server address, login, remembered password and auto-login,
 * device binding, exit with or without push reminders, reconnection, forced logout and upgrades.
 * It runs Robolectric against the HTTP, IM and push fixtures from AppTest. Flow tests start
 * LoginActivity, fill the form and follow the activities, dialogs and services the app starts.
 * Rule tests call RequestAPI directly and render the callback's content, status and request number
 * as one string for comparison. restart clears the registered objects and the native connection
 * but keeps SharedPreferences, so the next launch sees saved settings.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.service.JNIAPI;
import com.gardevik.im.service.PushService;
import com.gardevik.im.service.RequestAPI;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DESedeUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.IntegrationServer;

/**
 * 登录相关的工作：服务器地址、登录、记住密码与自动登录、设备绑定、退出、断线重连、强制下线、升级，
 * 以及它们所依据的规则（服务器列表的解析、身份认证回复的各分支）。
 */
public class LoginTest extends AppTest {

	@Test
	public void firstStartAsksForServerAndRefusesAnEmptyAddress() throws Exception {
		// Resolves the launcher activity from the package manager, so the manifest's launch entry
		// is checked as well.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		assertEquals(LoginActivity.class, launcher);
		show(launcher, launch);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.server_port)).setText("8080");
		// Only the port is filled; the app must refuse the empty address with a toast and leave
		// the dialog open.
		dialog.findViewById(R.id.serveradress_ok).performClick();

		assertEquals(app.getString(R.string.iporport_notnull), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	// ------------------------------------------------------------------ 各项工作

	/** 菜单里改服务器地址：对话框带出保存的地址，改后保存，并从新地址取服务器列表登录 */
	@Test
	public void serverAddressIsChangedFromTheMenu() throws Exception {
		// A second IntegrationServer on port 0 (any free port) that points at the same IM server;
		// it is stopped in finally.
		IntegrationServer other = IntegrationServer.start(0, im.getHost(), im.getPort());
		try {
			LoginActivity login = launchAndSetServer();
			waitForLoginUI(login);
			// Menu item 0 opens the server address dialog, filled with the saved address and port.
			shadowOf(login).clickMenuItem(0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			EditText port = (EditText) dialog.findViewById(R.id.server_port);
			assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.server_adress)).getText().toString());
			assertEquals(String.valueOf(http.getPort()), port.getText().toString());
			port.setText(String.valueOf(other.getPort()));
			pause(200);
			dialog.findViewById(R.id.serveradress_ok).performClick();
			// OK must save the new port under server_port before any login.
			assertEquals(String.valueOf(other.getPort()), prefs().getString("server_port", null));

			submit(login, "zhangwei", "123456");
			waitUntilFinished(login);
			// Login must then take the server list from the new port.
			assertEquals("http://127.0.0.1:" + other.getPort(), Constants.T6_SERVER);
			startNext(MainTabActivity.class);
		} finally {
			other.stop();
		}
	}

	/** 登录：打开主界面，记下当前用户、建好其表，IM服务器上该用户在线，群和讨论组列表取回 */
	@Test
	public void logsInAndOpensTheMainTabs() throws Exception {
		// Resets both maps so the wait below cannot pass on groups left over from earlier tests.
		Constants.groupNames = new HashMap<Integer, GroupBean>();
		Constants.discuNames = new HashMap<Integer, GroupBean>();
		MainTabActivity main = logIn("zhangwei", "123456");
		assertEquals("tab_conversation", main.getTabHost().getCurrentTabTag());
		assertEquals("1", Constants.currentUserid);
		assertEquals("Online", im.presence("zhangwei"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Constants.groupNames.containsKey(101) && !Constants.discuNames.isEmpty();
			}
		});
		// 应用的各服务写完即关闭共用的库,测试另开一个连接来读
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("im.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The per-user history table name ends with the current user id, 1 here.
		Cursor c = db.rawQuery("select name from sqlite_master where name=?", new String[] { "talkhistory_1" });
		assertTrue(c.moveToFirst());
		c.close();
		db.close();
	}

	/** 记住密码和自动登录：自动登录连带记住密码，下次启动带出帐号密码并自行登录 */
	@Test
	public void remembersThePasswordAndLogsInByItselfOnTheNextStart() throws Exception {
		LoginActivity login = launchAndSetServer();
		waitForLoginUI(login);
		// Turning on auto-login must also set the save-password button's drawable level to 1.
		login.findViewById(R.id.layout_autologin).performClick();
		assertEquals(1, ((ImageButton) login.findViewById(R.id.login_savepassword)).getDrawable().getLevel());
		submit(login, "zhangwei", "123456");
		waitUntilFinished(login);
		startNext(MainTabActivity.class);

		restart();
		// After restart a new launch fills in the saved credentials and finishes by itself,
		// without submit.
		LoginActivity again = launch().get();
		waitUntilFinished(again);
		assertEquals("zhangwei", ((EditText) again.findViewById(R.id.login_username)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
		startNext(MainTabActivity.class);
	}

	/**
	 * 设备绑定：赵磊须先绑定设备，经CABindActivity用验证码（先选邮件，返回后按短信）绑定后登录继续。SDK 35不给普通应用设备号（抛
	 * SecurityException），应用改用ANDROID_ID。
	 */
	@Test
	public void bindsTheDeviceWithASentCodeAndLogsIn() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		// Without phone-state permission, reading the device id throws, so the app has to use
		// ANDROID_ID, set here; finally restores the permission.
		shadowOf(tm).setReadPhoneStatePermission(false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
		try {
			LoginActivity login = launchAndSetServer();
			submit(login, "zhaolei", "123456");
			waitForDialog(R.id.loginconfirm_msg, app.getString(R.string.cabind_dialog_text1));
			ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();

			// The bind screen is started for a result, and its intent is reused for both bind
			// screens below.
			Intent bind = shadowOf(login).getNextStartedActivityForResult().intent;
			// 请求未回就退出绑定界面：回复不再在已结束的界面上弹框
			CABindActivity left = show(CABindActivity.class, bind).get();
			left.findViewById(R.id.cabindselect_next).performClick();
			// Two back presses while the request is still pending leave the screen; after settle
			// no newer dialog may appear.
			left.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			left.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			Dialog shown = ShadowDialog.getLatestDialog();
			settle();
			assertSame(shown, ShadowDialog.getLatestDialog());

			CABindActivity cab = show(CABindActivity.class, bind).get();
			cab.findViewById(R.id.cabindselect_selectmail).performClick();
			cab.findViewById(R.id.cabindselect_next).performClick();
			closeDialog(app.getString(R.string.cabind_dialog_text2));
			// Selecting mail and pressing next must request an email code from the HTTP fixture.
			assertEquals("email", http.lastVerifyType("zhaolei"));
			// 返回选择界面又显示短信：不再点选，下一步就按短信发
			cab.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			cab.findViewById(R.id.cabindselect_next).performClick();
			closeDialog(app.getString(R.string.cabind_dialog_text2));
			assertEquals("sms", http.lastVerifyType("zhaolei"));
			((EditText) cab.findViewById(R.id.cabindverify_input)).setText(http.lastVerifyCode("zhaolei"));
			cab.findViewById(R.id.cabindverify_ok).performClick();
			closeDialog(app.getString(R.string.cabind_dialog_text4));
			assertTrue(cab.isFinishing());

			// Passes the bind result to the login screen, which must then finish and log in as
			// user 6.
			shadowOf(login).receiveResult(bind, shadowOf(cab).getResultCode(), shadowOf(cab).getResultIntent());
			waitUntilFinished(login);
			startNext(MainTabActivity.class);
			assertEquals("6", Constants.currentUserid);
		} finally {
			shadowOf(tm).setReadPhoneStatePermission(true);
		}
	}

	/** 离开：登录界面按返回结束应用；主界面菜单“退出”确认后注销并断开连接 */
	@Test
	public void leavesFromTheLoginScreenAndFromTheMainTabs() throws Exception {
		LoginActivity login = launchAndSetServer();
		waitForLoginUI(login);
		// Back on the login screen must finish it, kill the process and remove EmployeeService
		// from the registry.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(ActivityManagerUtil.getObject("EmployeeService"));

		final MainTabActivity main = logIn(launch().get(), "zhangwei", "123456");
		((ShadowActivity) Shadow.extract(main)).clickMenuItem(0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.exit_confirm), text(confirm, R.id.loginconfirm_msg));
		confirm.findViewById(R.id.loginconfirm_ok).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Logout is complete only when the IM fixture shows the user offline and holds no
				// token for them.
				return "Offline".equals(im.presence("zhangwei")) && im.token("zhangwei") == null;
			}
		});
		assertFalse(Constants.currentLoginState);
		Dialog push = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.remind_push_dialog_msg), text(push, R.id.loginconfirm_msg));
		// After confirming exit, the app asks whether to keep push; OK there must finish the main
		// screen.
		push.findViewById(R.id.loginconfirm_ok).performClick();
		assertTrue(main.isFinishing());
	}

	/**
	 * 退出后的新消息提醒：登录后启动的推送服务以设备号订阅推送服务器；退出时保留推送，另一用户的两条消息显示为两条
	 * 通知，点开启动应用；另一用户退出时不保留推送，就没有通知。
	 */
	@Test
	public void remindersArriveAfterExitOnlyWhenPushIsKept() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		// The push service is built by hand from the intent the app started, because Robolectric
		// does not run started services.
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, pushStart()).create();
		push.startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The service must subscribe to the push broker under DEVICE_ID.
				return broker.subscribed(DEVICE_ID);
			}
		});
		exit(main, R.id.loginconfirm_ok);
		im.sendText("lina", "zhangwei", "下午三点开会");
		im.sendText("lina", "zhangwei", "带上材料");
		final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notifications.size() == 2;
			}
		});
		assertEquals(Arrays.asList("李娜: 下午三点开会", "李娜: 带上材料"), texts(notifications));
		// Empties the started-activity queue so that startNext sees only the activity the
		// notification starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Sending the first notification's contentIntent must start LoginActivity.
		notifications.getAllNotifications().get(0).contentIntent.send();
		startNext(LoginActivity.class);

		// 再次登录时服务已在运行，同一个服务继续；李娜退出时不保留推送
		main = logIn(launch().get(), "lina", "123456");
		// The same service instance gets the new start intent with start id 2.
		push.withIntent(pushStart()).startCommand(0, 2);
		// Cancel on the push question means push is not kept, so the later message must not add a
		// notification.
		exit(main, R.id.loginconfirm_cancel);
		im.sendText("zhangwei", "lina", "收到");
		// Waits for the fixture and then two more seconds, so a missing notification is not just a
		// late one.
		im.awaitIdle();
		pause(2000);
		List<String> after = texts(notifications);
		assertFalse(after.toString(), after.contains("张伟: 收到"));
	}

	private static List<String> texts(ShadowNotificationManager notifications) {
		// Content texts of every notification posted so far, in the order getAllNotifications
		// returns them.
		List<String> texts = new ArrayList<String>();
		for (Notification n : notifications.getAllNotifications()) {
			texts.add(shadowOf(n).getContentText().toString());
		}
		return texts;
	}

	/** 主界面菜单“退出”，确认后在是否保留推送的问题上点button */
	private void exit(MainTabActivity main, int button) throws Exception {
		// Lets pending work settle before opening the menu; menu item 0 is exit.
		settle();
		((ShadowActivity) Shadow.extract(main)).clickMenuItem(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		waitForDialog(R.id.loginconfirm_msg, app.getString(R.string.remind_push_dialog_msg));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** 等应用在登录后启动推送服务，返回其Intent */
	private Intent pushStart() throws Exception {
		// The array lets the Callable store the intent it finds.
		final Intent[] start = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Consumes started services until the PushService intent. Other intents taken from
				// the queue are lost, and the loop stops at the first match.
				for (Intent i = shadowOf(app).getNextStartedService(); i != null && start[0] == null;
						i = shadowOf(app).getNextStartedService()) {
					start[0] = PushService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
				}
				return start[0] != null;
			}
		});
		return start[0];
	}

	/** 断线重连：连接断开后主界面标题显示未连接，随后按其定时器（首次在5秒后）重新登录 */
	@Test
	public void logsInAgainAfterTheConnectionCloses() throws Exception {
		final MainTabActivity main = logIn("zhangwei", "123456");
		final TextView title = (TextView) main.findViewById(R.id.title_textView);
		im.closeConnection();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The title must switch to the disconnected text.
				return app.getString(R.string.conversation_titlebar_Disconnected).equals(title.getText().toString());
			}
		});
		assertFalse(Constants.currentLoginState);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Reconnection is done only when the login state, the fixture presence and the
				// restored title all agree.
				return Constants.currentLoginState && "Online".equals(im.presence("zhangwei"))
						&& "张伟".equals(title.getText().toString());
			}
		});
	}

	/** 强制下线：前台的主界面注销、显示原因，确定后回到登录界面，不再自动登录 */
	@Test
	public void forcedLogoutShowsTheReasonAndReturnsToLogin() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		// Sets autologin first, so the test can check that a forced logout removes it.
		prefs().edit().putBoolean("autologin", true).commit();
		im.forceQuit(1);
		waitForDialog(R.id.login_dialogmessage, app.getString(R.string.forceQuit));
		// The preference must be removed, not only set to false.
		assertFalse(prefs().contains("autologin"));
		assertEquals("Offline", im.presence("zhangwei"));
		ShadowDialog.getLatestDialog().findViewById(R.id.login_dialogbutton).performClick();
		assertTrue(main.isFinishing());
		startNext(LoginActivity.class);
	}

	/** 升级：服务器上有新版本时主界面提示，下载取回安装包并交给安装程序 */
	@Test
	public void offersANewerVersionAndDownloadsIt() throws Exception {
		http.publishVersion("2.0", "1", "修复登录问题");
		logIn("zhangwei", "123456");
		// The dialog title is the update message followed by the published version number.
		waitForDialog(R.id.upgrade_confirmdialog_title, app.getString(R.string.updateMsg) + "2.0");
		assertEquals("修复登录问题", text(ShadowDialog.getLatestDialog(), R.id.upgrade_confirmdialog_text));
		ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_confirmdialog_ok).performClick();
		Intent install = waitForInstall();
		// The installed file's bytes must equal the APK the HTTP fixture serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/GardevikIM.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	// ------------------------------------------------------------------ 规则

	/** 空的用户名、密码各有提示；密码错误时显示服务器给的错误 */
	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		LoginActivity login = launchAndSetServer();
		submit(login, "", "");
		closeDialog(app.getString(R.string.login_usernamepwd_notnull));
		// A username of one space counts as empty, which gives its own message.
		submit(login, " ", "123456");
		closeDialog(app.getString(R.string.login_username_notnull));
		submit(login, "zhangwei", "");
		closeDialog(app.getString(R.string.login_password_notnull));
		submit(login, "zhangwei", "654321");
		// For a wrong password the server's own error text is shown, and no token is issued.
		closeDialog("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertNull(im.token("zhangwei"));
	}

	/** 协议版本号高于本机保存的即强制升级（不可取消）；下载后记下新协议版本，同一版本不再提示 */
	@Test
	public void aNewProtocolVersionForcesTheUpdateOnce() throws Exception {
		// Publishes protocol version 2, higher than the one saved on the device, so the update is
		// forced.
		http.publishVersion("1.0", "2", "协议升级");
		MainTabActivity main = logIn("zhangwei", "123456");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return updateOffers() == 1;
			}
		});
		AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(forced).getMessage().toString().contains("协议升级"));
		// The forced dialog must not be cancelable.
		assertFalse(shadowOf(forced).isCancelable());
		forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForInstall();
		// After the download, the new protocol version 2 must be saved in version_info.
		assertEquals("2", main.getSharedPreferences("version_info", 0).getString("versionAgreeSn", null));

		restart();
		logIn(launch().get(), "zhangwei", "123456");
		// Gives a second login 1.5 seconds; the count must stay 2, so no new offer appears.
		pause(1500);
		assertEquals(2, updateOffers());
	}

	/** 至今弹出的升级框（强制升级框、下载进度框）个数 */
	private static int updateOffers() {
		int n = 0;
		// getShownDialogs covers every dialog shown in the test; ProgressDialog extends
		// AlertDialog, so it is excluded explicitly.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				n++;
			}
		}
		return n;
	}

	/** 强制下线的原因：2帐号已删除，3（及其他）服务器停止 */
	@Test
	public void forcedLogoutReasonsHaveTheirTexts() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		// Reason 2 comes from the fixture; reason 3 is fed straight into the main screen's
		// onCallback.
		im.forceQuit(2);
		waitForDialog(R.id.login_dialogmessage, app.getString(R.string.account_deleted));
		main.onCallback("<forcequit><item reason=\"3\"/></forcequit>", true, 1023);
		waitForDialog(R.id.login_dialogmessage, app.getString(R.string.serverstop));
	}

	/** 服务器列表：取IM服务器（地址经解析）与身份认证地址，同一服务出现多次时后者为准，推送服务器不分大小写；缺一则回空串 */
	@Test
	public void parsesTheServerList() throws Exception {
		// The list repeats GTP.IM.StateServerU, so the later entry must win, and its host name is
		// resolved to an address.
		String list = "<services><service servicecode=\"GTP.IM.StateServerU\" address=\"10.0.0.1\" port=\"1\"/>"
				+ "<service servicecode=\"GTP.IM.StateServerU\" address=\"localhost\" port=\"9000\"/>"
				+ "<service servicecode=\"GTP.Services.Identification\" address=\"http://id.example\"/>"
				+ "<service servicecode=\"GTP.Services.FileService\" address=\"http://files.example\"/>"
				+ "<service servicecode=\"GTP.ClientUpdateServer\" address=\"http://update.example\"/>"
				+ "<service servicecode=\"broker\" address=\"127.0.0.1\" port=\"1883\"/></services>";
		// The result joins the IM server's host:port and the identification address with '&'; 119
		// is the request number of this reply.
		assertEquals("[127.0.0.1:9000&http://id.example, true, 119]", serverList(list));
		assertEquals("http://files.example", Constants.fileServeraddress);
		assertEquals("http://update.example", Constants.ClientUpdateServer);
		// The broker entry is found even though its service code is lower case, and its port is
		// stored.
		assertEquals(1883, Constants.pushserver_port);
		// Without an identification entry the content is empty but the status stays true.
		assertEquals("[, true, 119]",
				serverList("<services><service servicecode=\"GTP.IM.StateServerU\" address=\"127.0.0.1\" port=\"9000\"/></services>"));
		// A body that does not parse gives the network-error text and status false.
		assertEquals("[" + app.getString(R.string.shortcut_neterror) + ", false, 119]", serverList("<services"));
	}

	/** 身份认证的回复：120认证方式，121登录项（未知方式为失败），122密码错误，129须绑定设备，130未绑定(1)/绑定失效(2)，127验证码已发，128验证码错误 */
	@Test
	public void identificationRepliesTakeTheirBranches() throws Exception {
		String root = "http://127.0.0.1:" + http.getPort();
		assertEquals("[GTP_Identify_Provider_Password, true, 120]", identify("getValidateList", root, null, null));
		assertEquals("[不支持的认证方式, false, 121]", identify("getLoginUIParams", root, "Other", null));
		assertEquals("[用户名或密码错误, false, 122]", identify("verifyLoginInfo", root, null, form(root, "zhangwei", "654321")));

		List<Map<String, String>> form = form(root, "zhaolei", "123456");
		// A device-binding reply (129) carries a six-digit code that the later CA request uses.
		Object[] code = call("verifyLoginInfo", root, null, form);
		assertEquals(129, code[2]);
		assertTrue(((String) code[0]).matches("[0-9]{6}"));
		String device = DESedeUtil.toBase64("device-1", 3);
		// CA data for a device with no binding yet gives 130 with the not-bound text.
		assertEquals("[该帐号尚未绑定本设备，请先绑定设备, true, 130]",
				identify("verifyCAInfo", root, null, with(form, "encrypt", DESedeUtil.encryptMode("k", device + "|" + code[0]))));

		assertEquals("[0, true, 127]", identify("getVerifyCode", root, null, with(form, "type", "sms")));
		// A wrong code gives 128 with an error text.
		assertEquals("[验证码错误，请重新输入, false, 128]", identify("verifyCodeInfo", root, null, with(form, "code", "x")));
		String sent = http.lastVerifyCode("zhaolei");
		Object[] key = call("verifyCodeInfo", root, null,
				with(with(form, "code", sent), "encrypt", DESedeUtil.encryptMode(DESedeUtil.toBase64(sent, 10), device)));
		// The right code with encrypted device data also gets request number 128; only that number
		// is checked.
		assertEquals(128, key[2]);
		// 密钥属于device-1，另一台设备的数据对不上：绑定失效
		String otherDevice = DESedeUtil.toBase64("device-2", 3);
		// CA data from a different device gives 130 with the invalidated-binding text plus the
		// rebind hint.
		assertEquals("[本设备的绑定信息已失效，请重新绑定" + app.getString(R.string.cabind_dialog_text7) + ", true, 130]", identify(
				"verifyCAInfo", root, null, with(form, "encrypt", DESedeUtil.encryptMode("k", otherDevice + "|" + code[0]))));
	}

	// ------------------------------------------------------------------ 辅助

	private SharedPreferences prefs() {
		// SharedPreferences file "im", where the app keeps server_port and autologin.
		return app.getSharedPreferences("im", 0);
	}

	/** 下次启动前：上次的进程连同其连接已经结束，登记的对象都没有了，设置还在 */
	private void restart() {
		// Closes the native client connection and waits for the fixture before clearing the
		// registry, so the next launch starts without registered objects.
		JNIAPI.newInstance().clientClose();
		im.awaitIdle();
		ActivityManagerUtil.clearDataAll();
	}

	private void pause(long ms) throws Exception {
		// Waits by polling the clock through waitUntil instead of sleeping.
		final long end = System.currentTimeMillis() + ms;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** 等登录框显示（启动1秒后） */
	private void waitForLoginUI(final LoginActivity login) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// isShown is true only when the field and all its ancestors are visible.
				return login.findViewById(R.id.login_username).isShown();
			}
		});
	}

	private void waitUntilFinished(final Activity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** 输入用户名、密码，点登录 */
	private void submit(LoginActivity login, String user, String password) throws Exception {
		// Waits for the form first, because the login fields appear only after startup.
		waitForLoginUI(login);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** 等最新的对话框里该文字控件显示message */
	private void waitForDialog(final int id, final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The instanceof check keeps a dialog without this view from causing a cast error;
				// it simply keeps waiting.
				return dialog != null && dialog.isShowing() && dialog.findViewById(id) instanceof TextView
						&& message.equals(text(dialog, id));
			}
		});
	}

	/** 等提示框（login_dialog）显示message，再点它的按钮 */
	private void closeDialog(String message) throws Exception {
		waitForDialog(R.id.login_dialogmessage, message);
		// Clicks the button of the latest dialog once its message matches.
		ShadowDialog.getLatestDialog().findViewById(R.id.login_dialogbutton).performClick();
	}

	/** 等应用把下载的安装包交给安装程序 */
	private Intent waitForInstall() throws Exception {
		final Intent[] install = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Consumes started activities until an ACTION_VIEW intent, which must carry the
				// APK MIME type.
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
					install[0] = next;
				}
				return install[0] != null;
			}
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		return install[0];
	}

	/** 用RequestAPI发一个请求，返回回调的 {内容, 成功, 请求号} */
	private Object[] call(String method, String url, String id, List<Map<String, String>> params) throws Exception {
		final Object[] result = new Object[3];
		// run() executes the request on the test thread, so the callback has filled the array by
		// the time run returns.
		new RequestAPI(method, app, url, id, params, new ThreadCallback() {
			public void onCallback(Object content, boolean status, int quest) {
				result[0] = content;
				result[1] = status;
				result[2] = quest;
			}
		}).run();
		// result[2] still null means the callback never ran.
		assertNotNull("no callback", result[2]);
		return result;
	}

	private String identify(String method, String url, String id, List<Map<String, String>> params) throws Exception {
		Object[] r = call(method, url, id, params);
		return "[" + r[0] + ", " + r[1] + ", " + r[2] + "]";
	}

	/** 取登录项(121)并像应用一样填入用户名和加密的密码 */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> form(String root, String user, String password) throws Exception {
		// Fetches the login items with the password provider; the session id comes from whichever
		// entry carries one, the last if several do.
		List<Map<String, String>> form = (List<Map<String, String>>) call("getLoginUIParams", root, "GTP_Identify_Provider_Password", null)[0];
		String sessionID = null;
		for (Map<String, String> map : form) {
			if (map.get("sessionID") != null) {
				sessionID = map.get("sessionID");
			}
		}
		for (Map<String, String> map : form) {
			if (map.get("input") != null && "username".equals(map.get("id"))) {
				map.put("value", user);
			} else if (map.get("input") != null && "password".equals(map.get("id"))) {
				// The password is encrypted with a key derived from the session id, as the app
				// does.
				map.put("value", DESedeUtil.encryptMode(DESedeUtil.toBase64(sessionID, 5), password));
			}
		}
		return form;
	}

	/** 登录项之后加一项输入（应用把附加项放在密码之后） */
	private static List<Map<String, String>> with(List<Map<String, String>> form, String id, String value) {
		// Returns a new list that reuses the same maps and adds the new input after each password
		// entry; the given list is left unchanged.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> map : form) {
			list.add(map);
			if ("password".equals(map.get("id"))) {
				Map<String, String> input = new HashMap<String, String>();
				input.put("input", "input");
				input.put("id", id);
				input.put("value", value);
				list.add(input);
			}
		}
		return list;
	}

	/** 在本机临时起一个只回body的HTTP服务，用RequestAPI从它取服务器列表 */
	private String serverList(final String body) throws Exception {
		// Binds to the loopback address on any free port; the "/" context serves every path,
		// including the server-list path in the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A length of 0 makes the JDK HttpServer send the body chunked.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body.getBytes("UTF-8"));
				exchange.close();
			}
		});
		server.start();
		try {
			return identify("getServerList", "http://127.0.0.1:" + server.getAddress().getPort() + "/Services/AccessGate/?tag/im", null, null);
		} finally {
			// Stops the server at once when the request is done, even if it failed.
			server.stop(0);
		}
	}
}
