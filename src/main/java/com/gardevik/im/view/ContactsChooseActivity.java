/*
 * Shows the employees passed in under the list extra, apart from the current user, as a checkable
 * list and forwards the checked ones to ContactsSettingActivity. Selection lives in isChecked. Row
 * clicks toggle one flag, and a press on the left quarter of the touch layout sets or clears all
 * flags and the adapter's selected values. The copy button's label carries the number of set
 * flags. Pressing it wraps the employees at checked indexes in a ContactsTransportObject for the
 * next screen.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.widget.ContactsTransportObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsChooseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	private List<Map<String, Object>> mcontactsDataList = new ArrayList<Map<String, Object>>();

	ListView contactsListView;
	MainBaseAdapter contactsAdapter;

	/**
	 * Checked state per index of contactsList; the copy button reads it, and row clicks and the
	 * select-all touch rewrite it.
	 */
	public boolean[] isChecked;

	static final int SET_TITLE = 0;

	private List<Employee> contactsList = new ArrayList<Employee>();

	TextView chooseAllTextView;
	ImageView chooseButton;
	/**
	 * Whether the last select-all press selected everything; each left-edge press flips it,
	 * regardless of row clicks made since.
	 */
	boolean selectAll = false;
	Button mCopyButton;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contacts_list);
		// Registered under contactsPhoneListActivity so this activity can be looked up through
		// ActivityManagerUtil.
		ActivityManagerUtil.putObject("contactsPhoneListActivity", this);
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.groupapproval_text4), getString(R.string.choose_employ), null, this, this);
		// Requires a ContactsTransportObject under list; the employees it holds drive both the
		// rows and isChecked.
		contactsList = ((ContactsTransportObject) getIntent().getSerializableExtra("list")).getList();
		initcontactsList();
		chooseButton = (ImageView) findViewById(R.id.contacts_selectall);

		mCopyButton = (Button) findViewById(R.id.contacts_copybutton);
		mCopyButton.setText(getString(R.string.cabind_text4));
		mCopyButton.setOnClickListener(this);
		// Presses on this layout reach onTouch, which implements select-all.
		findViewById(R.id.contacts_touch_layout).setOnTouchListener(this);
	}

	/**
	 * 初始进入ContactsChooseActivity,用于获取联系人列表和绑定监听方法
	 */
	private void initcontactsList() {
		contactsListView = (ListView) findViewById(R.id.contacts_listView);
		// Sized to every received employee, including the current user, who gets no row.
		isChecked = new boolean[contactsList.size()];
		addDataList(contactsList);
		// Each row binds its map values, in insertion order, to the three ids from getViewIds.
		contactsAdapter = new MainBaseAdapter(this, R.layout.contacts_listitem, getViewIds(), mcontactsDataList);
		// 渲染当前ListView
		contactsAdapter.notifyDataSetChanged();
		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.left_button) {
			finish();
		} else if (view.getId() == R.id.contacts_copybutton) {
			Intent intent = new Intent();
			intent.setClass(this, ContactsSettingActivity.class);
			List<Employee> transList = new ArrayList<Employee>();
			// Walks every flag, so each employee whose index in contactsList is set gets
			// forwarded.
			for (int i = 0; i < isChecked.length; i++) {
				if (isChecked[i]) {
					transList.add(this.contactsList.get(i));
				}
			}
			ContactsTransportObject trans = new ContactsTransportObject(transList);
			intent.putExtra("list", trans);
			startActivity(intent);
			return;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		}
		return ret;
	}

	/**
	 * 获得用于绑定层中的各个id
	 * 
	 * @return ids
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.contacts_list_id);
		viewIds.add(R.id.contacts_list_headimg);
		viewIds.add(R.id.contacts_list_textView_name);
		return viewIds;
	}

	/**
	 * 将联系人（当前用户除外）加入到map等待控件展示
	 * 
	 * @param contactsList
	 *            联系人列表
	 */
	private void addDataList(List<Employee> contactsList) {

		// pos advances only for rows that are added, not for the skipped current user.
		int pos = 0;
		for (Employee employee : contactsList) {
			// 跳过当前用户
			if (employee.getUserid().equals(Constants.currentUserid)) {
				continue;
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", employee.getUserid());
			map.put("headimg", "男".equals(employee.getSex()) ? R.drawable.conversation_userhead1 : R.drawable.conversation_userhead2);
			map.put("name", employee.getUsername());
			// Every flag is still false at this point, so all rows start unselected.
			map.put("selected", isChecked[pos]);
			mcontactsDataList.add(map);
			pos++;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		// pos is the ListView row position, used directly as the index into isChecked.
		if (isChecked[pos]) {
			isChecked[pos] = false;
		} else {
			isChecked[pos] = true;
		}

		View contents_choice = (View) view.findViewById(R.id.contacts_choice);
		if (!isChecked[pos]) {
			contents_choice.setBackgroundResource(R.drawable.login_check_default);
		} else {
			contents_choice.setBackgroundResource(R.drawable.login_check_pressed);
		}
		// The count is recomputed from all flags on every click. For example, flags [true, false,
		// true] label the button with (2), and no set flags restore the plain label.
		int num = 0;
		for (int i = 0; i < isChecked.length; i++) {
			if (isChecked[i]) {
				num++;
			}
		}

		if (num == 0) {
			mCopyButton.setText(getString(R.string.cabind_text4));
		} else {
			mCopyButton.setText(getString(R.string.cabind_text4) + "(" + num + ")");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int x = (int) event.getRawX();
		// Only a press whose raw X lies in the left quarter of the display toggles; on a
		// 1080-pixel-wide display that means X below 270.
		if(event.getAction() == MotionEvent.ACTION_DOWN && (x < dm.widthPixels / 4)){
			if(selectAll){
				selectAll = false;
				for(int i = 0;i < isChecked.length;i++){
					isChecked[i] = false;
				}
				// The adapter's selected values change as well, so rows redraw with the new state
				// after notifyDataSetChanged.
				for(int i = 0;i < contactsAdapter.mDataList.size();i++) {
					Map<String, Object> item = contactsAdapter.mDataList.get(i);
					item.put("selected", false);
					contactsAdapter.mDataList.set(i, item);
				}
				contactsAdapter.notifyDataSetChanged();
				chooseButton.setBackgroundResource(R.drawable.login_check_default);
				mCopyButton.setText(getString(R.string.cabind_text4));
			}else{
				selectAll = true;
				for(int i = 0;i < isChecked.length;i++){
					isChecked[i] = true;
				}
				for(int i = 0;i < contactsAdapter.mDataList.size();i++) {
					Map<String, Object> item = contactsAdapter.mDataList.get(i);
					item.put("selected", true);
					contactsAdapter.mDataList.set(i, item);
				}
				contactsAdapter.notifyDataSetChanged();
				chooseButton.setBackgroundResource(R.drawable.login_check_pressed);
				// The count shown is the full length of isChecked.
				mCopyButton.setText(getString(R.string.cabind_text4) + "(" + isChecked.length + ")");
			}
		}
		// Returns false so the touch is not consumed and the layout's other handling still runs.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

}
