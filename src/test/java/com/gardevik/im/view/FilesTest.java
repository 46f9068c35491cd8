/*
 * Robolectric tests that drive the app's file screens end to end: the local file manager, folder
 * packages offered in chat, the received-files inbox, personal disk categories, upload, forced
 * logout and the download rules. The helpers at the top find rows in ListViews, drawing off-screen
 * rows through the adapter. They wait for lists that background work fills, take service intents
 * that Robolectric recorded and run those services by hand, and pass activity results from child
 * to parent. Each test logs in, seeds local files or server offers through the inherited http and
 * im fields, then walks the screens by tapping rows and buttons. Screens embedded in tabs are
 * fetched by their registered name.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.AppTest;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.UploadService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.IntegrationServer;

/** 文件：文件管理、文档包、下载、收到的文件、个人文件和上传 */
public class FilesTest extends AppTest {

	// ------------------------------------------------------------------ 工具

	/** 当前用户（zhangwei）文件目录下的文件 */
	private File localFile(String path) {
		// Only builds the path and creates nothing on disk; callers that need the file to exist
		// use the two-argument overload.
		return new File(Environment.getExternalStorageDirectory(), "GardevikIM/1/file/" + path);
	}

	private File localFile(String path, String text) throws Exception {
		File f = localFile(path);
		// Nested date folders such as 20240501 may not exist yet, and Files.write does not create
		// parent directories.
		f.getParentFile().mkdirs();
		// Writing UTF-8 bytes makes the file length equal the byte count: "0123456789" is 10
		// bytes, which the file manager later reports as 10B.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** 下载到的文件：当天的日期目录下 */
	private File downloaded(String name) {
		return localFile(Util.getTimeFolder() + "/" + name);
	}

	/** 登录后打开文件管理（更多标签中文件管理一行所开的三标签界面） */
	private MyFileManageActivity openFileManage() throws Exception {
		logIn("zhangwei", "123456");
		// The activity returned here hosts tab screens, which tests then reach through
		// screen(name) rather than through this object.
		return show(MyFileManageActivity.class, new Intent(app, MyFileManageActivity.class)).get();
	}

	/** 嵌入标签中或刚打开的界面（按登记名取） */
	@SuppressWarnings("unchecked")
	private <T> T screen(String name) {
		// The unchecked cast takes T from the variable being assigned, so a wrong type fails with
		// ClassCastException at the caller, not inside this method.
		return (T) ActivityManagerUtil.getObject(name);
	}

	/** 列表中显示的第i行（在屏幕外时按用户滚到它时的样子画出） */
	private View row(ListView list, int i) {
		// The main looper is idled first so that adapter and layout updates posted by background
		// work are applied before children are read.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible row: with row 8 at the top, position 10 is
		// child 2, and an off-screen position yields null.
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		// The fallback view comes fresh from the adapter with no convertView, so it is detached
		// from the list and later on-screen changes do not reach it.
		return row != null ? row : list.getAdapter().getView(i, null, list);
	}

	private String text(ListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	private boolean has(ListView list, String name) {
		try {
			// find signals absence with AssertionError; catching it lets has be used inside
			// waitUntil conditions without failing the test.
			find(list, name);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** 名称为name的行 */
	private int find(ListView list, String name) {
		// Scans every adapter position and draws off-screen rows as well. Rows without a name view
		// are skipped, and with duplicate names the lowest position wins.
		for (int i = 0; i < list.getCount(); i++) {
			TextView view = (TextView) row(list, i).findViewById(R.id.drawer_list_textView_name);
			if (view != null && name.equals(view.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private void tap(ListView list, String name) {
		// An item click by position goes through the list's OnItemClickListener; a click on the
		// row view would not.
		shadowOf(list).performItemClick(find(list, name));
	}

	private Button downloadButton(ListView list, String name) {
		// For an off-screen row this is the button on a detached copy, not one the user could see.
		return (Button) row(list, find(list, name)).findViewById(R.id.downloadfile);
	}

	/** 等列表有数据（列表由后台任务取回后填入） */
	private void waitForList(final ListView list) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter stays null until the background fetch sets it; a list that is
				// legitimately empty never satisfies this condition.
				return list.getAdapter() != null && list.getCount() > 0;
			}
		});
	}

	/** 应用启动的cls服务的Intent（服务可能由后台线程启动，等它出现） */
	private Intent startedService(final Class<? extends Service> cls) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getAllStartedServices does not consume the recorded intents, so it serves here
				// only to detect that the service was started.
				for (Intent intent : shadowOf(app).getAllStartedServices()) {
					if (cls.getName().equals(intent.getComponent().getClassName())) {
						return true;
					}
				}
				return false;
			}
		});
		// getNextStartedService consumes intents in order; intents for other services are skipped
		// and are gone for any later call.
		Intent intent = shadowOf(app).getNextStartedService();
		while (!cls.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedService();
		}
		return intent;
	}

	/** 运行应用刚启动的服务（Robolectric 只记录 startService） */
	private void runService(Class<? extends Service> cls) throws Exception {
		// Robolectric only records startService, so the service is built with the recorded intent
		// and onStartCommand is called with flags 0 and startId 1.
		Robolectric.buildService(cls, startedService(cls)).create().startCommand(0, 1);
	}

	/** 点行中的下载按钮，运行下载服务直到按钮显示为done */
	private void download(final ListView list, final String name, final String done) throws Exception {
		Button button = downloadButton(list, name);
		button.performClick();
		// The label must switch before the service runs, which shows the row updates as soon as it
		// is clicked.
		assertEquals(app.getString(R.string.downloading), button.getText().toString());
		runService(DownloadService.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The button is looked up again on each poll because the list may rebuild its
				// rows. A null done means the button is expected to disappear (GONE); otherwise
				// its label must equal done.
				Button button = downloadButton(list, name);
				return !Util.isServiceRunning(app)
						&& (done == null ? button.getVisibility() == View.GONE : done.equals(button.getText().toString()));
			}
		});
	}

	/** 应用打开的查看文件的Intent所指的文件 */
	private String viewed() {
		// Consumes started activities until the first ACTION_VIEW and returns the file path of its
		// data Uri.
		Intent view = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(view.getAction())) {
			view = shadowOf(app).getNextStartedActivity();
		}
		return view.getData().getPath();
	}

	/** 建起parent刚为结果打开的界面 */
	private <T extends Activity> T startForResult(Activity parent, Class<T> cls) {
		// The child is built from the very intent that was recorded, so returnResult can later
		// match it through child.getIntent().
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return show(cls, intent).get();
	}

	/** 把结束的child的结果交给parent */
	private void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// receiveResult matches the child's intent to the recorded request and delivers
		// onActivityResult to the parent with the child's result code and data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** 等对话框中出现text */
	private void waitForDialog(final int id, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest dialog is checked, and it must be showing and contain the view
				// id before its text is compared.
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(id) != null
						&& text.equals(((TextView) d.findViewById(id)).getText().toString());
			}
		});
	}

	// ------------------------------------------------------------------ 各项功能

	/** 文件管理按类型列出本地文件的个数和大小，点类型列出其文件，点文件用其他程序打开 */
	@Test
	public void fileManagerListsLocalFilesByType() throws Exception {
		localFile("20240501/计划.doc", "0123456789");
		localFile("20240501/说明.txt", "12345");
		localFile("a.log", "123");
		localFile("图.png", "1");
		openFileManage();
		FileManagerActivity manager = screen("FileManagerActivity");
		ListView types = (ListView) manager.findViewById(R.id.filemanager_listView);
		// Seven type rows: row 0 holds the 10-byte .doc. Row 5 counts 说明.txt (5B) and a.log (3B),
		// 8B in total, so .log files count as text. Row 6 holds the 1-byte png, and row 1 is
		// empty.
		assertEquals(7, types.getCount());
		assertEquals("Word文档", text(types, 0, R.id.filemanager_list_textView_title));
		assertEquals("1 个文件, 共 10B", text(types, 0, R.id.filemanager_list_textView_content));
		assertEquals("0 个文件, 共 0B", text(types, 1, R.id.filemanager_list_textView_content));
		assertEquals("文本文件", text(types, 5, R.id.filemanager_list_textView_title));
		assertEquals("2 个文件, 共 8B", text(types, 5, R.id.filemanager_list_textView_content));
		assertEquals("1 个文件, 共 1B", text(types, 6, R.id.filemanager_list_textView_content));

		shadowOf(types).performItemClick(5);
		FileListActivity texts = startNext(FileListActivity.class);
		ListView files = (ListView) texts.findViewById(R.id.file_listView);
		assertEquals(2, files.getCount());
		// Files within a type appear in no fixed order, so the position of 说明.txt is read from row
		// 0's title.
		int txt = "说明.txt".equals(text(files, 0, R.id.file_list_textView_title)) ? 0 : 1;
		assertEquals("5B", text(files, txt, R.id.file_list_textView_content));
		shadowOf(files).performItemClick(txt);
		assertEquals(localFile("20240501/说明.txt").getPath(), viewed());
	}

	/** 2、3. 聊天中收到的文件夹：打开文档包逐层浏览，下载其中的文件后可打开，已下载标签列出它 */
	@Test
	public void folderPackageFromAMessageIsBrowsedAndItsFilesDownloaded() throws Exception {
		logIn("zhangwei", "123456");
		IntegrationServer.Offer o = http.offerFile("lina", "zhangwei", "设计稿");
		// 聊天界面点文件夹消息时打开的界面
		Intent open = new Intent(app, FileListTabActivity.class);
		open.putExtra("packid", o.packageId);
		open.putExtra("name", o.name);
		// The extras packid and name match what the chat screen passes when a folder message is
		// tapped.
		FileListTabActivity tabs = show(FileListTabActivity.class, open).get();
		FolderListActivity pack = screen("FolderListActivity");
		waitForList(pack.listView);
		assertEquals(1, pack.listView.getCount());
		// The package summary gives the file count (3) and the total size (668B) over all levels.
		assertEquals("3个文件    668B", text(pack.listView, 0, R.id.drawer_list_textView_sign));

		tap(pack.listView, "设计稿");
		FileFolderListActivity folder = startNext(FileFolderListActivity.class);
		ListView list = folder.listView;
		assertEquals(3, list.getCount());
		// 图标 is a subfolder, so its row has no download button.
		assertEquals(View.GONE, downloadButton(list, "图标").getVisibility());
		assertEquals("194B", text(list, find(list, "说明.txt"), R.id.drawer_list_textView_sign));
		// Opening a subfolder replaces the rows inside the same activity. The back key then
		// restores the parent level (3 rows) instead of finishing.
		tap(list, "图标");
		assertEquals(1, list.getCount());
		assertEquals("返回.png", text(list, 0, R.id.drawer_list_textView_name));
		folder.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(3, list.getCount());

		download(list, "说明.txt", app.getString(R.string.downloaded));
		assertFalse(downloadButton(list, "说明.txt").isEnabled());
		File file = downloaded("说明.txt");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("移动端首页设计稿说明"));
		tap(list, "说明.txt");
		assertEquals(file.getPath(), viewed());
		// Back at the top level finishes the activity instead of changing the list.
		folder.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(folder.isFinishing());

		tabs.findViewById(R.id.tab2).performClick();
		DownloadedFileActivity done = screen("DownloadedFileActivity");
		ListView doneList = (ListView) done.findViewById(R.id.folder_listView);
		assertEquals(1, doneList.getCount());
		assertEquals("说明.txt", text(doneList, 0, R.id.drawer_list_textView_name));
		shadowOf(doneList).performItemClick(0);
		assertEquals(file.getPath(), viewed());
		tabs.finish();
		// After the tab host finishes and is destroyed, the embedded downloaded-files screen must
		// also unregister its name.
		destroyFinished(); // 嵌入的界面随之销毁
		assertNull(ActivityManagerUtil.getObject("DownloadedFileActivity"));
	}

	/** 收到的文件：列出收到的文件夹和文件及发送人，下载后文件不再列出 */
	@Test
	public void inboxListsReceivedFilesAndLeavesOutWhatIsDownloaded() throws Exception {
		MyFileManageActivity manage = openFileManage();
		manage.findViewById(R.id.tab2).performClick();
		ReceiveingFileActivity inbox = screen("ReceiveingFileActivity");
		waitForList(inbox.listView);
		ListView list = inbox.listView;
		// Two entries: the folder 设计稿 and the single file 会议纪要.txt.
		assertEquals(2, list.getCount());
		assertEquals("李娜", text(list, find(list, "设计稿"), R.id.drawer_list_textView_fromname));
		int notes = find(list, "会议纪要.txt");
		assertEquals("孙浩", text(list, notes, R.id.drawer_list_textView_fromname));
		assertEquals("2024-05-06 10:45:00    148B", text(list, notes, R.id.drawer_list_textView_sign));

		download(list, "会议纪要.txt", null);
		assertTrue(downloaded("会议纪要.txt").exists());
		// 新收到文件时（1016）列表重新取回，已下载的文件不再列出
		IntegrationServer.Offer o = http.offerFile("lina", "zhangwei", "需求说明.txt");
		// The file message makes the inbox fetch its list again, so the poll below looks for the
		// new entry.
		im.sendFileMessage("lina", "zhangwei", 11, o.fileId, o.viewGuid, o.name, o.size, 0, o.packageId);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The screen is looked up by name on every poll rather than reusing the captured
				// list.
				ListView list = ((ReceiveingFileActivity) screen("ReceiveingFileActivity")).listView;
				return list.getAdapter() != null && has(list, "需求说明.txt");
			}
		});
		assertFalse(has(list, "会议纪要.txt"));
		// 刷新在主线程上做，不留下线程
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			assertFalse(Arrays.toString(stack).contains("ReceiveingFileActivity"));
		}
	}

	/** 下载中把该行滚出屏幕：进度不写到复用其视图的行上，滚回时该行显示下载的结果；关闭后不再处理排队的进度 */
	@Test
	public void inboxDownloadStaysOnItsRowWhileTheListScrolls() throws Exception {
		// Twelve extra offers make the inbox longer than the screen, so rows scroll out of view
		// and their views get recycled.
		for (int i = 0; i < 12; i++) {
			http.offerFile("lina", "zhangwei", "需求说明.txt");
		}
		logIn("zhangwei", "123456");
		ActivityController<ReceiveingFileActivity> inbox = show(ReceiveingFileActivity.class, new Intent(app, ReceiveingFileActivity.class));
		ListView list = inbox.get().listView;
		waitForList(list);
		Button button = downloadButton(list, "会议纪要.txt");
		button.performClick();
		// 往下翻两页：该行的视图复用给了别的行
		list.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(8);
		shadowOf(Looper.getMainLooper()).idle();
		runService(DownloadService.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !Util.isServiceRunning(app);
			}
		});
		settle();
		// The clicked Button now sits in a recycled row for another entry. It must be visible and
		// read the plain download label, which shows progress was not written onto it.
		assertEquals(app.getString(R.string.downloadfile), button.isShown() ? button.getText().toString() : null);
		list.setSelection(0);
		// Once scrolled back, the downloaded entry's own row hides its button.
		assertEquals(View.GONE, downloadButton(list, "会议纪要.txt").getVisibility());
		inbox.pause().stop();
		// A message is queued after stop and handled only when the looper idles after destroy; the
		// test passes if handling it throws nothing.
		inbox.get().mHandler.sendEmptyMessage(1);
		inbox.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 个人文件：分类、分类中的子分类和文件包、文件包中的文件夹 */
	@Test
	public void personalDiskShowsCategoriesTheirPackagesAndFolders() throws Exception {
		MyFileManageActivity manage = openFileManage();
		manage.findViewById(R.id.tab3).performClick();
		PersonalFilePackageActivity disk = screen("PersonalFilePackageActivity");
		waitForList(disk.listView);
		assertEquals(2, disk.listView.getCount());
		tap(disk.listView, "我的文档");
		PersonalFileListActivity docs = startNext(PersonalFileListActivity.class);
		// The static categoryID is read right after this screen starts, before opening another
		// category overwrites it.
		String docsCategory = PersonalFileListActivity.categoryID;
		waitForList(docs.listView);
		assertTrue(has(docs.listView, "项目资料"));
		assertEquals("2024-05-10 17:30:00    174B",
				text(docs.listView, find(docs.listView, "周报-第18周.txt"), R.id.drawer_list_textView_sign));
		docs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(docs.isFinishing());

		tap(disk.listView, "设计");
		PersonalFileListActivity design = startNext(PersonalFileListActivity.class);
		waitForList(design.listView);
		// The package row sums its files: 3 files, 668B.
		assertEquals("3个文件    668B", text(design.listView, find(design.listView, "设计稿"), R.id.drawer_list_textView_sign));
		tap(design.listView, "设计稿");
		PersonalTrueFileListActivity folder = startNext(PersonalTrueFileListActivity.class);
		assertEquals(3, folder.listView.getCount());
		assertTrue(has(folder.listView, "首页.png"));
		download(folder.listView, "首页.png", app.getString(R.string.downloaded));
		assertEquals(380, downloaded("首页.png").length());

		// 分类中多于100项时，第101项起的文件也能下载
		IntegrationServer.Offer o = http.storeFile("需求说明.txt");
		for (int i = 0; i < 101; i++) {
			Util.sendFileForSOAP(app, "more" + i, "需求说明", "", "", 1, "", o.size, "", "", "", "",
					Integer.parseInt(Constants.currentUserid), "", o.name, Integer.parseInt(o.fileId), o.viewGuid, "", o.size, docsCategory);
		}
		tap(disk.listView, "我的文档");
		ListView more = startNext(PersonalFileListActivity.class).listView;
		waitForList(more);
		// Scanning starts at position 100, the 101st row, and moves on until a row shows the
		// stored file's name.
		int i = 100;
		while (!o.name.equals(text(more, i, R.id.drawer_list_textView_name))) {
			i++;
		}
		Button button = (Button) row(more, i).findViewById(R.id.downloadfile);
		button.performClick();
		// The label switching to downloading shows that the click handler works at these high
		// positions; the service is not run here.
		assertEquals(app.getString(R.string.downloading), button.getText().toString());
	}

	/** 把本地文件上传到个人文件的分类中，上传后列在该分类里 */
	@Test
	public void localFileUploadedToACategoryShowsThere() throws Exception {
		localFile("20240501/a.txt", "aaa");
		localFile("20240501/会议记录.txt", "周一例会：讨论上线计划");
		MyFileManageActivity manage = openFileManage();
		manage.findViewById(R.id.tab3).performClick();
		PersonalFilePackageActivity disk = screen("PersonalFilePackageActivity");
		waitForList(disk.listView);
		tap(disk.listView, "我的文档");
		final PersonalFileListActivity docs = startNext(PersonalFileListActivity.class);
		waitForList(docs.listView);
		// Clicking the list's last row starts the upload type screen for a result.
		row(docs.listView, docs.listView.getCount() - 1).performClick();

		PersonalUploadFileActivity types = startForResult(docs, PersonalUploadFileActivity.class);
		ListView typeList = (ListView) types.findViewById(R.id.filemanager_listView);
		// Eight type rows here, one more than in the file manager; position 5 is text files, as in
		// the first test.
		assertEquals(8, typeList.getCount());
		shadowOf(typeList).performItemClick(5);
		PersonalUploadFileListActivity files = startForResult(types, PersonalUploadFileListActivity.class);
		ListView fileList = (ListView) files.findViewById(R.id.folder_listView);
		assertEquals(2, fileList.getCount());
		// 选第二个文件，它的位置随结果带回，交给上传服务
		final String name = text(fileList, 1, R.id.drawer_list_textView_name);
		shadowOf(fileList).performItemClick(1);
		// The confirm dialog must be accepted before the file screen finishes with its result.
		ShadowDialog.getLatestDialog().findViewById(R.id.loginconfirm_ok).performClick();
		// Results are passed up one level at a time, child first: files to types, then types to
		// the category list.
		returnResult(types, files);
		returnResult(docs, types);
		Intent upload = startedService(UploadService.class);
		assertEquals(1, upload.getIntExtra("position", -1));
		// The service is built here directly, because startedService has already consumed the
		// intent and runService would look for another one.
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return has(docs.listView, name);
			}
		});
		assertEquals(app.getString(R.string.uploadFileSuccess), ShadowToast.getTextOfLatestToast());

		// 再次打开该分类，文件由文件服务列出
		docs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		tap(disk.listView, "我的文档");
		PersonalFileListActivity again = startNext(PersonalFileListActivity.class);
		waitForList(again.listView);
		// The new row's size text must equal the local file's length as formatted by
		// Util.convertFileSize.
		assertTrue(text(again.listView, find(again.listView, name), R.id.drawer_list_textView_sign)
				.endsWith(Util.convertFileSize(localFile("20240501/" + name).length())));
	}

	/** 在文件界面上被强制下线：提示原因，确定后回到登录界面 */
	@Test
	public void forcedLogoutOnAFileScreen() throws Exception {
		MyFileManageActivity manage = openFileManage();
		manage.findViewById(R.id.tab2).performClick();
		ReceiveingFileActivity inbox = screen("ReceiveingFileActivity");
		waitForList(inbox.listView);
		// After the forced quit, the dialog message must appear and the server must report the
		// user offline before the button is pressed.
		im.forceQuit(1);
		waitForDialog(R.id.login_dialogmessage, app.getString(R.string.forceQuit));
		assertEquals("Offline", im.presence("zhangwei"));
		ShadowDialog.getLatestDialog().findViewById(R.id.login_dialogbutton).performClick();
		assertTrue(inbox.isFinishing());
		startNext(LoginActivity.class);
	}

	// ------------------------------------------------------------------ 规则

	/** 同时只下载一个文件；取下载令牌失败时提示下载失败，不再请求文件，也不当作上传失败 */
	@Test
	public void oneDownloadAtATimeAndAFailedTokenStepEndsTheDownload() throws Exception {
		MyFileManageActivity manage = openFileManage();
		manage.findViewById(R.id.tab3).performClick();
		PersonalFilePackageActivity disk = screen("PersonalFilePackageActivity");
		waitForList(disk.listView);
		tap(disk.listView, "设计");
		PersonalFileListActivity design = startNext(PersonalFileListActivity.class);
		waitForList(design.listView);
		tap(design.listView, "设计稿");
		final PersonalTrueFileListActivity folder = startNext(PersonalTrueFileListActivity.class);
		ListView list = folder.listView;

		// 文件已从文件服务删去：取令牌得到404
		DialogUtil.cancelToast();
		// The info text holds the file id before its first colon; removing that file on the server
		// makes the token request return 404.
		http.removeFile(text(list, find(list, "首页.png"), R.id.drawer_list_info).split(":")[0]);
		// After the failure, the button goes back to the plain download label.
		download(list, "首页.png", app.getString(R.string.downloadfile));
		waitForDialog(R.id.login_dialogmessage, app.getString(R.string.downloadfail));
		// Counts every dialog shown with the failure text, so a second failure report, for example
		// from an upload path, would fail the test.
		int failures = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(R.id.login_dialogmessage);
			if (message != null && app.getString(R.string.downloadfail).equals(message.getText().toString())) {
				failures++;
			}
		}
		assertEquals(1, failures);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertFalse(downloaded("首页.png").exists());

		// The first download is left running, so the second click must be refused with the wait
		// toast and leave its label unchanged.
		downloadButton(list, "说明.txt").performClick();
		runService(DownloadService.class);
		downloadButton(list, "首页.png").performClick();
		assertEquals(app.getString(R.string.downloadForWait), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.downloadfile), downloadButton(list, "首页.png").getText().toString());
		// Waits for the service to stop so no download outlives the test.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !Util.isServiceRunning(app);
			}
		});
	}

	/** 收到的文件夹中只要还有未下载的文件就列出，数到各层子文件夹；都下载了的子文件夹不再列出 */
	@Test
	public void inboxFolderStaysWhileAnySubfolderHoldsFilesNotDownloaded() throws Exception {
		http.offerFile("lina", "zhangwei", "投标文件");
		MyFileManageActivity manage = openFileManage();
		manage.findViewById(R.id.tab2).performClick();
		ReceiveingFileActivity inbox = screen("ReceiveingFileActivity");
		waitForList(inbox.listView);
		// The count includes files in subfolders: 2 files, 174B in total.
		assertEquals("2个文件    174B", text(inbox.listView, find(inbox.listView, "投标文件"), R.id.drawer_list_textView_sign));
		tap(inbox.listView, "投标文件");
		ReceiveFolderListActivity folder = startNext(ReceiveFolderListActivity.class);
		ListView list = folder.listView;
		assertEquals(2, list.getCount());
		// The 报价 subfolder opens in place with its single file.
		tap(list, "报价");
		assertEquals(1, list.getCount());
		download(list, "报价单.txt", null);

		folder.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Back from 报价, the parent lists only 合同, since every file in 报价 is now downloaded.
		assertEquals(1, list.getCount());
		assertEquals("合同", text(list, 0, R.id.drawer_list_textView_name));
		folder.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(folder.isFinishing());
		// The package stays in the inbox because 合同 still holds a file that is not downloaded.
		assertTrue(has(inbox.listView, "投标文件"));
	}

	/** 没有个人文件分类的用户，打开个人文件时建一个根分类 */
	@Test
	public void personalDiskOfAUserWithoutCategoriesGetsARootCategory() throws Exception {
		logIn("lina", "123456");
		// Opened directly because openFileManage always logs in as zhangwei.
		MyFileManageActivity manage = show(MyFileManageActivity.class, new Intent(app, MyFileManageActivity.class)).get();
		manage.findViewById(R.id.tab3).performClick();
		PersonalFilePackageActivity disk = screen("PersonalFilePackageActivity");
		waitForList(disk.listView);
		assertEquals(1, disk.listView.getCount());
		assertEquals(app.getString(R.string.root), text(disk.listView, 0, R.id.drawer_list_textView_name));
	}
}
