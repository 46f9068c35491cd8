package com.gardevik.im.service;

/**
 * 请求结果回调接口
 */
public interface ThreadCallback {

	/**
	 * 请求完成后回调
	 * 
	 * @param content
	 *            返回内容
	 * @param success
	 *            是否成功
	 * @param code
	 *            请求标识
	 */
	public void onCallback(Object content, boolean success, int code);

}
