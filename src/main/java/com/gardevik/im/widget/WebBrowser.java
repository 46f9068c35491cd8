/*
 * Extends WebView so every press on the page calls the registered listener's showNaviBar before
 * the web view handles the event normally; with no listener set, touches behave as in a plain
 * WebView.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 浏览器控件：触摸页面时通知显示底部导航栏
 */
public class WebBrowser extends WebView {

	private OnTouchListeners mOnTouchListeners;

	/**
	 * 触摸回调
	 */
	public interface OnTouchListeners {
		void showNaviBar();
	}

	public WebBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchListeners(OnTouchListeners onTouchListeners) {
		this.mOnTouchListeners = onTouchListeners;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mOnTouchListeners != null) {
			mOnTouchListeners.showNaviBar();
		}
		return super.onTouchEvent(event);
	}
}
