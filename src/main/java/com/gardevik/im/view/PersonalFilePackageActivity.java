/*
 * Shows the current user's top-level personal file folders and opens one when it is tapped.
 * onCreate registers the activity in ActivityManagerUtil and reuses or creates the shared employee
 * and talk services. When the user is logged in, it starts PersonalFilePackageAsyncTask, which
 * fetches the category XML off the UI thread, adds a root category if none exists, and hands the
 * parsed rows to PersonalFilePackageAdapter. The raw XML is kept in result and forwarded with each
 * tap. A forced-logout callback ends the session and shows a dialog through mHandler.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人文件中心表主界面
 *
 */
public class PersonalFilePackageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	/**个人文件中心表主界面列表**/
	public List<Map<String, Object>> mDataList;
	/**引用模版**/
	public MainBaseAdapter mBaseAdapter;
	/**员工信息服务**/
	private EmployeeService mEmployeeService;
	/**列表*/
	public ListView listView;
	/**--内部类，方便重用Item*/
	public ViewHolder holder;
	/**会话列表服务**/
	private TalkService mTalkService;
	/**
	 * Raw category XML from the last load, sent unchanged to PersonalFileListActivity as the
	 * "result" extra.
	 */
	public String result;
	/**空布局**/
	public LinearLayout emptyLayout;
	/**
	 * 主线程操作UI的对象
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 4:
					String object = (String) msg.obj;
					//获取强制退出原因
					String reason = Util.getReason(object);
					//弹出强制退出提示框
					int flag = Integer.parseInt(reason);
					// flag is the integer parsed from Util.getReason's text; a non-numeric reason
					// makes parseInt throw before the dialog is shown.
					DialogUtil.showForceQuitDialog(PersonalFilePackageActivity.this, flag);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlist);
		Constants.currentPage = "PersonalFilePackageActivity";
		// This must happen before the task is created, because the task's constructor looks this
		// instance up under the same key.
		ActivityManagerUtil.putObject("PersonalFilePackageActivity", this);
		listView = (ListView) findViewById(R.id.folder_listView);
		emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);
		//取得员工信息服务对象
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		// The services are shared through ActivityManagerUtil, so an instance created here is
		// registered for other screens to reuse.
		if (null == mEmployeeService) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		//取得会话服务
		mTalkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		if (null == mTalkService) {
			mTalkService = new TalkService(PersonalFilePackageActivity.this);
			ActivityManagerUtil.putObject("TalkService", mTalkService);
		}
		// When logged out, nothing is loaded: mDataList stays null and only the network-error
		// dialog is shown.
		if (Constants.currentLoginState){
			new PersonalFilePackageAsyncTask(this).execute("");
		}else {
			DialogUtil.showDialog(this, this.getString(R.string.shortcut_neterror),
					this.getString(R.string.login_dialogbutton));
		}
		listView.setOnItemClickListener(this);
	}

	/**
	 * Rows with id "0" open nothing. Any other row opens PersonalFileListActivity with its id, its
	 * name and the full category XML.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String cid = (String) mDataList.get(position).get("id");
		String fname = (String) mDataList.get(position).get("name");
		if (!cid.equals("0")) {
			Intent intent = new Intent(PersonalFilePackageActivity.this, PersonalFileListActivity.class);
			intent.putExtra("id", cid);
			intent.putExtra("name", fname);
			intent.putExtra("result", result);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}

	/**
	 * Back finishes the activity and consumes the key; other keys return false without calling
	 * Activity's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PersonalFilePackageActivity.this.finish();
			return true;
		} else
			return false;
	}

	/**
	 * Removes the registry entry and nulls the views, which lets a load that finishes after
	 * destruction detect this in onPostExecute and stop.
	 */
	@Override
	protected void onDestroy() {
		ActivityManagerUtil.remove("PersonalFilePackageActivity");
		mDataList = null;
		mBaseAdapter = null;
		mEmployeeService = null;
		listView = null;
		holder = null;
		mTalkService = null;
		result = null;
		emptyLayout = null;
		super.onDestroy();
	}


	/**
	 * 个人文件夹列表适配器
	 *
	 */
	public class PersonalFilePackageAdapter extends BaseAdapter {
		/**
		 * 填充器
		 */
		private LayoutInflater mInflater;
		/**
		 * 文件夹数据列表
		 */
		public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();

		/**
		 * The list is kept by reference, not copied, so the adapter reads the same list the
		 * activity holds in mDataList.
		 */
		public PersonalFilePackageAdapter(Context context, List<Map<String, Object>> list) {
			mInflater = LayoutInflater.from(context);
			mDataList = list;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A row is inflated only when no recycled view is given, and its child views are cached in
		 * a ViewHolder tag that is also stored in the activity's holder field. For rows whose id
		 * is not "0", the subtitle and download button are hidden and the name is centered.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.folder_list_item, null);
				holder = new ViewHolder();
				holder.id = (TextView) convertView.findViewById(R.id.drawer_list_id);
				holder.heading = (ImageView) convertView.findViewById(R.id.drawer_list_headimg);
				holder.name = (TextView) convertView.findViewById(R.id.drawer_list_textView_name);
				holder.content = (TextView) convertView.findViewById(R.id.drawer_list_textView_sign);
				holder.downloadfile = (Button) convertView.findViewById(R.id.downloadfile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.id.setText(mDataList.get(position).get("id").toString());
			// headimg must be an Integer drawable id; getData always stores
			// R.drawable.folder_custom.
			holder.heading.setBackgroundResource((Integer) mDataList.get(position).get("headimg"));
			holder.name.setText(mDataList.get(position).get("name").toString());
			holder.content.setText(mDataList.get(position).get("content").toString());
			if(!mDataList.get(position).get("id").toString().equals("0")) {
				holder.content.setVisibility(View.GONE);
				holder.name.setGravity(Gravity.CENTER);
				holder.downloadfile.setVisibility(View.GONE);				
			}
			return convertView;
		}

	}

	/**
	 * --内部类，方便重用Item
	 *
	 */
	public final class ViewHolder {
		public TextView id;
		public ImageView heading;
		public TextView name;
		public TextView content;
		public Button downloadfile;
	}

	/**
	 * Loads the categories in the background. The activity it updates is taken from
	 * ActivityManagerUtil in the constructor, so the task must be created after onCreate registers
	 * it. Both references are dropped once onPostExecute runs.
	 */
	class PersonalFilePackageAsyncTask extends AsyncTask<String, Void, String> {
		public PersonalFilePackageAdapter personalFilePackageAdapter;
		private Activity mActivity;
		private PersonalFilePackageActivity flActivity;
		public PersonalFilePackageAsyncTask(Activity activity) {
			mActivity = activity;
			flActivity = (PersonalFilePackageActivity) ActivityManagerUtil.getObject("PersonalFilePackageActivity");
		}

		@Override
		protected String doInBackground(String... params) {
			/** 获取客户端package列表*/
			String result = Util.GetAppPackageCategory(mActivity);
			// Parsing here only tests whether the list is empty; onPostExecute parses the final
			// XML again on the UI thread.
			flActivity.mDataList = getData(result);
			// With no root-level category, a root folder named by R.string.root is added for the
			// current user and the list is fetched again.
			if(flActivity.mDataList.size() == 0) {
				/** 写入根目录*/
				Util.AddAppPackageCategory(mActivity, Constants.currentUserid, mActivity.getString(R.string.root));
				result = Util.GetAppPackageCategory(mActivity);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressUtil.dismissProgressDialog();
			flActivity.result = result;
			flActivity.mDataList = getData(result);
			// The views are null after onDestroy; in that case the task only releases its
			// references and leaves the UI alone.
			if (flActivity.listView == null || flActivity.emptyLayout == null) {
				mActivity = null;
				flActivity = null;
				return;
			}
			// An empty parse hides the list and shows the empty-state layout instead.
			if (flActivity.mDataList.size() == 0) {
				flActivity.listView.setVisibility(View.GONE);
				flActivity.emptyLayout.setVisibility(View.VISIBLE);
			} else {
				flActivity.listView.setVisibility(View.VISIBLE);
				personalFilePackageAdapter = new PersonalFilePackageAdapter(mActivity, flActivity.mDataList);
				flActivity.listView.setAdapter(personalFilePackageAdapter);
			}
			mActivity = null;
			flActivity = null;
			personalFilePackageAdapter = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is dismissed at the start of onPostExecute.
			ProgressUtil.showProgressDialog(mActivity, mActivity.getString(R.string.group_dialog_wait));
			super.onPreExecute();
		}

		/**
		 * 获取数据
		 *
		 * @return 返回个人文件package数据
		 */
		public List<Map<String, Object>> getData(String xml) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			String id, parentID, name;
			SaxParse saxParse = SaxParse.newInstance();
			MyDefaultHandler handler = new MyDefaultHandler();
			try {
				saxParse.parse(xml, handler);
				List<Map<String, String>> nodelist = handler.getNodeList();
				for (Map<String, String> nodeMap : nodelist) {
					map = new HashMap<String, Object>();
					// Nodes missing any of id, parentID or name are skipped, and of the rest only
					// those whose parentID is "root" become rows. For example, a node with id 7,
					// parentID "root" and name "Docs" yields {id=7, headimg=folder_custom,
					// name=Docs, content=""}, while a node whose parentID is 7 is dropped.
					if (nodeMap.get("id") == null || nodeMap.get("parentID") == null || nodeMap.get("name") == null)
						continue;
					id = nodeMap.get("id").toString();
					parentID = nodeMap.get("parentID").toString();
					name = nodeMap.get("name").toString();
					if (parentID.equals("root")) {
						map.put("id", id);
						map.put("headimg", R.drawable.folder_custom);
						map.put("name", name);
						map.put("content", "");
						list.add(map);
					}
				}
			} catch (Exception e) {
				// A parse failure is only logged; rows collected before it are still returned, so
				// malformed XML gives a short or empty list.
				e.printStackTrace();
			}
			return list;
		}

	}

	/**
	 * Callback id 1023 is a forced logout. The service is logged out, its client is closed and
	 * auto-login is removed. The main tab activity is then unregistered, and the reason text is
	 * posted to mHandler as message 4. Other ids are ignored.
	 */
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
			case 1023:
				mainTabActivity.mNetRequest = false;
				mEmployeeService.logout();
				mEmployeeService.clientClose();
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msg.what = 4;
				msg.obj = object;
				mHandler.sendMessage(msg);
			break;
		}
	}
}
