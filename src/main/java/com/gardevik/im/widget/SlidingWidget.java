/*
 * Draws an on/off switch as a rounded track with a round knob, and toggles it by tap or by
 * horizontal swipe. A press records its x, and on release a long enough swipe sets the state from
 * its direction; otherwise the normal click path reaches performClick, which flips the state.
 * setOpen changes mIsOpen for both paths and calls the listener only when the state actually
 * changes.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关控件：点击或左右滑动切换开/关
 */
public class SlidingWidget extends View {

	/** 默认宽度(dp) */
	private static final int DEFAULT_WIDTH = 64;
	/** 默认高度(dp) */
	private static final int DEFAULT_HEIGHT = 28;

	/** 当前是否打开 */
	private boolean mIsOpen;
	/** 按下时的横坐标 */
	private float mDownX;
	private OnSelectedChangeListener mListener;
	private Paint mPaint;

	/**
	 * 开关状态改变回调
	 */
	public interface OnSelectedChangeListener {
		void onSelected(boolean isOpen);
	}

	public SlidingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	/**
	 * 设置回调和初始状态（初始状态不回调）
	 */
	public void setOnSelectedChangeListener(OnSelectedChangeListener listener, boolean isOpen) {
		this.mListener = listener;
		this.mIsOpen = isOpen;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = resolveSize((int) (DEFAULT_WIDTH * density), widthMeasureSpec);
		int height = resolveSize((int) (DEFAULT_HEIGHT * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float distance = event.getX() - mDownX;
			// 滑过宽度的三分之一按滑动方向切换，不再作为点击
			if (Math.abs(distance) > getWidth() / 3) {
				// The release is not passed to the superclass, so no click follows; the pressed
				// state set at the press is cleared here instead.
				setPressed(false);
				// A rightward swipe opens and a leftward one closes; with width 120, a distance of
				// -50 closes because 50 > 40.
				setOpen(distance > 0);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 点击切换
	 */
	@Override
	public boolean performClick() {
		setOpen(!mIsOpen);
		return super.performClick();
	}

	private void setOpen(boolean isOpen) {
		if (isOpen != mIsOpen) {
			mIsOpen = isOpen;
			invalidate();
			mListener.onSelected(mIsOpen);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		float radius = height / 2f;
		// 底色：开为绿色，关为灰色
		mPaint.setColor(mIsOpen ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xB0, 0xB0, 0xB0));
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, mPaint);
		// 文字在滑块另一侧
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(height / 2f);
		// Moves the baseline by half the ascent and descent span so the glyphs are centred
		// vertically.
		float textY = height / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
		if (mIsOpen) {
			// (width - height) / 2 is the middle of the track with one knob diameter removed, so
			// the text sits beside the knob on whichever side it leaves free.
			canvas.drawText("开", (width - height) / 2f, textY, mPaint);
		} else {
			canvas.drawText("关", width - (width - height) / 2f, textY, mPaint);
		}
		// 滑块
		float knobX = mIsOpen ? width - radius : radius;
		// The knob is inset 2px from the track edge and uses the same white as the text.
		canvas.drawCircle(knobX, radius, radius - 2, mPaint);
	}
}
