/*
 * Shows a list whose row 0 is a pull-to-refresh header, hidden by a negative top padding equal to
 * its measured height. onScroll records the first visible position, and onTouchEvent tracks a drag
 * only while that position is 0. Each move divides the finger's travel by RATIO, walks mState
 * through DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH, and pulls the header down by that amount.
 * Lifting in RELEASE_TO_REFRESH enters REFRESHING and calls the listener, and the caller must
 * later call onRefreshComplete to return to DONE. changeHeaderViewByState maps mState to the
 * header's arrow, spinner and tip text, and for REFRESHING and DONE also to its padding.
 */
package com.gardevik.im.widget;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.im.view.R;

/**
 * 下拉刷新列表：第0行是刷新头，数据行从1开始
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	/** 松开刷新 */
	private static final int RELEASE_TO_REFRESH = 0;
	/** 下拉刷新 */
	private static final int PULL_TO_REFRESH = 1;
	/** 正在刷新 */
	private static final int REFRESHING = 2;
	/** 刷新完成 */
	private static final int DONE = 3;
	/** 手指移动距离与刷新头移动距离的比例 */
	private static final int RATIO = 3;

	/** 刷新头 */
	private LinearLayout mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	/** 刷新头高度 */
	private int mHeadContentHeight;

	/** 是否允许下拉 */
	private boolean mIsDrag = true;
	/** 本次触摸是否从列表顶部开始记录 */
	private boolean mIsRecored;
	/**
	 * Y of the touch where tracking began; the header's pull is measured from here.
	 */
	private int mStartY;
	/**
	 * First visible adapter position as last reported by onScroll; 0 means the header row is at
	 * the top.
	 */
	private int mFirstItemIndex;
	/**
	 * Starts at DONE so the header begins collapsed; only onTouchEvent and onRefreshComplete
	 * change it afterwards.
	 */
	private int mState = DONE;
	private OnRefreshListener mRefreshListener;

	/**
	 * 下拉刷新回调
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflated without a parent, so the header has no layout params yet and measureView falls
		// back to MATCH_PARENT by WRAP_CONTENT.
		mHeadView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coofice_head, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);

		// The header is measured before it is attached so its height is known; a top padding of
		// minus that height pushes its content fully above the list's top edge.
		measureView(mHeadView);
		mHeadContentHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
		mHeadView.invalidate();
		// Added as a non-selectable header so it takes position 0 and data rows start at 1.
		addHeaderView(mHeadView, null, false);
		// Listening to its own scrolling keeps mFirstItemIndex current for onTouchEvent.
		setOnScrollListener(this);
		changeHeaderViewByState();
	}

	/**
	 * 计算刷新头的高度
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The parent spec passed is zero, so the width spec depends only on the child's own layout
		// width.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A fixed positive height is measured exactly; MATCH_PARENT and WRAP_CONTENT are
		// non-positive constants, so they are measured unconstrained and the content's natural
		// height is reported.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 是否允许下拉刷新
	 */
	public void setDrag(boolean isDrag) {
		this.mIsDrag = isDrag;
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.mRefreshListener = refreshListener;
	}

	/**
	 * 刷新结束，收起刷新头并记录更新时间
	 */
	public void onRefreshComplete() {
		// Returning to DONE lets changeHeaderViewByState restore the negative padding, which
		// collapses the header; the time text is set before it is next shown.
		mState = DONE;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mLastUpdatedTextView.setText("最近更新：" + sdf.format(new Date()));
		changeHeaderViewByState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With dragging disabled every event goes straight to the list's own handling.
		if (mIsDrag) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts at the press only if the header is already at the top;
				// mIsRecored keeps a later event from moving the start point.
				if (mFirstItemIndex == 0 && !mIsRecored) {
					mIsRecored = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began lower down starts tracking at the first move after the list
				// has scrolled back to position 0.
				if (!mIsRecored && mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				if (mState != REFRESHING && mIsRecored) {
					// Example: with RATIO 3 and a 60px header, a finger 240px below mStartY gives
					// offset 80, which is at least 60, so PULL_TO_REFRESH becomes
					// RELEASE_TO_REFRESH and the padding becomes 80 - 60 = 20.
					int offset = (y - mStartY) / RATIO;
					if (mState == RELEASE_TO_REFRESH) {
						// Moving to position 0 keeps the rows from scrolling while the header is
						// being pulled.
						setSelection(0);
						// Moving back below the threshold but still below the start returns to
						// PULL_TO_REFRESH; moving to or above mStartY collapses to DONE.
						if (offset < mHeadContentHeight && offset > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						} else if (offset <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					} else if (mState == PULL_TO_REFRESH) {
						setSelection(0);
						if (offset >= mHeadContentHeight) {
							mState = RELEASE_TO_REFRESH;
							changeHeaderViewByState();
						} else if (offset <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					} else if (mState == DONE) {
						// From DONE any downward move starts a pull; upward moves leave the list
						// to scroll normally.
						if (offset > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}
					// Only the two pull states follow the finger; REFRESHING and DONE keep the
					// padding set by changeHeaderViewByState.
					if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
						mHeadView.setPadding(0, offset - mHeadContentHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing short of the threshold only collapses the header; the listener is
				// called only from RELEASE_TO_REFRESH.
				if (mState == PULL_TO_REFRESH) {
					mState = DONE;
					changeHeaderViewByState();
				} else if (mState == RELEASE_TO_REFRESH) {
					mState = REFRESHING;
					changeHeaderViewByState();
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh();
					}
				}
				// Clearing the flag means the next gesture must again reach the top before it is
				// tracked.
				mIsRecored = false;
				break;
			}
		}
		// The list still handles every event, so taps and scrolling work alongside the pull.
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态更新刷新头
	 */
	private void changeHeaderViewByState() {
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setImageResource(R.drawable.arrow_up);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setImageResource(R.drawable.arrow_down);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding shows the header at full height while the refresh runs.
			mHeadView.setPadding(0, 0, 0, 0);
			mArrowImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText("正在刷新...");
			break;
		case DONE:
			// Negative full-height padding hides the header again.
			mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setImageResource(R.drawable.arrow_down);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("下拉刷新");
			break;
		}
	}
}
