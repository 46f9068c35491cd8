/*
 * Shows one employee's profile and, for the current user, their own. onCreate registers the
 * activity and shared services in ActivityManagerUtil, reads the employee id and name from the
 * intent and calls initPersonaldata. initPersonaldata builds the title bar, two lists and the
 * header widgets, then asks EmployeeService for details with this activity as the ThreadCallback.
 * onCallback forwards results to mHandler, which fills the header and both adapters from
 * getBasedata. Row taps and the title popup open call, SMS or email dialogs, gated by the
 * Employee's permission flags, and every touch or click first dismisses the DialogUtil popup.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.service.AsyncImageLoader;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.Base64;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.DownloadAsyncTask;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonaldataActivity extends Activity implements OnClickListener, OnItemClickListener, OnTouchListener, ThreadCallback{
	
	/**
	 * Backs basedata_listView1; its mDataList is replaced with getBasedata(1, ...) rows when
	 * details arrive.
	 */
	private MainBaseAdapter mMainBaseAdapter1;
	private MainBaseAdapter mMainBaseAdapter2;
	/**
	 * Null until mHandler receives message 1010 with a non-null Employee; most click handlers
	 * check it before use.
	 */
	private Employee mEmployee;
	private SharedPreferences mSharedPreferences;
	private TextView mPersonaldata_name;
	private TextView mPersonaldata_sign;
	private ImageView mPpersonaldata_head;
	private EmployeeService mEmployeeService;
	/**
	 * Id of the shown employee from the intent, 0 when the extra is missing; comparing it with
	 * Constants.currentUserid separates the own profile from another's.
	 */
	private int mEmployee_id;
	private String mName;
	private Button mPersonaldata_head_talk;
	private TalkService mTalkService;
	/**
	 * Sent as the request code to SignEditActivity, and compared against the result code in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE1 = 1009;
	/**
	 * Set as the result on each exit path: back key, left title button and talk button.
	 */
	private static final int RESULT_CODE =118;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.basedata);
		// The page name and registry entry set here are undone in onDestroy.
		Constants.currentPage = "PersonaldataActivity";
		ActivityManagerUtil.putObject("PersonaldataActivity", this);
		
		// Reuses the EmployeeService registered under "EmployeeService", or creates and registers
		// one, so later screens get the same instance.
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (mTalkService == null) {
			// TalkService is created with this activity only when none is registered yet.
			mTalkService = new TalkService(this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		
		Intent mIntent = getIntent();
		mEmployee_id = mIntent.getIntExtra("employee_id", 0);
		
		mName = mIntent.getStringExtra("name");
		initPersonaldata(mEmployee_id, mName);
	}
	
	/**
	 * Uses Integer.parseInt on Constants.currentUserid twice for the title, so a non-numeric value
	 * throws NumberFormatException here; for the own profile the right title text passed is null.
	 */
	public void initPersonaldata(int employee_id, String mName){
		/**** 标题栏 ****/
		new UpdateUI().setTitleBar(PersonaldataActivity.this,
				R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button),
				(employee_id == Integer.parseInt(Constants.currentUserid))
				?getString(R.string.cs_personaldata_title)
				:mName+getString(R.string.basedata_head_text), 
				(employee_id == Integer.parseInt(Constants.currentUserid))
				?null
				:getString(R.string.titlebar_righttext1),
				this, this);
		
		/**** 基本资料 ****/
		ListView mListView1 = (ListView) this.findViewById(R.id.basedata_listView1);
		// Both adapters start with an empty list and the same view ids; rows appear only after
		// mHandler swaps mDataList and calls notifyDataSetChanged.
		mMainBaseAdapter1 = new MainBaseAdapter(PersonaldataActivity.this, R.layout.basedata_list_item, getBasedataViewIds(), new ArrayList<Map<String, Object>>());
		mListView1.setAdapter(mMainBaseAdapter1);
		mListView1.setOnItemClickListener(this);
		// onTouch returns false, so this listener only closes the popup and scrolling and item
		// clicks still work.
		mListView1.setOnTouchListener(this);
		
		ListView mListView2 = (ListView) this.findViewById(R.id.basedata_listView2);
		mMainBaseAdapter2 = new MainBaseAdapter(PersonaldataActivity.this, R.layout.basedata_list_item, getBasedataViewIds(), new ArrayList<Map<String, Object>>());
		mListView2.setAdapter(mMainBaseAdapter2);
		mListView2.setOnItemClickListener(this);
		mListView2.setOnTouchListener(this);
		
		mPersonaldata_name = (TextView) this.findViewById(R.id.personaldata_head_name);
		mPersonaldata_name.setOnTouchListener(this);
		
		mPpersonaldata_head = (ImageView) this.findViewById(R.id.personaldata_head);
		
		mPpersonaldata_head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow();
				if (mEmployee == null) return;
				// Address and port come from the "im" preferences and are "0" when never saved.
				String adress = getState("server_adress");
				String port = getState("server_port");
				String userId =mEmployee.getUserid();
				// Commas are stripped so "1,024" becomes "1024"; that cleaned id is used for both
				// the URL and the preferences name.
				if (userId.contains(",")) {
					userId = userId.replace(",", "");
				}
				String actionNetUrl = "http://"+adress+":"+port+"/WebService/IM/BaseData/MobileT6BaseDataService.aspx?os=GetUserBaseInfo&nPlatID=0&nUserID="+userId+"&szMd5=";
				
				// Both the preferences file and the key are userId+"user_image", e.g.
				// "1024user_image", the same names getUserImage writes to.
				SharedPreferences sp = getSharedPreferences(userId+"user_image", Context.MODE_PRIVATE);
				String user_image = sp.getString(userId+"user_image", "");
				File image_file = new File(user_image);

				// A cached image file opens PhotoActivity in view-or-edit mode; otherwise
				// DownloadAsyncTask is started with the same GetUserBaseInfo URL.
				if(image_file.exists()){
					Intent intent = new Intent(PersonaldataActivity.this,PhotoActivity.class);
					intent.putExtra("filePath", user_image);
					intent.putExtra("type", "lookOrEdit_img");
					startActivity(intent);
				}
				else{
					DownloadAsyncTask task = new DownloadAsyncTask(PersonaldataActivity.this,userId);
					task.execute(actionNetUrl);
				}
			}
		});
		
		mPersonaldata_head_talk = (Button) this.findViewById(R.id.personaldata_head_talk);
		mPersonaldata_head_talk.setOnClickListener(this);
		// Stays hidden unless mHandler finds the profile belongs to someone else.
		mPersonaldata_head_talk.setVisibility(View.GONE);
		
		mPersonaldata_sign = (TextView) this.findViewById(R.id.personaldata_sign);				// 签名
		mPersonaldata_sign.setOnTouchListener(this);
		mPersonaldata_sign.setOnClickListener(this);
		
		// The dialog is dismissed by mHandler on any message it handles.
		ProgressUtil.showProgressDialog(PersonaldataActivity.this, getString(R.string.group_dialog_wait), this, 1040);
		// The request runs asynchronously and reports back through onCallback with type 1010.
		mEmployeeService.getUserDetailInfo(employee_id,this);
	}
	
	/**
	 * 获取本地用户信息
	 * 
	 * @param key
	 * @return
	 */
	private String getState(String key) {
		// The "im" preferences are opened lazily on first use and kept in the field; missing keys
		// yield "0".
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
		}
		return mSharedPreferences.getString(key, "0");
	}
	
	/**
	 * 设置基本资料视图id
	 * 
	 * @return
	 */
	private List<Integer> getBasedataViewIds() {
		// The order value, key, img is shared by both adapters, so both lists use the same item
		// layout mapping.
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.basedata_list_value);
		viewIds.add(R.id.basedata_list_key);
		viewIds.add(R.id.basedata_list_img);
		return viewIds;
	}
	
	/**
	 * 基本资料
	 * 
	 * @param type
	 * @param employee
	 * @return
	 */
	private List<Map<String, Object>> getBasedata(int type, Employee employee) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// In case 2 this first map holds the first row; case 1 replaces it before use, and any
		// other type returns an empty list.
		Map<String, Object> map = new HashMap<String, Object>();
		switch (type) {
			// Type 1 gives four rows (user code, sex, department, post), each with the default
			// status icon and no permission check.
			case 1:
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text2));
				map.put("value", employee.getUsercode());
				map.put("img", R.drawable.staff_status_default);
				list.add(map);
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text4));
				map.put("value", employee.getSex());
				map.put("img", R.drawable.staff_status_default);
				list.add(map);
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text12));
				map.put("value", employee.getDepartmentname());
				map.put("img", R.drawable.staff_status_default);
				list.add(map);
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text13));
				map.put("value", employee.getPost());
				map.put("img", R.drawable.staff_status_default);
				list.add(map);
				
				break;
			// Type 2 rows show authority_hide instead of the value unless the matching flag is
			// set: the mobile row uses isLimitedVPN, the rest isLimitedVUI. The icon is the
			// default when the value is empty or the flag is false, else a phone or mail icon; the
			// address row always gets the default. Example: work phone "" with VUI true shows ""
			// and the default icon.
			case 2:
				map.put("key", getString(R.string.basedata_text5));
				map.put("value", (employee.isLimitedVUI() == true)?employee.getWorkphone():getString(R.string.authority_hide));
				map.put("img", ("".equals(employee.getWorkphone()))?R.drawable.staff_status_default:(employee.isLimitedVUI() == false)?R.drawable.staff_status_default:R.drawable.personaldata_listitem_phone);
				list.add(map);
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text6));
				map.put("value", (employee.isLimitedVPN() == true)?employee.getMobilePhone():getString(R.string.authority_hide));
				map.put("img", ("".equals(employee.getMobilePhone()))?R.drawable.staff_status_default:(employee.isLimitedVPN() == false)?R.drawable.staff_status_default:R.drawable.personaldata_listitem_phone);
				list.add(map);
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text10));
				map.put("value", (employee.isLimitedVUI() == true)?employee.getWorkemail():getString(R.string.authority_hide));
				map.put("img", ("".equals(employee.getWorkemail()))?R.drawable.staff_status_default:(employee.isLimitedVUI() == false)?R.drawable.staff_status_default:R.drawable.personaldata_listitem_mail);
				list.add(map);
				
				map = new HashMap<String, Object>();
				map.put("key", getString(R.string.basedata_text15));
				map.put("value", (employee.isLimitedVUI() == true)?employee.getWorkaddress():getString(R.string.authority_hide));
				map.put("img", R.drawable.staff_status_default);
				list.add(map);
				
				break;
			default :
				break;
		}
		
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
		DialogUtil.dismissPopupWindow();
		
		// Only rows whose root view id is basedata_list_layout react.
		switch (view.getId()) {
			case R.id.basedata_list_layout:
				// Rows on the own profile never open a dialog.
				if (mEmployee_id != Integer.parseInt(Constants.currentUserid)) {
					String key = ((TextView)view.findViewById(R.id.basedata_list_key)).getText().toString();
					CharSequence value = ((TextView)view.findViewById(R.id.basedata_list_value)).getText();
					// The row is identified by its key label, matched against the same string
					// resources getBasedata used. Because && binds tighter than ||, the block runs
					// for the mobile row when VPN is set, or for any row when VUI is set.
					if (mEmployee != null && (getString(R.string.basedata_text6).equals(key) && mEmployee.isLimitedVPN() || mEmployee.isLimitedVUI())) {
						// With call permission, work phone opens a call dialog, mobile a
						// call-and-SMS dialog and email an email dialog; empty values do nothing.
						if (mEmployee != null && mEmployee.isLmitCall()) {
							if (getString(R.string.basedata_text5).equals(key) && value != null && !"".equals(value) && mEmployee.isLimitedVUI()) {
								DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, value.toString(), getString(R.string.personaldata_phone), null);
							}else if(getString(R.string.basedata_text6).equals(key) && value != null && !"".equals(value) && mEmployee.isLimitedVPN()){
								DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, value.toString(), getString(R.string.personaldata_phone), getString(R.string.personaldata_sms));
							}else if(getString(R.string.basedata_text10).equals(key) && value != null && !"".equals(value) && mEmployee.isLimitedVUI()){
								DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, value.toString(), getString(R.string.personaldata_email), null);
							}
						}else{
							// Without call permission, any non-empty row except the address shows
							// the authority alert.
							if (!getString(R.string.basedata_text15).equals(key) && value != null && !"".equals(value)) {
								DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.authority_alert), getString(R.string.login_dialogbutton));
							}
						}
					}
				}
				break;
			default: 
				break;
		}
	}
	
	/**
	 * Blocking HTTP GET on the calling thread. It returns the image path saved from the last <pic>
	 * element, null if none is found or the status is not 200, and null on any exception.
	 */
	public String getUserImage(String adress,String port,String userId){
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		String user_image = null;		
		String actionNetUrl = "http://"+adress+":"+port+"/WebService/IM/BaseData/MobileT6BaseDataService.aspx?os=GetUserBaseInfo&nPlatID=0&nUserID="+userId+"&szMd5=";
		try{
			URL url = new URL(actionNetUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");//设置构建请求的HTTP请求头
			urlConn.setDoInput(true);urlConn.connect();urlConn.setConnectTimeout(10000);
			int responseCode = urlConn.getResponseCode();
			
			// Status codes other than 200 fall through to the final return null.
			if (responseCode == 200) {
				String userInfo = NetworkUtil.convertStreamToString(urlConn.getInputStream());
				String p2 = "<pic>(.*?)</pic>";
				Pattern pattern2 = Pattern.compile(p2);
				Matcher matcher2 = pattern2.matcher(userInfo);
				while (matcher2.find()) {
					String data1 = matcher2.group(1).trim();
					// For "<![CDATA[abc=]]>", split gives "[abc=]]>" and bracket removal leaves
					// "abc=>"; it is then passed with 0 and its length minus one. Text without
					// "CDATA" throws ArrayIndexOutOfBoundsException, which the catch turns into
					// null.
					String imageBase = data1.split("CDATA")[1].replace("[", "").replace("]", "");
					if (imageBase == null) {
						return null;
					}
					
					user_image = asyncImageLoader.downloadUserImage(Base64.decode(imageBase, 0, imageBase.length()-1),userId);
					// Stores the saved path under the same preferences name and key the header
					// click reads, so the next click opens PhotoActivity.
					SharedPreferences sp = getSharedPreferences(userId+"user_image", Context.MODE_PRIVATE);  
					Editor ed = sp.edit();      
					ed.putString(userId+"user_image", user_image);  
					ed.commit(); 
				}
				return user_image;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		DialogUtil.dismissPopupWindow();
		// Returning false leaves the event to the view's normal handling.
		return false;
	}
	
	@Override
	public void onClick(View v){
		DialogUtil.dismissPopupWindow();
		
		switch (v.getId()) {
			case R.id.personaldata_head_talk:
				// The result is set before finishing; TalkActivity is started only when none is
				// registered, carrying name, numeric id, the Employee and sex.
				setResult(RESULT_CODE);
				finish();
				if(ActivityManagerUtil.getObject("TalkActivity") == null){
					Intent intent = new Intent();
					intent.setClass(PersonaldataActivity.this, TalkActivity.class);
					intent.putExtra("name", mEmployee.getUsername());					//对方姓名
					intent.putExtra("employee_id", Integer.parseInt(mEmployee.getUserid()));	//对方ID
					intent.putExtra("employee", mEmployee);								//对方
					intent.putExtra("sex", mEmployee.getSex());							//性别
					startActivityForResult(intent, 0);
				}
				break;
			case R.id.personaldata_sign:{
					// Opens SignEditActivity with the current signature once details have loaded;
					// onActivityResult applies the change.
					if (mEmployee == null) break;
					Intent intent = new Intent();
					intent.setClass(PersonaldataActivity.this, SignEditActivity.class);
					intent.putExtra("sign", mEmployee.getUsersignature());
					startActivityForResult(intent, REQUEST_CODE1);
				break;
			}
			case R.id.left_button:
				setResult(RESULT_CODE);
				finish();
				break;
			case R.id.right_button:
				// Icons, labels and listeners are parallel arrays in the same order: phone, SMS,
				// email and talk history.
				DialogUtil.showPopupWindow(PersonaldataActivity.this, v, new int[]{R.drawable.popwin_phone, R.drawable.popwin_msg,
						R.drawable.popwin_mail, R.drawable.popwin_talkhistory}, new String[]{getString(R.string.personaldata_phone),
						getString(R.string.personaldata_sms), getString(R.string.personaldata_email), getString(R.string.groupperation_text2)},
						new OnClickListener[]{phoneListener, smsListener,emailListener, talkhistoryListener},2,0);
				break;
			default :
				break;
		}
	}
	
	/**
	 * Needs call permission plus VUI or VPN, and treats empty numbers as missing. Both usable
	 * numbers give a combined dialog; only one gives a single-number call dialog; none gives the
	 * no-number alert. Example: empty work phone, set mobile, VPN true → third branch.
	 */
	private OnClickListener phoneListener = new OnClickListener() {
		public void onClick(View v) {
			if (mEmployee != null && mEmployee.isLmitCall() && (mEmployee.isLimitedVUI() || mEmployee.isLimitedVPN())) {
				String phone = null;
				String mobilePhone = null;
				phone = ("".equals(mEmployee.getWorkphone())) ? null : mEmployee.getWorkphone();
				mobilePhone = ("".equals(mEmployee.getMobilePhone())) ? null : mEmployee.getMobilePhone();
				if (phone != null && mEmployee.isLimitedVUI() && mobilePhone != null && mEmployee.isLimitedVPN()) {
					DialogUtil.showDialog("phone", PersonaldataActivity.this, R.layout.callphone_dialog, getString(R.string.basedata_text5)+phone, getString(R.string.basedata_text6)+mobilePhone, null);
				}else if(phone != null && mEmployee.isLimitedVUI() && (mobilePhone == null || !mEmployee.isLimitedVPN())){
					DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, phone, getString(R.string.personaldata_phone), null);
				}else if(mobilePhone != null && mEmployee.isLimitedVPN() && (phone == null || !mEmployee.isLimitedVUI())){
					DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, mobilePhone, getString(R.string.personaldata_phone), null);
				}else {
					DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.callphone_dialog_phone), getString(R.string.login_dialogbutton));
				}
			}else{
				DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.authority_alert), getString(R.string.login_dialogbutton));
			}
			DialogUtil.dismissPopupWindow();
		}
	};
	
	/**
	 * Needs call permission and VPN and offers SMS to the mobile number only; an empty mobile
	 * shows the no-number alert.
	 */
	private OnClickListener smsListener = new OnClickListener() {
		public void onClick(View v) {
			if (mEmployee != null && mEmployee.isLmitCall() && mEmployee.isLimitedVPN()) {
				String mobilePhone = null;
				mobilePhone = ("".equals(mEmployee.getMobilePhone())) ? null : mEmployee.getMobilePhone();
				if (mobilePhone != null) {
					DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, mobilePhone, null, getString(R.string.personaldata_sms));
				}else {
					DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.callphone_dialog_phone), getString(R.string.login_dialogbutton));
				}
			}else{
				DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.authority_alert), getString(R.string.login_dialogbutton));
			}
			DialogUtil.dismissPopupWindow();
		}
	};
	
	/**
	 * Needs call permission and VUI; an empty work email shows the email-missing alert.
	 */
	private OnClickListener emailListener = new OnClickListener() {
		public void onClick(View v) {
			if (mEmployee != null && mEmployee.isLmitCall() && mEmployee.isLimitedVUI()) {
				String email = null;
				email = ("".equals(mEmployee.getWorkemail())) ? null : mEmployee.getWorkemail();
				if (email != null) {
					DialogUtil.showDialog(PersonaldataActivity.this, R.layout.callphone_dialog, email, getString(R.string.personaldata_email), null);
				}else {
					DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.callphone_dialog_email), getString(R.string.login_dialogbutton));
				}
			}else{
				DialogUtil.showDialog(PersonaldataActivity.this, getString(R.string.authority_alert), getString(R.string.login_dialogbutton));
			}
			DialogUtil.dismissPopupWindow();
		}
	};
	
	/**
	 * Works before details load because it uses mEmployee_id and mName rather than mEmployee.
	 */
	private OnClickListener talkhistoryListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PersonaldataActivity.this, TalkHistoryActivity.class);
			intent.putExtra("name", mName);
			intent.putExtra("employee_id", mEmployee_id);
			intent.putExtra("conversation_id", mTalkService.getConversationByEmployee(mEmployee_id, 0));
			startActivity(intent);
			DialogUtil.dismissPopupWindow();
		}
	};	
	
	@Override
	public void onCallback(Object content, boolean result, final int callBackType) {
		if(null != mHandler){
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			Message msg = new Message();
			switch (callBackType) {
				case 1010:
					
					msg.what = 1010;
					msg.obj = content;
					mHandler.sendMessage(msg);
					
					break;
				// Type 1023 ends the session: clears mNetRequest, logs out, closes the client,
				// deletes auto-login, unregisters MainTabActivity, then posts message 4 with the
				// content for the force-quit dialog.
				case 1023:
					mainTabActivity.mNetRequest = false;
					mEmployeeService.logout();
					mEmployeeService.clientClose();
					mEmployeeService.deleteAutoLogin(this);
					ActivityManagerUtil.remove("MainTabActivity");
					msg.what = 4;
					msg.obj = content;
					mHandler.sendMessage(msg);
					break;
				default :
					break;
			}
		}
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			ProgressUtil.dismissProgressDialog();
			List<Map<String, Object>> list;
			switch (msg.what) {
				case 1010:
					ProgressUtil.dismissProgressDialog();
					if (mPpersonaldata_head == null) break;
					// A null Employee means the fetch failed and only a toast is shown.
					if(msg.obj != null){
						mEmployee = (Employee) msg.obj;
						// The avatar drawable is chosen by comparing sex with a fixed string.
						mPpersonaldata_head.setBackgroundResource(("男".equals(mEmployee.getSex()))?R.drawable.conversation_gravatar : R.drawable.conversation_gravatar1);
						mPersonaldata_name.setText(mEmployee.getUsername());
						mPersonaldata_sign.setText(mEmployee.getUsersignature());
						// On another's profile the talk button shows and an empty signature is
						// hidden; on the own profile the signature shows with its background.
						if(mEmployee_id != Integer.parseInt(Constants.currentUserid)){
							mPersonaldata_head_talk.setVisibility(View.VISIBLE);
							if(mEmployee.getUsersignature() == null || "".equals(mEmployee.getUsersignature())){
								mPersonaldata_sign.setVisibility(View.GONE);
							}
						}else if(mEmployee_id == Integer.parseInt(Constants.currentUserid)){
							mPersonaldata_sign.setVisibility(View.VISIBLE);
							mPersonaldata_sign.setBackgroundResource(R.drawable.personaldata_signature_bg);
						}
						list = getBasedata(1, mEmployee);
						mMainBaseAdapter1.mDataList = list;
						list = getBasedata(2, mEmployee);
						mMainBaseAdapter2.mDataList = list;
						mMainBaseAdapter1.notifyDataSetChanged();
						// Both lists are refreshed only after both mDataList fields are replaced;
						// contact details are then passed to TalkService.
						mMainBaseAdapter2.notifyDataSetChanged();
						/*******更新联系人信息******************************************************************************/
						mTalkService.updataUserContact(mEmployee.getMobilePhone(), mEmployee.getWorkphone(), mEmployee.getWorkemail(), mEmployee.getUserid());
						/*******更新联系人信息******************************************************************************/
					}else {
						DialogUtil.showToast(PersonaldataActivity.this,getString(R.string.getinfo_failuretoast));
					}
					break;
				case 4:
					String status = (String)msg.obj;
					// The reason text from Util.getReason must be numeric, or parseInt throws
					// before the dialog shows.
					int flag = Integer.parseInt(Util.getReason(status));
					DialogUtil.showForceQuitDialog(PersonaldataActivity.this, flag);
					break;
				default :
					break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode; when it equals 1009 the new signature is read from
		// Constants.currentSign rather than from the returned intent.
		switch (resultCode) {
			case REQUEST_CODE1:
				mPersonaldata_sign.setText(Constants.currentSign);
				mEmployee.setUsersignature(Constants.currentSign);
				break;
			default:
				break;
		}
		
	}	
	
	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {     
        // Back sets RESULT_CODE and finishes; other keys return false without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	setResult(RESULT_CODE);
        	finish();
            return true;
        }
        return false;     
    }
	
	@Override
	protected void onDestroy() {
		// Adapters are released and references cleared; after unregistering, currentPage becomes
		// TalkActivity if one is registered, else MainTabActivity.
		if(mMainBaseAdapter1 != null){
			mMainBaseAdapter1.onDestroy();
			mMainBaseAdapter1 = null;
		}
		if(mMainBaseAdapter2 != null){
			mMainBaseAdapter2.onDestroy();
			mMainBaseAdapter2 = null;
		}
		mEmployee = null;
		mSharedPreferences = null;
		mTalkService = null;
		mPersonaldata_name = null;
		mPersonaldata_sign = null;
		mPpersonaldata_head = null;
		mEmployeeService = null;
		
		mEmployee_id = 0;
		mName = null;
		mPersonaldata_head_talk = null;
		
		ActivityManagerUtil.remove("PersonaldataActivity");
		if (ActivityManagerUtil.getObject("TalkActivity") != null) {
			Constants.currentPage = "TalkActivity";
		}else{
			Constants.currentPage = "MainTabActivity";
		}
		super.onDestroy();
	}
}
