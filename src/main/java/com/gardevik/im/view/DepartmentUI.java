/*
 * Builds and drives a department browser inside a StaffActivity. onCreate inflates the layout and
 * wires the list, the footer paging button and the search box, while the shared singleton keeps
 * navigation state between rebuilds. Tapping a non-leaf row calls updateAdapter, which asks a
 * department or employee service for a page of rows. getData turns a list of Department objects
 * into row maps in mDataList, and notifyDataSetChange pushes that list into MainBaseAdapter.
 * mPage, mParentIds and mParentNames form a stack of visited levels that the 1039 message handler
 * pops to go back one level.
 */
package com.gardevik.im.view;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Department;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *          联系人/部门界面
 */

public class DepartmentUI implements ThreadCallback {
	
	/**
	 * Holds the list that was on screen when a search began; seachDepartment assigns the mDataList
	 * reference itself here, so both names point to the same list object.
	 */
	public List<Map<String, Object>> mOldDataList = new ArrayList<Map<String, Object>>();
	
	/**
	 * 界面数据集
	 */
	public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	
	/**
	 * ListView子项辅助类
	 */
	public MainBaseAdapter mMainBaseAdapter;
	
	/**
	 * Parent id of the last expanded department; -1 marks the top level, and the 1039 handler only
	 * steps back when it is not -1.
	 */
	public int mParentId = -1;
	
	/**
	 * Together with mParentNames and mPage, a stack of visited levels: expanding a row stores its
	 * parent id at index mPage before mPage is incremented, so index k holds the department to
	 * reload when returning to depth k. The fixed size of 10 bounds the depth.
	 */
	public int[] mParentIds = new int[10];
	
	/**
	 * Written at index mPage after the increment, so index k holds the title of the department
	 * shown at depth k; onItemClick never writes index 0.
	 */
	public String[] mParentNames = new String[10];
	
	/**
	 * Current depth; 0 is the root list and makes the title bar omit its up button.
	 */
	public int mPage = 0;
	
	public StaffActivity mStaffActivity;
	
	/**
	 * 部门list
	 */
	public ListView group_listView;
	
	/**
	 * Footer row holding mRefreshButton; showOrHideFooterView adds and removes it, with
	 * mShowFooterView tracking whether it is attached.
	 */
	public LinearLayout mFooterView;
	
	/**
	 * 刷新按钮
	 */
	public Button mRefreshButton;
	
	public EditText mGroup_first;
	
	/**
	 * 搜索输入框
	 */
	public EditText mGroup_search;
	
	/**
	 * 取消按钮
	 */
	public Button mGroup_cancelbutton;
	
	public ImageView mGroup_head_deleteImageView;
	
	/**
	 * Total row count reported by the last Department in getData; compared with mDataList.size()
	 * to decide whether more pages exist.
	 */
	public int count = 0;
	
	/**
	 * The three scroll fields are overwritten on every onScroll callback of the list.
	 */
	private int mFirstVisibleItem = 0;
	
	private int mVisibleItemCount = 0;
	
	private int mTotalItemCount = 0;
	
	/**
	 * Zero-based page index of the level being shown; the refresh button increments it, and each
	 * new level or search resets it to 0.
	 */
	public int mCurrentPageNum = 0;
	
	public int mDepartment_id = -1;
	
	/**
	 * Id of the department currently expanded; getData uses it as the parentid of its rows, and
	 * the refresh button reloads it.
	 */
	public int mClickDepid = 0;
	
	/**
	 * Id of the leaf row last picked, set together with mTempName and mLeaf just before
	 * StaffActivity.selectDept is called.
	 */
	public int mTempDepartment_id = -1;

	/**
	 * Id and name of the department being shown; getData puts the id into its "all" row, and
	 * onItemClick substitutes the name when that row is picked.
	 */
	public String mAll_depid;

	public String mAll_depname;
	
	/**
	 * 是否滚动
	 */
	public boolean mSroll = false;
	
	/**
	 * 是否显示底部按钮
	 */
	private boolean mShowFooterView = false;
	
	/**
	 * 是否搜索部门
	 */
	public boolean isSeach = false;
	
	public LinearLayout mDept_emptylayout;
	
	public String mName;
	
	public String mTempName;
	
	/**
	 * 1 when the picked row is the "all" row, else 0.
	 */
	public int mLeaf;
	
	/**
	 * Shared instance returned by newInstance; onDestroy sets it to null, so a later newInstance
	 * creates a new one.
	 */
	private static DepartmentUI mGroup = new DepartmentUI();
	
	public static DepartmentUI newInstance(){
		if(mGroup==null){
			mGroup  = new DepartmentUI();
		}
		return mGroup;
	}
	
	/**
	 * 初始化界面
	 * @param context
	 */
	public void onCreate(StaffActivity context) {
		
		// Navigation state is reset only when no activity is bound, that is on first use or after
		// onDestroy; otherwise a rebuilt screen keeps its current level, page and stack.
		if(mStaffActivity==null){
			count = 0;
			mCurrentPageNum = 0;
			mFirstVisibleItem = 0;
			mTotalItemCount = 0;
			mParentIds = new int[10];
			mParentNames = new String[10];
			mClickDepid = 0;
			mPage = 0;
			mParentId = -1;
			mDepartment_id = -1;
			mTempDepartment_id = -1;
			
			mStaffActivity = context;
		}
		
		mStaffActivity.setContentView(R.layout.department);
		
		group_listView = (ListView)mStaffActivity.findViewById(R.id.group_listView);
		mFooterView = new LinearLayout(mStaffActivity);
		mFooterView.setOrientation(LinearLayout.HORIZONTAL);
		mFooterView.setGravity(17);
		mRefreshButton = new Button(mStaffActivity);
		
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Acts only while the button shows the refresh text. It then switches to the
				// next-page text and, if count exceeds mDataList.size()-2, loads the next page of
				// mClickDepid in append mode. For example, count 30 with 17 rows gives 30 > 15, so
				// page mCurrentPageNum+1 is requested with 15 rows.
				if(mRefreshButton.getText().equals(mStaffActivity.getString(R.string.staff_refresh))){
					if(Constants.currentLoginState){
						if(count>mDataList.size()-2){
							mRefreshButton.setText(mStaffActivity.getString(R.string.staff_nextpage));
							// mSroll true makes getData append instead of clearing the list.
							mSroll = true;
							mCurrentPageNum++;
							updateAdapter(mClickDepid, 15, mCurrentPageNum, false);
						}
					}else{
						DialogUtil.showDialog(mStaffActivity,mStaffActivity.getString(R.string.shortcut_neterror) , mStaffActivity.getString(R.string.login_dialogbutton));
					}
				}
			}
		});
		
		mRefreshButton.setText(mStaffActivity.getString(R.string.staff_refresh));
		mRefreshButton.setBackgroundResource(R.drawable.broadcast_historybutton_bg);
		mRefreshButton.setGravity(17);
		mRefreshButton.setTextColor(R.color.black);
		mRefreshButton.setTextSize(18f);
		DisplayMetrics dMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// Taller screens get a taller footer button, 80 rather than 60 pixels.
		if(dMetrics.heightPixels>1000){
			mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,80));	
		}else{
			mFooterView.addView(mRefreshButton, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,60));	
		}
	
		((LinearLayout)mRefreshButton.getParent()).setPadding(50, 10, 50, 10);
		group_listView.addFooterView(mFooterView);
		mShowFooterView = true;
		
		mRefreshButton.setText(mStaffActivity.getString(R.string.staff_refresh));
		
		mMainBaseAdapter = new MainBaseAdapter(mStaffActivity, R.layout.department_list_item, getViewIds(),mDataList);
		group_listView.setAdapter(mMainBaseAdapter);
		
		//给父类的listview的child设定单击监听
		group_listView.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapter,View view,int position,long id) {
				// Pushes mDataList into the adapter before reading the tapped row's hidden fields.
				notifyDataSetChange();
				TextView group_list_id = (TextView)view.findViewById(R.id.group_list_id);
				TextView group_list_parentid = (TextView)view.findViewById(R.id.group_list_parentid);
				TextView group_list_ischild = (TextView)view.findViewById(R.id.group_list_ischild);
				TextView group_list_textView = (TextView)view.findViewById(R.id.group_list_textView);
				// The ischild field holds the row's leaf value: "0" drills into the department,
				// and any other value selects it. Going in records the parent at
				// mParentIds[mPage], loads page 0 of the child level, then increments mPage and
				// stores the name at the new depth.
				if(group_list_ischild!=null){
					if("0".equals(group_list_ischild.getText())){
						setTitle(group_list_textView.getText().toString());
						mClickDepid = Integer.parseInt(group_list_id.getText().toString());
						mParentId = Integer.parseInt(group_list_parentid.getText().toString());
						// Example: from the root, tapping A (id 7) stores A's parent at index 0
						// and A's name at index 1. Tapping B (id 9) then stores 7 at index 1 and
						// B's name at index 2, so going back to depth 1 reloads 7 titled A.
						mParentIds[mPage] = Integer.parseInt(group_list_parentid.getText().toString());
						updateAdapter(Integer.parseInt(group_list_id.getText().toString()), 15, 0, false);
						mPage++;
						mParentNames[mPage] = group_list_textView.getText().toString();
						mCurrentPageNum = 0;
						mAll_depid = group_list_id.getText().toString();
						mAll_depname = group_list_textView.getText().toString();
					}else{
						mTempName = group_list_textView.getText().toString();
						mTempDepartment_id = Integer.parseInt(group_list_id.getText().toString());
						// The "all" row carries the current department's id, so its display name
						// is replaced by mAll_depname and mLeaf becomes 1.
						if(mStaffActivity.getString(R.string.dept_all).equals(group_list_textView.getText().toString())){
							mTempName = mAll_depname;
							mLeaf = 1;
						}else{
							mLeaf = 0;
						}
						mStaffActivity.selectDept();
					}
				}
			}
		});
		
		//给父类的listview的child设定滚动监听
		group_listView.setOnScrollListener(new ListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				mTotalItemCount = totalItemCount;
			}
		});
		
		// The title bar is updated only when the staff tab is the current tab of MainTabActivity;
		// the up button appears only below the root.
		MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
		if(mainTabActivity!=null){
			if(mainTabActivity.mCurrentTab.equals("StaffActivity")){
				UpdateUI.newInstance().setTitleBar(
						(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity"),
						R.drawable.titlebar_button_background2, mPage==0?null:mStaffActivity.getString(R.string.staff_title_up),
								mAll_depname==null?mStaffActivity.getString(R.string.tab_group):mAll_depname, 
										null, mStaffActivity, null);
			}
		}
		
		mGroup_head_deleteImageView = (ImageView)mStaffActivity.findViewById(R.id.group_head_deleteImageView);
		mGroup_head_deleteImageView.setOnClickListener(mStaffActivity);
		
		LinearLayout group_head_deleteImageViewlayout = (LinearLayout)mStaffActivity.findViewById(R.id.group_head_deleteImageViewlayout);
		group_head_deleteImageViewlayout.setOnClickListener(mStaffActivity);
		
		mGroup_first = (EditText)mStaffActivity.findViewById(R.id.group_first);
		
		mGroup_search = (EditText)mStaffActivity.findViewById(R.id.group_search);
		mGroup_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(mGroup_search.getText().toString().length()>0){
						mGroup_cancelbutton.setText(mStaffActivity.getString(R.string.staff_seachbutton_text1));
					}else{
						mGroup_cancelbutton.setText(mStaffActivity.getString(R.string.login_cancel));
					}
					mGroup_cancelbutton.setVisibility(View.VISIBLE);
					mGroup_head_deleteImageView.setVisibility(View.VISIBLE);
					mStaffActivity.showKeyboard(mGroup_search);
				}else{
					mGroup_cancelbutton.setVisibility(View.GONE);
					mGroup_head_deleteImageView.setVisibility(View.GONE);
					mStaffActivity.hideKeyboard(mGroup_search);
				}
			}
		});
		// Each rebuilt screen starts with an empty search box.
		mGroup_search.setText("");
		mGroup_search.setOnKeyListener(new EditText.OnKeyListener(){
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// On this key code the search runs unless a progress dialog is already open;
				// returning false lets the key be handled normally as well.
				if(keyCode==66){
					if(ProgressUtil.isShow()){
						return false;
					}
					seachDepartment();
				}
				return false;
			}
		});
		
		mGroup_cancelbutton = (Button)mStaffActivity.findViewById(R.id.group_cancelbutton);
		mGroup_cancelbutton.setOnClickListener(mStaffActivity);
		// isSeach keeps the cancel button visible when the screen is rebuilt during a search.
		if(isSeach){
			mGroup_cancelbutton.setText(mStaffActivity.getString(R.string.login_cancel));
			mGroup_cancelbutton.setVisibility(View.VISIBLE);
		}else{
			mGroup_cancelbutton.setVisibility(View.GONE);
		}
		mGroup_search.setFilters(new InputFilter[]{new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Returning null accepts the edit unchanged, so the filter only relabels the
				// cancel button. An empty source with at most one character left means the field
				// is being emptied, so the button reads cancel; any other edit labels it with the
				// search text.
				if(source.length()<=0&&mGroup_search.getText().toString().length()<=1){
					mGroup_cancelbutton.setText(mStaffActivity.getString(R.string.login_cancel));
				}else{
					mGroup_cancelbutton.setText(mStaffActivity.getString(R.string.staff_seachbutton_text1));
				}
				return null;
			}
		}});
		
		mDept_emptylayout = (LinearLayout)mStaffActivity.findViewById(R.id.dept_emptylayout);
		
	}

	
	/**
	 * 取消搜索
	 */
	public void cancelSearch(){
		// Clears the box and drops focus, which hides the cancel and delete controls. When logged
		// in, it also resets paging and sends message 114 to StaffActivity's handler.
		mGroup_search.setText("");
		mGroup_search.setFocusable(false);
		mGroup_search.setFocusableInTouchMode(true);
		mGroup_cancelbutton.setVisibility(View.GONE);
		mGroup_head_deleteImageView.setVisibility(View.GONE);
		
		if(Constants.currentLoginState){
			mCurrentPageNum = 0;
			mStaffActivity.mHandler.sendEmptyMessage(114);
		}
	}
	
	/**
	 * 设置标题栏标题
	 * @param title
	 */
	public void setTitle(String title) {
		// Sent to mHandler as message 1, so the title bar is updated inside handleMessage.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = title;
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Handles message 1, which sets the title with an up button, and 1039, the request code that
	 * updateAdapter gives to ProgressUtil and that onCallback forwards here.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					UpdateUI.newInstance().setTitleBar(
							(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity"),
							R.drawable.titlebar_button_background2, mStaffActivity.getString(R.string.staff_title_up),
							msg.obj.toString(), 
									null, mStaffActivity, null);
					break;
				case 1039:
					// Case 1039 resets each row's bg value, leaves append mode and pops one level.
					// At depth 0 after the decrement it reloads the organisation's first level and
					// marks the root with mParentId -1; otherwise it reloads mParentIds[mPage]
					// with its stored name.
					for(int i=0;i<mDataList.size();i++){
						mDataList.get(i).put("bg", "2130837836");
					}
					mMainBaseAdapter.notifyDataSetChanged();
					mSroll = false;
					if(mParentId!=-1){
						if(mPage>0){
							mPage--;
						}
						if(mPage==0){
							mStaffActivity.mDepartmentService.getOrganizeFirstNode(Constants.currentOrgid, 15, 0,mStaffActivity);
							mStaffActivity.mDepartmentUI.mParentId = -1;
						}else{
							mAll_depid = mParentIds[mPage]+"";
							mAll_depname = mParentNames[mPage];
							mClickDepid = mParentIds[mPage];
							updateAdapter(mParentIds[mPage], 15, 0,false);
						}
					}
					
					mCurrentPageNum = 0;
					break;
			}
		}
	};
	
	/**
	 * 检索部门
	 */
	public void seachDepartment() {
		// Resets paging and sets append mode, so getData does not clear the list. A blank keyword
		// returns early after only the page and mOldDataList have changed; otherwise results are
		// requested as one page of up to 100.
		mCurrentPageNum = 0;
		mOldDataList = mDataList;
		String keyword = mGroup_search.getText().toString().trim();
		if("".equals(keyword)){
			return;
		}else{
			mSroll = true;
			ProgressUtil.showProgressDialog(mStaffActivity,mStaffActivity.getString(R.string.group_dialog_wait));
			mStaffActivity.mDepartmentService.searchDept(keyword, 100, 0,mStaffActivity);
		}
	}
	
	/**
	 * In append mode, scrolls to the row len places before the end: after 15 rows are appended to
	 * 17, giving 32, it selects index 17, the first new row.
	 */
	public void setSelection(int len){
		if(mSroll){
			group_listView.setSelection(mDataList.size()-len);
		}
	}
	
	/**
	 * 显示或隐藏底部刷新按钮
	 */
	public void showOrHideFooterView(){
		 // Adds the footer when count says more rows exist and the footer is not already shown,
		 // and removes it once all rows are loaded. For example, count 40 with 18 rows adds it,
		 // and count 18 with 18 rows removes it.
		 if(count>mDataList.size()&&!mShowFooterView){
			 group_listView.addFooterView(mFooterView);
			 mShowFooterView = true;
		 }else if((count<=mDataList.size())&&(mFooterView!=null)){
			 group_listView.removeFooterView(mFooterView);
			 mShowFooterView = false;
		 }
	}
	
	
	
	/**
	 * 更新ListView
	 */
	public void updateAdapter(int department_id, int numperpage, int currentpage,boolean isReturn){
		// Ids 5001, 5002 and 5003 are the fixed root rows built by getData and go to their own
		// service calls; any other id except -1 loads that department's children, and -1 does
		// nothing. The first two show a dialog tied to StaffActivity with code 1038. The others
		// tie it to this object with code 1039 and skip the dialog when isReturn is true.
		if(department_id==5001){
			ProgressUtil.showProgressDialog(mStaffActivity,mStaffActivity.getString(R.string.group_dialog_wait),mStaffActivity,1038);
			mStaffActivity.mDepartmentService.getMyDepAndUserList(numperpage, currentpage,mStaffActivity);
		}else if(department_id==5002){
			ProgressUtil.showProgressDialog(mStaffActivity,mStaffActivity.getString(R.string.group_dialog_wait),mStaffActivity,1038);
			mStaffActivity.mEmployeeService.getOftenContacts(numperpage, currentpage,mStaffActivity);
		}else if(department_id==5003){
			if(!isReturn)
				ProgressUtil.showProgressDialog(mStaffActivity, mStaffActivity.getString(R.string.group_dialog_wait),DepartmentUI.this,1039);
			mStaffActivity.mDepartmentService.getOftenDepartment(numperpage, currentpage,mStaffActivity);
		}else if(department_id!=-1){
			if(!isReturn)
				ProgressUtil.showProgressDialog(mStaffActivity, mStaffActivity.getString(R.string.group_dialog_wait),DepartmentUI.this,1039);
			mStaffActivity.mDepartmentService.getChildDepartment(department_id, numperpage, currentpage,mStaffActivity);
		}
	}
	
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		// 与行数据的放入顺序一致: img,id,title,parentid,leaf
		viewIds.add(R.id.group_list_imageView);
		viewIds.add(R.id.group_list_id);
		viewIds.add(R.id.group_list_textView);
		viewIds.add(R.id.group_list_parentid);
		viewIds.add(R.id.group_list_ischild);
		return viewIds;
	}
	
	/**
	 * num 0 builds the root list: three fixed rows, plus group and discussion rows when those
	 * modes are on. Any other num is a child level, which gets a leading "all" row holding
	 * mAll_depid unless paging or browsing the often-used departments row. Each Department then
	 * adds a row with parentid mClickDepid.
	 */
	public void getData(StaffActivity context,int num,List<Department> departments){
		if(mStaffActivity==null){
			mStaffActivity = context;
		}
		// Outside append mode the list is replaced; in append mode the new rows follow the
		// existing ones.
		if(mSroll==false)
			mDataList.clear();
		if(num==0){
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("img", R.drawable.tree_super);
			map.put("id",5001+"");
			map.put("title", mStaffActivity.getString(R.string.staff_head_centertext));
			map.put("parentid", "-11");
			map.put("leaf","1");
			map.put("bg", "2130837836");
			mDataList.add(map);
			
			map = new LinkedHashMap<String, Object>();
			map.put("img", R.drawable.dept_oftenuser_img);
			map.put("id",5002+"");
			map.put("title", mStaffActivity.getString(R.string.dept_often_user));
			map.put("parentid", "-11");
			map.put("leaf", "1");
			map.put("bg", "2130837836");
			mDataList.add(map);
			
			map = new LinkedHashMap<String, Object>();
			map.put("img", R.drawable.dept_oftendept_img);
			map.put("id",5003+"");
			map.put("title", mStaffActivity.getString(R.string.dept_often_dept));
			map.put("parentid", "-11");
			map.put("leaf", "0");
			map.put("bg", "2130837836");
			mDataList.add(map);
			
			if(Constants.groupMode){
				map = new LinkedHashMap<String, Object>();
				map.put("img", R.drawable.conversation_group_img);
				map.put("id",1000+"");
				map.put("title", mStaffActivity.getString(R.string.groupperation_titlebar_buttontext));
				map.put("parentid", "-11");
				map.put("leaf", "1");
				map.put("bg", "2130837836");
				mDataList.add(map);
			}

			if(Constants.discMode){
				map = new LinkedHashMap<String, Object>();
				map.put("img", R.drawable.conversation_discu_img);
				map.put("id",1042+"");
				map.put("title", mStaffActivity.getString(R.string.disculist_title));
				map.put("parentid", "-11");
				map.put("leaf", "1");
				map.put("bg", "2130837836");
				mDataList.add(map);
			}

		}else {
			if(mSroll==false&&!mStaffActivity.getString(R.string.dept_often_dept).equals(mAll_depname)){
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("img", R.drawable.dept_subordinate_img);
				map.put("id",mAll_depid+"");
				map.put("title", mStaffActivity.getString(R.string.dept_all));
				map.put("parentid", mClickDepid+"");
				map.put("leaf", "1");
				map.put("bg", "2130837836");
				mDataList.add(map);
			}
		}
		for (Department department : departments) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if("1".equals(department.getLeaf()))
				map.put("img", R.drawable.tree_super);
			else
				map.put("img", R.drawable.tree_super);
			map.put("id", department.getDepid());
			map.put("title", department.getDepname());
			map.put("parentid", mClickDepid+"");
			map.put("leaf", department.getLeaf());
			map.put("bg", "2130837836");
			mDataList.add(map);
			// count is overwritten for every department, so the last one's value wins; an empty
			// list leaves count unchanged.
			count = department.getCount();
		}
	}
	
	/**
	 * 更新组织架构界面
	 */
	public void notifyDataSetChange() {
		// Points the adapter's list field at mDataList before refreshing the view.
		mMainBaseAdapter.mDataList = mDataList;
		mMainBaseAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 注销
	 */
	public void onDestroy(){
		// Releases the lists, views and adapter and restores default state. Clearing mGroup makes
		// newInstance create a fresh object, whose null mStaffActivity makes onCreate reset the
		// navigation fields.
		if(mOldDataList!=null){
			mOldDataList.clear();
			mOldDataList = null;
		}
		if(mDataList!=null){
			mDataList.clear();
			mDataList = null;
		}
		mStaffActivity = null;
		mFooterView = null;
		mRefreshButton = null;
		if(mMainBaseAdapter!=null){
			mMainBaseAdapter.onDestroy();
			mMainBaseAdapter = null;
		}
		mParentId = -1;
		mParentIds = null;
		mParentNames = null;
		mPage = 0;
		mGroup_first = null;
		mGroup_search = null;
		mGroup_cancelbutton = null;
		mGroup_head_deleteImageView = null;
		mName = null;
		mTempName = null;
		count = 0;
		mFirstVisibleItem = 0;
		mVisibleItemCount = 0;
		mTotalItemCount = 0;
		mCurrentPageNum = 0;
		mLeaf = 0;
		mDepartment_id = -1;
		mClickDepid = 0;
		mTempDepartment_id = -1;
		mAll_depid = null;
		mAll_depname = null;
		group_listView = null;
		mSroll = false;
		mShowFooterView = false;
		isSeach = false;
		mDept_emptylayout = null;
		mGroup = null;
	}

	
	/**
	 * Forwards the request code to mHandler, so the matching case runs inside handleMessage.
	 */
	public void onCallback(Object object, boolean success, int requestCode) {
		mHandler.sendEmptyMessage(requestCode);
	}
}
