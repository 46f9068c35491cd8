/*
 * Shows the stored broadcast history twenty rows per page, opening on the last page. onCreate
 * fetches or creates the shared services through ActivityManagerUtil, computes the page count from
 * getCount, and fills MainBaseAdapter through getData. The paging buttons move the page, start and
 * endLen fields and reload the rows. Long-connection events reach onCallback, which posts them to
 * mHandler: 1016 recounts and reloads the rows, and 1023 logs out and shows a forced-quit dialog.
 * The back key, the title bar's left button and confirming delete all finish with result code 1.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.BroadcaseBean;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史喊话列表
 * 
 */
public class BroadHistoryActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ThreadCallback{

	private LinearLayout mBroadhistory_firstpage, mBroadhistory_uppage,
			mBroadhistory_nextpage, mBroadhistory_lastpage, mBroadhistory_delete;
	/**
	 * page is the zero-based page index, pageNumber the total page count, start the row offset and
	 * endLen the row count passed to getScrollData, and mCount the total from getCount.
	 */
	private long page = 0L, pageNumber = 0L, start = 0L, endLen = 0L, mCount = 0L;

	private ListView mBroadhistory_listView;

	private BroadcaseService mBroadcaseService;
	private EmployeeService mEmployeeService;
	private MainBaseAdapter mBaseAdapter = null;
	private LinearLayout mBroadhistory_emptylayout;

	private TalkService mTalkService;
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.broadhistory);
		// onDestroy sets this back to "BroadCastActivity" when the screen closes.
		Constants.currentPage = "BroadHistoryActivity";
		//取当前的activity，保存到Activity管理器中
		ActivityManagerUtil.putObject("BroadHistoryActivity", this);
		//初始化员工服务
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		// Services are shared through ActivityManagerUtil under fixed keys; one is created and
		// registered only if no other screen has stored it yet.
		if(mEmployeeService == null){
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title), null,
				BroadHistoryActivity.this, null);
		//初始化广播业务逻辑
		mBroadcaseService = (BroadcaseService) ActivityManagerUtil.getObject("BroadcaseService");
		if(mBroadcaseService == null){
			mBroadcaseService = new BroadcaseService(this);
			ActivityManagerUtil.putObject("BroadcaseService", mBroadcaseService);
		}
		//初始化会话业务逻辑
		mTalkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
		if(mTalkService == null){
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		//初始化列表控件
		mBroadhistory_listView = (ListView) findViewById(R.id.broadhistory_listView);

		// 计算页数
		mCount = mBroadcaseService.getCount();
		// Rounds the page count up: 45 rows gives 2 + 1 = 3 pages, 40 rows gives 2, and 0 rows
		// gives 0.
		pageNumber = (mCount % 20 == 0L) ? (mCount / 20) : (mCount / 20 + 1);
		// Opens on the last page: with 45 rows, page is 2 and start is 40; with 0 rows, page is -1
		// and endLen ends at 0.
		page = pageNumber - 1;
		start = page * 20;
		endLen = 20;
		// Only shrinks endLen when the total is under one page, so 7 rows gives 7 while 45 rows
		// keeps 20.
		if (endLen > mCount) {
			endLen = mCount;
		}

		// 初始化底部按钮及绑定事件
		mBroadhistory_firstpage = (LinearLayout) findViewById(R.id.broadhistory_firstpage);
		mBroadhistory_firstpage.setOnClickListener(this);
		mBroadhistory_uppage = (LinearLayout) findViewById(R.id.broadhistory_uppage);
		mBroadhistory_uppage.setOnClickListener(this);
		mBroadhistory_nextpage = (LinearLayout) findViewById(R.id.broadhistory_nextpage);
		mBroadhistory_nextpage.setOnClickListener(this);
		mBroadhistory_lastpage = (LinearLayout) findViewById(R.id.broadhistory_lastpage);
		mBroadhistory_lastpage.setOnClickListener(this);
		mBroadhistory_delete = (LinearLayout) findViewById(R.id.broadhistory_delete);
		mBroadhistory_delete.setOnClickListener(this);
		
		// Because the screen opens on the last page, both numbers are pageNumber, so 3 pages show
		// "(3/3)"; with no pages the plain title is used.
		String titletext = ((pageNumber == 0L) ? 1L : pageNumber) + "/" + ((pageNumber == 0L) ? 1L : pageNumber);
		if (pageNumber == 0) {
			new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title), null,
					BroadHistoryActivity.this, null);
		} else {
			new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title) + "(" + titletext + ")", null,
					BroadHistoryActivity.this, null);
		}

		mBaseAdapter = new MainBaseAdapter(this, R.layout.broadhistory_list_item, getViewIds(), getData());
		mBroadhistory_listView.setAdapter(mBaseAdapter);
		mBroadhistory_listView.setOnItemClickListener(this);

		mBroadhistory_emptylayout = (LinearLayout)findViewById(R.id.broadhistory_emptylayout);
		// Shows the empty layout in place of the list when the first load returned no rows.
		if(mBaseAdapter.mDataList.size() > 0){
			mBroadhistory_emptylayout.setVisibility(View.GONE);
			mBroadhistory_listView.setVisibility(View.VISIBLE);
		}else{
			mBroadhistory_emptylayout.setVisibility(View.VISIBLE);
			mBroadhistory_listView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.broadhistory_firstpage:
			// Acts only with more than one page and when not already on the first page.
			if (pageNumber > 1 && page > 0) {
				page = 0;
				start = 0;
				endLen = 20;
				mBaseAdapter.mDataList.clear();
				// The adapter gets a new list object; the old one is cleared first, and
				// notifyDataSetChanged redraws from the new one.
				mBaseAdapter.mDataList = getData();
				mBaseAdapter.notifyDataSetChanged();
				// The title shows page + 1, so page index 0 of 3 reads "(1/3)".
				new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title) + "(" + (page + 1) + "/"
						+ pageNumber + ")", null, BroadHistoryActivity.this, null);
			}
			break;
		case R.id.broadhistory_uppage:
			if (pageNumber > 1 && page > 0) {
				page = page - 1;
				start = page * 20;
				endLen = 20;
				mBaseAdapter.mDataList.clear();
				mBaseAdapter.mDataList = getData();
				mBaseAdapter.notifyDataSetChanged();
				new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title) + "(" + (page + 1) + "/"
						+ pageNumber + ")", null, BroadHistoryActivity.this, null);
			}
			break;
		case R.id.broadhistory_nextpage:
			// Moves on only if another page exists: from page 1 of 3, 1 + 1 < 3 holds, so page
			// becomes 2 and start becomes 40.
			if (pageNumber > 1 && page + 1 < pageNumber) {
				page = page + 1;
				start = page * 20;
				endLen = 20;
				if (endLen > mCount) {
					endLen = mCount;
				}
				mBaseAdapter.mDataList.clear();
				mBaseAdapter.mDataList = getData();
				mBaseAdapter.notifyDataSetChanged();
				new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title) + "(" + (page + 1) + "/"
						+ pageNumber + ")", null, BroadHistoryActivity.this, null);
			}
			break;
		case R.id.broadhistory_lastpage:
			// Uses the same guard as next page, then jumps straight to index pageNumber - 1.
			if (pageNumber > 1 && page + 1 < pageNumber) {
				page = pageNumber - 1;
				start = page * 20;
				endLen = 20;
				if (endLen > mCount) {
					endLen = mCount;
				}
				mBaseAdapter.mDataList.clear();
				mBaseAdapter.mDataList = getData();
				mBaseAdapter.notifyDataSetChanged();
				new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title) + "(" + (page + 1) + "/"
						+ pageNumber + ")", null, BroadHistoryActivity.this, null);
			}
			break;
		//删除广播历史
		case R.id.broadhistory_delete:
			// mCount comes from onCreate or the last 1016 refresh, so the confirm dialog opens
			// only when that count found records.
			if(mCount > 0){
				showDialogs(R.layout.broadcast_dialog);
			}
			break;
		//操作头部左边按钮
		case R.id.left_button:
			// Result code 1 is the same one the back key and a confirmed delete return to the
			// caller.
			setResult(1);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 按下手机返回按钮事件方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; other keys return false.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			setResult(1);
			finish();
		}
		return flag;
	}

	/**
	 * The five view ids of one list row, in a fixed order handed to MainBaseAdapter with the data
	 * maps. 顺序与getData放入行的顺序一致：MainBaseAdapter按放入顺序把值填进这些控件
	 */
	private List<Integer> getViewIds() {
		// The order of these ids must match the order in which getData puts keys into each row
		// map: id, headimg, sendname, content, talkdate.
		List<Integer> view = new ArrayList<Integer>();
		view.add(R.id.broadhistory_list_id);
		view.add(R.id.broadhistory_list_imageView);
		view.add(R.id.broadhistory_list_textView_title);
		view.add(R.id.broadhistory_list_textView_content);
		view.add(R.id.broadhistory_list_textView_date);
		
		return view;
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		// Loads the current page using the start and endLen fields, so those must be set before
		// each call.
		List<BroadcaseBean> broadcasList = mBroadcaseService.getScrollData(start, endLen, true);
		for (BroadcaseBean broadcase : broadcasList) {
			dataMap = new LinkedHashMap<String, Object>();
			// The id is stored as a string; onItemClick parses it back with Integer.parseInt.
			dataMap.put("id", broadcase.getId() + "");
			// An unread flag of 1 picks the new-message icon; onItemClick later swaps it for the
			// read icon.
			dataMap.put("headimg", broadcase.getNotRead() == 1 ? R.drawable.broad_recived_new : R.drawable.broad_recived);
			dataMap.put("sendname", broadcase.getSendName());
			// Only the first line of the content is listed: "a\nb" becomes "a".
			dataMap.put("content", broadcase.getContent().split("\n")[0]);
			dataMap.put("talkdate", UpdateUI.parseDate(broadcase.getTalkdate(), "other"));
			dataList.add(dataMap);
		}
		return dataList;
	}

	/**
	 * 对话框弹出,判断，根据传入的布局，弹出相应的对话框
	 * 
	 * @param layout
	 */
	private void showDialogs(int layout) {
		// DialogUtil builds the dialog around the inflated layout; the buttons below are looked up
		// inside it.
		final Dialog dialog = DialogUtil.showDialog(BroadHistoryActivity.this,getLayoutInflater().inflate(layout, null), "coversation");
		Button conversation_logout = (Button) dialog.findViewById(R.id.broadcast_delete);
		conversation_logout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				//删除广播历史
				mBroadcaseService.deleteAll();
				// The list is emptied here, but the screen also finishes at the end of this
				// handler.
				mBaseAdapter.mDataList.clear();
				
				// mainTabActivity is read from the registry and used below only when no unread
				// conversation message is left.
				MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
				//初始化系统消息服务
				SystemMessageService mSystemMessageService = (SystemMessageService)ActivityManagerUtil.getObject("SystemMessageService");
				if(mSystemMessageService == null){
					mSystemMessageService = new SystemMessageService(BroadHistoryActivity.this);
					ActivityManagerUtil.putObject("SystemMessageService", mSystemMessageService);
				}
				
				//删除会话历史
				mTalkService.deleteConversation(mTalkService.getConversationByEmployee(-1,0));
				
				//判断会话是否有未读消息
				if(!mTalkService.isNewMessage()){
					//隐藏底部光标
					mainTabActivity.hideNewImage();
				}
				
				// Returns result code 1 and closes the screen after the delete.
				setResult(1);
				finish();
			}
		});

		Button conversation_cancel = (Button) dialog.findViewById(R.id.conversation_cancel);
		conversation_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Intent intent = new Intent();
		intent.setClass(BroadHistoryActivity.this, BroadDetailActivity.class);
		// Both values come back out of the row map as strings and are parsed to int for
		// BroadDetailActivity.
		intent.putExtra("id", Integer.parseInt(mBaseAdapter.mDataList.get(position).get("id").toString()));
		intent.putExtra("headimg", Integer.parseInt(mBaseAdapter.mDataList.get(position).get("headimg").toString()));
		startActivity(intent);
		
		// Opening an unread row swaps its icon in the row map so the list shows it as read without
		// reloading from the service.
		if(R.drawable.broad_recived_new == Integer.parseInt(mBaseAdapter.mDataList.get(position).get("headimg").toString())){
			mBaseAdapter.mDataList.get(position).put("headimg", R.drawable.broad_recived);
			mBaseAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 长连接回调
	 */
	@Override
	public void onCallback(Object o, boolean sign, int callid){
		// mHandler is null after onDestroy, so callbacks arriving later are dropped; events go to
		// the Handler, which runs on the thread that created it with the activity.
		if(mHandler != null){
			MainTabActivity mainTab = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			Message msg = new Message();
				switch (callid) {
					// Event 1016 only forwards its object; the handler then recounts and reloads.
					case 1016:
						msg.what = 1016;
						msg.obj = o;
						mHandler.sendMessage(msg);
						break;
					//强制退出
					case 1023:
						//取消网络请求
						mainTab.mNetRequest = false;
						//登出
						mEmployeeService.logout();
						//长连接关闭
						mEmployeeService.clientClose();
						//清除本地自动登录信息
						mEmployeeService.deleteAutoLogin(this);
						//清空MainTabActivity对象
						ActivityManagerUtil.remove("MainTabActivity");
						// After logging out, closing the connection and clearing auto-login, the
						// forced-quit dialog is shown through handler message 4.
						msg.what = 4;
						msg.obj = o;
						mHandler.sendMessage(msg);
						break;
				}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pending messages are removed before the handler is nulled, so handleMessage does not run
		// against fields cleared below.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		ActivityManagerUtil.remove("BroadHistoryActivity");
		
		Constants.currentPage = "BroadCastActivity";
		mBroadcaseService = null;
		if (mBaseAdapter != null){ 
			mBaseAdapter.onDestroy();
			mBaseAdapter = null;
		}
		mBroadhistory_firstpage = null;
		mBroadhistory_uppage = null;
		mBroadhistory_nextpage = null;
		mBroadhistory_lastpage = null;
		mBroadhistory_delete = null;
		page = 0;
		pageNumber = 0; 
		start = 0;
		endLen = 0;
		mCount = 0;
		mTalkService = null;
		mEmployeeService = null;
		super.onDestroy();

	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				new UpdateUI().setTitleBar(BroadHistoryActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title), null,
						BroadHistoryActivity.this, null);
				break;
			case 1016:
				//重新查询一次广播记录
				mCount = mBroadcaseService.getCount();
				pageNumber = (mCount % 20 == 0L) ? (mCount / 20) : (mCount / 20 + 1);
				page = pageNumber - 1;
				start = page * 20;
				endLen = 20;
				if (endLen > mCount) {
					endLen = mCount;
				}
				
				String titletext = ((pageNumber == 0L) ? 1L : pageNumber) + "/" + ((pageNumber == 0L) ? 1L : pageNumber);
				if (pageNumber == 0) {
					new UpdateUI().setTitleBar(BroadHistoryActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title), null,
							BroadHistoryActivity.this, null);
				} else {
					new UpdateUI().setTitleBar(BroadHistoryActivity.this, R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), getString(R.string.broadhistory_title) + "(" + titletext + ")", null,
							BroadHistoryActivity.this, null);
				}
				//重置列表ADAPTEE
				mBaseAdapter.mDataList.clear();
				mBaseAdapter.mDataList = getData();
				mBaseAdapter.notifyDataSetChanged();
				// Visibility follows the reloaded row count, as in onCreate.
				mBroadhistory_emptylayout.setVisibility(mBaseAdapter.mDataList.size() > 0 ? View.GONE : View.VISIBLE);
				mBroadhistory_listView.setVisibility(mBaseAdapter.mDataList.size() > 0 ? View.VISIBLE : View.GONE);
				// Scrolls to the last row of the page; with 5 rows, selection goes to index 4.
				mBroadhistory_listView.setSelection(mBaseAdapter.mDataList.size() - 1);
				break;
				
			//强制退出
			case 4:
				String str = (String)msg.obj;
				// Util.getReason pulls a reason from the message string; it must parse as an int
				// for showForceQuitDialog.
				int flag = Integer.parseInt(Util.getReason(str));
				DialogUtil.showForceQuitDialog(BroadHistoryActivity.this, flag);
				break;

			}
		}
	};
}
