/*
 * Draws a vertical picker of the adapter's items around a highlighted centre band, with the
 * current item in bold and every row shifted by mScrollingOffset. Dragging feeds pixel deltas to
 * doScroll, which adds them up, moves mCurrentItem once per full row and keeps the remainder as
 * the offset. On release justify starts the Scroller for the distance left, and computeScroll
 * feeds its progress back through doScroll until finishScrolling zeroes the offset and notifies
 * the scroll listeners. Change listeners hear every change of the current item through
 * setCurrentItem.
 */
package com.gardevik.im.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 竖直滚轮选择控件：上下拖动选择，松手后对齐到最近的一项
 */
public class WheelView extends View {

	/** 可见项数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 文字大小(dp) */
	private static final int TEXT_SIZE = 20;
	/** 对齐动画时长 */
	private static final int SCROLLING_DURATION = 400;

	private NumericWheelAdapter mAdapter;
	private int mCurrentItem;
	private boolean mIsCyclic;
	/** 每项高度 */
	private int mItemHeight;
	/** 当前项偏离中心的距离，向下为正 */
	private int mScrollingOffset;
	/** 是否正在滚动 */
	private boolean mIsScrollingPerformed;
	private float mLastTouchedY;
	private Scroller mScroller;
	/**
	 * Scroller Y already applied, so computeScroll passes only the change since the last frame to
	 * doScroll.
	 */
	private int mLastScrollY;
	/** 是否正在对齐 */
	private boolean mIsJustifying;

	private Paint mItemPaint;
	private Paint mValuePaint;
	private Paint mCenterPaint;

	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	/**
	 * 当前项改变回调
	 */
	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	/**
	 * 滚动开始/结束回调
	 */
	public interface OnWheelScrollListener {
		void onScrollingStarted(WheelView wheel);

		void onScrollingFinished(WheelView wheel);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float textSize = TEXT_SIZE * context.getResources().getDisplayMetrics().density;
		// Each row is twice the text size; at density 2 the text is 40px and a row is 80px.
		mItemHeight = (int) (textSize * 2);
		mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mItemPaint.setTextSize(textSize);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mItemPaint.setColor(Color.GRAY);
		// Copies size and alignment from the item paint, so only colour and weight differ.
		mValuePaint = new Paint(mItemPaint);
		mValuePaint.setColor(Color.BLACK);
		mValuePaint.setFakeBoldText(true);
		mCenterPaint = new Paint();
		mCenterPaint.setColor(Color.rgb(0xD6, 0xE8, 0xF8));
		mScroller = new Scroller(context);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.mAdapter = adapter;
		requestLayout();
		invalidate();
	}

	public NumericWheelAdapter getAdapter() {
		return mAdapter;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * 设置当前项，循环模式下越界的位置会折回
	 */
	public void setCurrentItem(int index) {
		// An adapter must be set; the index is checked against its item count.
		int count = mAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!mIsCyclic) {
				return;
			}
			// Wraps in both directions: with 10 items, -1 becomes 9 and 12 becomes 2.
			index = (index % count + count) % count;
		}
		// Listeners are called only for a real change, after mCurrentItem already holds the new
		// value.
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, mCurrentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/**
	 * 是否循环滚动
	 */
	public void setCyclic(boolean isCyclic) {
		this.mIsCyclic = isCyclic;
		invalidate();
	}

	/**
	 * 对齐动画的插值器
	 */
	public void setInterpolator(Interpolator interpolator) {
		// The interpolator goes to a new Scroller, so any snap still running on the old one is
		// stopped.
		mScroller.forceFinished(true);
		mScroller = new Scroller(getContext(), interpolator);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getItemsCount(); i++) {
				maxWidth = Math.max(maxWidth, (int) mValuePaint.measureText(mAdapter.getItem(i)));
			}
		}
		// Width is the widest item text plus one row height of margin on each side; the height
		// fits VISIBLE_ITEMS rows.
		int width = resolveSize(maxWidth + mItemHeight * 2, widthMeasureSpec);
		int height = resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int center = getHeight() / 2;
		// The band is drawn before the text so the text lies on top of it, and it is drawn even
		// with no adapter.
		canvas.drawRect(0, center - mItemHeight / 2, getWidth(), center + mItemHeight / 2, mCenterPaint);
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getItemsCount();
		// One extra row on each side, 3 with 5 visible, fills the edges while the rows are shifted
		// by the offset.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mIsCyclic) {
				// In cyclic mode rows wrap past either end; otherwise rows outside the list are
				// left blank.
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			Paint paint = i == 0 ? mValuePaint : mItemPaint;
			// Row i sits i rows from the centre, moved by the current offset, with its baseline
			// adjusted so the text is centred vertically.
			float y = center + i * mItemHeight + mScrollingOffset - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(mAdapter.getItem(index), getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchedY = event.getY();
			// A press stops any running snap so the wheel stays under the finger; clearing
			// mIsJustifying stops computeScroll from ending the scroll on its behalf.
			mScroller.forceFinished(true);
			mIsJustifying = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Scroll listeners hear onScrollingStarted once per gesture, at its first move.
			if (!mIsScrollingPerformed) {
				mIsScrollingPerformed = true;
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			doScroll((int) (event.getY() - mLastTouchedY));
			mLastTouchedY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			justify();
			break;
		}
		return true;
	}

	/**
	 * 滚动delta像素，每滚过一项高度当前项改变一次
	 */
	private void doScroll(int delta) {
		mScrollingOffset += delta;
		int count = mAdapter.getItemsCount();
		// Integer division counts the whole rows passed; with row height 80 and offset 170, passed
		// is 2, the current item moves back two, and 170 - 160 = 10 remains as the offset.
		int passed = mScrollingOffset / mItemHeight;
		int pos = mCurrentItem - passed;
		if (mIsCyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0) {
			passed = mCurrentItem;
			pos = 0;
		} else if (pos >= count) {
			passed = mCurrentItem - count + 1;
			pos = count - 1;
		}
		int offset = mScrollingOffset;
		setCurrentItem(pos);
		mScrollingOffset = offset - passed * mItemHeight;
		if (!mIsCyclic) {
			// 两端最多拉出半项
			if (pos == 0 && mScrollingOffset > mItemHeight / 2) {
				mScrollingOffset = mItemHeight / 2;
			} else if (pos == count - 1 && mScrollingOffset < -mItemHeight / 2) {
				mScrollingOffset = -mItemHeight / 2;
			}
		}
		invalidate();
	}

	/**
	 * 松手后对齐到最近的一项
	 */
	private void justify() {
		int offset = mScrollingOffset;
		// By default the snap goes back to the current item, undoing the offset.
		int distance = -offset;
		// Moving on to a neighbour is allowed in cyclic mode, or when a neighbour exists in the
		// offset's direction.
		boolean canMove = mIsCyclic
				|| (offset > 0 ? mCurrentItem > 0 : mCurrentItem < mAdapter.getItemsCount() - 1);
		// Past half a row the snap moves on: with row height 80 and offset 50, distance 30 brings
		// the offset to 80, which doScroll turns into the previous item at offset 0.
		if (Math.abs(offset) > mItemHeight / 2 && canMove) {
			distance = offset > 0 ? mItemHeight - offset : -mItemHeight - offset;
		}
		if (distance != 0) {
			mLastScrollY = 0;
			mIsJustifying = true;
			// Only the Y axis animates, and its values are pixel distances fed through
			// computeScroll, not a scroll of the view.
			mScroller.startScroll(0, 0, 0, distance, SCROLLING_DURATION);
			invalidate();
		} else {
			finishScrolling();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			int delta = y - mLastScrollY;
			mLastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			invalidate();
		} else if (mIsJustifying) {
			mIsJustifying = false;
			finishScrolling();
		}
	}

	private void finishScrolling() {
		// Sets the offset to exactly 0 so the current item is drawn centred.
		mScrollingOffset = 0;
		invalidate();
		// Listeners hear onScrollingFinished only if a drag had started scrolling; a press without
		// a move ends silently.
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
