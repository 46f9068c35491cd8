/*
 * Draws a download badge over an image. After the normal image, onDraw paints a thick red diagonal
 * band with a black edge, running from bottom-left (0,67) to top-right (67,0). It lays a green
 * segment over the band, with a length that follows process, and writes information in white along
 * the same diagonal. getLayoutParams always reports 67 by 67 so that these fixed coordinates fill
 * the view.
 */
package com.gardevik.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DownloadImageView extends ImageView {
	String information = "未安装";
	int process = 0;

	public DownloadImageView(Context context) {
		super(context);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		Path path = new Path();
		p.setColor(Color.BLACK);// 设置颜色
		p.setStrokeWidth(32);
		canvas.drawLine(0, 67, 67, 0, p);
		p.setColor(Color.RED);// 设置颜色
		p.setStrokeWidth(30);
		canvas.drawLine(0, 67, 67, 0, p);

		p.setColor(Color.BLACK);// 设置颜色
		// process serves directly as a pixel offset on both axes: 0 draws no green, and 67 reaches
		// the top-right corner. The black line sits one pixel beyond the green and outlines its
		// end.
		canvas.drawLine(0, 67, getProcess() + 1, 66 - getProcess(), p);
		p.setColor(Color.GREEN);// 设置颜色
		canvas.drawLine(0, 67, getProcess(), 67 - getProcess(), p);
		path.moveTo(0, 67);
		path.lineTo(67, 0);
		p.setColor(Color.WHITE);// 设置颜色
		canvas.drawTextOnPath(getInformation(), path, 25, 5, p);

	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(67, 67);
		return lp;
	}

	public int getProcess() {
		return process;
	}

	public void setProcess(int process) {
		this.process = process;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}
}
