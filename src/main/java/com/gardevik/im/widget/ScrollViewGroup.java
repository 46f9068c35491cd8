/*
 * Lays its children side by side, each as wide as the group, and scrolls horizontally to show one
 * at a time. Moves past the touch slop are intercepted from the children. While dragging,
 * onTouchEvent scrolls by the finger's travel between the first and last page, and on release
 * snapToPage picks a page from the fling velocity or else the nearest one. The Scroller animates
 * the snap through computeScroll, while mCurrentPage changes at once and is reported to the
 * listener and to any bound PageControlView.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页控件：每个子View占一页，左右滑动翻页
 */
public class ScrollViewGroup extends ViewGroup {

	/** 翻页的最小速度 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	/**
	 * X of the last handled event; drag deltas are measured from it.
	 */
	private float mLastMotionX;
	/** 是否正在横向拖动 */
	private boolean mIsBeingDragged;
	private int mCurrentPage;
	private OnScrollListener mOnScrollListener;
	/** 绑定的页码指示 */
	private PageControlView mPageControlView;

	/**
	 * 翻页回调
	 */
	public interface OnScrollListener {
		void onSroll(int currentPage);
	}

	public ScrollViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	/**
	 * 直接显示第page页
	 */
	public void setCurrentPageNumber(int page) {
		// A snap still running would keep moving the view away from the page set here, so it is
		// stopped first.
		mScroller.forceFinished(true);
		// Clamps to the valid range; with no children the result is 0.
		mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		// Unlike snapToPage, this jumps without animation and does not call the scroll listener.
		scrollTo(mCurrentPage * getWidth(), 0);
		if (mPageControlView != null) {
			mPageControlView.setCurrentPage(mCurrentPage);
		}
	}

	/**
	 * 由PageControlView.bindScrollViewGroup调用
	 */
	void setPageControlView(PageControlView pageControlView) {
		this.mPageControlView = pageControlView;
	}

	int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Every child is forced to exactly the group's width, so each page fills it; the group
		// takes the tallest child's height.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i*width to (i+1)*width, so page i is shown at scrollX i*width.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// After a relayout the view is put back on the current page, unless a snap is still
		// animating.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A press during a running snap is claimed at once so the moving pages can be caught.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel beyond the slop claims the gesture; smaller moves stay with
			// the children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// One tracker per gesture: obtained on the first event and recycled on release.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving right gives a negative delta, which scrolls toward earlier pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxScrollX = (getChildCount() - 1) * getWidth();
			// Clamped so dragging cannot show empty space before page 0 or after the last page.
			int scrollX = Math.max(0, Math.min(getScrollX() + deltaX, maxScrollX));
			scrollTo(scrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second; a positive value is a rightward fling.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A fast rightward fling goes back one page and a fast leftward one goes forward, each
			// only if such a page exists.
			if (velocityX > SNAP_VELOCITY && mCurrentPage > 0) {
				snapToPage(mCurrentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentPage < getChildCount() - 1) {
				snapToPage(mCurrentPage + 1);
			} else {
				// Otherwise the nearest page wins: at width 400 and scrollX 650, (650 + 200) / 400
				// = 2.
				snapToPage((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Always consumes the event so the gesture stays with this group.
		return true;
	}

	/**
	 * 滚动到第page页，页码改变时通知
	 */
	private void snapToPage(int page) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		// The duration equals the distance in pixels, so a 300px snap lasts 300 ms.
		int delta = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The page index updates before the animation ends, and the listeners are called only when
		// it actually changes.
		if (page != mCurrentPage) {
			mCurrentPage = page;
			if (mOnScrollListener != null) {
				mOnScrollListener.onSroll(mCurrentPage);
			}
			if (mPageControlView != null) {
				mPageControlView.setCurrentPage(mCurrentPage);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the Scroller's current position and asks for another frame until the
		// Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
