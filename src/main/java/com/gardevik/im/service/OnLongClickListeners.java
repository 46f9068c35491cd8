package com.gardevik.im.service;

/**
 * 自定义长按监听接口
 * 
 */
public interface OnLongClickListeners {

}
