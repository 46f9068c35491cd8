/*
 * Holds a list row's root view plus lists of its image, text and button children. An adapter can
 * read them back by index instead of calling findViewById each time. Each index is the order in
 * which the view was added, so adding and reading must follow the same order.
 */
package com.gardevik.im.bean;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 列表行控件缓存
 */
public class ViewCache {

	private View baseView;
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private List<TextView> textViews = new ArrayList<TextView>();
	private List<Button> buttons = new ArrayList<Button>();

	public ViewCache(View baseView) {
		super();
		this.baseView = baseView;
	}

	public void addImageViews(ImageView imageView) {
		imageViews.add(imageView);
	}

	public void addTextViews(TextView textView) {
		textViews.add(textView);
	}

	public void addButtons(Button button) {
		buttons.add(button);
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller change the cache.
	 */
	public List<ImageView> getImageViews() {
		return imageViews;
	}

	public List<TextView> getTextViews() {
		return textViews;
	}

	public List<Button> getButtons() {
		return buttons;
	}
}
