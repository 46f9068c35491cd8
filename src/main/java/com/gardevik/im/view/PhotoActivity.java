/*
 * Displays an image file decoded at screen size. The user can turn it in 90-degree steps and zoom
 * between 0.25x and 4x in steps of 1.25x, both done only through the ImageView's matrix. The right
 * button either returns a path to send, writing a rotated copy if needed, or saves into the user's
 * file directory by copying or by writing the rotated image. mDegree and mScale hold the view
 * state that setPhotoMatrix and the file writers read.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 查看图片，可旋转和缩放。type为"send_img"时发送图片，返回图片路径filepath；
 * type为"lookOrEdit_img"时查看，可保存到本人的文件目录
 */
public class PhotoActivity extends Activity implements View.OnClickListener {

	/** 最小缩放比例 */
	private static final float MIN_SCALE = 0.25f;
	/** 最大缩放比例 */
	private static final float MAX_SCALE = 4f;
	/** 每次缩放的倍数 */
	private static final float STEP_SCALE = 1.25f;

	/** 图片路径 */
	private String mFilePath;
	/** send_img 或 lookOrEdit_img */
	private String mType;
	/** 按屏幕压缩后的图片 */
	private Bitmap mBitmap;
	/** 显示图片 */
	private ImageView mPhoto;
	/** 旋转、缩小、放大 */
	private ImageView mRotate, mSmall, mBig;
	/** 当前的缩放比例 */
	private float mScale = 1f;
	/** 当前的旋转角度 */
	private int mDegree = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.photo);

		// The input extra key is "filePath", while sendPhoto returns its result under "filepath".
		mFilePath = getIntent().getStringExtra("filePath");
		mType = getIntent().getStringExtra("type");

		// Any type other than "send_img" gets the save label and save behaviour.
		new UpdateUI().setTitleBar(this, R.drawable.titlebar_button_background2,
				getString(R.string.talk_titlebar__button), null,
				"send_img".equals(mType) ? getString(R.string.sign_titlebar_sendbutton)
						: getString(R.string.talk_title_save), this, this);

		mPhoto = (ImageView) findViewById(R.id.photo);
		mRotate = (ImageView) findViewById(R.id.rotate);
		mRotate.setOnClickListener(this);
		mSmall = (ImageView) findViewById(R.id.small);
		mSmall.setOnClickListener(this);
		mBig = (ImageView) findViewById(R.id.big);
		mBig.setOnClickListener(this);

		if (mFilePath != null && new File(mFilePath).exists()) {
			mBitmap = UpdateUI.getPhotoImageThumbnail(this, mFilePath);
		}
		if (mBitmap == null) {
			// 图片不存在或无法解码，提示后关闭
			DialogUtil.showDialogPhotos(this, getString(R.string.theFileDeleted),
					getString(R.string.login_dialogbutton));
			// The view setup is skipped. Later, the right button and setPhotoMatrix both check
			// mBitmap for null, so nothing acts on a missing image.
			return;
		}
		mPhoto.setScaleType(ImageView.ScaleType.MATRIX);
		mPhoto.setImageBitmap(mBitmap);
		// 控件有了大小后再居中显示
		mPhoto.post(new Runnable() {
			public void run() {
				setPhotoMatrix();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			if (mBitmap == null) {
				break;
			}
			if ("send_img".equals(mType)) {
				sendPhoto();
			} else {
				savePhoto();
			}
			break;
		case R.id.rotate:
			// Cycles 0, 90, 180, 270, then back to 0.
			mDegree = (mDegree + 90) % 360;
			setPhotoMatrix();
			break;
		case R.id.small:
			// Zooming out goes 1, 0.8, 0.64, 0.512, 0.4096, 0.32768, about 0.262; the next step,
			// about 0.21, is below 0.25, so it stops there.
			if (mScale / STEP_SCALE >= MIN_SCALE) {
				mScale = mScale / STEP_SCALE;
				setPhotoMatrix();
			}
			break;
		case R.id.big:
			// Zooming in goes 1, 1.25, 1.5625, about 1.95, 2.44, 3.05, 3.81; the next step, about
			// 4.77, exceeds 4, so it stops at about 3.81.
			if (mScale * STEP_SCALE <= MAX_SCALE) {
				mScale = mScale * STEP_SCALE;
				setPhotoMatrix();
			}
			break;
		}
	}

	/**
	 * 按旋转角度和缩放比例把图片居中显示，到达缩放极限时禁用对应按钮
	 */
	private void setPhotoMatrix() {
		if (mBitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		// Trace for a 200x100 bitmap in a 400x400 view at 90 degrees and scale 1: it is moved so
		// its centre sits at the origin, turned to 100 wide by 200 high, then moved to (200, 200).
		// The image stays centred at any angle and scale.
		matrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
		matrix.postRotate(mDegree);
		matrix.postScale(mScale, mScale);
		matrix.postTranslate(mPhoto.getWidth() / 2f, mPhoto.getHeight() / 2f);
		mPhoto.setImageMatrix(matrix);
		mPhoto.invalidate();
		// Uses the same tests as onClick, so a button is disabled exactly when its next step would
		// be refused.
		mSmall.setEnabled(mScale / STEP_SCALE >= MIN_SCALE);
		mBig.setEnabled(mScale * STEP_SCALE <= MAX_SCALE);
	}

	/**
	 * 发送：旋转过的图片另存为新文件，返回给调用者的是要发送的图片路径
	 */
	private void sendPhoto() {
		String path = mFilePath;
		if (mDegree != 0) {
			// Example: "dir/pic.png" turned 90 degrees becomes "dir/pic_90.png". A path with no
			// dot gets "_90.jpg" appended to the whole path.
			String newPath = mFilePath.substring(0, mFilePath.lastIndexOf(".") == -1 ? mFilePath.length()
					: mFilePath.lastIndexOf(".")) + "_" + mDegree + (isPng(mFilePath) ? ".png" : ".jpg");
			// If the write fails, the original unrotated path is returned instead.
			if (writeRotatedBitmap(newPath)) {
				path = newPath;
			}
		}
		Intent intent = new Intent();
		intent.putExtra("filepath", path);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 保存到本人的文件目录（文件管理中可见），旋转过的保存旋转后的图片
	 */
	private void savePhoto() {
		// The saved copy keeps the source file's name, so saving the same image again writes over
		// the earlier copy.
		String name = new File(mFilePath).getName();
		File dir = new File(Environment.getExternalStorageDirectory() + "/GardevikIM/" + Constants.currentUserid
				+ "/file");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		boolean success;
		String savePath;
		if (mDegree != 0) {
			savePath = new File(dir, (name.lastIndexOf(".") == -1 ? name : name.substring(0, name.lastIndexOf(".")))
					+ "_" + mDegree + (isPng(name) ? ".png" : ".jpg")).getPath();
			success = writeRotatedBitmap(savePath);
		} else {
			savePath = new File(dir, name).getPath();
			// Unrotated images are copied byte for byte, not re-encoded.
			success = copyFile(mFilePath, savePath);
		}
		if (success) {
			// 通知媒体库扫描新文件
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(savePath))));
			DialogUtil.showToast(this, getString(R.string.talk_savesuccess_toast));
		} else {
			DialogUtil.showToast(this, getString(R.string.talk_savefailure_toast));
		}
	}

	private boolean isPng(String path) {
		return path.toLowerCase().endsWith(".png");
	}

	/**
	 * 把旋转后的图片写入文件，png写为png，其他写为jpg
	 */
	private boolean writeRotatedBitmap(String path) {
		Matrix matrix = new Matrix();
		matrix.postRotate(mDegree);
		// Built from mBitmap, the screen-sized copy, and only rotated, so the zoom level never
		// reaches the file.
		Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Quality 90 affects JPEG only; PNG output is lossless and ignores it.
			return rotated.compress(isPng(path) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// createBitmap may return its source unchanged, and this check keeps the displayed
			// bitmap from being recycled.
			if (rotated != mBitmap) {
				rotated.recycle();
			}
		}
	}

	private boolean copyFile(String from, String to) {
		// For the same file, opening the output stream would empty the source before it is read,
		// so success is returned without copying.
		if (new File(from).getAbsolutePath().equals(new File(to).getAbsolutePath())) {
			return true;
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks until read returns -1 at end of file.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 退出键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		if (mPhoto != null) {
			// The view is detached first so it never draws a recycled bitmap.
			mPhoto.setImageBitmap(null);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}
}
