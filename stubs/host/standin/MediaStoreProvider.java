/*
 * Host part: the device's media store (content authority "media"), which Robolectric does not have. The framework
 * asks it to scan a file when an app that targets an old SDK hands the camera a file:// output (Intent converts it
 * to a content:// Uri through MediaStore.scanFile); the gallery answers with such a content:// Uri, and the app reads
 * the picture's path from its _data column (so does the camera, to write its picture). Files scanned here get the
 * ids 1, 2, ... under content://media/external/images/media/. A test registers it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	/** 扫描过的文件，下标+1为id */
	private final List<String> mPaths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** scan_file：登记文件，回复它的content://地址 */
	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		if (!mPaths.contains(arg)) {
			mPaths.add(arg);
		}
		Bundle out = new Bundle();
		out.putParcelable("android.intent.extra.STREAM",
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mPaths.indexOf(arg) + 1)));
		return out;
	}

	private synchronized String path(Uri uri) throws FileNotFoundException {
		int id = Integer.parseInt(uri.getLastPathSegment());
		if (id < 1 || id > mPaths.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return mPaths.get(id - 1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			String path = path(uri);
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (MediaStore.MediaColumns.DATA.equals(projection[i])) {
					row[i] = path;
				}
			}
			cursor.addRow(row);
			return cursor;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}
}
