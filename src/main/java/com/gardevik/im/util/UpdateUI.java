/*
 * Keeps the app's custom title bars, themed backgrounds, scaled bitmaps and relative timestamps in
 * one shared singleton. Theme choices are saved per user in the "im" SharedPreferences by
 * saveState and read back by getState. getImgId turns those values into drawable ids, and
 * setBackground applies them, falling back to a file scaled through setUIBg and getZoomBitmap when
 * a stored value is a path. The title bar methods install a custom title layout into the activity
 * window and cache its views in instance fields, so they must run on that activity's UI thread;
 * onDestory drops the cache and the singleton. The static bitmap and date helpers keep no state.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.view.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class UpdateUI{
	private static Handler mHandler = new Handler();
	/**
	 * Created when the class loads, so newInstance normally returns it at once; after onDestory
	 * nulls it, newInstance builds a fresh one whose view fields all start null.
	 */
	private static UpdateUI mSwitchUI = new UpdateUI();
	/**
	 * Views of the standard title layout, cached by setTitle for the window they were found in and
	 * reused while that window stays the same.
	 */
	private LinearLayout mTitlebar_linearLayout;
	private Button mLeft_button,mRight_button;
	private TextView mTitle_textView;

	/**
	 * Views of the staff title layout, filled by the staff setTitleBar overload; setTitle and
	 * setCTitleBar also share the status image view.
	 */
	private LinearLayout mStaff_titlebar_linearLayout;
	private ImageView mStaff_titlebar_headImageView,mStaff_titlebar_statusImageView,mStaff_titlebar_groupImageView;
	private TextView mStaff_titlebar_textView;

	/**
	 * 单例
	 * @return
	 */
	public static UpdateUI newInstance() {
		// The field is null here only after onDestory, and in that case a new singleton with an
		// empty view cache is built.
		if(mSwitchUI==null)
			mSwitchUI = new UpdateUI();
		return mSwitchUI;
	}

	/**
	 * 根据保存的主题设置取得资源id，设置值不是数字时返回-1
	 */
	@SuppressWarnings("static-access")
	private int getImgId(final Context context, String name, String dirName) {
		// Stays -1 when the stored setting is not a number, which setBackground reads as a custom
		// image path; getIdentifier itself yields 0 when no drawable of the built name exists.
		int id = -1;
		try {
			// getState returns "0" for an unset key, so an untouched theme parses to 0 and keeps
			// the base name, or for the chat background becomes "theme_talkbag0".
			int imgId = Integer.parseInt(getState(context, dirName));
			String imgName = name;
			// Title bar theme: 1 picks name_2, 2 picks name_3, and 0 or any other number keeps the
			// plain name. For example, titlebar_backbround with setting 2 looks up
			// titlebar_backbround_3.
			if (dirName.equals("theme_titlebarset")) {
				switch (imgId) {
				case 1:
					imgName = name+"_2";
					break;
				case 2:
					imgName = name+"_3";
					break;
				}
			} else if (dirName.equals("theme_talkbagset")) {
				// The chat background appends the number with no separator, e.g. setting 3 gives
				// theme_talkbag3.
				imgName = name+imgId;
			} else if (dirName.equals("theme_talkbubbleset")) {
				// The bubble theme has one alternative: setting 1 gives name_2, and any other
				// number keeps the base name.
				switch (imgId) {
				case 1:
					imgName = name+"_2";
					break;
				}
			}
			// The lookup is by name among this package's drawables, so adding a theme means adding
			// a drawable whose name follows the scheme above.
			id = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
		}catch (NumberFormatException e) {}
		return id;
	}
	/**
	 * 改变资图的背景色
	 * @param context
	 * @param view
	 * @param resId
	 */
	@SuppressWarnings("static-access")
	public void setBackground(final Context context,View view,int resId){
		// Dispatches on the drawable id the caller passes. Here -1 is not a resource id but the
		// marker for the chat background, and ids not listed leave the view untouched.
		switch (resId) {
		case -1: //聊天背景
			int bg = getImgId(context,"theme_talkbag","theme_talkbagset");
			// A positive id is a themed resource drawn through setUIBg, which scales it to the
			// screen. This case and the file case cast context to Activity, so callers must pass
			// one.
			if (bg!=0 && bg!=-1) {
				setUIBg((Activity)context, bg, null, view);
			}else{
				// 0 means getIdentifier found no drawable for the chosen name, so the plain frame
				// colour is used.
				if (bg == 0) {
					view.setBackgroundResource(R.color.frame_background);
				}else if (bg == -1) {
					// -1 means the stored value was not a number. It is taken as a path to a
					// user-chosen image and scaled from the file if it exists.
					String path = getState(context, "theme_talkbagset");
					if (new File(path).exists()) {
						setUIBg((Activity)context, 0, path, view);
					} else {
						view.setBackgroundResource(R.color.frame_background);
					}
				}
			}
			break;
		// Bubble backgrounds swap in their theme variant by name; the id passed in only selects
		// the branch.
		case R.drawable.talk_message_bg1:
			view.setBackgroundResource(getImgId(context,"talk_message_bg1","theme_talkbubbleset"));
			break;
		case R.drawable.talk_message_bg2:
			view.setBackgroundResource(getImgId(context,"talk_message_bg2","theme_talkbubbleset"));
			break;
		case R.drawable.talk_titlebar_rightbutton: //聊天右边图
			view.setBackgroundResource(getImgId(context,"talk_titlebar_rightbutton","theme_titlebarset"));
			break;
		case R.drawable.titlebar_backbround: //标题栏背景图
			view.setBackgroundResource(getImgId(context,"titlebar_backbround","theme_titlebarset"));
			break;
		// The four title bar button backgrounds have no theme variants and are applied as given.
		case R.drawable.titlebar_button_background1: //标题栏左右边按钮
			view.setBackgroundResource(resId);
			break;
		case R.drawable.titlebar_button_background2: //标题栏返回按钮
			view.setBackgroundResource(resId);
			break;
		case R.drawable.titlebar_button_background3:
			view.setBackgroundResource(resId);
			break;
		case R.drawable.titlebar_button_background4: //4字按钮
			view.setBackgroundResource(resId);
			break;
		default:
			break;
		}
	}

	/**
	 * 得到drawable
	 * @return
	 */
	public Drawable getDrawable(Activity activity,String resId){
		// BitmapFactory.decodeFile returns null for a file it cannot decode instead of throwing,
		// so the result can be a drawable without a bitmap rather than null.
		Drawable drawable = null;
		try {
			drawable =  new BitmapDrawable(BitmapFactory.decodeFile(resId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 保存当前用户的设置
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveState(Context context,String key,String value){  
		// Each value is stored under key + "_" + the current user id, so theme choices are kept
		// separately per user; commit writes synchronously before returning.
		SharedPreferences im = context.getSharedPreferences("im", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = im.edit();
		mEditor.putString(key+"_"+Constants.currentUserid, value);
		mEditor.commit();
	}  

	/**
	 * Reads the same per-user key as saveState. Returns "0" both when context is null and when
	 * nothing was saved, which getImgId treats as the default theme.
	 */
	public static String getState(Context context,String key){
		String value = "0";
		if(context != null){
			SharedPreferences im = context.getSharedPreferences("im", Context.MODE_PRIVATE);
			value = im.getString(key+"_"+Constants.currentUserid, "0");
		}
		return value;
	}   

	/**
	 * Gives a button a fixed pixel size for five exact screen resolutions, matched as height and
	 * width. Any other resolution, including the same screen in landscape, keeps the button's
	 * existing layout params.
	 */
	private void setLayoutParams(Activity activity,View button){
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		if (height==480 && width==320) {
			button.setLayoutParams(new LinearLayout.LayoutParams(39,34));
		}else if (height==800 && width==480) {
			button.setLayoutParams(new LinearLayout.LayoutParams(50,45));
		}else if (height==854 && width==480) {
			button.setLayoutParams(new LinearLayout.LayoutParams(52,48));
		}else if (height==960 && width==640) {
			button.setLayoutParams(new LinearLayout.LayoutParams(52,50));
		}else if (height==960 && width==560) {
			button.setLayoutParams(new LinearLayout.LayoutParams(52,50));
		}
		
	}

	/**
	 * 设置标题栏，各文字参数为空时对应控件不显示
	 * @param leftbuttontext
	 * @param titletext
	 * @param righttext
	 * @param leftbuttonlistener
	 * @param rightbuttonlistener
	 */
	public void setTitleBar(Activity activity,int resId,String leftbuttontext,String titletext,String righttext,final View.OnClickListener leftbuttonlistener,final View.OnClickListener rightbuttonlistener){
		setTitle(activity, resId, leftbuttontext, titletext, righttext, leftbuttonlistener, rightbuttonlistener);
		if (mStaff_titlebar_statusImageView != null) {
			mStaff_titlebar_statusImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared body of setTitleBar and setCTitleBar: finds or reuses the standard title views. For
	 * each of left, title and right, it fills and shows the view when its text is non-null, and
	 * when the text is null it hides the view as INVISIBLE, which keeps its space.
	 */
	private void setTitle(Activity activity,int resId,String leftbuttontext,String titletext,String righttext,final View.OnClickListener leftbuttonlistener,final View.OnClickListener rightbuttonlistener){
		// Views are looked up once per window and kept on the singleton. Later calls from the same
		// window reuse them and skip setFeatureInt; another window looks them up again.
		if (mTitlebar_linearLayout == null || mTitlebar_linearLayout.getRootView() != activity.getWindow().getDecorView()) {
			// Installs the titlebar layout as the window's custom title. The cached child views,
			// including the status image, are cleared so they are found again inside the new
			// layout.
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
			mTitlebar_linearLayout = (LinearLayout)activity.findViewById(R.id.titlebar_linearLayout);
			mLeft_button = null;
			mTitle_textView = null;
			mRight_button = null;
			mStaff_titlebar_statusImageView = null;
		}
		// The theme background is reapplied on every call, so a changed theme shows without
		// recreating the window.
		if (mTitlebar_linearLayout != null) {
			mTitlebar_linearLayout.setVisibility(View.VISIBLE);
			setBackground(activity,mTitlebar_linearLayout,R.drawable.titlebar_backbround);
		}
		// Both title layouts can exist on the singleton, and showing one hides the other.
		if (mStaff_titlebar_linearLayout != null) {
			mStaff_titlebar_linearLayout.setVisibility(View.INVISIBLE);
		}
		if (mLeft_button == null) {
			mLeft_button = (Button)activity.findViewById(R.id.left_button);
		}
		if (mTitle_textView == null) {
			mTitle_textView = (TextView)activity.findViewById(R.id.title_textView);
		}
		if (mRight_button == null) {
			mRight_button = (Button)activity.findViewById(R.id.right_button);
		}

		if(leftbuttontext != null){
			// Only the displayed text gets the two leading spaces; the length checks below use the
			// unpadded argument.
			if (resId == R.drawable.titlebar_button_background2) {//left_button
				mLeft_button.setText("  "+leftbuttontext);
			}else{
				mLeft_button.setText(leftbuttontext);
			}
			mLeft_button.setVisibility(View.VISIBLE);
			mLeft_button.setOnClickListener(leftbuttonlistener);
			// resId is applied first and may then be replaced by the length-based choice below;
			// lengths other than 6, 4 and 2 keep it.
			setBackground(activity,mLeft_button,resId);

			// Example: a 6-character label gets background3, and a 4-character label under a
			// non-English locale always gets background4.
			if (leftbuttontext.length() == 6) {
				setBackground(activity,mLeft_button,R.drawable.titlebar_button_background3); 
			} else if (leftbuttontext.length() == 4) { //左边按钮字数
				// In English, only "Edit" (background1) and "Back" (background4) change the
				// background, and other 4-letter labels keep resId. The length is counted before
				// trimming and the comparison is made after.
				Locale l = Locale.getDefault();
				if (l.getLanguage().equals("en")) {
					if (leftbuttontext.trim().equals("Edit")) {
						setBackground(activity,mLeft_button,R.drawable.titlebar_button_background1);
					}else if (leftbuttontext.trim().equals("Back")) {
						setBackground(activity,mLeft_button,R.drawable.titlebar_button_background4);
					}
				}else{
					setBackground(activity,mLeft_button,R.drawable.titlebar_button_background4);
				}
			}else if (leftbuttontext.length() == 2) { {
				setBackground(activity,mLeft_button,resId);
			}
			}
			// This runs after the length rules, so this label always ends with background4 and a
			// wrap-content size whatever its length.
			if (activity.getString(R.string.staff_title_up).equals(leftbuttontext.trim())) {
				mLeft_button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				setBackground(activity,mLeft_button,R.drawable.titlebar_button_background4);
			}
		}else{
			mLeft_button.setVisibility(View.INVISIBLE);
		}

		if(titletext != null){
			mTitle_textView.setText(titletext);
			mTitle_textView.setVisibility(View.VISIBLE);
		}else{
			mTitle_textView.setVisibility(View.INVISIBLE);
		}

		if(righttext != null){
			// The literal "ImageButton" is a marker, not a label: it sets the themed icon
			// background and a fixed size, and leaves the button's text as it was.
			if(righttext.equals("ImageButton")){//会话的右边图标
				setBackground(activity, mRight_button, R.drawable.talk_titlebar_rightbutton);
				setLayoutParams(activity, mRight_button);
			}else if (righttext.equals(activity.getString(R.string.broadcast_titlebar_sendbutton))
					|| righttext.equals(activity.getString(R.string.talk_title_save))
					|| righttext.equals(activity.getString(R.string.talk_titlebar_rightbutton))
					|| righttext.equals(" "+activity.getString(R.string.login_dialogbutton)+" ")
					|| activity.getString(R.string.staff_head_centertext).equals(righttext)
					|| activity.getString(R.string.staff_head_righttext1).equals(righttext)
					|| activity.getString(R.string.cutting_save).equals(righttext)
					|| activity.getString(R.string.groupmanager_text7).equals(righttext)//群名称修改【保存】
					|| activity.getString(R.string.discumanager_title).equals(righttext) //讨论组名称修改【保存】
					|| activity.getString(R.string.groupmember_titleright).equals(righttext) //群成员列表右边 【管理】
					|| activity.getString(R.string.groupsearch_addtext2).equals(righttext) //加号 搜索群和联系人
					|| activity.getString(R.string.groupapproval_text6).equals(righttext)//申请加入【发送】
					|| activity.getString(R.string.groupaddoredit_rightbutton1).equals(righttext)//群添加或编辑 【完成】
					|| activity.getString(R.string.staff_head_righttext).equals(righttext) //保存
					|| activity.getString(R.string.titlebar_righttext1).equals(righttext)  //重命名
					|| activity.getString(R.string.contacts_setting).equals(righttext)  //设置
					|| activity.getString(R.string.contacts_information).equals(righttext)) { //【查看】
				// Labels in this list get background1 and a wrap-content size. The branches are
				// tried in order, so a label matched here never reaches a later branch.
				setBackground(activity, mRight_button, R.drawable.titlebar_button_background1);
				mRight_button.setText(righttext);
				mRight_button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else if (righttext.equals(activity.getString(R.string.login_dialogbutton))||righttext.equals(activity.getString(R.string.selectAll))) {
				// These labels get background1 but keep whatever layout params the button already
				// has, which on a reused view may be the size set by an earlier call.
				setBackground(activity, mRight_button, R.drawable.titlebar_button_background1);
				mRight_button.setText(righttext);
			}else if ( righttext.equals(activity.getString(R.string.sign_titlebar_rightbutton))
					|| righttext.equals(activity.getString(R.string.sign_titlebar_sendbutton))
					|| righttext.equals(activity.getString(R.string.talk_title_save))
					|| righttext.equals(activity.getString(R.string.editFile))) {
				setBackground(activity, mRight_button, R.drawable.titlebar_button_background1);
				mRight_button.setText(righttext);
			} else if (righttext.equals(activity.getString(R.string.broadcast_titlebar_sendbutton))) {
				setBackground(activity, mRight_button, R.drawable.titlebar_button_background1);
				mRight_button.setText(righttext);
			} else if (righttext.equals(activity.getString(R.string.shortcutbrowser_refresh))) {
				setBackground(activity, mRight_button, R.drawable.titlebar_button_background1);
				mRight_button.setText(righttext);
			} else{
				// Any other label falls back to the caller's resId background.
				mRight_button.setText(righttext);
				setBackground(activity, mRight_button, resId);
			}
			// The listener is replaced on every call, so passing null clears the previous one.
			mRight_button.setVisibility(View.VISIBLE);
			mRight_button.setOnClickListener(rightbuttonlistener);
		}else{
			mRight_button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置标题栏，并显示状态图标
	 * @param statusImageId 为0时不显示状态图标
	 * @param leftbuttontext
	 * @param titletext
	 * @param righttext
	 * @param leftbuttonlistener
	 * @param rightbuttonlistener
	 */
	public void setCTitleBar(Activity activity,int resId,int statusImageId,String leftbuttontext,String titletext,String righttext,final View.OnClickListener leftbuttonlistener,final View.OnClickListener rightbuttonlistener){
		// Reuses setTitle and then shows an optional status image. setTitle cleared the status
		// view on a window change, so it is looked up again here.
		setTitle(activity, resId, leftbuttontext, titletext, righttext, leftbuttonlistener, rightbuttonlistener);
		if (mStaff_titlebar_statusImageView == null) {
			mStaff_titlebar_statusImageView = (ImageView)activity.findViewById(R.id.staff_titlebar_statusImageView);
		}
		// statusImageId 0 hides the image (GONE). Otherwise the image and its parent row both
		// forward clicks to the left-button listener, which requires that parent to be a
		// LinearLayout.
		if(statusImageId==0){
			mStaff_titlebar_statusImageView.setVisibility(View.GONE);
		}else{
			mStaff_titlebar_statusImageView.setVisibility(View.VISIBLE);
			mStaff_titlebar_statusImageView.setBackgroundDrawable(activity.getResources().getDrawable(statusImageId));
			mStaff_titlebar_statusImageView.setOnClickListener(leftbuttonlistener);
			((LinearLayout)mStaff_titlebar_statusImageView.getParent()).setOnClickListener(leftbuttonlistener);
		}
	}

	/**
	 * 使用 staff_titlebar.xml 设置标题栏
	 * @param headresId
	 * @param leftbuttontext
	 * @param statusresId
	 * @param groupresid
	 * @param groupbuttonlistener
	 */
	public void setTitleBar(Activity activity,int headresId,String leftbuttontext,int statusresId,int groupresid,final View.OnClickListener groupbuttonlistener){
		// The staff layout is installed only while this field is null. There is no window check as
		// in setTitle, so these views stay bound to the first window until onDestory.
		if (mStaff_titlebar_linearLayout == null) {
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.staff_titlebar);
			mStaff_titlebar_linearLayout = (LinearLayout)activity.findViewById(R.id.staff_titlebar_linearLayout);
		}
		// Hides the standard title layout if one is cached, so the two title layouts never show at
		// once on the shared singleton.
		if (mTitlebar_linearLayout != null) {
			mTitlebar_linearLayout.setVisibility(View.INVISIBLE);
		}
		if (mStaff_titlebar_linearLayout != null) {
			mStaff_titlebar_linearLayout.setVisibility(View.VISIBLE);
			setBackground(activity,mStaff_titlebar_linearLayout,R.drawable.titlebar_backbround);
		}
		if (mStaff_titlebar_headImageView == null) {
			mStaff_titlebar_headImageView = (ImageView)activity.findViewById(R.id.staff_titlebar_headImageView);
		}
		if (mStaff_titlebar_textView == null) {
			mStaff_titlebar_textView = (TextView)activity.findViewById(R.id.staff_titlebar_textView);
		}
		if (mStaff_titlebar_statusImageView == null) {
			mStaff_titlebar_statusImageView = (ImageView)activity.findViewById(R.id.staff_titlebar_statusImageView);
		}
		if (mStaff_titlebar_groupImageView == null) {
			mStaff_titlebar_groupImageView = (ImageView)activity.findViewById(R.id.staff_titlebar_groupImageView);
		}

		// All three ids are loaded directly, so each must name a drawable; one listener handles
		// clicks on all three images.
		mStaff_titlebar_headImageView.setBackgroundDrawable(activity.getResources().getDrawable(headresId));
		mStaff_titlebar_headImageView.setOnClickListener(groupbuttonlistener);
		mStaff_titlebar_textView.setText(leftbuttontext);
		mStaff_titlebar_statusImageView.setBackgroundDrawable(activity.getResources().getDrawable(statusresId));
		mStaff_titlebar_statusImageView.setOnClickListener(groupbuttonlistener);
		mStaff_titlebar_groupImageView.setBackgroundDrawable(activity.getResources().getDrawable(groupresid));
		mStaff_titlebar_groupImageView.setOnClickListener(groupbuttonlistener);
	}

	/**
	 * 设置子页面的标题栏，右边按钮不显示
	 * @param leftbuttontext
	 * @param titletext
	 * @param leftbuttonlistener
	 */
	public void setChildTitleBar(Activity activity,int resId,String leftbuttontext,String titletext,final View.OnClickListener leftbuttonlistener){
		// Unlike setTitle, this installs the layout and finds its views on every call and keeps
		// them only in locals, so it neither reads nor changes the cached fields.
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
		LinearLayout layout = (LinearLayout)activity.findViewById(R.id.titlebar_linearLayout);
		setBackground(activity,layout,R.drawable.titlebar_backbround);
		Button childLeft_button = (Button)activity.findViewById(R.id.left_button);
		TextView childTitle_textView = (TextView)activity.findViewById(R.id.title_textView);
		Button childRight_button = (Button)activity.findViewById(R.id.right_button);

		if(leftbuttontext != null){
			if (resId == R.drawable.titlebar_button_background2) {
				childLeft_button.setText("  "+leftbuttontext);
			}else{
				childLeft_button.setText(leftbuttontext);
			}
			childLeft_button.setVisibility(View.VISIBLE);
			childLeft_button.setOnClickListener(leftbuttonlistener);
			setBackground(activity,childLeft_button,resId);

			// Same length rules as setTitle, except that a 4-character label always gets
			// background4 whatever the locale or word.
			if (leftbuttontext.length() == 6) {
				setBackground(activity,childLeft_button,R.drawable.titlebar_button_background3);
			} else if (leftbuttontext.length() == 4) {
				setBackground(activity,childLeft_button,R.drawable.titlebar_button_background4);
			} else if (leftbuttontext.length() == 2) {
				setBackground(activity,childLeft_button,resId);
			}
		}else{
			childLeft_button.setVisibility(View.INVISIBLE);
		}

		if(titletext != null){
			childTitle_textView.setText(titletext);
			childTitle_textView.setVisibility(View.VISIBLE);
		}else{
			childTitle_textView.setVisibility(View.INVISIBLE);
		}
		// The right button is always hidden, so child pages cannot show one through this method.
		childRight_button.setVisibility(View.INVISIBLE);
	}

	/**
	 * 用缩放后的图片设置背景
	 * @param viewId
	 * @param path
	 * @param groupLayout
	 */
	@SuppressWarnings("deprecation")
	public void setUIBg(Activity activity,int viewId,String path,View groupLayout){
		// viewId 0 with a path decodes from the file, and a non-zero id decodes that resource.
		// CLAMP on both axes stretches edge pixels rather than repeating the image when the view
		// is larger than the bitmap.
		BitmapDrawable bd = new BitmapDrawable(getZoomBitmap(activity,viewId,path));
		bd.setTileModeXY(Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
		groupLayout.setBackgroundDrawable(bd);
	}

	/**
	 * 按屏幕大小缩放图片
	 * @param resId
	 * @param path 不为空时从文件读取
	 * @return
	 */
	private Bitmap getZoomBitmap(final Activity activity,int resId,String path){
		int w = 0;
		int h = 0;
		float scaleWidth = 0;
		float scaleHeight = 0;
		/**
		 * 获取屏幕的宽度和高度  
		 */
		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); //获取宽与高   

		int screenWidth = dm.widthPixels;
		// The target height is the display height minus 80 pixels, except for the two login
		// backgrounds, which use the full height.
		int screenHeight = dm.heightPixels - 80;
		if (resId == R.drawable.login_layout_bg1 || resId == R.drawable.login_layout_bg2) {
			screenHeight = dm.heightPixels;
		}
		/**
		 * 计算出适应屏幕的缩放比例  
		 */
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into options.outWidth and outHeight without
		// allocating pixels.
		options.inJustDecodeBounds = true;

		/**
		 * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小 
		 */
		if (path != null) {
			BitmapFactory.decodeFile(path, options);
		}else{
			BitmapFactory.decodeResource(activity.getResources(), resId, options);
		}

		// These settings apply to the second, real decode; the same options object carries the
		// size read above.
		options.inTempStorage = new byte[1024*1024];  
		options.inJustDecodeBounds = false;  
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;  

		options.inPurgeable=true;   
		options.inInputShareable=true;   

		h = options.outHeight;
		w = options.outWidth;
		// The sample size is how many times the image exceeds half the target, taken on the larger
		// axis. Example: a 480x800 screen gives a 480x720 target, and a 1920x2880 image gives
		// 1920/240 = 8 and 2880/360 = 8, so it is decoded at 1/8, about 240x360.
		int widthScale = w / (screenWidth / 2);
		int heightScale = h / (screenHeight / 2);
		int bestScale=(widthScale>heightScale?widthScale:heightScale);
		// Images smaller than half the target give 0 here, which is raised to 1, meaning no
		// subsampling.
		bestScale = bestScale > 0 ? bestScale : 1;
		options.inSampleSize = bestScale;

		/**
		 * 第二次解析将inJustDecodeBounds设置为false，来获取bitmap  
		 */
		Bitmap oldBitmap;
		if (path != null) {
			oldBitmap = BitmapFactory.decodeFile(path, options);
		}else{
			oldBitmap = BitmapFactory.decodeResource(activity.getResources(), resId, options);
		}
		// Sizes are read again from the decoded bitmap, since the decoder may round inSampleSize
		// down to a power of two.
		w = oldBitmap.getWidth();
		h = oldBitmap.getHeight();

		/**
		 * 计算缩放比例  
		 */
		scaleWidth = (float)screenWidth / (float)w;  
		// Each axis is scaled on its own, so the aspect ratio is not kept. The 240x360 bitmap
		// above is scaled by 2.0 on both axes to 480x720, but a square image would be stretched to
		// fill the same area.
		scaleHeight = (float)screenHeight / (float)h;  

		/**
		 * 取得想要缩放的matrix参数  
		 */
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidth, scaleHeight); 
		/**
		 * 得到新的图片  
		 */
		Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, w, h, matrix, true);  
		// createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when a new bitmap was made.
		if (oldBitmap != newBitmap) {
			oldBitmap.recycle();
		}
		return newBitmap;
	}

	/**
	 * 原样返回图片
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return bitmap;
	}

	/**
	 * 图片压缩
	 * @param imagePath
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getImageThumbnail(final String imagePath, int width, int height) {
		// Uses the same two-pass decode as getZoomBitmap, sampling by how many times the image
		// exceeds the requested box. It decodes in RGB_565, which uses half the memory per pixel
		// of ARGB_8888.
		int w = 0;
		int h = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inTempStorage = new byte[1024*1024];  
		options.inJustDecodeBounds = false;  
		options.inPreferredConfig = Bitmap.Config.RGB_565;  
		options.inPurgeable=true;   
		options.inInputShareable=true;   
		h = options.outHeight;
		w = options.outWidth;
		// Example: a 160x160 box and a 1200x900 image give scales 7 and 5, and 7 is used. width
		// and height must be non-zero, since they are divisors here.
		int widthScale = w / (width);
		int heightScale = h / (height);
		int bestScale=(widthScale>heightScale?widthScale:heightScale);
		bestScale = bestScale > 0 ? bestScale : 1;
		options.inSampleSize = bestScale;
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		// The clamp compares against the original image size, not the sampled bitmap. For example,
		// a 100x80 image with a 160x160 box asks for a 100x80 thumbnail.
		if (w < width) {
			width = w;
		}
		if (h < height) {
			height = h;
		}
		// extractThumbnail scales and centre-crops to exactly width x height. With
		// OPTIONS_RECYCLE_INPUT it recycles the decoded bitmap when that is not the one returned.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 对图片进行压缩
	 * @param activity
	 * @param imagePath 图片的路径
	 * @return
	 */
	public static Bitmap getPhotoImageThumbnail(Activity activity,String imagePath) {
		int w = 0;
		int h = 0;
		int width = 0;
		int height = 0;
		/**
		 * 获取屏幕的宽度和高度  
		 */
		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); //获取宽与高  
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inTempStorage = new byte[1024*1024];  
		options.inJustDecodeBounds = false;  
		options.inPreferredConfig = Bitmap.Config.RGB_565;  
		options.inPurgeable=true;   
		options.inInputShareable=true;   
		h = options.outHeight;
		w = options.outWidth;
		// Same sampling rule against the full screen. Example: on 480x800, a 1440x2400 photo gives
		// 3 on both axes, so it is decoded at about 1/3.
		int widthScale = w / (screenWidth);
		int heightScale = h / (screenHeight);
		int bestScale=(widthScale>heightScale?widthScale:heightScale);
		bestScale = bestScale > 0 ? bestScale : 1;
		options.inSampleSize = bestScale;
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		// After the second decode, options.outWidth and outHeight hold the sampled size, so the
		// 70% cut applies to the decoded bitmap. Only heightScale decides it, so an image less
		// than twice the screen height keeps its decoded size even if it is very wide.
		if (heightScale > 1) {
			width = (int) (options.outWidth*0.7);
			height = (int) (options.outHeight*0.7);
		} else {
			width = options.outWidth;
			height = options.outHeight;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}   

	/**
	 * 处理图片的方法
	 * @param imagePath
	 * @return
	 */
	public static Bitmap getBitmapOptions(Activity activity,String imagePath) {
		Bitmap bitmap = null;
		DisplayMetrics dm = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); //获取宽与高  
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The square thumbnail side is one third of the shorter screen side, e.g. 160 on a 480x800
		// screen in either orientation.
		if (width < height) {
			bitmap = getImageThumbnail(imagePath, width/3, width/3);
		} else {
			bitmap = getImageThumbnail(imagePath, height/3, height/3);
		}
		return bitmap;
	}

	/**
	 * 对截好的图，与头像信息，气泡的信息进行拼接
	 * @param context
	 * @param src
	 * @param resId
	 * @param flag   false是此聊天者 ，true 是本人
	 * @return
	 */
	public static Drawable spliceBitmaps(Context context,Bitmap src,int resId,boolean flag){ 

		// resId must be a nine-patch drawable, because its chunk is read to stretch the bubble
		// over the whole canvas with the image drawn inside it.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId); 
		int width = 0;
		int haight = 0;
		NinePatch drawable;
		Bitmap bg;
		// px2dip divides by density, so the margin shrinks on denser screens. Example at density
		// 2: px2dip(60) = 30, so the canvas is the image plus 30 pixels in each direction.
		width = src.getWidth() + px2dip(context, 60);
		haight = src.getHeight() + px2dip(context, 60);
		drawable = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
		bg = Bitmap.createBitmap(width, haight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		RectF ovalRect = new RectF(0, 0, width, haight);
		drawable.draw(canvas, ovalRect);
		// The image sits half the margin down (15 at density 2) and is shifted sideways by sender.
		// At density 2, px2dip(5) = 3 gives x = 12 for flag true, and px2dip(3) = 2 gives x = 17
		// for flag false.
		canvas.drawBitmap(src,flag?px2dip(context, 60)/2-px2dip(context, 5):px2dip(context, 60)/2+px2dip(context, 3),px2dip(context, 60)/2 , null);
		Drawable dr = new BitmapDrawable(bg);
		// Only the decoded bubble resource is recycled; src stays with the caller, and bg lives on
		// in the returned drawable.
		bitmap.recycle();
		return dr;
	}
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest whole number, e.g.
		// 5 / 2.0 = 2.5 becomes 3.
		return (int) (pxValue / scale + 0.5f);
	}
	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */
	public static int dip2px(Context context, float dpValue) {
		// Example: 10 dp at density 1.5 gives 15.0 + 0.5, which is cast to 15.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Formats a dash- or slash-separated timestamp by its age relative to local midnight. lang
	 * chooses the layout: "talk" and "approval" join the parts with spaces and "other" with a
	 * newline. Any other lang returns an empty string, and an unparsable date returns null.
	 */
	public static String parseDate(String date,String lang) {
		String secondList = null;
		try {
			String format;
			if (date.contains("/")) {
				format="yyyy/MM/dd HH:mm:ss";
			}else{
				format="yyyy-MM-dd HH:mm:ss";
			}
			secondList = "";
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			Date date1 = dateFormat.parse(date);
			long parseTime = date1.getTime();
			Calendar calendar=Calendar.getInstance();
			// This is the number of milliseconds since local midnight. At 10:00:00 it is
			// 36,000,000, so anything less than 10 hours old falls in the first bucket and
			// anything less than 34 hours old in the second.
			long backSecond = (calendar.get(Calendar.HOUR_OF_DAY)*3600+calendar.get(Calendar.MINUTE)*60+calendar.get(Calendar.SECOND))*1000;
			long currentTime = calendar.getTimeInMillis();
			// A timestamp in the future gives a negative difference, so it also lands in this
			// first bucket.
			if (currentTime - parseTime < backSecond){
				if ("talk".equals(lang)) {
					secondList = "\u4eca\u5929  "+formatDate("HH:mm:ss", date);
				}
				// This check is not chained with else to the "talk" check, but the lang values
				// differ, so at most one branch sets the text.
				if ("other".equals(lang)) {
					secondList = "\u4eca\u5929\n"+formatDate("HH:mm:ss", date);
				}else if("approval".equals(lang)){
					secondList = "\u4eca\u5929  "+formatDate("HH:mm:ss", date);
				}
			} else if ((currentTime - parseTime) < (backSecond + 86400*1000)) {
				if ("talk".equals(lang)) {
					secondList = "\u6628\u5929  "+formatDate("HH:mm:ss", date);
				} else if ("other".equals(lang)) {
					secondList = "\u6628\u5929\n"+formatDate("HH:mm:ss", date);
				}else if("approval".equals(lang)){
					secondList = "\u6628\u5929  "+formatDate("HH:mm:ss", date);
				}
			} else if ((currentTime - parseTime) < (backSecond + 2*86400*1000)) {
				if ("talk".equals(lang)) {
					secondList = "\u524d\u5929  "+formatDate("HH:mm:ss", date);
				} else if ("other".equals(lang)) {
					secondList = "\u524d\u5929\n"+formatDate("HH:mm:ss", date);
				}else if("approval".equals(lang)){
					secondList = "\u524d\u5929  "+formatDate("HH:mm:ss", date);
				}
			} else if((currentTime - parseTime) < (backSecond + 365L * 86400 * 1000)){
				// 365L forces long arithmetic: 365 * 86400 * 1000 is 31,536,000,000, beyond the
				// int range, while the smaller day offsets above still fit in an int.
				if ("talk".equals(lang)) {
					secondList = formatDate("MM-dd", date)+" "+formatDate("HH:mm:ss", date);
				} else if ("other".equals(lang)) {
					secondList = formatDate("MM-dd", date)+"\n"+formatDate("HH:mm:ss", date);
				}else if("approval".equals(lang)){
					secondList = formatDate("MM-dd", date)+" "+formatDate("HH:mm:ss", date);
				}
			}else {
				// Past a year, "talk" and "approval" show only the date, and "other" adds the time
				// on a second line.
				if ("talk".equals(lang)) {
					secondList = formatDate("yyyy-MM-dd", date);
				} else if ("other".equals(lang)) {
					secondList = formatDate("yyyy-MM-dd", date)+"\n"+formatDate("HH:mm:ss", date);
				}else if("approval".equals(lang)){
					secondList = formatDate("yyyy-MM-dd", date);
				}
			}
		} catch (Exception e) {
			// Any parse or format failure, including a null date, yields null rather than an empty
			// string.
			e.printStackTrace();
			secondList = null;
		}
		return secondList;
	}
	public static String formatDate(String format, String dateString) {
		String defaultformat ;
		// The input is parsed with the slash pattern if either the output pattern or the input
		// contains '/', and with the dash pattern otherwise. The parsed date is then rendered with
		// format.
		if (!format.contains("/") && !dateString.contains("/")) {
			defaultformat = "yyyy-MM-dd HH:mm:ss";
		}else {
			defaultformat = "yyyy/MM/dd HH:mm:ss";
		}
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(defaultformat);
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = simpleDateFormat1.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return simpleDateFormat2.format(date);
	}
	/**
	 * Clears every cached view and the singleton so no finished window's views stay referenced.
	 * The next newInstance call builds a new instance, and the title methods look their views up
	 * again.
	 */
	public void onDestory(){
		mHandler = null;
		mTitlebar_linearLayout = null;
		mLeft_button = null;
		mTitle_textView = null;
		mRight_button = null;
		mStaff_titlebar_linearLayout = null;
		mStaff_titlebar_headImageView = null;
		mStaff_titlebar_textView = null;
		mStaff_titlebar_statusImageView = null;
		mStaff_titlebar_groupImageView = null;
		mSwitchUI = null;
	}
}
