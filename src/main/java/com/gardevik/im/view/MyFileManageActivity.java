/*
 * Shows a three-tab file screen whose tab content is another activity run inside this one through
 * a LocalActivityManager. Tapping a tab recolours the tab row and swaps that activity's window
 * view into the page container. The manager gets this activity's create, resume, pause and destroy
 * calls passed on, so the embedded screens follow the host's lifecycle.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.im.util.UpdateUI;

/**
 * 文件管理：我的文件、收到的文件、个人文件三个标签，标签内容为嵌入的界面
 */
@SuppressWarnings("deprecation")
public class MyFileManageActivity extends Activity implements OnClickListener {
	/** 标签内容的容器 */
	private LinearLayout page;
	/** 三个标签 */
	private TextView[] tabs;
	/** 各标签嵌入的界面 */
	private Class<?>[] pages = { FileManagerActivity.class, ReceiveingFileActivity.class,
			PersonalFilePackageActivity.class };
	/**
	 * Created in onCreate before any tab is shown, and fed every later lifecycle event of this
	 * activity by the dispatch calls below.
	 */
	private LocalActivityManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; setTitleBar then fills in the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.myfilemanage);
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), getString(R.string.more_list_text13), null, this, null);
		// The second argument turns on single mode, in which only one embedded activity is resumed
		// at a time.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		page = (LinearLayout) findViewById(R.id.page);
		tabs = new TextView[] { (TextView) findViewById(R.id.tab1), (TextView) findViewById(R.id.tab2),
				(TextView) findViewById(R.id.tab3) };
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		showTab(0);
	}

	/**
	 * 选中标签并显示其界面（每个界面只建一次，再次选中时显示原来的）
	 */
	private void showTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			// 0 clears the background of every tab except the selected one.
			tabs[i].setBackgroundResource(i == index ? R.drawable.topbar_select : 0);
			tabs[i].setTextColor(i == index ? Color.WHITE : Color.BLACK);
		}
		Intent intent = new Intent(this, pages[index]);
		page.removeAllViews();
		// The class's simple name is the embedded id. Starting an id that is already running with
		// an equal intent returns the existing activity, so a tab keeps its state between
		// switches. removeAllViews first leaves only one tab's view in the container.
		page.addView(manager.startActivity(pages[index].getSimpleName(), intent).getDecorView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.tab1:
			showTab(0);
			break;
		case R.id.tab2:
			showTab(1);
			break;
		case R.id.tab3:
			showTab(2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		manager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		// Passed on before super.onDestroy so the embedded activities are torn down while the host
		// still exists.
		manager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
}
