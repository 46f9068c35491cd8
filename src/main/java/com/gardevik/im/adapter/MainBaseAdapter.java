/*
 * Binds rows of map data to inflated list item views for many screens (chat and chat history,
 * conversations, staff, groups, departments, contacts, office and settings lists), picking
 * behavior from the layout id and from which view ids each row contains. getView inflates or
 * reuses a row and caches its child views in a ViewCache, in the order of the given view ids. It
 * then wires click handlers that read and write the same shared row maps, and calls setDataToView
 * to fill texts, images and message bubbles. Chat rows also reach TalkActivity,
 * TalkHistoryActivity and the services stored in ActivityManagerUtil to start or cancel transfers.
 * recycleList and onDestroy release row bitmaps, and onDestroy must be the last call.
 */
package com.gardevik.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.ViewCache;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.DownloadService;
import com.gardevik.im.service.ImageLoaderCallback;
import com.gardevik.im.service.OnClickListeners;
import com.gardevik.im.service.OnLongClickListeners;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.UploadService;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.FaceUtil;
import com.gardevik.im.util.RecorderUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;
import com.gardevik.im.util.XmlUtil;
import com.gardevik.im.view.ContactsChooseActivity;
import com.gardevik.im.view.ContactsSettingActivity;
import com.gardevik.im.view.ConversationActivity;
import com.gardevik.im.view.MainTabActivity;
import com.gardevik.im.view.R;
import com.gardevik.im.view.TalkActivity;
import com.gardevik.im.view.TalkHistoryActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One adapter class serves every list layout. Each block in getView runs only when its layout id
 * matches or its view ids are found in the row, so supporting another layout means adding another
 * guarded block here.
 */
public class MainBaseAdapter extends BaseAdapter {

	FrameLayout layout;
	private LayoutInflater mLayoutInflater;
	/**
	 * Row data, one map per row. The constructor replaces this with the caller's list without
	 * copying it. Rows added, removed or cleared here (addList, the conversation delete button,
	 * recycleList, onDestroy) therefore change the caller's list too, and the caller's own changes
	 * appear after notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	/**
	 * Layout resource inflated for every row. Most blocks in getView compare it against a layout
	 * id to decide which kind of row they are binding.
	 */
	private int mlayoutId;
	private ImageView mDeleteimg;
	private Button mDeleteButton;
	private ImageView mShortcut_list_imageView;
	private ImageView shortcut_list_imageView_del;
	
	/**
	 * Ids looked up once in each newly inflated row. Their order fixes the index each ImageView,
	 * TextView or Button gets in the ViewCache lists. setDataToView reads chat rows by fixed index
	 * (text views 0 to 4, image views 0 to 2, button 0), so chat layouts need these ids listed in
	 * that order and all present.
	 */
	private List<Integer> mViewIds = new ArrayList<Integer>();
	private Context mContext;
	/**
	 * mListener receives head image, group, search and member clicks. mDownloadListener receives
	 * chat content clicks, either as position, progress bar, image and animation, or as a single
	 * command string. Handlers call both directly, so both must be set before the user can tap a
	 * row that uses them.
	 */
	private OnClickListeners mListener,mDownloadListener;
	/**
	 * Used only by office rows, to load the picture at img_url into the row's ImageView. It must
	 * be set before such rows are bound.
	 */
	private ImageLoaderCallback mImageLoaderCallback;
	private OnLongClickListeners mOnLongClickListeners;
	
	/**
	 * Stores the inflater, the layout id, the view id list and the row list as given. Nothing is
	 * copied, and no view is created until getView runs.
	 */
	public MainBaseAdapter(Context context,int layoutId,List<Integer> viewIds,List<Map<String,Object>> dataList){
		mContext = context;
		//获取LayoutInflater实例
		mLayoutInflater=LayoutInflater.from(context);
		//加载布局
		mlayoutId=layoutId;
		//添加图片获取控件
		mViewIds=viewIds;
		//添加数据
		mDataList=dataList;
	}
	
	/**
	 * Set this before binding rows whose head image, group, add or member delete controls can be
	 * tapped.
	 */
	public void setImageViewListener(OnClickListeners listener){
		mListener = listener;
	}
	
	/**
	 * Set this before binding chat or history rows, whose image, text, receive and bubble taps all
	 * forward to it.
	 */
	public void setDownloadListener(OnClickListeners downloadListener){
		mDownloadListener = downloadListener;
	}
	
	public void setImageLoadedListener(ImageLoaderCallback imageLoaderCallback){
		mImageLoaderCallback = imageLoaderCallback;
	}
	
	public void setOnLongClickListeners(OnLongClickListeners onLongClickListeners){
		mOnLongClickListeners = onLongClickListeners;
	}
	
	/**
	 * Appends without calling notifyDataSetChanged, so the list view does not show the new row
	 * until the caller refreshes the adapter.
	 */
	public void addList(Map<String, Object> map){
		mDataList.add(map);
	}
	
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the row map. Code that needs the
		// row data reads mDataList directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Click handlers capture the position they were bound with, but the row can be removed (the
	 * conversation delete button) or the list cleared before the click arrives. This check turns
	 * such stale clicks into no-ops. A null list, as left by onDestroy, also counts as out of
	 * bounds.
	 */
	private boolean isIndexOutOfBounds(int position) {
		return mDataList == null || mDataList.size() <= position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		mDeleteimg=null;mDeleteButton=null;
		ViewCache viewCache = null;
		// A new row is inflated once and its children are sorted into the ViewCache, which is kept
		// in the view's tag. Reused rows take the cache back from the tag, so mViewIds is
		// consulted only on inflation.
		if(convertView==null){
			//加载布局
			convertView=mLayoutInflater.inflate(mlayoutId, null);
			viewCache = new ViewCache(convertView);
			//添加图片获取控件
			for (Integer i : mViewIds) {
				View view=convertView.findViewById(i);
				// Sorting compares the exact runtime class name. A subclass of ImageView, TextView
				// or Button, or any other widget, is not cached, and a Button is not filed as a
				// TextView even though it extends it. Ids that the layout lacks return null and
				// are skipped.
				if(view!=null&&"ImageView".equals(view.getClass().getSimpleName())){
					viewCache.addImageViews((ImageView)view);
				}else if(view!=null&&"TextView".equals(view.getClass().getSimpleName())){
					viewCache.addTextViews((TextView)view);
				}else if(view!=null&&"Button".equals(view.getClass().getSimpleName())){
					viewCache.addButtons((Button)view);
				}
			}
			convertView.setTag(viewCache);
		}else{
			viewCache = (ViewCache) convertView.getTag();
		}
		
		// Rows whose first cached text view is the more-list title are styled by their title. This
		// needs at least two cached image views, the head image and the arrow, and the title's
		// parent must be a LinearLayout.
		if(viewCache.getTextViews().size()>0&&((TextView) viewCache.getTextViews().get(0)).getId()==R.id.more_list_textView_title){
			TextView textView=(TextView) viewCache.getTextViews().get(0);
			View more_list_line = convertView.findViewById(R.id.more_list_line);
			setTextSizeAndBackground(more_list_line,position,textView, ((ImageView) viewCache.getImageViews().get(0)),((ImageView) viewCache.getImageViews().get(1)),(LinearLayout)(textView).getParent());
		}
		
		// Base-data rows take their divider and background from the row's key (see setListItemBg).
		if(mlayoutId==R.layout.basedata_list_item&&convertView!=null){
			View basedata_list_line = convertView.findViewById(R.id.basedata_list_line);
			LinearLayout basedata_list_layout1 = (LinearLayout) convertView.findViewById(R.id.basedata_list_layout1);
			setListItemBg(basedata_list_line,basedata_list_layout1, position);
		}		
		final Button receButton = (Button) convertView.findViewById(R.id.talk_list_newfile);
		final Button talk_list_cancelsend = (Button) convertView.findViewById(R.id.talk_list_cancelsend);
		final ImageView talk_list_imageview = (ImageView) convertView.findViewById(R.id.talk_list_imageview);
		final ImageView talk_list_voiceanim = (ImageView) convertView.findViewById(R.id.talk_list_voiceanim);
		final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.talk_list_progressbar);
		// The chat progress bar is 10 px tall and fills the width. File messages (content
		// containing [ekfile]) get fixed margins of 68 left, 10 right and 3 top. Image messages
		// ([/ekimg]) get margins from UpdateUI.px2dip that depend on the sender. Everything else
		// gets none. New LayoutParams are built on each bind, so a recycled row does not keep the
		// previous row's margins.
		if(progressBar!=null){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 10);
			if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekfile]")){
				lp.leftMargin = 68;
				lp.rightMargin = 10;
				lp.topMargin = 3;
				progressBar.setLayoutParams(lp);
			}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekimg]")!=-1){
				if(mDataList.get(position).get("isoneself")!=null&&Boolean.parseBoolean(mDataList.get(position).get("isoneself").toString())){
					lp.leftMargin = UpdateUI.px2dip(mContext, 60) / 2 - UpdateUI.px2dip(mContext, 8);
					lp.rightMargin = UpdateUI.px2dip(mContext, 60) / 2;
				}else{
					lp.leftMargin = UpdateUI.px2dip(mContext, 60) / 2 + UpdateUI.px2dip(mContext, 3);
					lp.rightMargin = UpdateUI.px2dip(mContext, 60) / 2;
				}
				lp.topMargin = 0;
				progressBar.setLayoutParams(lp);
			}else{
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				lp.topMargin = 0;
				progressBar.setLayoutParams(lp);
			}
		}
		final ProgressBar voice_progressBar = (ProgressBar) convertView.findViewById(R.id.talk_progressBar);
		final TextView talk_list_textView_content = (TextView) convertView.findViewById(R.id.talk_list_textView_content);
		// The voice animation shows only while the row's isplay flag parses as true; a missing
		// flag hides it.
		if(talk_list_voiceanim!=null){
			if(mDataList.get(position).get("isplay")!=null&&Boolean.parseBoolean(mDataList.get(position).get("isplay").toString())){
				talk_list_voiceanim.setVisibility(View.VISIBLE);
			}else{
				talk_list_voiceanim.setVisibility(View.GONE);
			}
		}
		// This block applies only to chat rows that have both the content image and the progress
		// bar. It also needs the voice progress bar, the receive button and the cancel-send button
		// to exist, and mContext to be an Activity.
		if(talk_list_imageview!=null&&progressBar!=null){
			LinearLayout voiceLayout = (LinearLayout)(voice_progressBar).getParent();
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Own voice messages are aligned right with right padding, others aligned left with
			// left padding. Screens taller than 1000 px get the larger value (240 or 310), smaller
			// screens get 125 or 190, in whatever unit RecorderUtil.setPadding applies.
			if(mDataList.get(position).get("isoneself")!=null&&Boolean.parseBoolean(mDataList.get(position).get("isoneself").toString())){
				voiceLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);	
				if(dm.heightPixels > 1000){
					RecorderUtil.setPadding((Activity)mContext, voiceLayout, 0, 0, 240);
				}else{
					RecorderUtil.setPadding((Activity)mContext, voiceLayout, 0, 0, 125);
				}
			}else{
				voiceLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				RecorderUtil.setPadding((Activity)mContext, voiceLayout, 190, 0, 0);
				if(dm.heightPixels > 1000){
					RecorderUtil.setPadding((Activity)mContext, voiceLayout, 310, 0, 0);
				}else{
					RecorderUtil.setPadding((Activity)mContext, voiceLayout, 190, 0, 0);
				}
			}
			// A bar value of 0 marks an active transfer. Sound messages then show the small voice
			// spinner; other messages show the horizontal bar, with progress taken from bar_size,
			// which must then parse as an int. Any other value, or none, resets progress to 0 and
			// hides both bars.
			if(mDataList.get(position).get("bar")!=null&&Integer.parseInt(mDataList.get(position).get("bar").toString())==0){
				if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
					voice_progressBar.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}else{
					voice_progressBar.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					// The bar's maximum comes from TalkActivity.mProgressBarMaxs at this position.
					// If TalkActivity is not registered, the bar keeps its old maximum and
					// setProgress still runs.
					TalkActivity talkActivity = (TalkActivity) ActivityManagerUtil.getObject("TalkActivity");
					if(talkActivity!=null){
						progressBar.setMax(talkActivity.mProgressBarMaxs[position]);
					}	
					progressBar.setProgress(Integer.parseInt(mDataList.get(position).get("bar_size").toString()));
				}
			}else{
				progressBar.setProgress(0);
				voice_progressBar.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			// Tapping the content image, or the layout around it, hands the message to
			// mDownloadListener. Sound messages pass the voice spinner and others the horizontal
			// bar, so the listener drives whichever bar that message type shows.
			talk_list_imageview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						mDownloadListener.OnClick(position,voice_progressBar,talk_list_imageview,talk_list_voiceanim);
					}else{
						mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
					}
				}
			});
			((LinearLayout)(talk_list_imageview).getParent()).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						mDownloadListener.OnClick(position,voice_progressBar,talk_list_imageview,talk_list_voiceanim);
					}else{
						mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
					}
				}
			});
			// The receive button's action depends on its current text, which setDataToView sets
			// from the bar flag. For files it toggles between starting and cancelling a download.
			// For folder messages it sends a command string. For anything else it forwards to the
			// download listener.
			receButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekfile]")){
						// Files must be under 10 MiB, that is 1024*1024*10 = 10485760 bytes, and
						// fileSize must parse as an int. A fileSize of 10485760 is refused with
						// the size-limit dialog, while 10485759 goes ahead.
						if(Integer.parseInt(mDataList.get(position).get("fileSize").toString())<1024*1024*10){
							progressBar.setProgress(0);
							progressBar.setVisibility(View.GONE);
							String content = receButton.getText().toString();
							// Starting a download writes bar 0 and bar_size 0 into the row before
							// calling the listener. A rebind during the download therefore shows
							// the progress bar and the cancel text.
							if(content.equals(mContext.getString(R.string.receivefile))){
								mDataList.get(position).put("bar", 0);
								mDataList.get(position).put("bar_size", 0);
								receButton.setText(mContext.getString(R.string.updateCancel));
								mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
							}else if(content.equals(mContext.getString(R.string.updateCancel))){
								// Cancelling writes bar 8, so the next bind hides the bar and
								// restores the receive text. DownloadService is asked to cancel
								// only when TalkActivity holds a progress bar at this position,
								// and this path expects TalkActivity to be registered.
								mDataList.get(position).put("bar", 8);
								mDataList.get(position).put("bar_size", 0);
								if(((TalkActivity)ActivityManagerUtil.getObject("TalkActivity"))
										.mProgressBars[position]!=null){
									receButton.setText(mContext.getString(R.string.receivefile));
									DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
									if(downloadService!=null){
										downloadService.cancelItemDownload(position);
									}
								}
							}
						}else{
							DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.maxDownloadFileSize));
						}
					}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekmdir]")){
						// Folder messages send one string: the [ekmdir] marker, the row's packid,
						// a colon, then the whole content. For packid 42 and content C the
						// listener gets "[ekmdir]42:C". packid must be present.
						String packid = mDataList.get(position).get("packid").toString();
						mDownloadListener.OnClick("[ekmdir]" + packid + ":" + mDataList.get(position).get("content").toString());
					}else{
						mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
					}
				}
			});
			// The cancel-send button shows only while cancelsend parses to 0.
			if(mDataList.get(position).get("cancelsend")!=null&&Integer.parseInt(mDataList.get(position).get("cancelsend").toString())==0){
				talk_list_cancelsend.setVisibility(View.VISIBLE);
			}else{
				talk_list_cancelsend.setVisibility(View.GONE);
			}
			// Cancelling a file send first writes bar 8, bar_size 0 and cancelsend 8 into the row,
			// so a later rebind keeps these controls hidden. It then hides them at once and asks
			// UploadService, if registered, and TalkActivity to cancel the upload at this
			// position. Non-file rows ignore the tap.
			talk_list_cancelsend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekfile]")){
						mDataList.get(position).put("bar", 8);
						mDataList.get(position).put("bar_size", 0);
						mDataList.get(position).put("cancelsend", 8);
						progressBar.setProgress(0);
						progressBar.setVisibility(View.GONE);
						talk_list_cancelsend.setVisibility(View.GONE);
						TalkActivity talkActivity = (TalkActivity) ActivityManagerUtil.getObject("TalkActivity");
						if(talkActivity!=null&&talkActivity.mProgressBars[position]!=null){
							UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
							if(uploadService!=null){
								uploadService.cancelItemUpload(position);
							}
							talkActivity.cancelItemUpload(position);
						}
					}
				}
			});
			// Only the last row publishes its views into TalkActivity's arrays, at its own index.
			// Sound messages store the voice spinner, image view and animation; other messages
			// store just the horizontal bar. These arrays must be at least as long as the list,
			// and earlier rows are not written here.
			if(position==mDataList.size()-1&&(TalkActivity) ActivityManagerUtil.getObject("TalkActivity")!=null){
				if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
					((TalkActivity) ActivityManagerUtil.getObject("TalkActivity")).mProgressBars[position] = voice_progressBar;
					((TalkActivity) ActivityManagerUtil.getObject("TalkActivity")).mTalk_list_imageviews[position] = talk_list_imageview;
					((TalkActivity) ActivityManagerUtil.getObject("TalkActivity")).mTalk_list_voiceanims[position] = talk_list_voiceanim;
				}else{
					((TalkActivity) ActivityManagerUtil.getObject("TalkActivity")).mProgressBars[position] = progressBar;
				}
			}
		}
		if(talk_list_textView_content!=null){
			// Long-pressing plain text hands the content string to the download listener. Content
			// with any of the [ekimg], [eksound], [ekfile] or [ekmdir] markers is ignored.
			// Returning true consumes the long press, so no click follows it.
			talk_list_textView_content.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(isIndexOutOfBounds(position)) return true;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[ekimg]")==-1
							&&mDataList.get(position).get("content").toString().indexOf("[eksound]")==-1
							&&mDataList.get(position).get("content").toString().indexOf("[ekfile]")==-1
							&&mDataList.get(position).get("content").toString().indexOf("[ekmdir]")==-1){
						mDownloadListener.OnClick(mDataList.get(position).get("content").toString());
					}
					return true;
				}
			});
			// Content taps are wired only when the row also has the chat progress bar.
			if(talk_list_textView_content!=null&&progressBar!=null){
				talk_list_textView_content.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						if(isIndexOutOfBounds(position)) return;	
						// The text view and its parent layout dispatch taps the same way. Sound
						// messages go to the listener with the voice spinner, and image messages
						// ([/ekimg]) with the horizontal bar. File messages ([/ekfile]) run the
						// file flow below. Other content does nothing.
						if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
							mDownloadListener.OnClick(position,voice_progressBar,talk_list_imageview,talk_list_voiceanim);
						}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekfile]")!=-1){
							// The same 10 MiB limit as the receive button applies; larger files
							// show the size-limit dialog.
							if(Integer.parseInt(mDataList.get(position).get("fileSize").toString())<1024*1024*10){
								// A file counts as deleted when its local path is missing and
								// fileid is missing or 0. Rows reaching this point must carry
								// filepath.
								if(!(new File(mDataList.get(position).get("filepath").toString()).exists())&&(mDataList.get(position).get("fileid")==null||Integer.parseInt(mDataList.get(position).get("fileid").toString())==0)){
									DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.theFileDeleted));
								}else{
									// A file that still exists locally or has a server fileid
									// first has its cancel-send control cleared. If fileid is
									// missing or 0 and fileState is 0, any upload still running at
									// this position is cancelled before the download logic below.
									mDataList.get(position).put("cancelsend", 8);
									progressBar.setProgress(0);
									progressBar.setVisibility(View.GONE);
									talk_list_cancelsend.setVisibility(View.GONE);
									if(((mDataList.get(position).get("fileid")!=null&&
											Integer.parseInt(mDataList.get(position).get("fileid").toString()) == 0)||mDataList.get(position).get("fileid")==null)&&
											(mDataList.get(position).get("fileState")!=null&&Integer.parseInt(mDataList.get(position).get("fileState").toString()) == 0)){
										TalkActivity talkActivity = (TalkActivity) ActivityManagerUtil.getObject("TalkActivity");
										if(talkActivity!=null&&talkActivity.mProgressBars[position]!=null){
											UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
											if(uploadService!=null){
												uploadService.cancelItemUpload(position);
											}
											talkActivity.cancelItemUpload(position);
										}
									}
									// The button text again picks start or cancel. On start, bar
									// and bar_size are reset only for a nonzero fileid with
									// fileState 0, and fileState must then be present. The
									// listener is called in either case, so a file without a
									// fileid still reaches it.
									String content = receButton.getText().toString();
									if(content.equals(mContext.getString(R.string.receivefile))){
										if(mDataList.get(position).get("fileid")!=null&&Integer.parseInt(mDataList.get(position).get("fileid").toString())!=0&&Integer.parseInt(mDataList.get(position).get("fileState").toString())==0){
											mDataList.get(position).put("bar", 0);
											mDataList.get(position).put("bar_size", 0);
											receButton.setText(mContext.getString(R.string.updateCancel));
										}
										mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
									}else if(content.equals(mContext.getString(R.string.updateCancel))){
										// The cancel path matches the receive button's, including
										// the check for TalkActivity's stored bar at this
										// position.
										mDataList.get(position).put("bar", 8);
										mDataList.get(position).put("bar_size", 0);
										if(((TalkActivity)ActivityManagerUtil.getObject("TalkActivity"))
												.mProgressBars[position]!=null){
											receButton.setText(mContext.getString(R.string.receivefile));
											DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
											if(downloadService!=null){
												downloadService.cancelItemDownload(position);
											}
										}
									}
								}
							}else{
								DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.maxDownloadFileSize));
							}
						}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekimg]")!=-1){
							mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
						}
					}
				});
				((LinearLayout)(talk_list_textView_content).getParent()).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isIndexOutOfBounds(position)) return;	
						if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
							mDownloadListener.OnClick(position,voice_progressBar,talk_list_imageview,talk_list_voiceanim);
						}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekfile]")!=-1){
							if(Integer.parseInt(mDataList.get(position).get("fileSize").toString())<1024*1024*10){
								if(!(new File(mDataList.get(position).get("filepath").toString()).exists())&&(mDataList.get(position).get("fileid")==null||Integer.parseInt(mDataList.get(position).get("fileid").toString())==0)){
									DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.theFileDeleted));
								}else{
									mDataList.get(position).put("cancelsend", 8);
									progressBar.setProgress(0);
									progressBar.setVisibility(View.GONE);
									talk_list_cancelsend.setVisibility(View.GONE);
									if(((mDataList.get(position).get("fileid")!=null&&
											Integer.parseInt(mDataList.get(position).get("fileid").toString()) == 0)||mDataList.get(position).get("fileid")==null)&&
											(mDataList.get(position).get("fileState")!=null&&Integer.parseInt(mDataList.get(position).get("fileState").toString()) == 0)){
										TalkActivity talkActivity = (TalkActivity) ActivityManagerUtil.getObject("TalkActivity");
										if(talkActivity!=null&&talkActivity.mProgressBars[position]!=null){
											UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
											if(uploadService!=null){
												uploadService.cancelItemUpload(position);
											}
											talkActivity.cancelItemUpload(position);
										}
									}
									String content = receButton.getText().toString();
									if(content.equals(mContext.getString(R.string.receivefile))){
										if(mDataList.get(position).get("fileid")!=null&&Integer.parseInt(mDataList.get(position).get("fileid").toString())!=0&&Integer.parseInt(mDataList.get(position).get("fileState").toString())==0){
											mDataList.get(position).put("bar", 0);
											mDataList.get(position).put("bar_size", 0);
											receButton.setText(mContext.getString(R.string.updateCancel));
										}
										mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
									}else if(content.equals(mContext.getString(R.string.updateCancel))){
										mDataList.get(position).put("bar", 8);
										mDataList.get(position).put("bar_size", 0);
										if(((TalkActivity)ActivityManagerUtil.getObject("TalkActivity"))
												.mProgressBars[position]!=null){
											receButton.setText(mContext.getString(R.string.receivefile));
											DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
											if(downloadService!=null){
												downloadService.cancelItemDownload(position);
											}
										}
									}
								}
							}else{
								DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.maxDownloadFileSize));
							}
						}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekimg]")!=-1){
							mDownloadListener.OnClick(position,progressBar,talk_list_imageview,talk_list_voiceanim);
						}
					}
				});
				// The last row publishes its bar into TalkActivity again, this time without the
				// image view and animation arrays.
				if(position==mDataList.size()-1&&(TalkActivity) ActivityManagerUtil.getObject("TalkActivity")!=null){
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						((TalkActivity) ActivityManagerUtil.getObject("TalkActivity")).mProgressBars[position] = voice_progressBar;
					}else{
						((TalkActivity) ActivityManagerUtil.getObject("TalkActivity")).mProgressBars[position] = progressBar;
					}
				}
			}
		}
		// The history row repeats the chat row logic with its own view ids, and with
		// TalkHistoryActivity in place of TalkActivity.
		final Button receTalkhistoryButton = (Button) convertView.findViewById(R.id.talkhistory_list_newfile);
		final ImageView talkhistory_list_imageview = (ImageView) convertView.findViewById(R.id.talkhistory_list_imageview);
		final ImageView talkhistory_list_voiceanim = (ImageView) convertView.findViewById(R.id.talkhistory_list_voiceanim);
		final ProgressBar talkhistory_list_progressbar = (ProgressBar) convertView.findViewById(R.id.talkhistory_list_progressbar);
		// Margins follow the chat progress bar's rules: 68/10/3 px for files, px2dip-based values
		// for images, zero otherwise.
		if(talkhistory_list_progressbar!=null){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 10);
			if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekfile]")){
				lp.leftMargin = 68;
				lp.rightMargin = 10;
				lp.topMargin = 3;
				talkhistory_list_progressbar.setLayoutParams(lp);
			}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekimg]")!=-1){
				if(mDataList.get(position).get("isoneself")!=null&&Boolean.parseBoolean(mDataList.get(position).get("isoneself").toString())){
					lp.leftMargin = UpdateUI.px2dip(mContext, 60) / 2 - UpdateUI.px2dip(mContext, 8);
					lp.rightMargin = UpdateUI.px2dip(mContext, 60) / 2;
				}else{
					lp.leftMargin = UpdateUI.px2dip(mContext, 60) / 2 + UpdateUI.px2dip(mContext, 3);
					lp.rightMargin = UpdateUI.px2dip(mContext, 60) / 2;
				}
				lp.topMargin = 0;
				talkhistory_list_progressbar.setLayoutParams(lp);
			}else{
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				lp.topMargin = 0;
				talkhistory_list_progressbar.setLayoutParams(lp);
			}
		}
		final ProgressBar talkhistory_progressBar = (ProgressBar) convertView.findViewById(R.id.talkhistory_progressBar);
		final Button talkhistory_list_cancelsend = (Button) convertView.findViewById(R.id.talkhistory_list_cancelsend);
		if(talkhistory_list_voiceanim!=null){
			if(mDataList.get(position).get("isplay")!=null&&Boolean.parseBoolean(mDataList.get(position).get("isplay").toString())){
				talkhistory_list_voiceanim.setVisibility(View.VISIBLE);
			}else{
				talkhistory_list_voiceanim.setVisibility(View.GONE);
			}
		}
		if(talkhistory_list_imageview!=null&&talkhistory_list_progressbar!=null){
			// The maximum is read from TalkHistoryActivity at this position with no registration
			// check. A history row with bar 0 and non-sound content therefore requires
			// TalkHistoryActivity to be registered and bar_size to parse as an int.
			if(mDataList.get(position).get("bar")!=null&&Integer.parseInt(mDataList.get(position).get("bar").toString())==0){
				if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
					talkhistory_progressBar.setVisibility(View.VISIBLE);
					talkhistory_list_progressbar.setVisibility(View.GONE);
				}else{
					talkhistory_progressBar.setVisibility(View.GONE);
					talkhistory_list_progressbar.setVisibility(View.VISIBLE);
					talkhistory_list_progressbar.setMax(((TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity"))
							.mProgressBarMaxs[position]);	
					talkhistory_list_progressbar.setProgress(Integer.parseInt(mDataList.get(position).get("bar_size").toString()));
				}
			}else{
				talkhistory_list_progressbar.setProgress(0);
				talkhistory_progressBar.setVisibility(View.GONE);
				talkhistory_list_progressbar.setVisibility(View.GONE);
			}
			// Image taps dispatch as in chat rows: the voice spinner for sound, the horizontal bar
			// otherwise.
			talkhistory_list_imageview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						mDownloadListener.OnClick(position,talkhistory_progressBar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}else{
						mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}	
				}
			});
			((LinearLayout)(talkhistory_list_imageview).getParent()).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						mDownloadListener.OnClick(position,talkhistory_progressBar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}else{
						mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}
				}
			});
			// Behaves like the chat receive button: the 10 MiB limit and start/cancel toggle for
			// files, the packid command string for folders, the listener for anything else.
			// Cancelling checks TalkHistoryActivity's stored bars.
			receTalkhistoryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekfile]")){
						if(Integer.parseInt(mDataList.get(position).get("fileSize").toString())<1024*1024*10){
							talkhistory_list_progressbar.setProgress(0);
							talkhistory_list_progressbar.setVisibility(View.GONE);
							String content = receTalkhistoryButton.getText().toString();
							if(content.equals(mContext.getString(R.string.receivefile))){
								mDataList.get(position).put("bar", 0);
								mDataList.get(position).put("bar_size", 0);
								receTalkhistoryButton.setText(mContext.getString(R.string.updateCancel));
								mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
							}else if(content.equals(mContext.getString(R.string.updateCancel))){
								mDataList.get(position).put("bar", 8);
								mDataList.get(position).put("bar_size", 0);
								if(((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity"))
										.mProgressBars[position]!=null){
									receTalkhistoryButton.setText(mContext.getString(R.string.receivefile));
									DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
									if(downloadService!=null){
										downloadService.cancelItemDownload(position);
									}
								}
							}
						}else{
							DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.maxDownloadFileSize));
						}
					}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekmdir]")){
						String packid = mDataList.get(position).get("packid").toString();
						mDownloadListener.OnClick("[ekmdir]" + packid + ":" + mDataList.get(position).get("content").toString());
					}else{
						mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}
				}
			});
			// Cancel-send visibility and its handler mirror the chat row, cancelling through
			// UploadService and TalkHistoryActivity.
			if(mDataList.get(position).get("cancelsend")!=null&&Integer.parseInt(mDataList.get(position).get("cancelsend").toString())==0){
				talkhistory_list_cancelsend.setVisibility(View.VISIBLE);
			}else{
				talkhistory_list_cancelsend.setVisibility(View.GONE);
			}
			talkhistory_list_cancelsend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().contains("[ekfile]")){
						mDataList.get(position).put("bar", 8);
						mDataList.get(position).put("bar_size", 0);
						mDataList.get(position).put("cancelsend", 8);
						talkhistory_list_progressbar.setProgress(0);
						talkhistory_list_progressbar.setVisibility(View.GONE);
						talkhistory_list_cancelsend.setVisibility(View.GONE);
						TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity");
						if(talkHistoryActivity!=null&&talkHistoryActivity.mProgressBars[position]!=null){
							UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
							if(uploadService!=null){
								uploadService.cancelItemUpload(position);
							}
							talkHistoryActivity.cancelItemUpload(position);
						}
					}
				}
			});
			// As in chat rows, only the last history row stores its views in TalkHistoryActivity's
			// arrays at its own index.
			if(position==mDataList.size()-1&&(TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity")!=null){
				if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
					((TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity")).mProgressBars[position] = talkhistory_progressBar;
					((TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity")).mTalk_list_imageviews[position] = talkhistory_list_imageview;
					((TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity")).mTalk_list_voiceanims[position] = talkhistory_list_voiceanim;
				}else{
					((TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity")).mProgressBars[position] = talkhistory_list_progressbar;
				}
			}
		}
		final TextView talkhistory_list_textView_content = (TextView) convertView.findViewById(R.id.talkhistory_list_textView_content);
		// History content handlers are wired only when the history progress bar exists. The long
		// press here skips only [ekimg] and [eksound] content, so file and folder messages also
		// pass their content string to the listener.
		if(talkhistory_list_textView_content!=null&&talkhistory_list_progressbar!=null){
			talkhistory_list_textView_content.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[ekimg]")==-1
							&&mDataList.get(position).get("content").toString().indexOf("[eksound]")==-1){
						mDownloadListener.OnClick(mDataList.get(position).get("content").toString());
					}
					return true;
				}	
			});
			// Content taps reuse the chat row's file flow against the history views and
			// TalkHistoryActivity.
			talkhistory_list_textView_content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						mDownloadListener.OnClick(position,talkhistory_progressBar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekfile]")!=-1){
						if(Integer.parseInt(mDataList.get(position).get("fileSize").toString())<1024*1024*10){
							if(!(new File(mDataList.get(position).get("filepath").toString()).exists())&&(mDataList.get(position).get("fileid")==null||Integer.parseInt(mDataList.get(position).get("fileid").toString())==0)){
								DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.theFileDeleted));
							}else{
								mDataList.get(position).put("cancelsend", 8);
								talkhistory_list_progressbar.setProgress(0);
								talkhistory_list_progressbar.setVisibility(View.GONE);
								talkhistory_list_cancelsend.setVisibility(View.GONE);
								if(((mDataList.get(position).get("fileid")!=null&&
										Integer.parseInt(mDataList.get(position).get("fileid").toString()) == 0)||mDataList.get(position).get("fileid")==null)&&
										(mDataList.get(position).get("fileState")!=null&&Integer.parseInt(mDataList.get(position).get("fileState").toString()) == 0)){
									TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity");
									if(talkHistoryActivity!=null&&talkHistoryActivity.mProgressBars[position]!=null){
										UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
										if(uploadService!=null){
											uploadService.cancelItemUpload(position);
										}
										talkHistoryActivity.cancelItemUpload(position);
									}
								}
								String content = receTalkhistoryButton.getText().toString();
								if(content.equals(mContext.getString(R.string.receivefile))){
									if(mDataList.get(position).get("fileid")!=null&&Integer.parseInt(mDataList.get(position).get("fileid").toString())!=0&&Integer.parseInt(mDataList.get(position).get("fileState").toString())==0){
										mDataList.get(position).put("bar", 0);
										mDataList.get(position).put("bar_size", 0);
										receTalkhistoryButton.setText(mContext.getString(R.string.updateCancel));
									}
									mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
								}else if(content.equals(mContext.getString(R.string.updateCancel))){
									mDataList.get(position).put("bar", 8);
									mDataList.get(position).put("bar_size", 0);
									if(((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity"))
											.mProgressBars[position]!=null){
										receTalkhistoryButton.setText(mContext.getString(R.string.receivefile));
										DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
										if(downloadService!=null){
											downloadService.cancelItemDownload(position);
										}
									}
								}
							}
						}else{
							DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.maxDownloadFileSize));
						}
					}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekimg]")!=-1){
						mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}
				}
			});
			((LinearLayout)(talkhistory_list_textView_content).getParent()).setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					// The bubble layout dispatches the same way. Files of 10 MiB or more take no
					// action here.
					if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/eksound]")!=-1){
						mDownloadListener.OnClick(position,talkhistory_progressBar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekfile]")!=-1){
						if(Integer.parseInt(mDataList.get(position).get("fileSize").toString())<1024*1024*10){
							if(!(new File(mDataList.get(position).get("filepath").toString()).exists())&&(mDataList.get(position).get("fileid")==null||Integer.parseInt(mDataList.get(position).get("fileid").toString())==0)){
								DialogUtil.showAuthorityDialog(((Activity)mContext), mContext.getString(R.string.theFileDeleted));
							}else{
								mDataList.get(position).put("cancelsend", 8);
								talkhistory_list_progressbar.setProgress(0);
								talkhistory_list_progressbar.setVisibility(View.GONE);
								talkhistory_list_cancelsend.setVisibility(View.GONE);
								if(((mDataList.get(position).get("fileid")!=null&&
										Integer.parseInt(mDataList.get(position).get("fileid").toString()) == 0)||mDataList.get(position).get("fileid")==null)&&
										(mDataList.get(position).get("fileState")!=null&&Integer.parseInt(mDataList.get(position).get("fileState").toString()) == 0)){
									TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity");
									if(talkHistoryActivity!=null&&talkHistoryActivity.mProgressBars[position]!=null){
										UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
										if(uploadService!=null){
											uploadService.cancelItemUpload(position);
										}
										talkHistoryActivity.cancelItemUpload(position);
									}
								}
								String content = receTalkhistoryButton.getText().toString();
								if(content.equals(mContext.getString(R.string.receivefile))){
									if(mDataList.get(position).get("fileid")!=null&&Integer.parseInt(mDataList.get(position).get("fileid").toString())!=0&&Integer.parseInt(mDataList.get(position).get("fileState").toString())==0){
										mDataList.get(position).put("bar", 0);
										mDataList.get(position).put("bar_size", 0);
										receTalkhistoryButton.setText(mContext.getString(R.string.updateCancel));
									}
									mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
								}else if(content.equals(mContext.getString(R.string.updateCancel))){
									mDataList.get(position).put("bar", 8);
									mDataList.get(position).put("bar_size", 0);
									if(((TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity"))
											.mProgressBars[position]!=null){
										receTalkhistoryButton.setText(mContext.getString(R.string.receivefile));
										DownloadService downloadService = (DownloadService) ActivityManagerUtil.getObject("DownloadService");
										if(downloadService!=null){
											downloadService.cancelItemDownload(position);
										}
									}
								}
							}
						}
					}else if(mDataList.get(position).get("content")!=null&&mDataList.get(position).get("content").toString().indexOf("[/ekimg]")!=-1){
						mDownloadListener.OnClick(position,talkhistory_list_progressbar,talkhistory_list_imageview,talkhistory_list_voiceanim);
					}
				}
			});
		}
		final ImageView conversation_list_imageView=(ImageView) convertView.findViewById(R.id.conversation_list_imageView);
		// Conversation head image. It reads employee_id, headimg and name, all of which must be
		// present. When headimg is the group conversation drawable, the name comes from the row's
		// GroupBean, but the title string still uses the row's own name followed by the talk title
		// text. The listener receives id, name, headimg and that title.
		if(conversation_list_imageView!=null){
			conversation_list_imageView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					int id=Integer.parseInt(mDataList.get(position).get("employee_id").toString());
					int headimg=Integer.parseInt(mDataList.get(position).get("headimg").toString());
					String name=mDataList.get(position).get("name").toString();
					if(headimg==R.drawable.conversation_discu_img){
						name=((GroupBean)(mDataList.get(position).get("groupBean"))).getName();
					}
					String string=mDataList.get(position).get("name").toString()+" "+mContext.getString(R.string.talk_titlebar__titletext);
					mListener.OnClick(id,name,headimg,string);
				}
			});
		}
		final ImageView staff_list_headimg=(ImageView) convertView.findViewById(R.id.staff_list_headimg);
		// Staff head image. A row with a GroupBean passes its position and the literal "group". A
		// row without one passes its headimg resource and a title built from the name plus the
		// talk title text.
		if(staff_list_headimg!=null){
			staff_list_headimg.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					int id=Integer.parseInt(mDataList.get(position).get("id").toString());
					String name=mDataList.get(position).get("name").toString();
					String string="group";
					int i=position;
					if(mDataList.get(position).get("groupBean")==null){
						i=Integer.parseInt(mDataList.get(position).get("headimg").toString());
						string=mDataList.get(position).get("name").toString()+" "+mContext.getString(R.string.talk_titlebar__titletext);
					}
					mListener.OnClick(id,name,i,string);
				}
			});
		}
		// Group list rows pass the id and the GroupBean's name, with 0 and an empty string as the
		// last two arguments; groupBean must be present.
		if(mlayoutId==R.layout.grouplist_list_item){
			final ImageView grouplist_list_headimg=(ImageView) convertView.findViewById(R.id.grouplist_list_headimg);
			if(grouplist_list_headimg!=null){
				grouplist_list_headimg.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						if(isIndexOutOfBounds(position)) return;	
						int id=Integer.parseInt(mDataList.get(position).get("id").toString());
						String name=((GroupBean)(mDataList.get(position).get("groupBean"))).getName();
						mListener.OnClick(id,name,0,"");
						
					}
				});
			}
		}
		final ImageView staff_list_arrowhead=(ImageView) convertView.findViewById(R.id.staff_list_arrowhead);
		// The arrow becomes INVISIBLE, keeping its space, on the signed-in user's own row. equals
		// compares the stored id object with Constants.currentUserid, so both must be the same
		// type, for example two Strings, for the match to succeed. The id key must be present.
		if(staff_list_arrowhead!=null){
			if(mDataList.get(position).get("id").equals(Constants.currentUserid)){
				staff_list_arrowhead.setVisibility(View.INVISIBLE);
			}else{
				staff_list_arrowhead.setVisibility(View.VISIBLE);
			}
		}
		// The department row's bg value is a drawable id. Only the pressed drawable is applied as
		// is; any other value becomes transparent. bg must parse as an int.
		if(mlayoutId==R.layout.department_list_item&&convertView!=null){
			LinearLayout dep_list_layout = (LinearLayout) convertView.findViewById(R.id.dep_list_layout);
			if(Integer.parseInt(mDataList.get(position).get("bg").toString())==R.drawable.staff_status_dialog_itembg_pressed){
				dep_list_layout.setBackgroundResource(R.drawable.staff_status_dialog_itembg_pressed);
			}else{
				dep_list_layout.setBackgroundResource(R.color.transparent);
			}
		}
		// Only the chat and history layouts pass a bubble layout to setDataToView. Other layouts
		// pass null and use its generic key-by-key binding.
		LinearLayout list_layout = null;
		if(mlayoutId==R.layout.talk_list_item&&convertView!=null){
			list_layout = (LinearLayout) convertView.findViewById(R.id.talk_list_layout);
		}else if(mlayoutId==R.layout.talkhistory_list_item&&convertView!=null){
			list_layout = (LinearLayout) convertView.findViewById(R.id.talkhistory_list_layout);
		}
		setDataToView(list_layout,viewCache, position);
		
		ImageView mDeleteimg=(ImageView)convertView.findViewById(R.id.conversation_list_deleteimg);
		// Conversation delete controls use two flags. deleteimg decides whether the toggle image
		// shows at all; deletebutton picks its drawable and whether the delete button shows. Rows
		// in this layout must carry both keys.
		if(mDeleteimg!=null){
			boolean isDeleteimg=Boolean.parseBoolean(mDataList.get(position).get("deleteimg").toString());
			boolean isDeletebutton=Boolean.parseBoolean(mDataList.get(position).get("deletebutton").toString());
			if(!isDeleteimg){
				mDeleteimg.setVisibility(View.GONE);
			}else if(!isDeletebutton){		
				mDeleteimg.setVisibility(View.VISIBLE);
				mDeleteimg.setBackgroundResource(R.drawable.conversation_delete_img2);
			}else if(isDeletebutton){
				mDeleteimg.setVisibility(View.VISIBLE);
				mDeleteimg.setBackgroundResource(R.drawable.conversation_delete_img1);
			}
			// Tapping the toggle flips deletebutton and refreshes through the adapter held by
			// ConversationActivity, which must be registered. The rebind then shows or hides the
			// delete button.
			mDeleteimg.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					boolean isDeleteimg=Boolean.parseBoolean(mDataList.get(position).get("deletebutton").toString());
					if(!isDeleteimg){
						mDataList.get(position).put("deletebutton", true);
					}else{
						mDataList.get(position).put("deletebutton", false);
					}
					ConversationActivity conversationActivity=(ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
					conversationActivity.mMainBaseAdapter.notifyDataSetChanged();	
				}
			});
		}
		mDeleteButton=(Button) convertView.findViewById(R.id.conversation_list_deletebutton);
		// INVISIBLE rather than GONE keeps the button's space in the row whether it shows or not.
		if(mDeleteButton!=null){
			if(!Boolean.parseBoolean(mDataList.get(position).get("deletebutton").toString())){
				mDeleteButton.setVisibility(View.INVISIBLE);
			}else{
				mDeleteButton.setVisibility(View.VISIBLE);
			}
			// Deletion runs in a fixed order: delete the conversation by id through TalkService,
			// decide whether the main tab's new-message marker can be hidden, then remove the row
			// and refresh. The id is read from the row before mDataList.remove discards it.
			mDeleteButton.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(isIndexOutOfBounds(position)) return;	
					ConversationActivity conversationActivity=(ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
					TalkService talkService = (TalkService)ActivityManagerUtil.getObject("TalkService");
					talkService.deleteConversation(Integer.parseInt(mDataList.get(position).get("id").toString()));//将选中的会话记录删除
					//更新未读消息数量提示
					BroadcaseService broadcaseService = (BroadcaseService)ActivityManagerUtil.getObject("BroadcaseService");
					// The broadcast and system message services are created and registered on
					// first use, so the check below has an instance of each.
					if(broadcaseService==null){
						broadcaseService = new BroadcaseService(mContext);
						ActivityManagerUtil.putObject("BroadcaseService", broadcaseService);
					}
					SystemMessageService systemMessageService  = (SystemMessageService)ActivityManagerUtil.getObject("SystemMessageService");
					if(systemMessageService==null){
						systemMessageService = new SystemMessageService(mContext);
						ActivityManagerUtil.putObject("SystemMessageService", systemMessageService);
					}
					// The marker is hidden only when none of the three sources reports new
					// messages together with a nonzero count for its type (-1, -2 and 0 in
					// getCountByType). MainTabActivity must be registered for that path.
					if(!(broadcaseService.isNewMessage()&&talkService.getCountByType(-1)!=0)&&!(systemMessageService.isNewMessage()&&talkService.getCountByType(-2)!=0)&&!(talkService.isNewMessage()&&talkService.getCountByType(0)!=0)){
						MainTabActivity mainTabActivity = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
						mainTabActivity.hideNewImage();
					}					
					// Removing by position shifts later rows down. Their handlers keep their old
					// positions until the refresh rebinds them, which is why every handler checks
					// bounds first.
					mDataList.remove(position);
					if(conversationActivity!=null){
						conversationActivity.mMainBaseAdapter.notifyDataSetChanged();
						conversationActivity.setBackgroundView();
						conversationActivity.setTitle(true);
					}
				}
			});
		}
		ImageView depchoice_list_arrowhead;
		// Department choice rows hide the arrow when leaf is "0" and show it for "1"; role choice
		// rows use the opposite mapping. leaf is compared as a String, so a value of another type
		// matches neither case and leaves the recycled visibility unchanged.
		if(mlayoutId==R.layout.depchoice_list_item&&convertView!=null){
			depchoice_list_arrowhead = (ImageView) convertView.findViewById(R.id.depchoice_list_arrowhead);
			if(depchoice_list_arrowhead!=null&&"0".equals(mDataList.get(position).get("leaf"))){
				depchoice_list_arrowhead.setVisibility(View.INVISIBLE);
			}else if(depchoice_list_arrowhead!=null&&"1".equals(mDataList.get(position).get("leaf"))){
				depchoice_list_arrowhead.setVisibility(View.VISIBLE);
			}
		}
		if(mlayoutId==R.layout.rolechoice_list_item&&convertView!=null){
			depchoice_list_arrowhead = (ImageView) convertView.findViewById(R.id.rolechoice_list_arrowhead);
			if(depchoice_list_arrowhead!=null&&"1".equals(mDataList.get(position).get("leaf"))){
				depchoice_list_arrowhead.setVisibility(View.INVISIBLE);
			}else if(depchoice_list_arrowhead!=null&&"0".equals(mDataList.get(position).get("leaf"))){
				depchoice_list_arrowhead.setVisibility(View.VISIBLE);
			}
		}	
		// The signature line shows only when sign is present and not blank after trimming.
		if(mlayoutId==R.layout.staff_list_item&&convertView!=null){
			TextView staff_list_textView_sign=(TextView)convertView.findViewById(R.id.staff_list_textView_sign);
			if(mDataList.get(position).get("sign")!=null&&!("").equals(mDataList.get(position).get("sign").toString().trim())){	
				staff_list_textView_sign.setVisibility(View.VISIBLE);
			}else{
				staff_list_textView_sign.setVisibility(View.GONE);
			}
		}
		// Shortcut icons and their containers are sized by XmlUtil from its image and image_layout
		// entries.
		if(mlayoutId==R.layout.shortcut_list_item&&convertView!=null){
			mShortcut_list_imageView=(ImageView)convertView.findViewById(R.id.shortcut_list_imageView);
			LinearLayout shortcut_list_imageView_layout = (LinearLayout) convertView.findViewById(R.id.shortcut_list_imageView_layout);
			XmlUtil.setLayoutParam((Activity)mContext, mShortcut_list_imageView, "image", 0, 0);
			XmlUtil.setLayoutParam((Activity)mContext, shortcut_list_imageView_layout, "image_layout", 0, 25);
		}
		// The office badge shows unless num parses to 0 or less. A missing or unparsable num keeps
		// the default of 1, so the badge shows. The row picture goes to mImageLoaderCallback with
		// img_url, which must be present.
		if(mlayoutId==R.layout.office_list_item&&convertView!=null){
			TextView office_list_num=(TextView)convertView.findViewById(R.id.office_list_num);
			int num = 1;
			try{
				num = Integer.parseInt(mDataList.get(position).get("num").toString());
			}catch(Exception e){}
			if(num<=0){
				office_list_num.setVisibility(View.GONE);
			}else{
				office_list_num.setVisibility(View.VISIBLE);
			}
			ImageView office_list_img = (ImageView) convertView.findViewById(R.id.office_list_img);
			mImageLoaderCallback.imageLoaded(mDataList.get(position).get("img_url").toString(), office_list_img);			
			XmlUtil.setLayoutParam((Activity)mContext, office_list_img, "image", 0, 0);
		
			XmlUtil.setLayoutParam((Activity)mContext, (LinearLayout)(office_list_img).getParent(), "image_layout", 0, 50);
			XmlUtil.setLayoutParam((Activity)mContext, (LinearLayout)(office_list_num).getParent(), "image_layout", 0, 50);
		}
		// The mobile icon shows only when mobile equals one of the two mobile drawable ids. Any
		// other integer hides it, and a value that fails to parse throws into the catch and hides
		// it. A missing value leaves the recycled visibility as it was.
		if(mlayoutId==R.layout.staff_list_item&&convertView!=null){
			ImageView staff_list_mobile=(ImageView)convertView.findViewById(R.id.staff_list_mobile);
			try{
				if(mDataList.get(position).get("mobile")!=null&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())!=R.drawable.staff_mobile_android)
						&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())!=R.drawable.staff_mobile_iphone)){
					staff_list_mobile.setVisibility(View.GONE);
				}else if(mDataList.get(position).get("mobile")!=null&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())==R.drawable.staff_mobile_android||
						Integer.parseInt(mDataList.get(position).get("mobile").toString())==R.drawable.staff_mobile_iphone)){
					staff_list_mobile.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				staff_list_mobile.setVisibility(View.GONE);	
			}
		}
		// The same mobile-icon rule applies to conversation rows.
		if(mlayoutId==R.layout.conversation_list_item&&convertView!=null){
			ImageView conversation_list_mobile=(ImageView)convertView.findViewById(R.id.conversation_list_mobile);
			try{
				if(mDataList.get(position).get("mobile")!=null&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())!=R.drawable.staff_mobile_android)
						&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())!=R.drawable.staff_mobile_iphone)){
					conversation_list_mobile.setVisibility(View.GONE);
				}else if(mDataList.get(position).get("mobile")!=null&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())==R.drawable.staff_mobile_android||
						Integer.parseInt(mDataList.get(position).get("mobile").toString())==R.drawable.staff_mobile_iphone)){
					conversation_list_mobile.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				conversation_list_mobile.setVisibility(View.GONE);	
			}
		}
		// The unread badge's parent shows when newnum is present and equals neither "" nor "0" as
		// an object. An Integer 0 equals neither String, so it shows the badge.
		if(mlayoutId==R.layout.conversation_list_item){
			TextView conversation_list_newnum= (TextView) convertView.findViewById(R.id.conversation_list_newnum);
			if(conversation_list_newnum!=null&&(mDataList.get(position).get("newnum")!=null&&!mDataList.get(position).get("newnum").equals("")
					&&!mDataList.get(position).get("newnum").equals("0"))){
				((View)conversation_list_newnum.getParent()).setVisibility(View.VISIBLE);
			}else if(conversation_list_newnum!=null){
				((View)conversation_list_newnum.getParent()).setVisibility(View.GONE);
			}
		}
		// The add control passes id, name and position to mListener, with null as the last
		// argument. ismember sets the text and background first. When isselect is present it then
		// replaces both with a blank text and a selection drawable, so isselect wins whenever both
		// keys exist.
		if(mlayoutId==R.layout.groupsearch_list_item){
			TextView groupsearch_list_add=(TextView)convertView.findViewById(R.id.groupsearch_list_add);
			if(groupsearch_list_add!=null){
				groupsearch_list_add.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						if(isIndexOutOfBounds(position)) return;	
						mListener.OnClick(Integer.parseInt(mDataList.get(position).get("id").toString()), mDataList.get(position).get("name").toString(),position,null);
					}
				});
				if(mDataList.get(position).get("ismember")!=null&&!Boolean.parseBoolean(mDataList.get(position).get("ismember").toString())){
					groupsearch_list_add.setText(mContext.getString(R.string.groupsearch_addtext2));
					groupsearch_list_add.setBackgroundResource(R.drawable.titlebar_button_background1);
				}else if(mDataList.get(position).get("ismember")!=null&&Boolean.parseBoolean(mDataList.get(position).get("ismember").toString())){
					groupsearch_list_add.setText(mContext.getString(R.string.groupsearch_addtext1));
					groupsearch_list_add.setBackgroundResource(R.color.transparent);
				}
				if(mDataList.get(position).get("isselect")!=null&&!Boolean.parseBoolean(mDataList.get(position).get("isselect").toString())){
					groupsearch_list_add.setText(" ");
					groupsearch_list_add.setBackgroundResource(R.drawable.groupsearch_select_default);
				}else if(mDataList.get(position).get("isselect")!=null&&Boolean.parseBoolean(mDataList.get(position).get("isselect").toString())){
					groupsearch_list_add.setText(" ");
					groupsearch_list_add.setBackgroundResource(R.drawable.groupsearch_select_pressed);
				}
				// The intro line shows only when intro is present and not blank.
				TextView groupsearch_list_intro=(TextView)convertView.findViewById(R.id.groupsearch_list_intro);	
				if(mDataList.get(position).get("intro")!=null&&!("").equals(mDataList.get(position).get("intro").toString().trim())){	
					groupsearch_list_intro.setVisibility(View.VISIBLE);
				}else{
					groupsearch_list_intro.setVisibility(View.GONE);
				}
			}
		}
		// Group member rows use the same two-flag delete toggle as conversations, but refresh this
		// adapter directly. The actual removal is left to mListener, which gets the id and
		// position with a null name and title.
		if(mlayoutId==R.layout.groupmember_list_item){
			final ImageView groupmember_list_deleteimg=(ImageView)convertView.findViewById(R.id.groupmember_list_deleteimg);
			if(groupmember_list_deleteimg!=null){
				boolean isDeleteimg=Boolean.parseBoolean(mDataList.get(position).get("deleteimg").toString());
				boolean isDeletebutton=Boolean.parseBoolean(mDataList.get(position).get("deletebutton").toString());
				if(!isDeleteimg){
					groupmember_list_deleteimg.setVisibility(View.GONE);
				}else if(!isDeletebutton){		
					groupmember_list_deleteimg.setVisibility(View.VISIBLE);
					groupmember_list_deleteimg.setBackgroundResource(R.drawable.conversation_delete_img2);
				}else if(isDeletebutton){
					groupmember_list_deleteimg.setVisibility(View.VISIBLE);
					groupmember_list_deleteimg.setBackgroundResource(R.drawable.conversation_delete_img1);
				}
				groupmember_list_deleteimg.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						if(isIndexOutOfBounds(position)) return;	
						boolean isDeleteimg=Boolean.parseBoolean(mDataList.get(position).get("deletebutton").toString());
						if(!isDeleteimg){
							mDataList.get(position).put("deletebutton", true);
						}else{
							mDataList.get(position).put("deletebutton", false);
						}
						MainBaseAdapter.this.notifyDataSetChanged();	
					}
				});
			}
			Button groupmember_list_deletebutton=(Button)convertView.findViewById(R.id.groupmember_list_deletebutton);
			if(groupmember_list_deletebutton!=null){
				if(!Boolean.parseBoolean(mDataList.get(position).get("deletebutton").toString())){
					groupmember_list_deletebutton.setVisibility(View.INVISIBLE);
				}else{
					groupmember_list_deletebutton.setVisibility(View.VISIBLE);
				}
				groupmember_list_deletebutton.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						if(isIndexOutOfBounds(position)) return;
						mListener.OnClick(Integer.parseInt(mDataList.get(position).get("id").toString()), null,position,null);
					}
				});
			}
			// The same mobile-icon rule applies to group members, including the catch that hides
			// the icon on unparsable values.
			ImageView groupmember_list_mobile=(ImageView)convertView.findViewById(R.id.groupmember_list_mobile);
			try{
				if(mDataList.get(position).get("mobile")!=null&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())!=R.drawable.staff_mobile_android)
						&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())!=R.drawable.staff_mobile_iphone)){
					groupmember_list_mobile.setVisibility(View.GONE);
				}else if(mDataList.get(position).get("mobile")!=null&&(Integer.parseInt(mDataList.get(position).get("mobile").toString())==R.drawable.staff_mobile_android||
						Integer.parseInt(mDataList.get(position).get("mobile").toString())==R.drawable.staff_mobile_iphone)){
					groupmember_list_mobile.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				groupmember_list_mobile.setVisibility(View.GONE);	
			}
		}
		// Rows that have the framework_list_num view show the same fixed label on every bind.
		TextView tv = (TextView) convertView.findViewById(R.id.framework_list_num);
		if(tv!=null){
			tv.setText("新");
		}
		// The choice check mark follows the row's selected flag, which must be present. Inside
		// ContactsChooseActivity, that activity's isChecked array then overrides it, so the array
		// must cover every position.
		ImageView imgButton = (ImageView) convertView.findViewById(R.id.contacts_choice);
		if(imgButton!=null){
			boolean isChecked=Boolean.parseBoolean(mDataList.get(position).get("selected").toString());
			Log.d("", "name = " + mDataList.get(position).get("name"));
			if(!isChecked){
				imgButton.setBackgroundResource(R.drawable.login_check_default);
			}else{
				imgButton.setBackgroundResource(R.drawable.login_check_pressed);
			}
		}
		 if(mContext instanceof ContactsChooseActivity)
        {
        	if(((ContactsChooseActivity)mContext).isChecked[position])
        	{
        		convertView.findViewById(R.id.contacts_choice).setBackgroundResource(R.drawable.login_check_pressed);
        	}else{
        		convertView.findViewById(R.id.contacts_choice).setBackgroundResource(R.drawable.login_check_default);
        	}	
        }
		 // In ContactsSettingActivity the checked mark follows that activity's choose array at
		 // this position, when the row has the view.
		 if(mContext instanceof ContactsSettingActivity)
		 {
			 if(null!=convertView.findViewById(R.id.contacts_listitem_checked))
			 {
				 if(((ContactsSettingActivity)mContext).choose[position])
					{
					 	convertView.findViewById(R.id.contacts_listitem_checked).setBackgroundResource(R.drawable.login_check_pressed);
					}else{
						convertView.findViewById(R.id.contacts_listitem_checked).setBackgroundResource(R.drawable.login_check_default);
					}	
			}
		 }
		return convertView;
	}
	
	/**
	 * Matches the row's title against eight fixed string resources. Matching titles get the item
	 * style in setTextSizeAndBackground; all other titles get the centered white-text style.
	 */
	private boolean isContains(int position){
		return mContext.getString(R.string.more_list_text13).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.more_list_text2).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.more_list_text10).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.groupapproval_text5).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.more_list_text4).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.more_list_text11).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.more_list_text6).equals(mDataList.get(position).get("title"))
			||mContext.getString(R.string.about_titlebar__titletext).equals(mDataList.get(position).get("title"));
	}
	
	/**
	 * Picks the background and divider for base-data rows from the row's key. Two keys get
	 * groupinfo_item_bg1, four get bg2, and two get bg3 with the divider hidden. A key outside
	 * these groups changes nothing, so a recycled row keeps its previous background.
	 */
	private void setListItemBg(View itemLine, LinearLayout itemlayout, int position){
		if(mContext.getString(R.string.basedata_text2).equals(mDataList.get(position).get("key"))
		||mContext.getString(R.string.basedata_text5).equals(mDataList.get(position).get("key"))){	
			itemLine.setVisibility(View.VISIBLE);
			itemlayout.setBackgroundResource(R.drawable.groupinfo_item_bg1);
		}else if(mContext.getString(R.string.basedata_text4).equals(mDataList.get(position).get("key"))
				||mContext.getString(R.string.basedata_text12).equals(mDataList.get(position).get("key"))
				||mContext.getString(R.string.basedata_text6).equals(mDataList.get(position).get("key"))
				||mContext.getString(R.string.basedata_text10).equals(mDataList.get(position).get("key"))){	
			itemLine.setVisibility(View.VISIBLE);
			itemlayout.setBackgroundResource(R.drawable.groupinfo_item_bg2);
		}else if(mContext.getString(R.string.basedata_text13).equals(mDataList.get(position).get("key"))
				||mContext.getString(R.string.basedata_text15).equals(mDataList.get(position).get("key"))){	
			itemLine.setVisibility(View.GONE);
			itemlayout.setBackgroundResource(R.drawable.groupinfo_item_bg3);
		}
	}
	
	/**
	 * Listed titles show the head image and arrow, black 15 sp text, and one of four backgrounds,
	 * with top padding 20 or 0 on the item's parent. Other titles hide both images and get the
	 * switch-user background, top padding 20 and centered white 18 sp text. Only the top padding
	 * changes; the parent's left, right and bottom padding are kept.
	 */
	private void setTextSizeAndBackground(View more_list_line, int position, TextView childView, ImageView headimgImage, ImageView arrowsImage, LinearLayout itemView){	
		LinearLayout parentLayout=(LinearLayout)itemView.getParent();
		if(isContains(position)){
			headimgImage.setVisibility(View.VISIBLE);
			arrowsImage.setVisibility(View.VISIBLE);
			if(mContext.getString(R.string.more_list_text13).equals(mDataList.get(position).get("title"))||mContext.getString(R.string.more_list_text11).equals(mDataList.get(position).get("title"))){				
				more_list_line.setVisibility(View.VISIBLE);
				itemView.setBackgroundResource(R.drawable.groupinfo_item_bg1);
				parentLayout.setPadding(parentLayout.getPaddingLeft(), 20, parentLayout.getPaddingRight(), parentLayout.getPaddingBottom());
			}else if(mContext.getString(R.string.groupapproval_text5).equals(mDataList.get(position).get("title"))||mContext.getString(R.string.more_list_text6).equals(mDataList.get(position).get("title"))){
				more_list_line.setVisibility(View.GONE);
				itemView.setBackgroundResource(R.drawable.groupinfo_item_bg3);
				parentLayout.setPadding(parentLayout.getPaddingLeft(), 0, parentLayout.getPaddingRight(), parentLayout.getPaddingBottom());
			}else if(mContext.getString(R.string.more_list_text2).equals(mDataList.get(position).get("title"))||mContext.getString(R.string.more_list_text10).equals(mDataList.get(position).get("title"))){
				more_list_line.setVisibility(View.VISIBLE);
				itemView.setBackgroundResource(R.drawable.groupinfo_item_bg2);
				parentLayout.setPadding(parentLayout.getPaddingLeft(), 0, parentLayout.getPaddingRight(), parentLayout.getPaddingBottom());
			}else{
				more_list_line.setVisibility(View.GONE);
				itemView.setBackgroundResource(R.drawable.personaldata_signature_bg);
				parentLayout.setPadding(parentLayout.getPaddingLeft(), 20, parentLayout.getPaddingRight(), parentLayout.getPaddingBottom());
			}				
			childView.setGravity(Gravity.LEFT | Gravity.CENTER_HORIZONTAL);
			childView.setTextSize(15);
			childView.setTextColor(Color.BLACK);
		}else{
			headimgImage.setVisibility(View.GONE);
			arrowsImage.setVisibility(View.GONE);
			itemView.setBackgroundResource(R.drawable.more_switchuserbg);
			more_list_line.setVisibility(View.GONE);
			parentLayout.setPadding(parentLayout.getPaddingLeft(), 20, parentLayout.getPaddingRight(), parentLayout.getPaddingBottom());
			childView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
			childView.setTextSize(18);
			childView.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Fills a row's cached views from its map. Chat and history rows are rendered by message kind,
	 * found from content markers, using fixed ViewCache indexes: text 0 holds talkdate, text 1 the
	 * name, text 2 the body, and text 4 shows only in the image placeholder branch. Image 0 holds
	 * content, image 1 follows failure, image 2 follows newvoice, and button 0 is the receive
	 * button. All other layouts walk the map's keys instead.
	 */
	private void setDataToView(LinearLayout layout, ViewCache viewCache, int position){	
		Map<String, Object> map = mDataList.get(position);
		Iterator<String> iterator = map.keySet().iterator();
		int i=0,j=0;
		if(mlayoutId==R.layout.talk_list_item||mlayoutId==R.layout.talkhistory_list_item){
			if(layout!=null){
				// Own messages (isoneself true) get the first bubble drawable and align bottom
				// right; others get the second and align bottom left. Gravity.BOTTOM +
				// Gravity.RIGHT equals their bitwise OR because the two flags share no bits.
				if(map.get("isoneself")!=null&&Boolean.parseBoolean(map.get("isoneself").toString())){
					UpdateUI.newInstance().setBackground(mContext, layout, R.drawable.talk_message_bg1);
					((LinearLayout)(layout).getParent()).setGravity(Gravity.BOTTOM + Gravity.RIGHT);
				}else{		
					UpdateUI.newInstance().setBackground(mContext, layout, R.drawable.talk_message_bg2);
					((LinearLayout)(layout).getParent()).setGravity(Gravity.BOTTOM + Gravity.LEFT);	
				}
			}
			((TextView) viewCache.getTextViews().get(2)).setText(mContext.getString(R.string.talk_click_download));
			// Text branch: content without [ekimg], and either without [eksound] or with no
			// filetype, so a sound message that lacks filetype is shown as raw text. A null
			// content skips every branch and leaves the default download prompt in text 2.
			if((map.get("content")!=null&&map.get("content").toString().indexOf("[ekimg]")==-1)
					&&(map.get("content").toString().indexOf("[eksound]")==-1
							||(map.get("filetype")==null&&map.get("content").toString().indexOf("[eksound]")!=-1))){
				((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				((ImageView)viewCache.getImageViews().get(0)).setVisibility(View.GONE);
				((TextView) viewCache.getTextViews().get(2)).setVisibility(View.VISIBLE);
				// Text containing a URL is styled by Util.setUrlTextStyle. Text containing [face:
				// is then passed to FaceUtil, which works on the text view after the URL or plain
				// text has been set.
				if(Util.urlMatching(map.get("content").toString())){
					Util.setUrlTextStyle(mContext, (TextView) viewCache.getTextViews().get(2),map.get("content").toString());
				}else{
					((TextView) viewCache.getTextViews().get(2)).setText(map.get("content").toString());
				}
				if(map.get("content").toString().contains("[face:")){
					FaceUtil.getFaceUtil().addFacesToTextView(mContext, (TextView) viewCache.getTextViews().get(2), map.get("content").toString());
				}
				((TextView) viewCache.getTextViews().get(4)).setVisibility(View.GONE);
			}else if(map.get("content")!=null&&map.get("content").toString().indexOf("[/ekimg]")!=-1&&Integer.parseInt(map.get("fileState").toString())==0&&(map.get("fileid")!=null&&Integer.parseInt(map.get("fileid").toString())!=0)){
				// Placeholder image branch: [/ekimg] with fileState 0 and a nonzero fileid. It
				// shows fileSize as text and a default picture, the _h variant on screens taller
				// than 1000 px, and shows text 4. The layout background set above is cleared, and
				// the bubble drawable goes to UpdateUI.spliceBitmaps instead. Any [/ekimg] row
				// must carry fileState, and layout must not be null.
				LinearLayout img_layout = (LinearLayout)(((ImageView)viewCache.getImageViews().get(0)).getParent());
				img_layout.setGravity(Gravity.CENTER);
				((ImageView)viewCache.getImageViews().get(0)).setVisibility(View.VISIBLE);
				((TextView) viewCache.getTextViews().get(2)).setVisibility(View.VISIBLE);
				((TextView) viewCache.getTextViews().get(2)).setText(map.get("fileSize").toString());
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				Bitmap bm=BitmapFactory.decodeResource(mContext.getResources(), dm.heightPixels>1000?R.drawable.talk_receive_default_h:R.drawable.talk_receive_default);
				layout.setBackgroundResource(R.color.transparent);
				if(map.get("isoneself")!=null&&Boolean.parseBoolean(map.get("isoneself").toString())){
					((ImageView)viewCache.getImageViews().get(0)).setBackgroundDrawable(UpdateUI.spliceBitmaps(mContext, bm, R.drawable.talk_message_bg1, true));
				}else{
					((ImageView)viewCache.getImageViews().get(0)).setBackgroundDrawable(UpdateUI.spliceBitmaps(mContext, bm, R.drawable.talk_message_bg2, false));
				}
				((ImageView)viewCache.getImageViews().get(0)).setScaleType(ScaleType.MATRIX);
				((TextView) viewCache.getTextViews().get(4)).setVisibility(View.VISIBLE);
			}else if(map.get("content")!=null&&map.get("content").toString().indexOf("[/ekimg]")!=-1&&
					(Integer.parseInt(map.get("fileState").toString())==1||(Integer.parseInt(map.get("fileState").toString())==0&&(map.get("fileid")==null || (map.get("fileid")!=null&&Integer.parseInt(map.get("fileid").toString())==0))))){
				// Local image branch: fileState 1, or fileState 0 with fileid missing or 0. It
				// draws the row's scaleBitmap through the sender's bubble. Text 2 is hidden when
				// filepath exists and shows the deleted notice otherwise; filepath is required.
				LinearLayout img_layout = (LinearLayout)(((ImageView)viewCache.getImageViews().get(0)).getParent());
				img_layout.setGravity(Gravity.CENTER);
				((ImageView)viewCache.getImageViews().get(0)).setVisibility(View.VISIBLE);
				if((new File(map.get("filepath").toString()).exists())){
					((TextView) viewCache.getTextViews().get(2)).setVisibility(View.GONE);
				}else{
					((TextView) viewCache.getTextViews().get(2)).setVisibility(View.VISIBLE);
					((TextView) viewCache.getTextViews().get(2)).setText(mContext.getString(R.string.theFileDeleted));
				}
				Bitmap bm=(Bitmap)map.get("scaleBitmap");
				layout.setBackgroundResource(R.color.transparent);
				if(map.get("isoneself")!=null&&Boolean.parseBoolean(map.get("isoneself").toString())){
					((ImageView)viewCache.getImageViews().get(0)).setBackgroundDrawable(UpdateUI.spliceBitmaps(mContext, bm, R.drawable.talk_message_bg1, true));
				}else{
					((ImageView)viewCache.getImageViews().get(0)).setBackgroundDrawable(UpdateUI.spliceBitmaps(mContext, bm, R.drawable.talk_message_bg2, false));
				}
				((ImageView)viewCache.getImageViews().get(0)).setScaleType(ScaleType.MATRIX);
				((TextView) viewCache.getTextViews().get(4)).setVisibility(View.GONE);
			}else if(map.get("content")!=null&&map.get("content").toString().indexOf("[/eksound]")!=-1&&map.get("filetype")!=null){
				((ImageView)viewCache.getImageViews().get(0)).setVisibility(View.VISIBLE);
				((TextView) viewCache.getTextViews().get(2)).setVisibility(View.VISIBLE);
				// Voice branch: sound content that has filetype. fileSize is padded with
				// full-width spaces at the start for own messages and at the end for others,
				// matching the icon's left or right gravity. The pause icon replaces the play icon
				// while isplay is true.
				LinearLayout img_layout = (LinearLayout)(((ImageView)viewCache.getImageViews().get(0)).getParent());
				if(map.get("isoneself")!=null&&Boolean.parseBoolean(map.get("isoneself").toString())){
					((TextView) viewCache.getTextViews().get(2)).setText("　　 " + map.get("fileSize").toString() + "  ");
					if(map.get("isplay")!=null&&Boolean.parseBoolean(map.get("isplay").toString())){
						((ImageView)viewCache.getImageViews().get(0)).setBackgroundResource(R.drawable.talk_voicesms_pause);
					}else{
						((ImageView)viewCache.getImageViews().get(0)).setBackgroundResource(R.drawable.talk_voicesms_myplay);
					}
					img_layout.setGravity(Gravity.LEFT);
				}else{
					((TextView) viewCache.getTextViews().get(2)).setText("  " + map.get("fileSize").toString() + "　　 ");
					if(map.get("isplay")!=null&&Boolean.parseBoolean(map.get("isplay").toString())){
						((ImageView)viewCache.getImageViews().get(0)).setBackgroundResource(R.drawable.talk_voicesms_pause);
					}else{
						((ImageView)viewCache.getImageViews().get(0)).setBackgroundResource(R.drawable.talk_voicesms_otherplay);
					}
					img_layout.setGravity(Gravity.RIGHT);
				}
				((TextView) viewCache.getTextViews().get(4)).setVisibility(View.GONE);
			}		
			// The sender name is INVISIBLE, not GONE, on own messages, so it keeps its space.
			// talkdate and name are required keys.
			if(map.get("isoneself")!=null&&Boolean.parseBoolean(map.get("isoneself").toString())){
				((TextView) viewCache.getTextViews().get(1)).setVisibility(View.INVISIBLE);
			}else{
				((TextView) viewCache.getTextViews().get(1)).setVisibility(View.VISIBLE);
			}
			((TextView) viewCache.getTextViews().get(0)).setText(map.get("talkdate").toString());
			((TextView) viewCache.getTextViews().get(1)).setText(map.get("name").toString());
			((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			if(map.get("content")!=null&&map.get("content").toString().contains("[ekfile]")){
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				String content1 = map.get("content").toString().replaceAll(" ", "");
				String filepath=map.get("filepath").toString();
				String content2 = "";
				// After spaces are removed, the 8-character opening marker and the last 9
				// characters are cut off. "[ekfile]report.pdf[/ekfile]" becomes "report.pdf", with
				// base name "report".
				content1=content1.substring(8, content1.length()-9);
				String filename="";
				String first = content1;
				// The extension is whatever follows the last dot, cut to its last 4 characters, so
				// "backup" becomes "ckup". A name without a dot keeps an empty extension, and the
				// whole name is its base.
				if (content1.contains(".")) {
					filename = content1.substring(content1.lastIndexOf(".") + 1,	content1.length());
					if (filename.length() > 4) {
						filename = filename.substring(filename.length() - 4,filename.length());
					}
					first = content1.substring(0,content1.lastIndexOf("."));
				}
				// Length is counted in UTF-8 bytes, so each CJK character counts as 3: six of them
				// make 18 bytes and reach the 17-byte limit, while "report.pdf" at 10 bytes stays
				// whole.
				int length = 0;
				try {
					length = content1.getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// long names are shortened to the start of the base name plus the extension
				if (length >= 17)
					content1 = Util.substring(first, 8) + "..." + filename;
				// fileSize must parse as a long here; Util.convertFileSize formats it for the
				// second line.
				content2=Util.convertFileSize(Long.parseLong(map.get("fileSize").toString()));
				((ImageView)viewCache.getImageViews().get(0)).setVisibility(View.VISIBLE);
				((TextView)viewCache.getTextViews().get(2)).setVisibility(View.VISIBLE);
				Button button=(Button)viewCache.getButtons().get(0);
				LinearLayout img_layout = (LinearLayout)(((ImageView)viewCache.getImageViews().get(0)).getParent());
				TalkService talkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
				// The stored state is looked up by file path through TalkService, which must be
				// registered.
				int filestate=talkService.getTalkFileStateByFilePath(filepath);
				// The deleted notice appears when the local file is missing and either fileid is
				// missing or 0, or the stored state is 1.
				if(!(new File(filepath).exists())&&(mDataList.get(position).get("fileid")==null||Integer.parseInt(mDataList.get(position).get("fileid").toString())==0)){
					((TextView)viewCache.getTextViews().get(2)).setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+content1 + "<br>" + 
							"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color=\"#9C9C9C\"><small>" + content2 + "</small></font>" +
							"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#FF0000\"><small>" + mContext.getString(R.string.aleadyDeleted) + "</small></font>"));
				}else if(!(new File(filepath).exists())&&filestate==1){
					((TextView)viewCache.getTextViews().get(2)).setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+content1 + "<br>" + 
							"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color=\"#9C9C9C\"><small>" + content2 + "</small></font>" +
							"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#FF0000\"><small>" + mContext.getString(R.string.aleadyDeleted) + "</small></font>"));
				}else{
					((TextView)viewCache.getTextViews().get(2)).setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+content1 + "<br>" + 
							"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color=\"#9C9C9C\"><small>" + content2 + "</small></font>"));
				}	
				
				// The text width is a fixed pixel value chosen by exact screen height: 170 for
				// 480, 250 for 800 or 854, 260 for 960, and 360 for any other height, including
				// heights close to these.
				if(dm.heightPixels==480){
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(170,LinearLayout.LayoutParams.WRAP_CONTENT));
				}else if(dm.heightPixels==800||dm.heightPixels==854){
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(250,LinearLayout.LayoutParams.WRAP_CONTENT));
				}else if(dm.heightPixels==960){
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(260,LinearLayout.LayoutParams.WRAP_CONTENT));
				}else{
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(360,LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				((ImageView)viewCache.getImageViews().get(0)).setBackgroundResource(Util.getFileIcon((new File(filepath)).getName()));
				// Binding also normalizes the row: unless bar is 0, it writes bar 8 and bar_size 0
				// back into the map. The button's receive or cancel text then agrees with the
				// flags the click handlers read.
				if(mDataList.get(position).get("bar")!=null&&Integer.parseInt(mDataList.get(position).get("bar").toString())==0){
					button.setText(mContext.getString(R.string.updateCancel));
				}else{
					button.setText(mContext.getString(R.string.receivefile));
					mDataList.get(position).put("bar", 8);
					mDataList.get(position).put("bar_size", 0);
				}
				img_layout.setGravity(Gravity.LEFT);
			}else if(map.get("content")!=null&&map.get("content").toString().contains("[ekmdir]")){
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Folder branch: the same 8- and 9-character marker stripping. Names over 16 UTF-8
				// bytes become Util.substring(name, 10) plus "...". fileSize is shown as stored,
				// without conversion. Widths follow the same height table with 160, 230, 250 and
				// 360 px.
				String content1 = map.get("content").toString().replaceAll(" ", "");
				content1=content1.substring(8, content1.length()-9);
				int length = 0;
				try {
					length = content1.getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (length > 16)
					content1 = Util.substring(content1,10) + "...";
				String content2 = "";
				content2=map.get("fileSize").toString();
				((ImageView)viewCache.getImageViews().get(0)).setVisibility(View.VISIBLE);
				((TextView)viewCache.getTextViews().get(2)).setVisibility(View.VISIBLE);
				LinearLayout img_layout = (LinearLayout)(((ImageView)viewCache.getImageViews().get(0)).getParent());
				((TextView)viewCache.getTextViews().get(2)).setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+content1 + "<br>" + 
						"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color=\"#9C9C9C\"><small>" + content2 + "</small></font>"));
				if(dm.heightPixels==480){
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(160,LinearLayout.LayoutParams.WRAP_CONTENT));
				}else if(dm.heightPixels==800||dm.heightPixels==854){
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(230,LinearLayout.LayoutParams.WRAP_CONTENT));
				}else if(dm.heightPixels==960){
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(250,LinearLayout.LayoutParams.WRAP_CONTENT));
				}else{
					((TextView) viewCache.getTextViews().get(2)).setLayoutParams(new LinearLayout.LayoutParams(360,LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				Button button=(Button)viewCache.getButtons().get(0);
				button.setText(mContext.getString(R.string.lookfolder));
				((ImageView)viewCache.getImageViews().get(0)).setBackgroundResource(R.drawable.folder);
				img_layout.setGravity(Gravity.LEFT);
			}
			// Image 1 and its parent show only when failure is 0 and filepath exists; filepath is
			// read only in that case.
			if(map.get("failure")!=null&&Integer.parseInt(map.get("failure").toString())==0&&(new File(map.get("filepath").toString())).exists()){
				((View)(((ImageView)viewCache.getImageViews().get(1)).getParent())).setVisibility(View.VISIBLE);
				((ImageView)viewCache.getImageViews().get(1)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)viewCache.getImageViews().get(1)).setVisibility(View.INVISIBLE);
				((View)(((ImageView)viewCache.getImageViews().get(1)).getParent())).setVisibility(View.GONE);
			}
			// newvoice 0 shows image 2 and hides the receive button. Otherwise newfile 0 shows the
			// button and leaves image 2 as it was. Otherwise all of them are hidden. newvoice is
			// checked first, so it wins when both are 0.
			if(map.get("newvoice")!=null&&Integer.parseInt(map.get("newvoice").toString())==0){
				((ImageView)viewCache.getImageViews().get(2)).setVisibility(View.VISIBLE);
				((View)(((ImageView)viewCache.getImageViews().get(2)).getParent())).setVisibility(View.VISIBLE);
				((Button)viewCache.getButtons().get(0)).setVisibility(View.GONE);
			}else if(map.get("newfile")!=null&&Integer.parseInt(map.get("newfile").toString())==0){
				((Button)viewCache.getButtons().get(0)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)viewCache.getImageViews().get(2)).setVisibility(View.GONE);
				((View)(((ImageView)viewCache.getImageViews().get(2)).getParent())).setVisibility(View.GONE);
				((Button)viewCache.getButtons().get(0)).setVisibility(View.GONE);
			}
		}else{
			// Generic binding: the map's key iteration order decides which view gets which value.
			// The bg key is skipped. String values fill text views in order, with faces when they
			// contain [face:; Strings beyond the cached text views are counted but dropped.
			// Integer values become background resources of image views in order. Other value
			// types are ignored.
			for (;iterator.hasNext();) {			
				String key=iterator.next();
				if(key.equals("bg")){		
				}else if(map.get(key)!=null&&"String".equals(map.get(key).getClass().getSimpleName())){
					if(i<viewCache.getTextViews().size()){
						TextView textView = (TextView) viewCache.getTextViews().get(i);
						if(!map.get(key).toString().contains("[face:")){
							textView.setText(map.get(key).toString());
						}else if(map.get(key).toString().contains("[face:")){
							FaceUtil.getFaceUtil().addFacesToTextView(mContext, textView, map.get(key).toString());
						}
					}
					i++;		
				}else if(map.get(key)!=null&&"Integer".equals(map.get(key).getClass().getSimpleName())){
					ImageView imageView=(ImageView) viewCache.getImageViews().get(j);
					imageView.setBackgroundResource((Integer) map.get(key));
					j++;
				}
			}
		}
	}
	
	/**
	 * 回收列表中引用的图片
	 */
	public void recycleList() {
		// Recycles each row's scaleBitmap, then empties the list in place. The list is the
		// caller's, so the caller sees it empty too. The adapter stays usable and can be refilled
		// with addList.
		if (mDataList != null) {
			for (Map<String, Object> map : mDataList) {
				if (map != null&&map.get("scaleBitmap")!=null ) {
					((Bitmap) map.get("scaleBitmap")).recycle();
				}
			}
			mDataList.clear();
		}
	}
	
	/**
	 * Recycles bitmaps as recycleList does, then drops every reference the adapter holds.
	 * Afterwards getCount would fail on the null list, so this must come after the adapter is
	 * detached from its list view. Clearing mViewIds also empties the list the caller passed in.
	 */
	public void onDestroy() {
		if (mDataList != null) {
			for (Map<String, Object> map : mDataList) {
				if (map != null && map.get("scaleBitmap") != null) {
					((Bitmap) map.get("scaleBitmap")).recycle();
				}
			}
			mDataList.clear();
			mDataList = null;
		}
		mLayoutInflater = null;
		mlayoutId = 0;
		if (mViewIds != null) {
			mViewIds.clear();
			mViewIds = null;
		}
		mContext = null;
		mDeleteimg = null;
		mShortcut_list_imageView = null;
		shortcut_list_imageView_del = null;
		mDeleteButton = null;
		mListener = null;
		mDownloadListener = null;
		mImageLoaderCallback = null;
		mOnLongClickListeners = null;
		// Also releases the FaceUtil instance returned by getFaceUtil.
		FaceUtil.getFaceUtil().onDestroy();
	}
	
	/**
	 * Returns true when a package with exactly the fixed name is among the installed packages.
	 * GET_UNINSTALLED_PACKAGES also lists packages that were removed with their data kept.
	 */
	public boolean checkInstalled(){
		PackageManager pkManager = mContext.getPackageManager();
		List<PackageInfo> pkgs = pkManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for(PackageInfo pkg : pkgs){
			if(pkg.packageName.equals("com.google.im.view")){
				return true;
			}
		}
		return false;
	}
}
