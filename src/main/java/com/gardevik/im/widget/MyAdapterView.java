/*
 * Abstract ViewGroup whose subclasses take their children from an Adapter and report taps through
 * a single OnItemClickListener.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 由Adapter提供子View的控件基类
 */
public abstract class MyAdapterView<T extends Adapter> extends ViewGroup {

	private OnItemClickListener mOnItemClickListener;

	/**
	 * 点击某项的回调
	 */
	public interface OnItemClickListener {
		void onItemClick(MyAdapterView<?> parent, View view, int position, long id);
	}

	public MyAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * 通知点击了第position项，有回调时返回true
	 */
	public boolean performItemClick(View view, int position, long id) {
		// With a listener set, the click sound plays before the listener runs and true is
		// returned; with none, nothing happens and false is returned, so callers can tell the tap
		// went unhandled.
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, view, position, id);
			return true;
		}
		return false;
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);
}
