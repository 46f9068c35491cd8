/*
 * Host part: the device's contacts (content authority "com.android.contacts"), which Robolectric does not have. It
 * keeps what the app writes: raw contacts (ids 1, 2, ... under content://com.android.contacts/raw_contacts/) and
 * data rows (a raw_contact_id, a mimetype and the kind's columns), and answers a query of the data rows in the order
 * they were written (selection and sort order are ignored), so that what was exported can be read back. A test
 * registers it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private int mRawContacts;
	/** 写入的数据行 */
	private final List<ContentValues> mData = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
			return ContentUris.withAppendedId(uri, ++mRawContacts);
		}
		if (!uri.equals(ContactsContract.Data.CONTENT_URI)) {
			throw new UnsupportedOperationException("insert " + uri);
		}
		mData.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, mData.size());
	}

	/** 数据行，列为projection */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.equals(ContactsContract.Data.CONTENT_URI)) {
			throw new UnsupportedOperationException("query " + uri);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues values : mData) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = values.get(projection[i]);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
