/*
 * Callback interface with three OnClick overloads: for an item with its progress bar and image
 * views, for a device key, and for a file operation.
 */
package com.gardevik.im.service;

import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 自定义接口监听事件
 * 
 */
public interface OnClickListeners {

	public void OnClick(int viewItem, ProgressBar barProgress, ImageView... iv);

	public void OnClick(String deviceKey);

	public void OnClick(int what, String operatePath, int operateType, String currentPath);

}
