/*
 * Lets the user choose which optional details to copy, then writes each employee passed in under
 * the list extra into the device contacts provider. initUI fills a fixed two-row list of
 * always-copied fields and an eight-row checkable list whose positions index the choose flags. On
 * a click other than back, each employee gets a new raw contact holding a name, a mobile number
 * and the checked details. addData writes each detail as one Data row, and a toast follows the
 * loop.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.widget.ContactsTransportObject;

import java.io.ByteArrayOutputStream;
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
	/**
	 * Positions 0 to 7 match the eight rows added to choseItem in initUI; all start false.
	 */
	public boolean[] choose = new boolean[8];
	/**
	 * Employees to export; onCreate replaces this with the list extra.
	 */
	List<Employee> list = new ArrayList<Employee>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contacts_setting);
		ContactsTransportObject trans = (ContactsTransportObject)getIntent().getSerializableExtra("list");
		list = trans.getList();
		// Registered under contactsSettingActivity so this activity can be looked up through
		// ActivityManagerUtil.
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
		// The name and cell rows are display only; they get no click listener, and onClick always
		// exports those two fields.
		this.addList(defaultItem, "name", getString(R.string.contacts_name));
		this.addList(defaultItem, "name", getString(R.string.contacts_cell));
		mDefaultAdapter = new MainBaseAdapter(ContactsSettingActivity.this, R.layout.contacts_listitem_default, getDefaultViewIds(), defaultItem);
        defaultList.setAdapter(mDefaultAdapter);
        
        ImageView grayLine = (ImageView)findViewById(R.id.gray_line);
        grayLine.setBackgroundColor(Color.GRAY);
        
        choseItem = new ArrayList<Map<String,Object>>();
        // The order of these rows fixes the meaning of each choose index used in onClick.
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
        findViewById(R.id.contacts_startcopy).setOnClickListener(this);
        
        mChoseAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View view) {
		// Any click other than the title bar's left button starts the export.
		if(view.getId() == R.id.left_button){
			finish();
		}else{
			// 每人一个手机联系人：姓名、手机，加上勾选的各项；对方不开放的联系方式不导出
			for(Employee employee : list){
				// Inserting empty ContentValues creates a raw contact, whose id links every Data
				// row written below.
				long id = ContentUris.parseId(getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
				addData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, employee.getUsername(), 0);
				// The mobile number is written only when isLimitedVPN is true; otherwise null is
				// passed and addData skips it.
				addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, employee.isLimitedVPN() ? employee.getMobilePhone() : null, Phone.TYPE_MOBILE);
				if(choose[0]){
					// 头像：与人员列表相同，按性别
					ByteArrayOutputStream photo = new ByteArrayOutputStream();
					// The chosen drawable is decoded and compressed to PNG bytes; PNG is lossless,
					// so the quality argument of 100 has no effect.
					BitmapFactory.decodeResource(getResources(), "男".equals(employee.getSex()) ? R.drawable.conversation_gravatar2 : R.drawable.conversation_gravatar3).compress(Bitmap.CompressFormat.PNG, 100, photo);
					addData(id, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo.toByteArray(), 0);
				}
				// Unchecked items pass null, so addData writes nothing for them.
				addData(id, Note.CONTENT_ITEM_TYPE, Note.NOTE, choose[1] ? getString(R.string.basedata_text4) + employee.getSex() : null, 0);
				addData(id, Organization.CONTENT_ITEM_TYPE, Organization.DEPARTMENT, choose[2] ? employee.getDepartmentname() : null, Organization.TYPE_WORK);
				addData(id, Organization.CONTENT_ITEM_TYPE, Organization.TITLE, choose[3] ? employee.getPost() : null, Organization.TYPE_WORK);
				// isLimitedVUI gates the work phone, fax, email and address, each also needing its
				// own flag.
				boolean vui = employee.isLimitedVUI();
				addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, choose[4] && vui ? employee.getWorkphone() : null, Phone.TYPE_WORK);
				addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, choose[5] && vui ? employee.getWorkfax() : null, Phone.TYPE_FAX_WORK);
				addData(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, choose[6] && vui ? employee.getWorkemail() : null, Email.TYPE_WORK);
				addData(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, choose[7] && vui ? employee.getWorkaddress() : null, StructuredPostal.TYPE_WORK);
			}
			// The toast appears only after every insert has run on this thread.
			DialogUtil.showToast(this, getString(R.string.groupaddoredit_rightbutton1));
		}
	}
	/**
	 * 给手机联系人写一行数据，值为空时不写
	 * @param type 号码、邮箱、单位、地址的类别（这几类的TYPE列相同），没有时为0
	 */
	private void addData(long rawContactId, String mimeType, String column, Object value, int type){
		// Null, empty or whitespace-only values are skipped, so callers can pass null for
		// unchecked or withheld fields.
		if(value == null || value.toString().trim().length() == 0){
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		// Photo bytes are stored as a blob; every other value is stored as its toString text.
		if(value instanceof byte[]){
			values.put(column, (byte[]) value);
		}else{
			values.put(column, value.toString());
		}
		// A type of 0 writes no type column, as for the name, photo and note rows.
		if(type != 0){
			values.put(Phone.TYPE, type);
		}
		getContentResolver().insert(Data.CONTENT_URI, values);
	}
	/**
	 * 
	 * @param list 添加数据源列表
	 * @param key 数据源key
	 * @param value 数据源value
	 */
	private void addList(List<Map<String, Object>> list,String key, Object value){
		// Each map holds one key, matching the single view id that getDefaultViewIds and
		// getChooseViewIds supply.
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
		// Rows without the check image leave their flag unchanged.
		ImageView iv = (ImageView)view.findViewById(R.id.contacts_listitem_checked);
		if(iv!=null){
			// pos is the row index, so it follows the choose order set in initUI.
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
