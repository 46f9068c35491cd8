/*
 * Shows a two-tab screen whose page area embeds the window of a child activity, with
 * FolderListActivity on the first tab and DownloadedFileActivity on the second, each started with
 * the same "packid" extra. onCreate reads the intent extras, sets up the title bar, and shares one
 * TalkService through ActivityManagerUtil. It then creates the LocalActivityManager before init()
 * builds the tabs and embeds the first page. Each tab click stops any registered DownloadService,
 * removes the placeholder marker view on the first click only, and swaps the page for a newly
 * started child. onPause resets the pending download button in FolderListActivity, and onDestroy
 * restores Constants.currentPage and destroys the embedded children.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.UpdateUI;

/**
 * 文件列表（包含文件夹和文件）显示及管理界面
 */
public class FileListTabActivity extends Activity implements OnClickListener,ThreadCallback {
	/**
	 * layout1 and layout2 are the containers of tab1 and tab2; the marker view "first" is placed
	 * into one of them.
	 */
	private RelativeLayout layout;
	private RelativeLayout layout1;
	private RelativeLayout layout2;
	private TextView first;
	private TextView tab1;
	private TextView tab2;
	/** 滚动条的宽度 */
	private int select_width;
	/** 滚动条的高度 */
	private int select_height;
	/** 滚动条的起始left */
	private int startLeft;
	/** 滚动条的第一个Tab左边到屏幕左边的距离 */
	private int firstLeft;
	/** 当前选定的Tab */
	private int current = 1;
	/**标识第一个Tab后新加上去的View  防止重复添加*/
	private boolean isAdd = false;
	
	/**
	 * Hosts the embedded child activities; it must exist and have received dispatchCreate before
	 * init() calls getView.
	 */
	private LocalActivityManager manager = null;
	private TalkService mTalkService;
	
	/**
	 * Overwritten in onCreate by getStringExtra, which yields null when the intent lacks "packid".
	 */
	private String packid="";
    private String name;
    private LinearLayout page;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.filelist_tab);
		
		name=getIntent().getStringExtra("name");
		// Names longer than 6 characters keep their first 5 and get "..." appended: "Engineering"
		// (11 chars) becomes "Engin...". length() is called directly, so the "name" extra must be
		// present.
		if(name.length()>6){
			name=name.substring(0, 5)+"...";
		}
		new UpdateUI().setTitleBar(FileListTabActivity.this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), name,null,this,this);
		
		// TalkActivity已使用TalkService则跳过
		mTalkService = (TalkService) ActivityManagerUtil
				.getObject("TalkService");
		// Reuses the TalkService registered under "TalkService" and creates and registers one only
		// when none exists, so screens share one instance.
		if (mTalkService == null) {
			mTalkService = new TalkService(FileListTabActivity.this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		
		packid=this.getIntent().getStringExtra("packid");
		
		// Single mode (true) keeps only one embedded activity resumed at a time.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		init();

	}
	  /**
	   * Starts the child activity under the given id in the manager and returns its decor view so
	   * the caller can place it into page.
	   */
	  private View getView(String id,Intent intent) {
			Window window = manager.startActivity(id, intent);
			return window.getDecorView();
        }
	/**
	 * Looks up the views, styles tab1 as selected (white text, topbar_select background) and tab2
	 * as unselected, and embeds FolderListActivity under id "One". current starts at 1, so the
	 * switch puts the marker in layout1 and from then on current holds a view id (R.id.tab1 or
	 * R.id.tab2) rather than 1 or 2.
	 */
	private void init() {
		layout = (RelativeLayout) findViewById(R.id.root);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		page = (LinearLayout) findViewById(R.id.page);
		tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		// The marker has no text; the tag "first" is how changeTop finds it again with
		// findViewWithTag.
		first = new TextView(this);
		first.setTag("first");
		
		tab1.setGravity(Gravity.CENTER);
		tab1.setTextSize(16);
		tab1.setTextColor(Color.WHITE);
		tab1.setBackgroundResource(R.drawable.topbar_select);
		tab2.setGravity(Gravity.CENTER);
		tab2.setTextSize(16);
		tab2.setTextColor(Color.BLACK);
		tab2.setBackgroundResource(0);
		Intent intent=new  Intent(FileListTabActivity.this ,FolderListActivity.class);
		intent.putExtra("packid", packid);
		page.addView(getView("One", intent),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		switch (current) {
		case 1:
			layout1.addView(first,rl);
			current = R.id.tab1;
			break;
		case 2:
			layout2.addView(first, rl);
			current = R.id.tab2;
			break;
		}
		
		
	}
	/**
	 * Counter appended to child ids so each switch starts a child under a new id: a first click on
	 * tab2 gives "Three0", and a following tab1 click gives "Two1".
	 */
	private int num=0;
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			DownloadService downloadService = (DownloadService) ActivityManagerUtil
			.getObject("DownloadService");
			// Any DownloadService registered under "DownloadService" is stopped before the page
			// changes.
			if (downloadService != null) {
				downloadService.onDestroys();
			}
			// replace() measures and removes the marker only once, on the first click, when the
			// views have been laid out and have real sizes.
			if (!isAdd) {
				replace();
				isAdd = true;
			}
			switch (v.getId()) {
			case  R.id.tab1:
				// Clicking the tab that is already current leaves the page as it is.
				if (current != R.id.tab1) {
					page.removeAllViews();
					// 下一个Tab的绝对left为TabHost左边距+下一个RelativeLayout的左边距（目前来讲就是Tab的总宽）
					// +自身的左边距（0）+自身宽度的一半（和width效果等同）
					int left = ((RelativeLayout)(tab1.getParent()))
							.getLeft() + tab1.getLeft()+ tab1.getWidth() / 2;
					// 滚动条的left为上面的结果-滚动条宽度的一半
					left = left - select_width / 2;
					current=R.id.tab1;
					tab1.setBackgroundResource(R.drawable.topbar_select);
					tab2.setBackgroundResource(0);
					tab1.setTextColor(Color.WHITE);
					tab2.setTextColor(Color.BLACK);
					Intent intent=new  Intent(FileListTabActivity.this ,FolderListActivity.class);
					intent.putExtra("packid", packid);
					
					// num is incremented first and num-1 is used, so the id carries the value from
					// before the increment.
					num++;
					String tagi="Two"+(num-1);
					page.addView(getView(tagi, intent),new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				}
				break;
			case  R.id.tab2:
				// Mirrors the tab1 branch, but embeds DownloadedFileActivity under a "Three" id.
				if (current != R.id.tab2) {
					page.removeAllViews();
					int left = ((RelativeLayout)(tab2.getParent()))
							.getLeft() + tab2.getLeft()+ tab2.getWidth() / 2;
					left = left - select_width / 2;
					current=R.id.tab2;
					tab2.setBackgroundResource(R.drawable.topbar_select);
					tab1.setBackgroundResource(0);
					tab2.setTextColor(Color.WHITE);
					tab1.setTextColor(Color.BLACK);
					Intent intent=new  Intent(FileListTabActivity.this ,DownloadedFileActivity.class);
					intent.putExtra("packid", packid);
					
					num++;
					String tagi="Three"+(num-1);
					page.addView(getView(tagi, intent),new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				}
				break;
			default:

			}
			
		}
	};
	/**
	 * Picks the container that currently holds the marker, based on which tab id is current.
	 */
	private void replace() {
		switch (current) {
		case R.id.tab1:
			changeTop(layout1);
			break;
		case R.id.tab2:
			changeTop(layout2);
			break;
		}
	}
	/**
	 * Stores the marker's measured width and height in select_width and select_height. firstLeft
	 * becomes the marker's left edge measured from its container's parent, for example container
	 * left 0 plus marker left 40 gives 40. The marker is then removed from the container.
	 */
	private void changeTop(RelativeLayout layout) {

		TextView f = (TextView) layout.findViewWithTag("first");

		// 保存的长宽信息
		select_width = f.getWidth();
		select_height =f.getHeight();
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(select_width,select_height);
		int left = f.getLeft();
		rl.leftMargin = ((RelativeLayout)(f.getParent())).getLeft() + left;
		int top = f.getTop();
		rl.topMargin = ((RelativeLayout)(f.getParent())).getTop() + top;
		// 计算得出firstLeft
		left = f.getLeft();
		firstLeft = ((RelativeLayout)(f.getParent())).getLeft() + left;
		// 把第一次标识的view去掉
		layout.removeView(f);
	}

	
	
	
	/**
	 * No thread results are handled for this screen.
	 */
	public void onCallback(Object object, boolean idValid, int msgid) {
	
	}

	/**
	 * 按钮监听
	 */
	public void onClick(View v) {
		// This activity is passed to setTitleBar as listener, so the title bar's left button
		// closes the screen.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}

	/**
	 * Back closes the screen and is consumed; every other key returns false without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			bRet = true;
		}
		return bRet;

	}
	 
   @Override
   protected void onPause() {
           super.onPause();
   		// If FolderListActivity is registered, the download button at its mPosition is re-enabled
   		// and relabelled. The slot is then cleared and the list adapter refreshed, so that row no
   		// longer shows a download in progress.
   		FolderListActivity folderListActivity = (FolderListActivity) ActivityManagerUtil
		.getObject("FolderListActivity");
		if (folderListActivity != null) {
			if (folderListActivity.mDownloadButtons[folderListActivity.mPosition] != null) {
				folderListActivity.mDownloadButtons[folderListActivity.mPosition].setEnabled(true);
				folderListActivity.mDownloadButtons[folderListActivity.mPosition].setText(FileListTabActivity.this.
						getString(R.string.downloadfile));
				folderListActivity.mDownloadButtons[folderListActivity.mPosition] = null;
				folderListActivity.mMainBaseAdapter.notifyDataSetChanged();
			}
		}
}
	@Override
	protected void onDestroy() {
		// Returns currentPage to whichever talk screen is still registered, preferring
		// TalkActivity; if neither is registered it is left unchanged.
		if (ActivityManagerUtil.getObject("TalkActivity") != null) {
			Constants.currentPage = "TalkActivity";
		} else if (ActivityManagerUtil.getObject("TalkHistoryActivity") != null) {
			Constants.currentPage = "TalkHistoryActivity";
		} 
		layout = null;
		layout1 = null;
		layout2 = null;
		tab1 = null;
		tab2 = null;
		first = null;
		page = null;
		// 嵌入的子界面随本界面一起销毁
		manager.dispatchDestroy(isFinishing());
		manager = null;
		mTalkService = null;

		super.onDestroy();
	}		
	
}
