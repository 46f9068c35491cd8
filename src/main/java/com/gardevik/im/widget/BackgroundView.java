/*
 * Draws a light grey rounded panel with a grey outline and a downward arrow below its bottom edge
 * at startX. The size comes only from setWidth and setHeight, which request a new layout.
 * setStartX only moves the arrow, so a redraw is enough.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 聊天界面“+”弹出层的背景：圆角矩形，底边在startX处有指向按钮的小箭头
 */
public class BackgroundView extends View {

	/** 背景宽度 */
	private int width;
	/** 背景高度（不含箭头） */
	private int height;
	/** 箭头中心的横坐标 */
	private int startX;
	private Paint mPaint;
	private Paint mBorderPaint;

	public BackgroundView(Context context) {
		super(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.rgb(0xF2, 0xF2, 0xF2));
		mPaint.setStyle(Paint.Style.FILL);
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setColor(Color.rgb(0xA0, 0xA0, 0xA0));
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(1);
	}

	public void setWidth(int width) {
		this.width = width;
		requestLayout();
	}

	public void setHeight(int height) {
		this.height = height;
		requestLayout();
	}

	public void setStartX(int startX) {
		this.startX = startX;
		invalidate();
	}

	/** 箭头高度 */
	private int getArrowSize() {
		// The arrow is one sixth of the panel height; for example, height 120 gives 20.
		return height / 6;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored: the view always asks for width by height plus arrow, for
		// example 120 + 20 = 140.
		setMeasuredDimension(width, height + getArrowSize());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int arrow = getArrowSize();
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, height), 8, 8, Path.Direction.CW);
		Path arrowPath = new Path();
		arrowPath.moveTo(startX - arrow, height);
		arrowPath.lineTo(startX, height + arrow);
		arrowPath.lineTo(startX + arrow, height);
		arrowPath.close();
		path.addPath(arrowPath);
		// The same path is filled and then stroked, so the outline follows both the rounded
		// rectangle and the arrow.
		canvas.drawPath(path, mPaint);
		canvas.drawPath(path, mBorderPaint);
	}
}
