/*
 * Shows a single-choice list inside a dialog. init inflates a layout with a ListView, which gets a
 * fixed 260 by 150 size when Constants.officeTab is false. setOnItemClickListener stores the
 * dialog and builds one row map per item: an image, the item text plus a unit suffix, and a check
 * or uncheck drawable. dismiss(position) moves the check mark to that row in the adapter's data
 * list, refreshes the list and closes the dialog. mAdapter is set only in initRadioList, so
 * setOnItemClickListener must run before dismiss.
 */
package com.gardevik.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**单选对话框.
 */
public class CustomRadioview extends LinearLayout{
	private Context mContext;
	private ListView mCustomradio_listView;
	private MainBaseAdapter mAdapter;
	private Dialog mDialog;
	
	public CustomRadioview(Context context) {
		super(context);
		mContext = context;
		init(context);
	}
	
	public CustomRadioview(Context context,AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		init(context);
	}
	
	/**初始化
	 * @param context
	 */
	private void init(Context context){
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(VERTICAL);//设置垂直布局
		//添加视图资源文件
		View customradio = LayoutInflater.from(context).inflate(R.layout.customradio,null,false);
		mCustomradio_listView = (ListView) customradio.findViewById(R.id.customradio_listView);
		if(!Constants.officeTab){
			// When Constants.officeTab is true, the list keeps whatever size the inflated layout
			// gives it.
			mCustomradio_listView.setLayoutParams(new LayoutParams(UpdateUI.dip2px(context, 260), UpdateUI.dip2px(context, 150)));
		}
		addView(customradio);
	}
	
	private void initRadioList(String[] items,int[] imgs,String units,int selectItem,AdapterView.OnItemClickListener listener){
		//装配适配器
		mAdapter = new MainBaseAdapter(mContext, R.layout.customradio_list_item, getViewIds(), getData(items, imgs, units, selectItem));
		mCustomradio_listView.setAdapter(mAdapter);
		//设置各种item监听
		mCustomradio_listView.setOnItemClickListener(listener);
		//设置默认选中项
		mCustomradio_listView.setSelection(selectItem);
	}

	/**
	 * One image in imgs is shared by every row; otherwise imgs is indexed in step with items and
	 * needs at least as many entries. Example: items {"10","20"}, units "s" and selectItem 1 give
	 * the texts "10s" and "20s", and only the second row gets the check drawable. A selectItem
	 * outside 0 to length-1 leaves every row unchecked.
	 */
	private List<Map<String, Object>> getData(String[] items,int[] imgs,String units,int selectItem){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int lent = items.length;
		for(int i = 0; i < lent; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			if(imgs.length == 1){
				map.put("img", imgs[0]);
			}else{
				map.put("img", imgs[i]);
			}
			map.put("text", items[i]+units);
			if(selectItem == i){
				map.put("selected", R.drawable.customradio_check);
			}else{
				map.put("selected", R.drawable.customradio_uncheck);
			}
			list.add(map);
		}
		return list;
	}
	
	/**
	 * Resets every row to the uncheck drawable before checking the one at position, so exactly one
	 * row shows checked. position must lie within mDataList or get throws. The invalidate notice
	 * makes the ListView rebuild its rows from the changed maps.
	 */
	private void replaceSelected(int position){
		int lent = mAdapter.mDataList.size();
		for(int i = 0; i < lent; i++){
			(mAdapter.mDataList.get(i)).put("selected", R.drawable.customradio_uncheck);
		}
		(mAdapter.mDataList.get(position)).put("selected", R.drawable.customradio_check);
		mAdapter.notifyDataSetInvalidated();
	}
	/**
	 * Names the three target views of each row layout, in this order: image, text and check mark.
	 */
	private List<Integer> getViewIds(){
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.customradio_list_img);
		viewIds.add(R.id.customradio_list_text);
		viewIds.add(R.id.customradio_list_radiobutton);
		return viewIds;
	}
	
	public void setOnItemClickListener(String[] items,int[] imgs,String units,int selectItem,Dialog dialog,AdapterView.OnItemClickListener listener){
		mDialog = dialog;
		initRadioList(items,imgs,units,selectItem,listener);
	}
	
	public void dismiss(int position){
		replaceSelected(position);
		// Clearing mDialog after dismissing means a second dismiss call only updates the selection
		// and leaves the dialog alone.
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
