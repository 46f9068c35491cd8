/*
 * Loads images as Drawables from an http URL or a local file path, and writes raw image bytes to
 * JPEG files under the external storage directory. Each loaded image is kept in an in-memory map
 * of soft references, keyed by its URL or path. The target folders include
 * Constants.currentUserid. The path generators create missing parent folders before returning, so
 * the two download methods can open a FileOutputStream straight away. deleteAllShortcuticon clears
 * the folder that generatePath, and so download, writes into.
 */
package com.gardevik.im.service;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.gardevik.im.bean.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

public class AsyncImageLoader {
	/**
	 * Soft references let the garbage collector reclaim drawables under memory pressure, so a key
	 * may still be present while its reference's get() returns null.
	 */
	private HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * When a cached drawable is still held, it is set on the view first. The image is then loaded
	 * again regardless, and if that succeeds it replaces the cache entry and the view background.
	 * Returns null when loading fails.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView) {

		if (mImageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				imageView.setBackgroundDrawable(drawable);
			}
		}
		Drawable drawable = loadImageFromUrl(imageUrl);
		if (drawable != null) {
			mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
			imageView.setBackgroundDrawable(drawable);
		}
		return drawable;
	}

	public String generatePath() {
		// A random UUID name gives each call a new file, so repeated downloads do not overwrite
		// one another.
		final String imgName = UUID.randomUUID().toString();
		final String cachePath = Environment.getExternalStorageDirectory()
				+ "/GardevikIM/" + Constants.currentUserid + "/shortcuticon/"
				+ imgName + ".jpg";
		File file = new File(cachePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return cachePath;
	}

	public String generateUserImagePath(String imgName) {
		final String cachePath = Environment.getExternalStorageDirectory()
				+ "/GardevikIM/UserImage/" + Constants.currentUserid + "/"
				+ imgName + ".jpg";
		File file = new File(cachePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return cachePath;
	}

	public void deleteAllShortcuticon() {
		final String cachePath = Environment.getExternalStorageDirectory()
				+ "/GardevikIM/" + Constants.currentUserid + "/shortcuticon";
		File file = new File(cachePath);
		if (file.exists() && file.isDirectory()) {
			// Only plain files are removed; subfolders and the shortcuticon folder itself stay.
			for (File cfile : file.listFiles()) {
				if (cfile.isFile()) {
					cfile.delete();
				}
			}
		}
		return;
	}

	/**
	 * Returns the generated path even when writing throws, so the file at that path may be absent
	 * or incomplete.
	 */
	public String download(byte[] imgByte) {
		String filePath = generatePath();
		try {
			File netfile = new File(filePath);
			FileOutputStream out = new FileOutputStream(netfile);
			out.write(imgByte, 0, imgByte.length);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	public String downloadUserImage(byte[] imgByte, String imgName) {
		String filePath = generateUserImagePath(imgName);
		try {
			File netfile = new File(filePath);
			FileOutputStream out = new FileOutputStream(netfile);
			out.write(imgByte, 0, imgByte.length);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	private Drawable loadImageFromUrl(String urlPath) {
		InputStream inputStream = null;
		Drawable drawable = null;
		try {
			if (urlPath.startsWith("http")) {
				if (!urlPath.equals("http://") && urlPath.startsWith("http")) {
					URL url = new URL(urlPath);
					inputStream = (InputStream) url.getContent();
					drawable = Drawable.createFromStream(inputStream, "src");
				}
			} else {
				final File file = new File(urlPath);
				inputStream = new FileInputStream(file);
				drawable = Drawable.createFromStream(inputStream, "src");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so it is released whether decoding succeeded or
			// threw.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return drawable;

	}

}
