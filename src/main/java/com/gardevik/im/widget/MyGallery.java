/*
 * Horizontal gallery that creates one child per adapter item, keeps the selected child centered
 * and fades the others to mUnselectedAlpha. mOffsetX shifts the whole row away from the centered
 * position. Dragging adds finger movement to it; on release, selectNearestToCenter picks the child
 * closest to the center, and mScroller animates the offset back to zero through computeScroll.
 * layoutChildren places every child from mSelectedPosition and mOffsetX, so each of these paths
 * ends by calling it. Adapter changes reach the gallery through mDataSetObserver, which rebuilds
 * all children.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.gardevik.im.view.R;

/**
 * 横向画廊：选中项居中，左右拖动切换选中项，点击某项回调OnItemClickListener
 */
public class MyGallery extends MyAdapterView<SpinnerAdapter> {

	private SpinnerAdapter mAdapter;
	/** 数据变化时重建子View */
	private DataSetObserver mDataSetObserver;
	/** 选中项 */
	private int mSelectedPosition;
	/** 选中项中心偏离控件中心的距离 */
	private int mOffsetX;
	/** 竖直方向的对齐方式 */
	private int mGravity;
	/** 对齐动画时长 */
	private int mAnimationDuration;
	/** 项间距 */
	private int mSpacing;
	/** 未选中项的透明度 */
	private float mUnselectedAlpha;

	private Scroller mScroller;
	private int mTouchSlop;
	private float mDownX;
	private float mLastX;
	private boolean mIsBeingDragged;

	public MyGallery(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.galleryStyle);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Styled attributes fall back to the defaults given here: vertical centering, a 400 ms
		// animation, no spacing and half alpha for unselected items.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyGallery, defStyle, R.style.MyGallery);
		mGravity = a.getInt(R.styleable.MyGallery_gravity, Gravity.CENTER_VERTICAL);
		mAnimationDuration = a.getInt(R.styleable.MyGallery_animationDuration, 400);
		mSpacing = a.getDimensionPixelOffset(R.styleable.MyGallery_spacing, 0);
		mUnselectedAlpha = a.getFloat(R.styleable.MyGallery_unselectedAlpha, 0.5f);
		a.recycle();
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				resetChildren();
			}

			@Override
			public void onInvalidated() {
				resetChildren();
			}
		};
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The old adapter's observer is removed so it no longer triggers rebuilds, and the
		// selection restarts at the first item.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mSelectedPosition = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		resetChildren();
	}

	/**
	 * 按Adapter重建全部子View
	 */
	private void resetChildren() {
		// Any running settle animation is stopped and the offset is reset, since the children it
		// was moving are about to be replaced.
		mScroller.forceFinished(true);
		mOffsetX = 0;
		removeAllViewsInLayout();
		if (mAdapter != null) {
			int count = mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				// No convertView is passed, so each item gets a new view and every adapter item
				// always has a child.
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				}
				addViewInLayout(child, i, lp, true);
			}
			// The selection is clamped when the data shrinks: for example, position 5 with 3 items
			// becomes 2, and it becomes 0 when the adapter is empty.
			if (mSelectedPosition >= count) {
				mSelectedPosition = Math.max(0, count - 1);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = 0;
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// Width is measured UNSPECIFIED so each child takes its own preferred width; height is
			// limited by the parent's spec minus vertical padding.
			int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
					lp.width);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
					lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			// Spacing is added after every child, including the last, before resolveSize fits the
			// total to the parent's spec.
			totalWidth += child.getMeasuredWidth() + mSpacing;
		}
		setMeasuredDimension(resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	/**
	 * 选中项放在中间，其余项按间距排在两侧
	 */
	private void layoutChildren() {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		// Example: width 300, no padding and offset 0 give a center of 150. A selected child 100
		// wide spans 100 to 200. With spacing 10, a previous child 80 wide is placed at 10 to 90
		// and the next child starts at 210.
		int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + mOffsetX;
		View selected = getChildAt(mSelectedPosition);
		int left = centerX - selected.getMeasuredWidth() / 2;
		layoutChild(selected, left);
		selected.setAlpha(1f);
		int right = left - mSpacing;
		for (int i = mSelectedPosition - 1; i >= 0; i--) {
			View child = getChildAt(i);
			layoutChild(child, right - child.getMeasuredWidth());
			child.setAlpha(mUnselectedAlpha);
			right = right - child.getMeasuredWidth() - mSpacing;
		}
		left = selected.getRight() + mSpacing;
		for (int i = mSelectedPosition + 1; i < count; i++) {
			View child = getChildAt(i);
			layoutChild(child, left);
			child.setAlpha(mUnselectedAlpha);
			left = left + child.getMeasuredWidth() + mSpacing;
		}
	}

	private void layoutChild(View child, int left) {
		int height = child.getMeasuredHeight();
		int top;
		// Only the vertical bits of mGravity are used; anything other than TOP or BOTTOM centers
		// the child.
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP:
			top = getPaddingTop();
			break;
		case Gravity.BOTTOM:
			top = getHeight() - getPaddingBottom() - height;
			break;
		default:
			top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
			break;
		}
		child.layout(left, top, left + child.getMeasuredWidth(), top + height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mLastX = mDownX;
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			break;
		}
		// Returning true once the finger passes the touch slop takes the gesture away from the
		// children; shorter movements leave taps to them.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownX = x;
			mLastX = x;
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				// Only the movement since the previous event is added to mOffsetX.
				mOffsetX += (int) (x - mLastX);
				layoutChildren();
				invalidate();
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				selectNearestToCenter();
			} else {
				// A release without dragging counts as a tap: the child under the finger is
				// hit-tested and reported through performItemClick.
				int position = pointToPosition((int) x, (int) event.getY());
				if (position >= 0) {
					performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
				}
			}
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			selectNearestToCenter();
			mIsBeingDragged = false;
			break;
		}
		// Always true, so the gallery keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * 坐标所在的项，没有时返回-1
	 */
	private int pointToPosition(int x, int y) {
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(frame);
			if (frame.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 拖动结束：离中心最近的项成为选中项，并以动画移到中间
	 */
	private void selectNearestToCenter() {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int nearest = mSelectedPosition;
		int minDistance = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Distance is measured from the unshifted center, so the current offset decides which
			// child is nearest.
			int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
			if (distance < minDistance) {
				minDistance = distance;
				nearest = i;
			}
		}
		View child = getChildAt(nearest);
		// The offset is set to where the nearest child sits now, so making it the selection causes
		// no visible jump. For example, a child centered at 170 with the center at 150 gives an
		// offset of 20, which is animated by -20 to 0.
		mOffsetX = (child.getLeft() + child.getRight()) / 2 - center;
		mSelectedPosition = nearest;
		mScroller.startScroll(mOffsetX, 0, -mOffsetX, 0, mAnimationDuration);
		layoutChildren();
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Called during drawing; while the scroller runs, each frame copies its position into
		// mOffsetX and requests another frame.
		if (mScroller.computeScrollOffset()) {
			mOffsetX = mScroller.getCurrX();
			layoutChildren();
			invalidate();
		}
	}
}
