/*
 * Builds a paged emoji picker. init inflates a layout holding a ScrollViewGroup and a
 * PageControlView; setOnItemClickListener then fills the scroll group with GridView pages of face
 * image ids from FaceUtil, 28 per page in 7 columns. Each page's adapter gets one map per face
 * under the key "face", bound to a single image view id. A scroll callback keeps
 * mCurrentPageNumber in step with the visible page. The listener is stored before any page is
 * built, because initFaceUI attaches mListener to each new grid.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.util.FaceUtil;
import com.gardevik.im.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomGridview extends LinearLayout{
	private Context mContext;
	private AdapterView.OnItemClickListener mListener;
	//控件当前显示页号
	private int mCurrentPageNumber;
	
	public int getCurrentPageNumber(){
		return mCurrentPageNumber;
	}

	public CustomGridview(Context context) {
		super(context);
		mContext=context;
		init(mContext);
	}

	public CustomGridview(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext=context;
		init(mContext);
	}

	/**初始化
	 * @param context
	 */
	private void init(Context context){
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(VERTICAL);//设置垂直布局
		//添加视图资源文件
		View customgridview = LayoutInflater.from(context).inflate(R.layout.customgridview,null,false);
		addView(customgridview);
	}
	
	/**
	 * Cuts the face id array into windows of 28: page 0 covers indices 0 to 27 and page 1 covers
	 * 28 to 55. The loop also stops at the array length, so a short last page gets fewer maps and
	 * a page past the end gets an empty list.
	 */
	private List<Map<String, Object>> getFaceData(int pageNumber)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int[] arr = FaceUtil.getFaceUtil().faceIds;
		int start = pageNumber*28;
		int length = arr.length;
		int end = 28+pageNumber*28;
		for(int i = start; i < length&&i<end; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("face", arr[i]);
			list.add(map);
		}
		
		return list;
	}
	/**
	 * The one image view id in each item layout, given to MainBaseAdapter alongside the
	 * single-entry face maps.
	 */
	private List<Integer> getFaceViewIds()
	{
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.talk_gridview_list_imageView);
		
		return ids;
	}
	
	private GridView initFaceUI(Context context,int pageNumber)
	{
		GridView mFaceGridView = new GridView(context);
		mFaceGridView.setAdapter(new MainBaseAdapter(context, R.layout.talk_list_gridview_item,getFaceViewIds() , getFaceData(pageNumber)));
		// Seven columns times four rows holds the 28 faces that getFaceData puts on each page.
		mFaceGridView.setNumColumns(7); // 设置每行列数
		mFaceGridView.setColumnWidth(80);
		mFaceGridView.setHorizontalSpacing(1);
		mFaceGridView.setVerticalSpacing(1);
		mFaceGridView.setGravity(Gravity.CENTER);
		mFaceGridView.setBackgroundColor(Color.parseColor("#f2f2f2"));
		// mListener is read here, so it must be assigned before this method runs;
		// setOnItemClickListener does that first.
		mFaceGridView.setOnItemClickListener(mListener);
				
		return mFaceGridView;
	}
	/**设置按键点击监听
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		mListener = listener;
		
		ScrollViewGroup svg = (ScrollViewGroup) findViewById(R.id.scrollViewGroup);
		// Two pages show face indices 0 to 55; entries in faceIds beyond index 55 are not placed
		// on any page.
		int pageCount = 2;
		for(int i = 0; i < pageCount; i++)
		{
			svg.addView(initFaceUI(mContext,i));
		}
		svg.setCurrentPageNumber(0);
		svg.setOnScrollListener(new ScrollViewGroup.OnScrollListener() {
			@Override
			public void onSroll(int currentPage) {
				// mCurrentPageNumber changes only through this callback, so it reads 0 until the
				// first scroll is reported.
				mCurrentPageNumber = currentPage;
			}
		});
		PageControlView pcv = (PageControlView) findViewById(R.id.pageControlView);
		pcv.bindScrollViewGroup(svg);
		
	}
}
