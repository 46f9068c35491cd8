/*
 * Loads a TalkActivity's conversation rows off the main thread, then on the main thread installs
 * them in the adapter and scrolls to the newest row. onPreExecute shows a wait dialog that
 * onPostExecute dismisses. If voice reminders are on and the last row is an unplayed voice
 * message, it either plays the local file through the activity's handler or starts DownloadService
 * to fetch it.
 */
package com.gardevik.im.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.gardevik.im.service.DownloadService;
import com.gardevik.im.util.ProgressUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

class TalkAsyncTask extends AsyncTask<String, Void, String> {

	/**
	 * Cleared at the end of onPostExecute so the finished task no longer holds the activity.
	 */
	private TalkActivity mTalkActivity;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so no locking
	 * is used.
	 */
	private List<Map<String, Object>> mDataList;

	public TalkAsyncTask(TalkActivity talkActivity) {
		mTalkActivity = talkActivity;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only loads the list. The adapter gets it and is notified on the main thread, in
		// onPostExecute.
		mDataList = mTalkActivity.getData(1016);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ProgressUtil.dismissProgressDialog();
		if (mTalkActivity != null && mTalkActivity.mBaseAdapter != null) {
			mTalkActivity.mBaseAdapter.mDataList = mDataList;
			mTalkActivity.mBaseAdapter.notifyDataSetChanged();
			mTalkActivity.mTalk_listView
					.setAdapter(mTalkActivity.mBaseAdapter);
			// Selecting the last index brings the newest message into view.
			mTalkActivity.mTalk_listView
					.setSelection(mTalkActivity.mBaseAdapter.mDataList.size() - 1);
			// The conditions short-circuit in order: a non-empty list before the last row is read,
			// and a non-null newvoice before parseInt. newvoice 0 with an [eksound] marker in
			// content marks an unplayed voice message.
			if (mTalkActivity.getState(mTalkActivity,
					"remind_voice")
					&& mTalkActivity.mBaseAdapter.mDataList.size() > 0
					&& mTalkActivity.mBaseAdapter.mDataList.get(
							mTalkActivity.mBaseAdapter.mDataList.size() - 1)
							.get("newvoice") != null
					&& Integer.parseInt(mTalkActivity.mBaseAdapter.mDataList.get(
							mTalkActivity.mBaseAdapter.mDataList.size() - 1)
							.get("newvoice").toString()) == 0
					&& mTalkActivity.mBaseAdapter.mDataList.get(
							mTalkActivity.mBaseAdapter.mDataList.size() - 1)
							.get("content").toString()
							.indexOf("[eksound]") != -1) {
				String filepath = mTalkActivity.mBaseAdapter.mDataList.get(
						mTalkActivity.mBaseAdapter.mDataList.size() - 1)
						.get("filepath").toString();
				File file = new File(filepath);
				// File.length() is 0 for a missing or empty file, so both cases go to the download
				// branch.
				if (file.length() > 0) {
					// newvoice becomes 8, the file state is stored as 1, and message 22 carries
					// the path, with temp holding the row index for the handler.
					mTalkActivity.mBaseAdapter.mDataList.get(
							mTalkActivity.mBaseAdapter.mDataList.size() - 1)
							.put("newvoice", 8);
					mTalkActivity.mTalkService
							.updataFileState(
									Integer.parseInt(mTalkActivity.mBaseAdapter.mDataList
											.get(mTalkActivity.mBaseAdapter.mDataList
													.size() - 1).get("fileid")
											.toString()), 1);
					Message message = new Message();
					message.what = 22;
					mTalkActivity.temp = mTalkActivity.mBaseAdapter.mDataList.size() - 1;
					message.obj = filepath;
					mTalkActivity.mHandler.sendMessage(message);
				} else {
					Intent intent = new Intent(mTalkActivity,
							DownloadService.class);
					intent.putExtra(
							"FileID",
							Integer.parseInt(mTalkActivity.mBaseAdapter.mDataList.get(
									mTalkActivity.mBaseAdapter.mDataList.size() - 1)
									.get("fileid").toString()));
					intent.putExtra(
							"ViewGuid",
							mTalkActivity.mBaseAdapter.mDataList.get(
									mTalkActivity.mBaseAdapter.mDataList.size() - 1)
									.get("viewguid").toString());
					intent.putExtra(
							"EditGuid",
							mTalkActivity.mBaseAdapter.mDataList.get(
									mTalkActivity.mBaseAdapter.mDataList.size() - 1)
									.get("editguid").toString());
					intent.putExtra("Del", 1);
					intent.putExtra(
							"filepath",
							mTalkActivity.mBaseAdapter.mDataList.get(
									mTalkActivity.mBaseAdapter.mDataList.size() - 1)
									.get("filepath").toString());
					// position is the last row's index in the adapter list, the same row every
					// check above used.
					intent.putExtra("position",
							mTalkActivity.mBaseAdapter.mDataList.size() - 1);
					intent.putExtra("type", "other");
					mTalkActivity.startService(intent);
				}
			}
			mTalkActivity = null;
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground, while mTalkActivity is still set.
		ProgressUtil.showProgressDialog(mTalkActivity,
				mTalkActivity.getString(R.string.group_dialog_wait));
		super.onPreExecute();
	}

}
