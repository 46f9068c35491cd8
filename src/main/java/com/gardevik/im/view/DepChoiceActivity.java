/*
 * Lets the user browse an organisation's department tree level by level, 15 rows per page, and
 * tick departments into the mDepList selection held by BroadSendActivity. Requests go out through
 * DepartmentService with this activity as the ThreadCallback. onCallback turns each result code
 * into a message for mHandler, which rebuilds or extends mDataList via getData and then refreshes
 * the adapter and the paging footer. Descending into a department records its id and name in
 * mParentIds and mParentNames and raises mPage; the left title-bar button, the back key and
 * message 0 each go up one level and reload it from page 0. mSroll tells getData whether a result
 * is a next page to append or a fresh level that replaces the list.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.view.R;
import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Department;
import com.gardevik.im.service.DepartmentService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for both title-bar buttons and as the callback target for every
 * request it sends, so results for all levels arrive at onCallback.
 */
public class DepChoiceActivity extends Activity implements View.OnClickListener,
		ThreadCallback {

	public DepartmentService mDepartmentService;// 部门类
	public EmployeeService mEmployeeService;// 人员类
	/**
	 * -1 means the first level is shown; any other value, read from a row's parentid on descent,
	 * only marks being below it.
	 */
	public int mParentId;// 上级id

	// 数据
	public static LinearLayout mFooterView;

	public List<Map<String, Object>> mDataList;// 所有数据

	/**
	 * True while a next-page request is pending, so getData appends instead of clearing; each
	 * result handler resets it.
	 */
	public boolean mSroll;// 是否滑动
	/**
	 * Tracks whether mFooterView is attached, so showOrHideFooterView adds it at most once.
	 */
	private boolean mShowFooterView;
	/**
	 * Zero-based page index of the level shown, reset to 0 on each descent or return.
	 */
	public int mCurrentPageNum;
	public static Button mRefreshButton;
	public MainBaseAdapter mMainBaseAdapter;
	/**
	 * Indexed by depth: mParentIds[k] holds the id whose children were listed at depth k, and
	 * mParentNames[k] holds the title shown at depth k; both have 10 slots.
	 */
	public int[] mParentIds;
	public String[] mParentNames;
	/**
	 * Current depth below the first level, 0 on the first level.
	 */
	public int mPage;
	/**
	 * Total reported by the service, taken from the last Department of the latest result; it
	 * drives paging.
	 */
	private int count;
	public int mLeaf;// 1表示选中的是本部门（含下级部门）；否则为0
	public int mClickDepid;// 当前点击部门id

	/**
	 * Id and name of the department whose level is shown, used to build its two leading rows.
	 */
	public String mAll_depid;
	public String mAll_depname;

	public ListView group_listView;

	/**
	 * Owner of mDepList, the shared selection that isChecked, put and remove read and change.
	 */
	private BroadSendActivity mBroadSendActivity;

	private LinearLayout mDept_emptylayout;

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataList = new ArrayList<Map<String, Object>>();
		mSroll = false;
		mShowFooterView = false;
		mCurrentPageNum = 0;
		mParentId = -1;
		mParentIds = new int[10];
		mParentNames = new String[10];
		mPage = 0;
		count = 0;
		mClickDepid = 0;
		// The custom title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.department);

		// Registers this instance by name; onDestroy undoes both steps.
		Constants.currentPage = "DepChoiceActivity";
		ActivityManagerUtil.putObject("DepChoiceActivity", this);

		new UpdateUI().setTitleBar(this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				getString(R.string.depchoice_title),
				getString(R.string.sign_titlebar_rightbutton), this, this);

		mBroadSendActivity = (BroadSendActivity) ActivityManagerUtil
				.getObject("BroadSendActivity");
		
		count = 0;

		FrameLayout mFrameLayout;
		mFrameLayout = (FrameLayout) findViewById(R.id.group_framelayout);
		mFrameLayout.setVisibility(View.GONE);

		/*************** 获取服务 ******************/
		mDepartmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		// Services are shared through the registry, so an existing instance is reused and a new
		// one is created only if none is there.
		if (mDepartmentService == null) {
			mDepartmentService = new DepartmentService();
			ActivityManagerUtil.putObject("DepartmentService",
					mDepartmentService);
		}
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		mDept_emptylayout = (LinearLayout) findViewById(R.id.dept_emptylayout);

		ProgressUtil.showProgressDialog(DepChoiceActivity.this,
				getString(R.string.group_dialog_wait));

		// Requests page 0 of 15 first-level departments; the 1004 result runs init and dismisses
		// this dialog.
		mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15, 0,
				DepChoiceActivity.this);// 查询第一层部门

	}

	/**
	 * Routes the title through handler case 5, which rebuilds the whole title bar with the same
	 * buttons.
	 */
	private void setTitle(String title) {
		Message msgMessage = new Message();
		msgMessage.what = 5;
		msgMessage.obj = title;
		mHandler.sendMessage(msgMessage);
	}

	/**
	 * Runs on every 1004 result, so the adapter and both listeners are rebuilt each time the first
	 * level loads, while the static footer and button are created only when null.
	 */
	private void init() {
		if (mFooterView == null) {
			mFooterView = new LinearLayout(this);// 添加底部的刷新栏
		}
		mFooterView.setOrientation(LinearLayout.HORIZONTAL);
		mFooterView.setGravity(Gravity.CENTER);
		group_listView = (ListView) findViewById(R.id.group_listView);// 部门列表
		if (mRefreshButton == null) {
			mRefreshButton = new Button(this);
		}
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the button reads staff_refresh. Switching it to staff_nextpage
				// blocks repeat taps until a 1005 result (1004 on the first level) sets it back.
				if (mRefreshButton.getText().equals(getString(R.string.staff_refresh))) {
					if (Constants.currentLoginState) {// 是不是已经登陆了
						if (count > (mDataList.size() - 2)) {// 是否还有新的数据没加载（列表前两项为本部门条目）
							mRefreshButton.setText(getString(R.string.staff_nextpage));
							mSroll = true;
							mCurrentPageNum++;
							if (mParentId == -1) {// 第一层部门的下一页（结果为1004）
								mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15,
										mCurrentPageNum, DepChoiceActivity.this);
							} else {
								updateAdapter(mClickDepid, 15, mCurrentPageNum, false);
							}
						}
					} else {
						DialogUtil.showDialog(DepChoiceActivity.this,
								getString(R.string.shortcut_neterror),
								getString(R.string.login_dialogbutton));
					}
				}
			}
		});
		mRefreshButton.setText(getString(R.string.staff_refresh));
		mRefreshButton.setBackgroundResource(R.drawable.broadcast_historybutton_bg);
		mRefreshButton.setGravity(Gravity.CENTER);
		mRefreshButton.setTextColor(getResources().getColor(R.color.black));
		mRefreshButton.setTextSize(18);
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// The button may still sit in the footer from an earlier call, and a view can have only
		// one parent, so its parent is emptied before addView.
		if (mRefreshButton.getParent() != null) {
			ViewGroup vg = (ViewGroup) mRefreshButton.getParent();
			vg.removeAllViews();
		}
		// Screens taller than 1000 px get an 80 px button; others get 60 px.
		if (dMetrics.heightPixels > 1000) {
			mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 80));
		} else {
			mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 60));
		}

		((LinearLayout) mRefreshButton.getParent()).setPadding(50, 10, 50, 10);
		// Adding before setAdapter matters on older platform versions, which accept footers only
		// before an adapter is set; the 1004 handler then removes it and showOrHideFooterView
		// decides.
		if (!mSroll) {
			group_listView.addFooterView(mFooterView);// 不是滑动的话，初始化的时候显示在部门列表底部
		}
		mRefreshButton.setText(getString(R.string.staff_refresh));

		// The adapter wraps the same mDataList object, so later edits appear after
		// notifyDataSetChanged.
		mMainBaseAdapter = new MainBaseAdapter(this,
				R.layout.depchoice_list_item, getViewIds(), mDataList);
		group_listView.setAdapter(mMainBaseAdapter);
		group_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 部门列表点击事件

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long arg3) {
						// Gives only the tapped row the second background value and resets every
						// other row.
						for (int i = 0; i < mDataList.size(); i++) {
							if (i == position) {
								mDataList.get(position).put("bg", "2130837837");
							} else {
								mDataList.get(i).put("bg", "2130837836");
							}
						}
						notifyDataSetChange();
						TextView depchoice_list_id = (TextView) view
								.findViewById(R.id.depchoice_list_id);
						TextView depchoice_list_parentid = (TextView) view
								.findViewById(R.id.depchoice_list_parentid);
						TextView depchoice_list_ischild = (TextView) view
								.findViewById(R.id.depchoice_list_ischild);
						TextView depchoice_list_textView = (TextView) view
								.findViewById(R.id.depchoice_list_textView);
						// The hidden ischild text decides: "0" descends into the department, and
						// anything else toggles the row's checkbox.
						if (depchoice_list_ischild != null) {
							if ("0".equals(depchoice_list_ischild.getText())) {// 有下级部门，进入下一层
								mClickDepid = Integer  
										.parseInt(depchoice_list_id.getText().toString());
								mParentId = Integer
										.parseInt(depchoice_list_parentid
												.getText().toString());
								// Order matters: the level's id is stored at the old depth before
								// mPage++, and the new title at the new depth, which is how the
								// back paths read both arrays.
								mParentIds[mPage] = Integer
										.parseInt(depchoice_list_parentid
												.getText().toString());
								setTitle(depchoice_list_textView.getText()
										.toString());
								mCurrentPageNum = 0;
								// Loads page 0 of the clicked department; id 5003 requests the
								// often-used list instead of children.
								updateAdapter(
										Integer.parseInt(depchoice_list_id
												.getText().toString()), 15, 0,
										false);
								mPage++;
								mParentNames[mPage] = depchoice_list_textView
										.getText().toString();
								// Set after the request but still before getData runs, because
								// results always reach getData through a posted handler message.
								mAll_depid = depchoice_list_id.getText()
										.toString();
								mAll_depname = depchoice_list_textView
										.getText().toString();
							} else {// 选中或取消选中部门
								String department_id = mDataList.get(position)
										.get("id").toString();
								mDataList.get(position).get("parentid")
								.toString();
								String currDepartmentName = mAll_depname + "("
										+ getString(R.string.contain_child_dept) + ")";
								// Only the current level's "(contains child departments)" row sets
								// mLeaf to 1; the other header row and ordinary rows give 0.
								if (currDepartmentName
										.equals(depchoice_list_textView
												.getText().toString())) {
									mLeaf = 1;// 表示本部门
								} else {
									mLeaf = 0;
								}
								String name = mDataList.get(position).get("title").toString();
								int arrowHead = 0;
								// The current check icon decides the direction. An unchecked row
								// is added to mDepList, a checked one is removed by id and name.
								if(Integer.parseInt(mDataList.get(position).get("arrowhead").toString()) == R.drawable.login_check_default){
									arrowHead = R.drawable.login_check_pressed;
									put(department_id,name,mLeaf);
								} else {
									arrowHead = R.drawable.login_check_default;
									remove(department_id,name);
								}
								mDataList.get(position).put("arrowhead", arrowHead);
								mMainBaseAdapter.mDataList = mDataList;
								mMainBaseAdapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	public void showOrHideFooterView() {
		// Show the footer only when the level has more than one page (15) and rows are still
		// unloaded. Example: count 40 with 32 rows shows it; 42 rows (40 + 2) hides it. The first
		// level leads with one row (often-used departments) instead of two.
		int leading = mParentId == -1 ? 1 : 2;
		if (count > 15
				&& (mDataList.size() - leading < count)
				&& !mShowFooterView) {
			// 加载底部
			group_listView.addFooterView(mFooterView);
			mShowFooterView = true;
		} else if (count <= 15 || (mDataList.size() - leading) == count) {
			// 隐藏底部
			group_listView.removeFooterView(mFooterView);
			mShowFooterView = false;
		}
	}

	/**
	 * 加载数据<br>
	 * 做重复查询部门进行赋值
	 */
	public void updateAdapter(int department_id, int numperpage,
			int currentpage, boolean isReturn) {
		// 5003 is the id getData gives the often-used row, and -1 requests nothing. isReturn true
		// skips showing the progress dialog, though every result handler still dismisses it.
		if (department_id == 5003) {// 常用部门
			if(!isReturn){
				ProgressUtil.showProgressDialog(DepChoiceActivity.this,
						getString(R.string.group_dialog_wait),
						DepChoiceActivity.this);
			}
			mDepartmentService.getOftenDepartment(numperpage, currentpage,
					DepChoiceActivity.this);
		} else if (department_id != -1) {
			if(!isReturn){
				ProgressUtil.showProgressDialog(DepChoiceActivity.this,
						getString(R.string.group_dialog_wait),
						DepChoiceActivity.this);
			}
			mDepartmentService.getChildDepartment(department_id, numperpage,
					currentpage, DepChoiceActivity.this);
		}
	}

	/**
	 * 对应显示图片的ViewId（和mDataList一一对应），顺序与getData放入行的顺序一致：MainBaseAdapter按放入顺序把值填进这些控件
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.depchoice_list_id);
		viewIds.add(R.id.depchoice_list_imageView);
		viewIds.add(R.id.depchoice_list_textView);
		viewIds.add(R.id.depchoice_list_parentid);
		viewIds.add(R.id.depchoice_list_ischild);
		viewIds.add(R.id.depchoice_list_arrowhead);
		return viewIds;
	}

	/**
	 * 获取部门
	 */
	public void getData(int type, List<Department> departments) {// 0获取上级部门列表；1获取含部门下拉菜单
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (!mSroll) {// 不是翻页则重新创建，否则追加
			mDataList.clear();
		}
		if (type == 0 && !mSroll) {// 翻页追加时常用部门行已在列表中
			map = new LinkedHashMap<String, Object>();
			map.put("img", R.drawable.dept_oftendept_img);
			map.put("id", "5003");
			map.put("title", getString(R.string.dept_often_dept));
			map.put("parentid", "-11");
			map.put("leaf", "0");
			map.put("bg", "2130837836");
			mDataList.add(map);
		} else {
			if (!mSroll) {
				// Under the often-used list no header rows are added. Other levels get two rows
				// for the current department, one ending in contain_child_dept and one in
				// dept_direct, both with id mAll_depid.
				if (!getString(R.string.dept_often_dept).equals(mAll_depname)) {
					map = new LinkedHashMap<String, Object>();
					map.put("img", R.drawable.dept_subordinate_img);
					map.put("id", mAll_depid + "");
					map.put("title", mAll_depname + "("
							+ getString(R.string.contain_child_dept) + ")");
					map.put("parentid", mClickDepid + "");
					map.put("leaf", "1");
					map.put("bg", "2130837836");
					// This row's lookup uses mClickDepid and the next row's uses mAll_depid; after
					// a descent or a return both hold the same id.
					if(isChecked(mClickDepid+"",mAll_depname + "("+ getString(R.string.contain_child_dept) + ")")){
						map.put("arrowhead", R.drawable.login_check_pressed);
					} else {
						map.put("arrowhead", R.drawable.login_check_default);
					}
					mDataList.add(map);

					map = new LinkedHashMap<String, Object>();
					map.put("img", R.drawable.tree_child);
					map.put("id", mAll_depid + "");
					map.put("title", mAll_depname + "("
							+ getString(R.string.dept_direct) + ")");
					map.put("parentid", mClickDepid + "");
					map.put("leaf", "1");
					map.put("bg", "2130837836");
					if(isChecked(mAll_depid,mAll_depname + "("+ getString(R.string.dept_direct) + ")")){
						map.put("arrowhead", R.drawable.login_check_pressed);
					} else {
						map.put("arrowhead", R.drawable.login_check_default);
					}
					mDataList.add(map);
				}
			}
		}

		for (Department department : departments) {
			map = new LinkedHashMap<String, Object>();
			if ("1".equals(department.getLeaf())) {
				map.put("img", R.drawable.tree_super);
			} else {
				map.put("img", R.drawable.tree_super);
			}
			map.put("id", department.getDepid());
			map.put("title", department.getDepname());
			// parentid is mClickDepid, which the click handler reads back into mParentId and
			// mParentIds.
			map.put("parentid", mClickDepid + "");
			map.put("leaf", department.getLeaf());
			map.put("bg", "2130837836");
			if(isChecked(department.getDepid(),department.getDepname())){
				map.put("arrowhead", R.drawable.login_check_pressed);
			} else {
				map.put("arrowhead", R.drawable.login_check_default);
			}
			mDataList.add(map);
			// Each department overwrites count, so the last one's value wins; an empty result
			// leaves count unchanged.
			count = department.getCount();
		}
	}

	/**
	 * A row counts as checked only when both id and name match an entry, so the two header rows
	 * that share one id are told apart by title.
	 */
	private boolean isChecked(String id,String name) {
		boolean fla = false;
		List<Map<String,Object>> depList = mBroadSendActivity.mDepList;
		for(Map<String,Object> map : depList){
			if(map.get("id") != null){
				if(map.get("id").equals(id)){
					if(map.get("name").equals(name)){
						fla = true;
						break;
					}
				}
			}
		}
		return fla;
	}

	private void put(String id,String name,int leaf){
		List<Map<String,Object>> depList = mBroadSendActivity.mDepList;
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", id);
		map.put("name", name);
		// leaf is 1 for the contain_child_dept header row and 0 otherwise; see mLeaf.
		map.put("leaf", leaf);
		// There is no duplicate check; the click handler calls put only for a row showing the
		// unchecked icon.
		depList.add(map);
	}
	
	private void remove(String id,String name){
		List<Map<String,Object>> depList = mBroadSendActivity.mDepList;
		for(Map<String,Object> map : depList){
			if(map.get("id") != null){
				// Breaking right after removal matters, because continuing the for-each over the
				// changed list would typically throw ConcurrentModificationException.
				if(map.get("id").equals(id) && map.get("name").equals(name)){
					depList.remove(map);
					break;
				}
			}
		}
	}
	
	/**
	 * Scrolls to the first appended row: with 17 rows before and 15 appended, size 32 minus 15
	 * gives position 17.
	 */
	public void setSelection(int len) {
		if (mSroll) {
			group_listView.setSelection(mDataList.size() - len);
		}
	}

	/**
	 * 1，更新UI<br>
	 * 2，更新数据源
	 */
	public void notifyDataSetChange() {
		mMainBaseAdapter.mDataList = mDataList;
		// Shows the empty placeholder only when there are no rows at all, header rows included.
		if(mDataList.size() == 0){
			mDept_emptylayout.setVisibility(View.VISIBLE);
		} else {
			mDept_emptylayout.setVisibility(View.GONE);
		}
		mMainBaseAdapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same steps as the back key, except that a deeper return shows the progress dialog and
		// the footer is not removed here.
		case R.id.left_button:
			if (mParentId != -1) {// 不在根部门才可以点返回键
				mCurrentPageNum = 0;// 返回的一层从第0页重新加载
				// mPage never drops below 0; reaching 0 reloads the first level and sets mParentId
				// back to -1.
				if (mPage > 0) {
					mPage--;// 第几页
				}
				if (mPage == 0) {// 回到第一层部门
					setTitle(getString(R.string.depchoice_title));
					mDepartmentService.getOrganizeFirstNode(
							Constants.currentOrgid, 15, 0,
							DepChoiceActivity.this);// 查询第一层部门
					// Set after the request, but the 1004 result is handled later on the handler,
					// so showOrHideFooterView already sees -1.
					mParentId = -1;
				} else {
					// Restores the parent level's id and title from the depth arrays, so getData
					// rebuilds its header rows.
					mAll_depid = mParentIds[mPage] + "";
					mAll_depname = mParentNames[mPage];
					mClickDepid = mParentIds[mPage];
					setTitle(mAll_depname);
					updateAdapter(mParentIds[mPage], 15, 0, false);
				}
			} else if (mParentId == -1) {
				finish();
			}
			break;
		case R.id.right_button:
			Intent intent = new Intent();
			// Returns result code 111 with an empty Intent; the ticked departments reach the
			// caller through mDepList, not the Intent.
			setResult(111, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if (mParentId != -1) {// 不在根部门才可以点返回键
				mCurrentPageNum = 0;// 返回的一层从第0页重新加载
				if (mPage > 0) {
					mPage--;// 第几页
				}
				if (mPage == 0) {// 回到第一层部门
					// Clears the footer state before the first level reloads, so
					// showOrHideFooterView can add it again.
					group_listView.removeFooterView(mFooterView);
					mShowFooterView = false;
					setTitle(getString(R.string.depchoice_title));
					mDepartmentService.getOrganizeFirstNode(
							Constants.currentOrgid, 15, 0,
							DepChoiceActivity.this);// 查询，第一层部门
					mParentId = -1;
				} else {
					mAll_depid = mParentIds[mPage] + "";
					mAll_depname = mParentNames[mPage];
					mClickDepid = mParentIds[mPage];
					setTitle(mAll_depname);
					// isReturn true means no new progress dialog on a back-key return.
					updateAdapter(mParentIds[mPage], 15, 0, true);
				}
			} else if (mParentId == -1) {
				finish();
			}
		}
		return flag;
	}

	@Override
	public void onCallback(Object content, boolean result, int threadname) {

		// mHandler is null after onDestroy, so results that arrive later are ignored; codes not
		// listed below are dropped.
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msgMessage = new Message();
			switch (threadname) {
			case 0:
				mHandler.sendEmptyMessage(0);
				break;
			case 1005:// 获取组织机构部门列表（下拉菜单）
				msgMessage.what = 1005;
				msgMessage.obj = content;
				mHandler.sendMessage(msgMessage);
				break;
			case 1004:
				msgMessage.what = 1004;
				msgMessage.obj = content;
				mHandler.sendMessage(msgMessage);
				break;
			case 1023:// 强制退出
				// Force quit: logs out, closes the client, drops auto-login and the
				// MainTabActivity registry entry, then handler case 4 shows the dialog.
				mainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msgMessage.what = 4;
				msgMessage.obj = content;
				mHandler.sendMessage(msgMessage);
				break;
			case 1001:
				msgMessage.what = 1001;
				msgMessage.obj = content;
				mHandler.sendMessage(msgMessage);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it runs
	 * on that thread's looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				// 1001 rebuilds or appends like 1005, but does not reset the button text or move
				// the scroll position.
				getData(1, (List<Department>) msg.obj);
				notifyDataSetChange();
				showOrHideFooterView();
				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				break;
			case 1004:
				// For a fresh load, type 0 puts the often-used row at the top; init then rebuilds
				// the adapter and footer.
				getData(0, (List<Department>) msg.obj);
				init();
				if(mDataList.size() == 0){
					mDept_emptylayout.setVisibility(View.VISIBLE);
				} else {
					mDept_emptylayout.setVisibility(View.GONE);
				}
				// 不是点击下一页，就删除
				if (!mSroll) {
					group_listView.removeFooterView(mFooterView);
				}
				showOrHideFooterView();
				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				break;
			case 1005:// 部门下拉菜单
				// Restoring staff_refresh re-enables the footer button for the next page.
				mRefreshButton.setText(getString(R.string.staff_refresh));// 重新刷新
				getData(1, (List<Department>) msg.obj);// 下拉菜单部门
				notifyDataSetChange();
				setSelection(((List<Department>) msg.obj).size());
				showOrHideFooterView();
				mSroll = false;
				ProgressUtil.dismissProgressDialog();
				break;
			case 4:
				String content = (String) msg.obj;
				// The reason extracted from the content string must parse as an int.
				int p = Integer.parseInt(Util.getReason(content));
				DialogUtil.showForceQuitDialog(DepChoiceActivity.this, p);
				break;
			case 5:
				new UpdateUI().setTitleBar(DepChoiceActivity.this,
						R.drawable.titlebar_button_background2,
						getString(R.string.talk_titlebar__button),
						msg.obj.toString(),
						getString(R.string.sign_titlebar_rightbutton),
						DepChoiceActivity.this, DepChoiceActivity.this);
				break;
			case 0:
				// Message 0 clears every row highlight, drops any pending page and goes up one
				// level like the back key, without changing the title.
				for(int j=0;j<mDataList.size();j++){
					mDataList.get(j).put("bg", "2130837836");
				}
				mMainBaseAdapter.notifyDataSetChanged();
				mSroll = false;
				if (mParentId != -1) {// 不在根部门才可以点返回键
					if (mPage > 0) {
						mPage--;// 第几页
					}
					if (mPage == 0) {// 回到第一层部门
						mDepartmentService.getOrganizeFirstNode(
								Constants.currentOrgid, 15, 0,
								DepChoiceActivity.this);// 查询，第一层部门
						mParentId = -1;
					} else {
						mAll_depid = mParentIds[mPage] + "";
						mAll_depname = mParentNames[mPage];
						mClickDepid = mParentIds[mPage];
						updateAdapter(mParentIds[mPage], 15, 0, false);
					}
				}
				mCurrentPageNum = 0;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Hands the current-page marker back to BroadSendActivity and removes this instance from
		// the registry.
		ActivityManagerUtil.remove("DepChoiceActivity");
		Constants.currentPage = "BroadSendActivity";
		// Pending messages are dropped and mHandler is nulled, so onCallback ignores late results.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		if (mDataList != null) {
			mDataList.clear();
			mDataList = null;
		}
		// The static views are nulled so the next instance creates them with its own context.
		mFooterView = null;
		mRefreshButton = null;
		mSroll = false;
		mShowFooterView = false;
		mCurrentPageNum = 0;
		if (mMainBaseAdapter != null) {
			mMainBaseAdapter.onDestroy();
			mMainBaseAdapter = null;
		}
		mParentId = 0;
		mParentIds = null;
		mParentNames = null;
		mDepartmentService = null;
		mEmployeeService = null;
		mPage = 0;
		count = 0;
		mLeaf = 0;
		mClickDepid = 0;
		mAll_depid = null;
		mAll_depname = null;
		if(group_listView != null){
			group_listView.destroyDrawingCache();
			group_listView = null;
		}
		mBroadSendActivity = null;
		super.onDestroy();
	}
}
