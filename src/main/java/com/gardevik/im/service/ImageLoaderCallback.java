package com.gardevik.im.service;

import android.widget.ImageView;

/**
 * 异步加载图片回调
 */
public interface ImageLoaderCallback {
	/**
	 * 图片加载完成后执行该方法
	 * @param imageUrl
	 * @param imageView
	 */
	public void imageLoaded(String imageUrl,ImageView imageView);

}
