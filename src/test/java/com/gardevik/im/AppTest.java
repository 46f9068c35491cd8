/*
 * Serves as the base for tests that drive the app through Robolectric. Before each test it clears
 * the app's static state, sets the device id, and starts an IM server, a push broker and an
 * integration server given the IM server's address; after each test it waits for quiet, destroys
 * the activities it built in reverse order and stops the servers. Helpers launch the login screen,
 * fill in the server dialog, log in, and build the activities the app asked to start. waitUntil
 * and settle run the main looper alongside real time.
 */
package com.gardevik.im;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.EditText;

import com.gardevik.im.bean.Authority;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DBOpenHelper;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.ThreadPool;
import com.gardevik.im.util.Util;
import com.gardevik.im.view.DepartmentUI;
import com.gardevik.im.view.LoginActivity;
import com.gardevik.im.view.MainTabActivity;
import com.gardevik.im.view.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactsProvider;
import standin.ImServer;
import standin.IntegrationServer;
import standin.PushBroker;

/**
 * Base of the job tests: starts the stand-ins inside the Robolectric sandbox, runs the app from its launcher as a
 * user would, and puts back the app's process-wide state between tests (Robolectric keeps one class loader, so the
 * statics of the app's classes would otherwise carry over from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected ImServer im;
	protected IntegrationServer http;
	protected PushBroker broker;
	/** 本机的ANDROID_ID（应用取不到设备号时以它为设备号） */
	protected static final String DEVICE_ID = "5f3a9c0e7d21b846";
	/** 测试中建起的界面,结束时依次销毁,使其定时器和线程不延续到下一个测试 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startStandIns() throws Exception {
		// The app's static fields are cleared one by one, by reflection for the private ones.
		ActivityManagerUtil.clearDataAll();
		ReflectionHelpers.setStaticField(DBOpenHelper.class, "mDBOpenHelper", null);
		ReflectionHelpers.setStaticField(DepartmentUI.class, "mGroup", null);
		Constants.currentUserid = null;
		Constants.currentPage = "";
		Constants.currentLoginState = false;
		Constants.isForceQuit = false;
		Constants.currentOfflineMsgFin = false;
		// A fresh Authority keeps permissions from an earlier login from carrying over.
		Constants.authority = new Authority();
		for (String field : new String[] { "mToast", "mPopupWindow", "mDialog", "mForceQuitGroupDialog" }) {
			ReflectionHelpers.setStaticField(DialogUtil.class, field, null);
		}
		ReflectionHelpers.setStaticField(ProgressUtil.class, "mProgressDialog", null);
		ReflectionHelpers.setStaticField(Util.class, "mProgressDialog", null);
		app = RuntimeEnvironment.getApplication();
		// 设备在注册网络监听时会收到这条粘性广播,Robolectric 不发
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// The IM server starts first because the integration server is given its host and port;
		// the integration server's actual port is read back with getPort when the server dialog is
		// filled in.
		im = ImServer.start(new File("stubs/data/im.xml"));
		broker = PushBroker.start();
		http = IntegrationServer.start(0, im.getHost(), im.getPort());
		// Contact queries from the app are answered by ContactsProvider under the system contacts
		// authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void stopStandIns() throws InterruptedException {
		// Settling first lets background work finish before the screens and servers are torn down.
		settle();
		// Reverse order destroys the most recently shown screen first.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// 已经结束的界面
			}
		}
		http.stop();
		im.stop();
		broker.stop();
	}

	/** 建起并显示一个界面 */
	protected <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller;
	}

	/** 让主线程和各后台线程运行,直到条件成立(最多60秒) */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline uses wall-clock time; the test fails with "timed out" only once the
		// condition is false after the deadline has passed.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// 主线程的时钟随真实时间前进,让延时消息按时运行
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * 像用户点下一步前那样等界面静下来:新消息的刷新在后台线程里500毫秒后才做,随后再问状态;
	 * 让主线程运行,直到应用的线程池、IM服务器的回调和应用自己开的线程连续一阵都空(最多5秒)
	 */
	protected void settle() throws InterruptedException {
		// The app's pool is cast to ThreadPoolExecutor so its active count can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPool.getThreadPool();
		long end = System.currentTimeMillis() + 5000;
		// Needs five quiet polls in a row, about 100 ms, and any busy poll resets the count;
		// reaching the 5-second limit ends the wait without failing.
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end;) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			// All three checks must hold in the same poll for it to count as quiet.
			quiet = pool.getActiveCount() == 0 && im.awaitIdle() && !appThreadBusy() ? quiet + 1 : 0;
		}
	}

	/** 除主线程外是否有线程正在运行应用的代码(在自己的Looper里等消息的线程不算) */
	private static boolean appThreadBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			boolean app = false;
			boolean looping = false;
			for (StackTraceElement frame : thread.getValue()) {
				// A thread counts as app work if any frame is in the app's package, but a Looper
				// frame marks it as waiting, so it is ignored.
				app |= frame.getClassName().startsWith("com.gardevik.im.");
				looping |= frame.getClassName().equals("android.os.Looper");
			}
			// The calling thread is skipped.
			if (thread.getKey() != Thread.currentThread() && app && !looping) {
				return true;
			}
		}
		return false;
	}

	/** 从桌面图标启动应用 */
	protected ActivityController<LoginActivity> launch() {
		// Uses the launcher intent from the package manager so the login screen starts as it would
		// from the home screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return show(LoginActivity.class, launch);
	}

	/** 首次启动时在服务器对话框里填入集成服务器的地址和端口 */
	protected LoginActivity launchAndSetServer() throws Exception {
		LoginActivity login = launch().get();
		// The latest dialog shown is taken to be the server dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.server_adress)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.server_port)).setText(String.valueOf(http.getPort()));
		dialog.findViewById(R.id.serveradress_ok).performClick();
		return login;
	}

	/** 在登录界面输入用户名、密码并登录,返回打开的主界面 */
	protected MainTabActivity logIn(final LoginActivity login, String user, String password) throws Exception {
		// The form is filled only after the username field is shown.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.login_username).isShown();
			}
		});
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		// Login is complete when the login screen finishes; the main screen it asked for is then
		// built.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return startNext(MainTabActivity.class);
	}

	/** 首次启动并登录 */
	protected MainTabActivity logIn(String user, String password) throws Exception {
		return logIn(launchAndSetServer(), user, password);
	}

	/** 像系统在下一个界面显示后那样,销毁已结束的界面 */
	protected void destroyFinished() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			// Only finishing activities are removed and destroyed; the rest stay for the final
			// teardown.
			if (controllers.get(i).get().isFinishing()) {
				controllers.remove(i).pause().stop().destroy();
			}
		}
	}

	/** 启动应用刚请求打开的界面(Robolectric 只记录 startActivity,由测试把它建起来) */
	protected <T extends Activity> T startNext(Class<T> cls) {
		Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
		// Skips recorded intents for other activities until one names cls.
		while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
			intent = Shadows.shadowOf(app).getNextStartedActivity();
		}
		// Fails the test if the app never asked to start cls.
		assertTrue("not started: " + cls.getSimpleName(), intent != null);
		return show(cls, intent).get();
	}
}
