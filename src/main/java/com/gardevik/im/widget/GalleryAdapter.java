/*
 * Adapts a list of maps to item views. getView inflates the layout for each new row, stores the
 * ImageView and TextView objects found under the given ids in a ViewCache set as the view's tag,
 * and reuses that cache for recycled rows. setDataToView then walks each map's values. String
 * values go into the cached text views in turn, and Integer values become background resources of
 * the cached image views in turn. mDataList holds the very list passed to the constructor, and it
 * is public.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.im.bean.ViewCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter {
	public List<Map<String,Object>> mDataList = new ArrayList<Map<String,Object>>();
    private List<Integer> mViewIds = new ArrayList<Integer>();
    private LayoutInflater mLayoutInflater;
    private int mlayoutId;
    /**
     * 加载布局和数据
     * @param context:上下文对象
     * @param layoutId:布局id
     * @param viewIds:控件id
     * @param dataList:数据
     */
    public GalleryAdapter(Context context,int layoutId,List<Integer> viewIds,List<Map<String,Object>> dataList){
        mLayoutInflater = LayoutInflater.from(context);
        mlayoutId = layoutId;
        mViewIds = viewIds;
        mDataList = dataList;
    }
    /**
     * 获取列表长度
     */
    @Override
    public int getCount() {
        return mDataList.size();
    }// 此方法用于判断数据源中长度  
    /**
     * 获取列表某项
     */
    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }// 用于返回ArrayList<Map<String, Object>>中的某一个Map集合  
    /**
     * 获取列表某项Id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }// 此方法用于返回每个Map集合在ArrayList<Map<String, Object>>的位置  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView_v = convertView;//返回的View对象
        ViewCache cache;//缓存对象
        if (convertView == null) {
        	itemView_v = mLayoutInflater.inflate(mlayoutId, null);
        	cache = new ViewCache(itemView_v);
           
            // 保存所有ImageView, TextView对象
            for (Integer v : mViewIds) {
            	View tmpView = itemView_v.findViewById(v); 
            	// Matching on the simple class name caches only views whose class is exactly
            	// ImageView or TextView; a subclass such as Button has a different name and is not
            	// cached.
            	if(tmpView != null && "ImageView".equals(tmpView.getClass().getSimpleName())){
            		cache.addImageViews((ImageView)tmpView);
            	}else if(tmpView != null && "TextView".equals(tmpView.getClass().getSimpleName())){
            		cache.addTextViews((TextView)tmpView);
            	}  
            }
            itemView_v.setTag(cache);
        } else {
            // A recycled view must come from this adapter, so that its tag is a ViewCache.
            cache = (ViewCache) convertView.getTag();
        }
        setDataToView(cache, position);
        
        //设置布局
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Each call replaces the row's layout params with WRAP_CONTENT in both directions.
        itemView_v.setLayoutParams(layoutParams);	
        
        return itemView_v;
    }// 此方法用于显示的View
    
    private void setDataToView(ViewCache cache, int index){
    	// With an empty list there is nothing to bind, and get(index) would throw.
    	if(mDataList.size() > 0){
    		Map<String, Object> map = mDataList.get(index);
        	// Values are paired with views in the map's key iteration order. For a HashMap that
        	// order follows the key hashes, not insertion order, so with two String values the
        	// first text view gets whichever key comes out first.
        	Iterator<String> it = map.keySet().iterator();    
        	int i = 0, j = 0;
        	while (it.hasNext()) {    
            	String key = it.next();
            	if(map.get(key) != null && "String".equals(map.get(key).getClass().getSimpleName())){
            		// String values beyond the number of cached text views are skipped, though i
            		// still counts them.
            		if(i < (cache.getTextViews()).size()){        			
                    	TextView tv = cache.getTextViews().get(i);
                    	tv.setText(map.get(key).toString());
                	}
                	i++;
            	}else if(map.get(key) != null && "Integer".equals(map.get(key).getClass().getSimpleName())){
                	// Integer values have no such bound: the map must hold no more Integer values
                	// than there are cached image views, or get throws.
                	ImageView iv = cache.getImageViews().get(j);
                	iv.setBackgroundResource((Integer)map.get(key));
                	j++;
            	}	        	
            }
    	}
    }
}
