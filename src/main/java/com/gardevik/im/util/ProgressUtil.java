/*
 * Keeps at most one indeterminate wait dialog from this class on screen, tracked in a static
 * field. Each show call dismisses the previous dialog before creating a new one. When the user
 * cancels, the field is cleared and the given code is reported to an optional ThreadCallback. A
 * failed show leaves nothing tracked, so isShow and dismissProgressDialog only act on a dialog
 * that was actually shown.
 */
package com.gardevik.im.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.WindowManager.BadTokenException;

import com.gardevik.im.service.ThreadCallback;

/**
 * 全局等待对话框，同一时间只显示一个
 * 
 */
public class ProgressUtil {

	/**
	 * The dialog currently tracked. It is set just before show, and cleared on dismiss, on a
	 * cancel of that same dialog, or when show fails.
	 */
	private static ProgressDialog mProgressDialog;

	/**
	 * 显示等待对话框
	 * 
	 * @param context
	 * @param message
	 *            提示内容
	 */
	public static void showProgressDialog(Context context, String message) {
		showProgressDialog(context, message, null, 0);
	}

	/**
	 * 显示等待对话框，用户取消时回调code 0
	 * 
	 * @param context
	 * @param message
	 * @param threadCallback
	 */
	public static void showProgressDialog(Context context, String message, ThreadCallback threadCallback) {
		showProgressDialog(context, message, threadCallback, 0);
	}

	/**
	 * 显示等待对话框，用户取消时回调code
	 * 
	 * @param context
	 * @param message
	 * @param threadCallback
	 *            取消回调，为null时不回调
	 * @param code
	 *            取消时回调的请求标识
	 */
	public static void showProgressDialog(Context context, String message, final ThreadCallback threadCallback,
			final int code) {
		// Dismissing first keeps a single dialog; without it the old dialog would stay on screen
		// with no reference left to close it.
		dismissProgressDialog();
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear the field only if it still points to this dialog, because a newer dialog
				// may already have replaced it.
				if (mProgressDialog == dialog) {
					mProgressDialog = null;
				}
				if (threadCallback != null) {
					// Cancellation is reported as onCallback(null, true, code), and the shorter
					// overloads pass 0 as the code.
					threadCallback.onCallback(null, true, code);
				}
			}
		});
		// Stored before show so the field is already set when show runs; the catch below resets it
		// if show throws.
		mProgressDialog = dialog;
		try {
			dialog.show();
		} catch (BadTokenException e) {
			// 界面已关闭
			e.printStackTrace();
			// BadTokenException means the context's window is gone, so the dialog never appeared
			// and must not stay tracked.
			mProgressDialog = null;
		}
	}

	/**
	 * 关闭等待对话框，可在任意线程调用
	 */
	public static void dismissProgressDialog() {
		// Reads and clears the field before dismissing, so a second call finds null and does
		// nothing.
		ProgressDialog dialog = mProgressDialog;
		mProgressDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 等待对话框是否正在显示
	 */
	public static boolean isShow() {
		ProgressDialog dialog = mProgressDialog;
		return dialog != null && dialog.isShowing();
	}

	/**
	 * 界面销毁时关闭对话框，避免窗口泄漏
	 */
	public static void onDestroy() {
		dismissProgressDialog();
	}
}
