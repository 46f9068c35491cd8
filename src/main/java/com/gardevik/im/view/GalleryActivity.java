/*
 * Fetches a list of CollAppInfo from a server on a background thread when logged in, then signals
 * the UI thread through handler. run() reads the server address and port from the "im"
 * preferences, calls NetworkUtil.getCollAppInfo and posts FINISH_GET_APPS. Handler then calls
 * initMyGallery2 and dismisses the progress dialog. The title bar's refresh button reruns the same
 * fetch. getCoofficeList swaps in a pull-to-refresh list of generated rows whose taps open
 * ShortcutBrowser.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.widget.GalleryAdapter;
import com.gardevik.im.widget.MyAdapterView;
import com.gardevik.im.widget.MyGallery;
import com.gardevik.im.widget.MyListView;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements Runnable so the activity itself is the body of the fetch thread, and OnClickListener
 * for the title bar button.
 */
public class GalleryActivity extends Activity implements Runnable,View.OnClickListener{
	private BaseAdapter adapter;
	private LinkedList<String> data;
	/**
	 * Result of the latest fetch, assigned on the worker thread in run().
	 */
	List<CollAppInfo> mCollAppNames;
	/**
	 * Opened lazily by getState.
	 */
	private  SharedPreferences mSharedPreferences;
	private EmployeeService mEmployeeService;
	@Override
	public void onResume(){
		super.onResume();	
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_main);
		mEmployeeService = (EmployeeService)ActivityManagerUtil.getObject("EmployeeService");
		if(mEmployeeService == null){
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		
		if(ActivityManagerUtil.getObject("GalleryActivity") == null){
			ActivityManagerUtil.putObject("GalleryActivity", this);
		}
		// When not logged in, no fetch starts and a network error dialog is shown; when logged in,
		// the progress dialog shown here is dismissed by handler once run() posts.
		if(Constants.currentLoginState){
			ProgressUtil.showProgressDialog(GalleryActivity.this,getString(R.string.group_dialog_wait));
			Thread mThread = new Thread(this);
			mThread.start();		
		}else{
			DialogUtil.showDialog(GalleryActivity.this, getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
		}
		
	}

	/**
	 * Bound to the main thread, so the UI work after a fetch runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH_GET_APPS:
				initMyGallery2();
				ProgressUtil.dismissProgressDialog();
				break;
			}
		}
	};
	MyGallery g2;
	GalleryAdapter m_galleryadapter;
	/**
	 * Message code used only between run() and handler.
	 */
	private static final int FINISH_GET_APPS = 1024;
	public void run(){
		// Settings that are not set come back as "0" from getState.
		String adress = getState("server_adress");
		String port = getState("server_port");
		mCollAppNames = NetworkUtil.getCollAppInfo(GalleryActivity.this,adress,port);
		Message message = new Message();
		message.what = FINISH_GET_APPS;
		handler.sendMessage(message);
	}
	private void initMyGallery2() {
	}
	public void setTitle(){
		// Passes this as the click listener, so the title bar's right button reaches onClick.
		UpdateUI.newInstance().setTitleBar((MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity") ,0,null ,getString(R.string.tab_office),getString(R.string.shortcutbrowser_refresh),null,this );
	}
	MyAdapterView.OnItemClickListener itemclick_listener2 = new MyAdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(MyAdapterView<?> parent, View view,
				int position, long id) {
		}

	};

	// 协同办公列表数据
	public void getCoOfficeData(String cooName) {
		// Replaces data with ten generated rows; for example, cooName "A" gives "协同办公:A0" through
		// "协同办公:A9".
		data = new LinkedList<String>();
		for (int i = 0; i<10 ; i++) {
			data.add("协同办公:" + cooName + String.valueOf(i));
		}
		final MyListView listView = (MyListView) findViewById(R.id.coofice_listView);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return data.size();
			}

			@Override
			public Object getItem(int position) {

				return data.get(position);
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;

				// Inflates a new row on each call and does not reuse convertView.
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.coofice_item, null);
				TextView textView = (TextView) view
						.findViewById(R.id.textView_item);
				textView.setText(data.get(position));

				return view;
			}
		};

		listView.setAdapter(adapter);

		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Sleeps one second off the UI thread and prepends a row, then on the UI thread
				// notifies the adapter and ends the list's refresh state.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						data.addFirst("刷新后的内容");
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}

				}.execute((Void[]) null);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the clicked position before indexing data, so position 1
				// opens row 0.
				startBrowser("http://www.baidu.com",data.get(position - 1));

			}
		});

	}
	/**
	 * Opens ShortcutBrowser with the url and title only when logged in; otherwise it shows the
	 * same network error dialog as onCreate.
	 */
	private void startBrowser(String url,String title){
		if(Constants.currentLoginState){
			Intent intent = new Intent();
			intent.setClass(GalleryActivity.this,ShortcutBrowser.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			startActivity(intent);
		}else{
			DialogUtil.showDialog(GalleryActivity.this, getString(R.string.shortcut_neterror),getString(R.string.login_dialogbutton));
		}
	}
	/**
	 * Back is consumed and sent to the shared exit confirmation; other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			DialogUtil.confirmExit(mEmployeeService,(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity"));
			
			
			return true;
		}
		return false;	
	}
	@Override
	protected void onDestroy() {
		// Removes this activity from ActivityManagerUtil, so a later instance can register under
		// the same key in onCreate.
		ActivityManagerUtil.remove("GalleryActivity");
		
		super.onDestroy();
	}
	/**
	 * Reads a string from the "im" preferences in private mode (0), returning "0" when the key is
	 * absent.
	 */
	private String getState(String keyname) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im",0);
		}
		return mSharedPreferences.getString(keyname, "0");
	}
	/**
	 * Clears linearLayoutContent and inflates coofice_main into it before filling the list,
	 * because getCoOfficeData looks up the list view inside that layout.
	 */
	private void getCoofficeList(String cooofficeName) {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup llc = (ViewGroup) findViewById(R.id.linearLayoutContent);
		llc.removeAllViews();
		llc.addView(inflater.inflate(R.layout.coofice_main, null));
		getCoOfficeData(cooofficeName);
	}

	@Override
	public void onClick(View v) {
		// The refresh button starts a new fetch thread and dismisses the progress dialog after
		// 2000 ms, whether or not the fetch has finished; handler also dismisses it when run()
		// posts.
		switch(v.getId()){
		case R.id.right_button:		
				ProgressUtil.showProgressDialog(GalleryActivity.this,getString(R.string.personaldata_refresh));
				Thread mThread = new Thread(this);
				mThread.start();				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
				public void run() {
					ProgressUtil.dismissProgressDialog();
				}
				}, 2000);							
			break;
			}
	}
}
