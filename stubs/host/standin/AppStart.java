/*
 * The start: starts the stand-ins (IntegrationServer with its identification and file services, ImServer and
 * PushBroker) on 127.0.0.1 and prints their addresses and the test users, then launches the app's launcher Activity
 * under Robolectric (the app's host here), as the device would, lets the main looper run, prints the visible texts
 * of every window on screen and saves a PNG of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ImServer im = ImServer.start(new File("stubs/data/im.xml"));
		PushBroker broker = PushBroker.start();
		IntegrationServer http = IntegrationServer.start(0, im.getHost(), im.getPort());
		try {
			printStandIns(http, im);
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Robolectric.buildActivity(launcher, launch).setup();
			// Unlike a device, where the app keeps running, only the main-thread work due within
			// the first two seconds runs here before the screen is captured. Anything the app
			// posts later does not appear in the printed texts or in screen.png.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			show(new File("target/screen.png"));
		} finally {
			http.stop();
			im.stop();
			broker.stop();
		}
	}

	/** 打印替身服务器的地址（服务器设置框中填写的地址和端口）和测试用户 */
	static void printStandIns(IntegrationServer http, ImServer im) {
		System.out.println("== 替身服务器 (stubs/host/standin)");
		System.out.println("  集成服务器 IntegrationServer: http://127.0.0.1:" + http.getPort()
				+ "  (服务器设置框: 服务器地址 127.0.0.1, 端口 " + http.getPort() + ")");
		System.out.println("  IM服务器 ImServer: " + im.getHost() + ":" + im.getPort() + "  (由服务器列表告知应用)");
		System.out.println("  推送服务器 PushBroker (MQTT): 127.0.0.1:" + PushBroker.current().getPort()
				+ "  (由服务器列表告知应用)");
		System.out.println("== 测试用户 (用户名 / 密码)");
		for (IntegrationServer.User u : http.mUsers.values()) {
			System.out.println("  " + u.code + " / " + u.password + "  " + u.name
					+ (u.bind ? "  (须绑定设备, 验证码见输出中的[身份认证]行)" : ""));
		}
	}

	/** 打印屏幕上各窗口的可见文字,并把屏幕保存为PNG */
	static void show(File png) throws Exception {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		int width = 0;
		int height = 0;
		String[] names = wm.getViewRootNames();
		// 大窗口(Activity)先画,对话框画在其上
		Arrays.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return area(WindowManagerGlobal.getInstance().getRootView(b)) - area(WindowManagerGlobal.getInstance().getRootView(a));
			}
		});
		for (String name : names) {
			View root = wm.getRootView(name);
			width = Math.max(width, root.getWidth());
			height = Math.max(height, root.getHeight());
		}
		Bitmap screen = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.BLACK);
		for (String name : names) {
			View root = wm.getRootView(name);
			System.out.println("== " + name);
			printTexts(root, "  ");
			canvas.save();
			// Each window is drawn centred on the largest one, whatever its own position or
			// gravity. A window that a device would place elsewhere therefore appears centred in
			// screen.png.
			canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
		}
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved: " + png.getAbsolutePath());
	}

	private static int area(View root) {
		return root.getWidth() * root.getHeight();
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().toString();
			if (shown.length() == 0 && text instanceof EditText && text.getHint() != null) {
				shown = "(" + text.getHint() + ")";
			}
			if (shown.length() > 0) {
				System.out.println(indent + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}
