/*
 * Lazily creates one shared cached thread pool; synchronized so concurrent first calls get the
 * same instance.
 */
package com.gardevik.im.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 * 
 */
public class ThreadPool {

	private static ExecutorService mThreadPool;

	/**
	 * 获取线程池，首次调用时创建
	 */
	public static synchronized ExecutorService getThreadPool() {
		if (mThreadPool == null) {
			mThreadPool = Executors.newCachedThreadPool();
		}
		return mThreadPool;
	}
}
