package com.gardevik.im.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.widget.ContactsTransportObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsSettingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView defaultList;
	ListView choseList;
	List<Map<String, Object>> defaultItem;
	List<Map<String, Object>> choseItem;
	MainBaseAdapter mDefaultAdapter;
	MainBaseAdapter mChoseAdapter;
	public boolean[] choose = new boolean[8];
	List<Employee> list = new ArrayList<Employee>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contacts_setting);
		ContactsTransportObject trans = (ContactsTransportObject)getIntent().getSerializableExtra("list");
		list = trans.getList();
		ActivityManagerUtil.putObject("contactsSettingActivity", this);
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2, getString(R.string.groupapproval_text4), getString(R.string.contacts_setting), null, this, null);
		initUI();
	}
	/**
	 * 初始化UI
	 */
	private void initUI(){
		defaultList = (ListView)findViewById(R.id.default_list);
		choseList = (ListView)findViewById(R.id.chooseitem_listview);
		defaultItem = new ArrayList<Map<String,Object>>();
		this.addList(defaultItem, "name", getString(R.string.contacts_name));
		this.addList(defaultItem, "name", getString(R.string.contacts_cell));
		mDefaultAdapter = new MainBaseAdapter(ContactsSettingActivity.this, R.layout.contacts_listitem_default, getDefaultViewIds(), defaultItem);
        defaultList.setAdapter(mDefaultAdapter);
        
        ImageView grayLine = (ImageView)findViewById(R.id.gray_line);
        grayLine.setBackgroundColor(Color.GRAY);
        
        choseItem = new ArrayList<Map<String,Object>>();
        this.addList(choseItem, "name", getString(R.string.contacts_icon));
        this.addList(choseItem, "name", getString(R.string.contacts_gender));
        this.addList(choseItem, "name", getString(R.string.contacts_where));
        this.addList(choseItem, "name", getString(R.string.contacts_postion));
        this.addList(choseItem, "name", getString(R.string.contacts_phone));
        this.addList(choseItem, "name", getString(R.string.contacts_fax));
        this.addList(choseItem, "name", getString(R.string.contacts_email));
        this.addList(choseItem, "name", getString(R.string.contacts_land));
        mChoseAdapter = new MainBaseAdapter(ContactsSettingActivity.this, R.layout.contacts_listitem_check, getChooseViewIds(), choseItem);
        choseList.setAdapter(mChoseAdapter);
        choseList.setOnItemClickListener(this);
        
        mChoseAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.left_button){
			finish();
		}else{
			view.getId();
		}
	}
	/**
	 * 
	 * @param list 添加数据源列表
	 * @param key 数据源key
	 * @param value 数据源value
	 */
	private void addList(List<Map<String, Object>> list,String key, Object value){
		Map<String,Object> map = new HashMap<String,Object>();
		map.put(key, value);
		list.add(map);
	}
	/**
	 * 
	 * 获取默认列表的控件id集合
	 * @return
	 */
	private List<Integer> getDefaultViewIds(){
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.contacts_listitem_name);
		return viewIds;
		
	}
	
	private List<Integer> getChooseViewIds(){
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.contacts_listitem_item);
		
		return viewIds;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {
		ImageView iv = (ImageView)view.findViewById(R.id.contacts_listitem_checked);
		if(iv!=null){
			if(!choose[pos]){
				choose[pos] = true;
				iv.setBackgroundResource(R.drawable.login_check_pressed);
			}else{
				choose[pos] = false;
				iv.setBackgroundResource(R.drawable.login_check_default);
			}
		}
		
	}
}
