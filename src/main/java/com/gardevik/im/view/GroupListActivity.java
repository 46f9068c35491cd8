/*
 * Shows either the user's group list or discussion-group list, chosen by the "grouptype" extra (-3
 * for groups, -5 for discussions). onCreate reuses or creates shared service objects in the
 * ActivityManagerUtil registry, builds an empty list, shows a progress dialog, then renders any
 * cached XML before asking the matching service to refresh. Cached results and service callbacks
 * both arrive in onCallback, which posts them to mHandler. The handler rebuilds adapter rows from
 * GroupBean lists, drops or reloads rows after group events, and shows a forced-quit dialog after
 * logout. Row taps open TalkActivity, row-image taps open GroupManagerActivity, and the right
 * title button opens GroupSearchActivity.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.bean.GroupType;
import com.gardevik.im.service.DiscussService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.GroupService;
import com.gardevik.im.service.GroupxmlService;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.OnClickListeners;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupListActivity extends Activity implements
		OnClickListener,OnItemClickListener,ThreadCallback{
	private LinearLayout mGrouplist_emptylayout;
	private LinearLayout mDisculist_emptylayout;
	/**
	 * Each row in mDataList is a map keyed "id", "name", "intro", "headimg", "arrowhead",
	 * "employee", "groupBean" and "status". The handler fills these rows, and the click handlers
	 * and the id lookups read them back.
	 */
	public MainBaseAdapter mAdapter;
	private GroupService mGroupService;
	private EmployeeService mEmployeeService;
	private DiscussService mDiscussService;
	private TalkService mTalkService;
	private GroupxmlService mGroupxmlService;
	/**
	 * -3 selects groups and -5 selects discussions. Any other value, including the default 0 when
	 * the extra is absent, gives an empty title and starts no load.
	 */
	private int mGrouptype;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		// Registers this instance under its name so other code can reach it. onDestroy removes the
		// entry again.
		ActivityManagerUtil.putObject("GroupListActivity", this);
		Constants.currentPage = "GroupListActivity";
		// Reuses the instance stored under this key and creates and stores one only when none is
		// present, so later lookups through the registry get the same object. The four blocks
		// below repeat this for the other services.
		mEmployeeService = (EmployeeService)ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mGroupService = (GroupService)ActivityManagerUtil.getObject("GroupService");
		if (mGroupService == null) {
			mGroupService = new GroupService(this);
			ActivityManagerUtil.putObject("GroupService", mGroupService);
		}
		mDiscussService = (DiscussService)ActivityManagerUtil.getObject("DiscussService");
		if (mDiscussService == null) {
			mDiscussService = new DiscussService(this);
			ActivityManagerUtil.putObject("DiscussService", mDiscussService);
		}
		mGroupxmlService = (GroupxmlService)ActivityManagerUtil.getObject("GroupxmlService");
		if (mGroupxmlService == null) {
			mGroupxmlService = new GroupxmlService(this);
			ActivityManagerUtil.putObject("GroupxmlService", mGroupxmlService);
		}
		mTalkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		mGrouptype = getIntent().getIntExtra("grouptype", 0);
		initGrouplist();
		String title = "";
		String rightstring = null;
		// Only the group screen gets a right-hand button text. The discussion screen passes null
		// for it.
		if (mGrouptype == -3) {
			title = getString(R.string.groupperation_titlebar_buttontext);
			rightstring = getString(R.string.staff_head_righttext1);
		} else if (mGrouptype == -5){
			title = getString(R.string.disculist_title);
		}
		// Passes this activity as the click listener, so both title-bar buttons are routed to
		// onClick below.
		new UpdateUI().setTitleBar(this,R.drawable.titlebar_button_background2, getString(R.string.talk_titlebar__button), title, rightstring, this,this);
		// The dialog stays up until the handler processes a 1000 or 1042 message, since both cases
		// dismiss it whether or not the list was applied.
		ProgressUtil.showProgressDialog(GroupListActivity.this, getString(R.string.group_dialog_wait), this, 1038);
        // Called after initGrouplist so mAdapter and the empty layouts exist before any cached
        // result reaches the handler.
        if (mGrouptype == -3) {
    		getGroupList();
    	} else if (mGrouptype == -5) {
    		getDiscuList();
    	}
	}
	public void initGrouplist() {
		// setContentView must come before the findViewById calls, or they would return null.
		setContentView(R.layout.grouplist);
		mGrouplist_emptylayout = ((LinearLayout) findViewById(R.id.grouplist_emptylayout)); 
		mDisculist_emptylayout = ((LinearLayout) findViewById(R.id.disculist_emptylayout)); 
		ListView listView = (ListView)findViewById(R.id.grouplist_listview);
		// The adapter starts with an empty list. Rows appear only when the handler replaces
		// mDataList's contents.
		mAdapter = new MainBaseAdapter(GroupListActivity.this, R.layout.grouplist_list_item,
				getViewIds(), new ArrayList<Map<String, Object>>());
		mAdapter.setImageViewListener(new OnClickListeners() {
			@Override
			public void OnClick(int id, String leftbutton, int rightbutton,
					String rightbuttontext) {
				// The member type is looked up from the current rows by id, and -11 is sent when
				// the id is not in the list.
				if (Constants.currentLoginState) {
					Intent intent = new Intent();
					intent.setClass(GroupListActivity.this, GroupManagerActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("name", leftbutton);
					intent.putExtra("membertype", getMembertypeById(id));
					intent.putExtra("grouptype", mGrouptype);
					startActivity(intent);
				} else {
					DialogUtil.showDialog(GroupListActivity.this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
				}
			}
			@Override
			public void OnClick(String headimg) {
			}
			@Override
			public void OnClick(int id, ProgressBar loading,
					ImageView... imageviews) {
				
			}
		});
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Closes any open popup before handling the tap.
		DialogUtil.dismissPopupWindow();
		// Only taps whose row view has the id grouplist_list_layout open a conversation.
		switch (view.getId()) {
			case R.id.grouplist_list_layout:
				// Guards against a position outside the rows, for example after a row was removed
				// by a group event.
				if (!Util.isIndexOutOfBounds(mAdapter.mDataList, position)) {
					Intent intent = new Intent();
					intent.setClass(GroupListActivity.this, TalkActivity.class);
					// Row ids are stored as strings, so they are parsed back to int here.
					intent.putExtra("employee_id", Integer.parseInt(mAdapter.mDataList.get(position).get("id").toString()));
					mAdapter.mDataList.get(position).get("name").toString();
					// Takes the name from the GroupBean rather than the row's "name", which for
					// discussions holds the shortened name plus a "(count)" suffix.
					intent.putExtra("name", ((GroupBean)mAdapter.mDataList.get(position).get("groupBean")).getName());
					intent.putExtra("headimg", Integer.parseInt(mAdapter.mDataList.get(position).get("headimg").toString()));
					intent.putExtra("mode", "grouplist");
					Employee employee = ((Employee)mAdapter.mDataList.get(position).get("employee"));
					intent.putExtra("employee", employee);
					intent.putExtra("grouptype", mGrouptype);
					intent.putExtra("groupBean", ((GroupBean)mAdapter.mDataList.get(position).get("groupBean")));
					// Updates the contact details from the row's Employee before the conversation
					// screen starts.
					mTalkService.updataUserContact(employee.getMobilePhone(), employee.getWorkphone(), employee.getWorkemail(), employee.getUserid());
					startActivity(intent);
				}
				break;
		default:
			break;
		}
	}
	/**
	 * 读取群组列表
	 */
	public void getGroupList() {
		// Reads the cached XML for the current org under code 1000. A null, empty or
		// whitespace-only cache is skipped, so only the service request below fills the list.
		String xml = mGroupxmlService.getXmlById(Constants.currentOrgid, 0, 0, 1000);
		if (xml != null && !"".equals(xml.trim())) {
			// Parsing runs on the calling thread and delivers its result through onCallback, so
			// the cached list is shown before the service request runs.
			parseGroupXmlCache(xml);
		}
		// Passes this activity as the ThreadCallback for the service's result.
		mGroupService.getGroupList(Constants.currentOrgid, this);
	}
	
	/**
	 * 读取讨论组列表
	 */
	public void getDiscuList() {
		// Same flow as getGroupList, but reads the cache under code 1042 and refreshes through
		// DiscussService.
		String xml = mGroupxmlService.getXmlById(Constants.currentOrgid, 0, 0, 1042);
		if (xml != null && !"".equals(xml.trim())) {
			parseDiscuXmlCache(xml);
		}
		mDiscussService.getDiscuList(Constants.currentOrgid, this);
	}
	
	/**
	 * 解析群组信息
	 */
	private void parseGroupXmlCache(String xml) {
		try {
			ArrayList<GroupType> groupTypeList = new ArrayList<GroupType>();
			ArrayList<GroupBean> groupList = new ArrayList<GroupBean>();
			MyDefaultHandler handler = new MyDefaultHandler();
			SaxParse parser = SaxParse.newInstance();
			parser.parse(xml, handler);
			// The handler yields a flat list of maps. Maps with "TypeInfo" or "GroupInfo" start a
			// new object, and the maps that follow fill its fields.
			List<Map<String, String>> list = handler.getNodeList();
			GroupType groupType = null;
			GroupBean groupBean = null;
			if (list != null) {
				for (Map<String, String> map : list) {
					if (map.get("TypeInfo") != null) {
						groupType = new GroupType();
					}
					// A type is finished when its "Name" map arrives, and a group is finished when
					// its "CurUserType" map arrives. The object is then added and cleared, so maps
					// after it are ignored until the next start map.
					if (groupType != null) {
						if (map.get("Id") != null) {
							groupType.setId(Integer.parseInt(map.get("Id")));
						}
						if (map.get("Name") != null) {
							groupType.setName(map.get("Name"));
							groupTypeList.add(groupType);
							groupType = null;
						}
					}
					
					if (map.get("GroupInfo") != null) {
						groupBean = new GroupBean();
					}
					// Example: maps GroupInfo, Id=7, Name=A, ReceiveType=4 and CurUserType=1
					// produce one GroupBean with id 7, name A, receive type 4 and member type 1.
					if (groupBean != null) {
						if (map.get("Id") != null) {
							groupBean.setId(Integer.parseInt(map.get("Id")));
						}
						if (map.get("Name") != null) {
							groupBean.setName(map.get("Name"));
						}
						if (map.get("ReceiveType") != null) {
							groupBean.setReceiveType(Integer.parseInt(map.get("ReceiveType")));
						}
						if (map.get("CurUserType") != null) {
							groupBean.setMemberType(Integer.parseInt(map.get("CurUserType")));
							groupList.add(groupBean);
							groupBean = null;
						}
					}
				}
				
			}
			// Delivers under code 1000, the same path the service uses, so the handler treats the
			// cached and refreshed lists alike.
			onCallback(groupList, true, 1000);
		} catch (Exception e) {
			// Any failure, such as a non-numeric Id, delivers an empty list. The handler then
			// clears the rows, shows the empty layout and dismisses the dialog.
			onCallback(new ArrayList<GroupBean>(), true, 1000);
		}
	}
	
	/**
	 * 解析讨论组信息
	 */
	private void parseDiscuXmlCache(String xml) {
		try {
			ArrayList<GroupBean> discuList = new ArrayList<GroupBean>();
			MyDefaultHandler handler = new MyDefaultHandler();
			SaxParse parser = SaxParse.newInstance();
			parser.parse(xml, handler);
			List<Map<String, String>> list = handler.getNodeList();
			GroupBean groupBean = null;
			if (list != null) {
				for (Map<String, String> map : list) {
					// "userCount" is read from the DiscuInfo map itself. The other fields come
					// from the maps that follow, and "CreUId" closes the discussion.
					if (map.get("DiscuInfo") != null) {
						groupBean = new GroupBean();
						if (map.get("userCount") != null) {
							groupBean.setUserCount(Integer.parseInt(map.get("userCount")));
						}
					}
					if (groupBean != null) {
						if (map.get("Id") != null) {
							groupBean.setId(Integer.parseInt(map.get("Id")));
						}
						if (map.get("Name") != null) {
							groupBean.setName(map.get("Name"));
						}
						if (map.get("ReceiveType") != null) {
							groupBean.setReceiveType(Integer.parseInt(map.get("ReceiveType")));
						}
						if (map.get("CreUId") != null) {
							// 创建者为当前用户时为群主(2)，否则为0
							groupBean.setMemberType(map.get("CreUId").equals(Constants.currentUserid) ? 2 : 0);
							discuList.add(groupBean);
							groupBean = null;
						}
					}
				}
			}
			// Delivered under code 1042, which the handler applies only when mGrouptype is -5.
			onCallback(discuList, true, 1042);
		} catch (Exception e) {
			onCallback(new ArrayList<GroupBean>(), true, 1042);
		}
	}
	
	/**
	 * 取出所有群组ID
	 */
	private String getGroupIds() {
		// Joins the row ids with commas and drops the final comma. For example, ids 3 and 12
		// become "3,12,", which is returned as "3,12", while no rows give "".
		StringBuffer buffer = new StringBuffer();
		for (Map<String, Object> map : mAdapter.mDataList) {
			if (map.get("id") != null) {
				buffer.append(map.get("id")).append(",");
			}
		}
		return buffer.length() > 1 ? buffer.deleteCharAt(buffer.length() - 1).toString() : "";
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		// Back hides the keyboard and closes the screen.
		case R.id.left_button:
			hideKeyboard(v);
			finish();
			break;
		case R.id.right_button:
			hideKeyboard(v);
			// Search opens only while logged in and receives the current ids; otherwise the
			// network-error dialog is shown.
			if (Constants.currentLoginState) {
				hideKeyboard(v);
				Intent intent = new Intent();
				intent.putExtra("type", "addgroup");
				intent.putExtra("ids", getGroupIds());
				intent.setClass(this, GroupSearchActivity.class);
				startActivity(intent);
			} else {
				DialogUtil.showDialog(GroupListActivity.this, getString(R.string.shortcut_neterror), getString(R.string.login_dialogbutton));
			}
			break;
		}
	}
	public void hideKeyboard(View v) {
		//隐藏键盘  
		 InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		 // The keyboard is hidden only when an input method is active, using the view's
		 // application window token.
		 if(imm.isActive()){  
			 imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0); 
		 }
	}
	public void showKeyboard(View v) {
		//显示键盘  
		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
		imm.showSoftInput(v, 0);
	}
	/**
	 * Scans the rows linearly and returns -11 when no row id matches.
	 */
	private int getMembertypeById(int id) {
		if (mAdapter.mDataList != null) {
			for (Map<String, Object> map : mAdapter.mDataList) {
				if (Integer.parseInt(map.get("id").toString()) == id) {
					GroupBean bean = (GroupBean)map.get("groupBean");
					return bean.getMemberType();
				}
			}
		}
		return -11;
	}
	private List<Integer> getViewIds() {
		List<Integer> list1 = new ArrayList<Integer>();
		// 与行数据放入的顺序一致：适配器按放入顺序把文字、图片依次填进这些控件
		list1.add(R.id.grouplist_list_id);
		list1.add(R.id.grouplist_list_headimg);
		list1.add(R.id.grouplist_list_name);
		list1.add(R.id.grouplist_list_arrowhead);
		list1.add(R.id.grouplist_list_intro);
		list1.add(R.id.grouplist_list_status);
		return list1;
	} 
	
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity and
	 * the list changes below run on the UI thread.
	 */
	public Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Redraws the list without changing its data.
			case 1:
				mAdapter.notifyDataSetChanged();
				break;
			case 1000:
				// A result is applied only when it matches this screen's mode, so a group list
				// cannot fill the discussion screen. The dialog is dismissed in either case.
				if (msg.obj != null && mAdapter != null && mAdapter.mDataList != null && mGrouptype == -3) {
					List<GroupBean> list = (List<GroupBean>) msg.obj;
					// The rows are replaced rather than merged, so a later refresh fully
					// overwrites the cached list shown first.
					mAdapter.mDataList.clear();
					for (GroupBean bean : list) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("id", bean.getId() + "");
						map.put("name", bean.getName());
						map.put("intro", "");
						map.put("headimg", R.drawable.conversation_group_img);
						map.put("arrowhead", R.drawable.groupperation_arrowhead);
						// This Employee is what a row tap passes to TalkActivity and uses for the
						// contact update.
						map.put("employee", new Employee(bean.getId() + "", bean.getName(), "0", bean.getName(), "", bean.getCount()));
						map.put("groupBean", bean);
						// Receive type 4 shows the disturb icon; every other value shows the
						// default status icon.
						map.put("status", bean.getReceiveType() != 4 ? R.drawable.staff_status_default : R.drawable.grouplist_status_disturb);
						mAdapter.mDataList.add(map);
					}
					if (mAdapter.mDataList.size() == 0) {
						mGrouplist_emptylayout.setVisibility(View.VISIBLE);
					} else {
						mGrouplist_emptylayout.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
				}
				ProgressUtil.dismissProgressDialog();
				break;
			case 1042:
				if (msg.obj != null && mAdapter != null && mAdapter.mDataList != null && mGrouptype == -5) {
					List<GroupBean> list = (List<GroupBean>) msg.obj;
					mAdapter.mDataList.clear();
					for (GroupBean bean : list) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						map.put("id", bean.getId() + "");
						// The name is shortened with Util.subStringForDiscuName at 22 and suffixed
						// with the member count, so a discussion with 5 users shows its shortened
						// name followed by "(5)".
						map.put("name", Util.subStringForDiscuName(bean.getName(), 22) + "(" + bean.getUserCount() + ")");
						map.put("intro", "");
						map.put("headimg", R.drawable.conversation_discu_img);
						map.put("arrowhead", R.drawable.groupperation_arrowhead);
						map.put("employee", new Employee(bean.getId() + "", bean.getName(), "0", bean.getName(), "", bean.getCount()));
						map.put("groupBean", bean);
						map.put("status", bean.getReceiveType() != 4 ? R.drawable.staff_status_default : R.drawable.grouplist_status_disturb);
						mAdapter.mDataList.add(map);
					}
					if (mAdapter.mDataList.size() == 0) {
						mDisculist_emptylayout.setVisibility(View.VISIBLE);
					} else {
						mDisculist_emptylayout.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
				}
				ProgressUtil.dismissProgressDialog();
				break;
			case 1037://处理过群组操作后，更新群列表
				if (mAdapter != null && mAdapter.mDataList != null) {
					GroupEvent groupEvent = (GroupEvent)msg.obj;
					// For these group operations, user id -2 removes the matching row in place,
					// and any other user id reloads the whole group list.
					if (groupEvent != null && (groupEvent.getSubGroupOp() == 6 
							|| groupEvent.getSubGroupOp() == 16 
							|| groupEvent.getSubGroupOp() == 4
							|| groupEvent.getSubGroupOp() == 8
							|| groupEvent.getSubGroupOp() == 10
							|| groupEvent.getSubGroupOp() == 30
							|| groupEvent.getSubGroupOp() == 18
							|| groupEvent.getSubGroupOp() == 20
							|| groupEvent.getSubGroupOp() == 23
							|| groupEvent.getSubGroupOp() == 25)) {
						if (groupEvent.getUserId() == -2) {
							for (Map<String, Object> map : mAdapter.mDataList) {
								if (map.get("id") != null && Integer.parseInt(map.get("id").toString()) == groupEvent.getGroupid()) {
									// The loop breaks right after the removal, because continuing
									// to iterate a list modified this way would throw
									// ConcurrentModificationException.
									mAdapter.mDataList.remove(map);
									mAdapter.notifyDataSetChanged();
									break;
								}
							}
						} else {
							getGroupList();
						}
					} 
					// The same logic for discussion operations 39, 40 and 41, reloading through
					// getDiscuList.
					if (groupEvent != null && (groupEvent.getSubGroupOp() == 41 
							|| groupEvent.getSubGroupOp() == 40 
							|| groupEvent.getSubGroupOp() == 39)) {
						if (groupEvent.getUserId() == -2) {
							for (Map<String, Object> map : mAdapter.mDataList) {
								if (map.get("id") != null && Integer.parseInt(map.get("id").toString()) == groupEvent.getGroupid()) {
									mAdapter.mDataList.remove(map);
									mAdapter.notifyDataSetChanged();
									break;
								}
							}
						} else {
							getDiscuList();
						}
					}
				}
				break;
			case 4:
				String string = (String)msg.obj;
				// The reason is parsed from the string returned by Util.getReason, so a
				// non-numeric value throws here.
				int reason = Integer.parseInt(Util.getReason(string));
				DialogUtil.showForceQuitDialog(GroupListActivity.this, reason);
				break;
			}
		};
	};
	@Override
	public void onCallback(Object paramObject, boolean paramBoolean, int code) {
		if (mHandler != null) {
			// Looked up before the switch but used only by case 1023.
			MainTabActivity mainTab = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			Message message;
			switch(code) {
			case 1000:
				message = new Message();
				message.what = 1000;
				message.obj = paramObject;
				mHandler.sendMessage(message);
				break;
			case 1042:
				message = new Message();
				message.what = 1042;
				message.obj = paramObject;
				mHandler.sendMessage(message);
				break;
			case 1037:
				message = new Message();
				message.what = 1037;
				message.obj = paramObject;
				mHandler.sendMessage(message);
				break;
			case 1023:
				// Clears the main tab's flag, logs out, closes the client, deletes the auto-login
				// data and removes MainTabActivity from the registry, then posts the reason string
				// for the forced-quit dialog.
				mainTab.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				message = new Message();
				message.what = 4;
				message.obj = paramObject;
				mHandler.sendMessage(message);
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen. All other keys return false without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			return true;
		} else {
			return false;
		}
	}
	@Override
	protected void onDestroy() {
		// Unregisters this instance and resets currentPage to MainTabActivity.
		ActivityManagerUtil.remove("GroupListActivity");
		Constants.currentPage = "MainTabActivity";
		mGroupService = null;
		mTalkService = null;
		mGrouplist_emptylayout = null;
		mDisculist_emptylayout = null;
		mGroupxmlService = null;
		mEmployeeService = null;
		if (mAdapter != null) {
			// Lets the adapter release its own resources before the activity is destroyed.
			mAdapter.onDestroy();
		}
		super.onDestroy();
	}
}
