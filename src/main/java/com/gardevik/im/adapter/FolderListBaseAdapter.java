/*
 * Binds a list of maps to list rows, one map per row. A new row is inflated from the given layout,
 * and each child view listed in the id list is found once and stored in a SparseArray kept as the
 * row's tag, so recycled rows skip findViewById. Each row shows the map's "id", "name" and
 * "content" text and its "headimg" background, and always hides the download view. The adapter
 * keeps a reference to the caller's list rather than a copy.
 */
package com.gardevik.im.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.im.view.R;

/**
 * 本地文件列表适配器（folder_list_item行：图标、文件名、时间和大小，不显示下载按钮）
 */
public class FolderListBaseAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mLayoutId;
	/**
	 * Child ids are looked up once per inflated row; every id that getView reads, including
	 * downloadfile, must be in this list, or views.get returns null and the call on it throws.
	 */
	private List<Integer> mViewIds;
	private List<Map<String, Object>> mDataList;

	/**
	 * @param context 上下文
	 * @param layoutId 行布局
	 * @param viewIds 行内控件id
	 * @param dataList 数据：id(文件路径)、headimg、name、content
	 */
	public FolderListBaseAdapter(Context context, int layoutId, List<Integer> viewIds,
			List<Map<String, Object>> dataList) {
		mInflater = LayoutInflater.from(context);
		mLayoutId = layoutId;
		mViewIds = viewIds;
		mDataList = dataList;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SparseArray<View> views;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, null);
			views = new SparseArray<View>();
			for (Integer id : mViewIds) {
				views.put(id, convertView.findViewById(id));
			}
			// The tag carries the id-to-view cache, so the else branch can reuse it for a recycled
			// row.
			convertView.setTag(views);
		} else {
			views = (SparseArray<View>) convertView.getTag();
		}
		// Each map needs non-null "id", "name" and "content" values and an Integer "headimg"; a
		// missing key throws NullPointerException.
		Map<String, Object> map = mDataList.get(position);
		((TextView) views.get(R.id.drawer_list_id)).setText(map.get("id").toString());
		((ImageView) views.get(R.id.drawer_list_headimg)).setBackgroundResource((Integer) map.get("headimg"));
		((TextView) views.get(R.id.drawer_list_textView_name)).setText(map.get("name").toString());
		((TextView) views.get(R.id.drawer_list_textView_sign)).setText(map.get("content").toString());
		// Set on every call, because a recycled row keeps whatever visibility it had before.
		views.get(R.id.downloadfile).setVisibility(View.GONE);
		return convertView;
	}
}
