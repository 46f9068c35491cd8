/*
 * Draws one dot per child of a bound ScrollViewGroup, centred horizontally, with the current
 * page's dot darker. Binding links both ways: the group keeps this view and pushes its page
 * changes to setCurrentPage, which redraws. Until a group is bound nothing is drawn.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页码指示：每页一个圆点，当前页高亮
 */
public class PageControlView extends View {

	/** 圆点半径(dp) */
	private static final int RADIUS = 3;
	/** 圆点间距(dp) */
	private static final int SPACING = 10;

	private ScrollViewGroup mScrollViewGroup;
	private int mCurrentPage;
	private Paint mPaint;
	private float mDensity;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 绑定分页控件，页数取其子View个数
	 */
	public void bindScrollViewGroup(ScrollViewGroup scrollViewGroup) {
		this.mScrollViewGroup = scrollViewGroup;
		scrollViewGroup.setPageControlView(this);
		setCurrentPage(scrollViewGroup.getCurrentPage());
	}

	void setCurrentPage(int page) {
		this.mCurrentPage = page;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is one dot diameter plus one spacing, scaled by density; at density 2 that is 6*2
		// + 10*2 = 32px.
		int height = (int) (RADIUS * 2 * mDensity + SPACING * mDensity);
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mScrollViewGroup == null) {
			return;
		}
		int count = mScrollViewGroup.getChildCount();
		float radius = RADIUS * mDensity;
		float spacing = SPACING * mDensity;
		// Centres the row of dots: the first and last centres are (count - 1) * spacing apart, so
		// with 3 dots, spacing 20 and width 100 the first dot sits at (100 - 40) / 2 = 30.
		float startX = (getWidth() - (count - 1) * spacing) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mCurrentPage ? Color.rgb(0x40, 0x40, 0x40) : Color.rgb(0xC0, 0xC0, 0xC0));
			canvas.drawCircle(startX + i * spacing, y, radius, mPaint);
		}
	}
}
