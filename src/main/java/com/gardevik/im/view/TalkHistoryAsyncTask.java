/*
 * Loads chat history off the main thread. onPreExecute shows a progress dialog and doInBackground
 * calls the activity's getData. onPostExecute then dismisses the dialog, installs the loaded list
 * in mBaseAdapter, reattaches the adapter to the list view and scrolls to the last row.
 */
package com.gardevik.im.view;

import android.os.AsyncTask;

import com.gardevik.im.util.ProgressUtil;

import java.util.List;
import java.util.Map;

/**
 * 后台加载聊天记录的当前页，完成后绑定列表并滚动到最后一条
 */
class TalkHistoryAsyncTask extends AsyncTask<String, Void, String> {

	private TalkHistoryActivity mTalkHistoryActivity;

	private List<Map<String, Object>> mLoadedData;

	public TalkHistoryAsyncTask(TalkHistoryActivity talkHistoryActivity) {
		mTalkHistoryActivity = talkHistoryActivity;
	}

	@Override
	protected void onPreExecute() {
		ProgressUtil.showProgressDialog(mTalkHistoryActivity,
				mTalkHistoryActivity.getString(R.string.group_dialog_wait));
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		// 只加载列表数据，在onPostExecute中替换并刷新
		mLoadedData = mTalkHistoryActivity.getData();
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ProgressUtil.dismissProgressDialog();
		if (mTalkHistoryActivity != null && mTalkHistoryActivity.mBaseAdapter != null
				&& mTalkHistoryActivity.mTalkhistory_listView != null) {
			// The list is only swapped and refreshed on the main thread, after the background step
			// has finished writing mLoadedData.
			mTalkHistoryActivity.mBaseAdapter.mDataList = mLoadedData;
			mTalkHistoryActivity.mBaseAdapter.notifyDataSetChanged();
			mTalkHistoryActivity.mTalkhistory_listView.setAdapter(mTalkHistoryActivity.mBaseAdapter);
			mTalkHistoryActivity.mTalkhistory_listView
					.setSelection(mTalkHistoryActivity.mBaseAdapter.mDataList.size() - 1);
		}
		// 释放对界面的引用
		mTalkHistoryActivity = null;
		super.onPostExecute(result);
	}
}
