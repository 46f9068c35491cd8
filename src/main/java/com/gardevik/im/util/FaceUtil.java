/*
 * Maps emoticon codes of the form "[face:N]" to drawable resources and shows them as image spans
 * in edit boxes and text views. One lazily created instance builds the code table once, where code
 * i maps to faceIds[i], so the two arrays stay aligned by index. Decoded bitmaps are cached per
 * resource id and shared by every drawable made from them until onDestroy clears the cache. Each
 * image is scaled to the line height of the view it goes into.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.im.view.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情工具：表情编码"[face:N]"与表情图片的对应及显示
 * 
 */
public class FaceUtil {

	private static FaceUtil mFaceUtil;

	/** 表情编码，下标与faceIds一致 */
	public String[] faceCodes;

	/** 表情图片 */
	public int[] faceIds = { R.drawable.face0, R.drawable.face1, R.drawable.face2, R.drawable.face3,
			R.drawable.face4, R.drawable.face5, R.drawable.face6, R.drawable.face7, R.drawable.face8,
			R.drawable.face9, R.drawable.face10, R.drawable.face11, R.drawable.face12, R.drawable.face13,
			R.drawable.face14, R.drawable.face15, R.drawable.face16, R.drawable.face17, R.drawable.face18,
			R.drawable.face19, R.drawable.face20, R.drawable.face21, R.drawable.face22, R.drawable.face23,
			R.drawable.face24, R.drawable.face25, R.drawable.face26, R.drawable.face27, R.drawable.face28,
			R.drawable.face29, R.drawable.face30, R.drawable.face31, R.drawable.face32, R.drawable.face33,
			R.drawable.face34, R.drawable.face35, R.drawable.face36, R.drawable.face37, R.drawable.face38,
			R.drawable.face39, R.drawable.face40, R.drawable.face41, R.drawable.face42, R.drawable.face43,
			R.drawable.face44, R.drawable.face45, R.drawable.face46, R.drawable.face47, R.drawable.face48,
			R.drawable.face49 };

	/** 表情编码 -> 表情图片 */
	public Map<String, Integer> mFaceMap;

	/** 表情图片缓存 */
	private Map<Integer, Bitmap> mBitmapCache = new HashMap<Integer, Bitmap>();

	/** 表情编码格式 */
	private Pattern mPattern = Pattern.compile("\\[face:[0-9]+\\]");

	private FaceUtil() {
		faceCodes = new String[faceIds.length];
		mFaceMap = new HashMap<String, Integer>();
		for (int i = 0; i < faceIds.length; i++) {
			// For example i = 7 gives "[face:7]" for R.drawable.face7, so an image appended to
			// faceIds gets the next code automatically.
			faceCodes[i] = "[face:" + i + "]";
			mFaceMap.put(faceCodes[i], faceIds[i]);
		}
	}

	public static synchronized FaceUtil getFaceUtil() {
		if (mFaceUtil == null) {
			mFaceUtil = new FaceUtil();
		}
		return mFaceUtil;
	}

	/**
	 * 在输入框光标处插入表情
	 * 
	 * @param activity
	 * @param editText
	 * @param code
	 *            表情编码
	 * @param resId
	 *            表情图片
	 */
	public void addFaceToEditText(Activity activity, EditText editText, String code, int resId) {
		SpannableString ss = new SpannableString(code);
		// The span covers the code text itself, so the edit box still holds "[face:N]" characters
		// while showing the image.
		ss.setSpan(new ImageSpan(getDrawable(activity, resId, editText.getLineHeight()), ImageSpan.ALIGN_BOTTOM), 0,
				code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int start = editText.getSelectionStart();
		// With no cursor (-1), the emoticon is appended at the end.
		if (start < 0) {
			start = editText.getText().length();
		}
		editText.getText().insert(start, ss);
	}

	/**
	 * 将文字中的表情编码显示为表情图片，文本框已显示该文字时在其基础上添加（保留链接等样式）
	 * 
	 * @param context
	 * @param textView
	 * @param text
	 */
	public void addFacesToTextView(Context context, TextView textView, String text) {
		SpannableString ss;
		// Existing spans such as links are kept only when the view already shows exactly this
		// text; otherwise the text starts with no spans.
		if (text.equals(textView.getText().toString())) {
			ss = SpannableString.valueOf(textView.getText());
		} else {
			ss = new SpannableString(text);
		}
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// The pattern accepts any number, so for example "[face:99]" matches but has no entry
			// and stays as plain text.
			Integer resId = mFaceMap.get(matcher.group());
			if (resId != null) {
				ss.setSpan(new ImageSpan(getDrawable(context, resId, textView.getLineHeight()), ImageSpan.ALIGN_BOTTOM),
						matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(ss);
	}

	/**
	 * 取表情图片，按行高缩放
	 */
	private Drawable getDrawable(Context context, int resId, int size) {
		Bitmap bitmap;
		// Lookup and decode happen under one lock, so two threads cannot both decode the same
		// resource.
		synchronized (mBitmapCache) {
			bitmap = mBitmapCache.get(resId);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				mBitmapCache.put(resId, bitmap);
			}
		}
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// Bounds are a size-by-size square whatever the bitmap's aspect ratio.
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	/**
	 * 清除表情图片缓存
	 */
	public void onDestroy() {
		synchronized (mBitmapCache) {
			mBitmapCache.clear();
		}
	}
}
