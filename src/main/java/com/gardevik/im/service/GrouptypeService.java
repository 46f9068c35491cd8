/*
 * Caches group type id/name pairs in a SQLite table: save() bulk-inserts them, getIdByName() looks
 * up a name by its id, and delete() clears the table. Each method takes Constants.writeDBLock and
 * relies on close() to release it, and writes run inside a transaction that endTransaction() ends
 * first.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupType;

import java.util.List;

/**
 * 
 * @Description 群组类型表
 * 
 */
public class GrouptypeService {
	private DBOpenHelper mDBOpenHelper;

	public GrouptypeService(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}

	/**
	 * 保存类型
	 * @param list
	 */
	public synchronized void save(List<GroupType> list) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			// All inserts share one transaction, so if any insert throws, setTransactionSuccessful
			// is skipped and the whole list is rolled back; an empty list commits nothing.
			database.beginTransaction();
			for (int i = 0, size = list.size(); i < size; i++) {
				GroupType e = list.get(i);
				database.execSQL("insert into " + Constants.table_grouptype
						+ "(name,id) values(?,?)", new Object[] { e.getName(),
						e.getId() });
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	private void endTransaction(SQLiteDatabase database) {
		if (database != null) {
			database.endTransaction();
		}
	}

	private void close(Cursor cursor, SQLiteDatabase database) {
		if (cursor != null) {
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		// The only release of writeDBLock, balancing the lock() at the start of each method.
		Constants.writeDBLock.unlock();
	}

	/**
	 * 通过ID获取Name
	 * @param id
	 * @return
	 */
	public synchronized String getIdByName(int id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getReadableDatabase();
			cursor = database.rawQuery("select name from "
					+ Constants.table_grouptype + " where id=?",
					new String[] { new StringBuilder().append(id)
							.toString() });
			// Returns the name of the first matching row, and the finally block still runs
			// close(); the result is null when no row matches or the query fails.
			while (cursor.moveToNext()) {
				return cursor.getString(cursor.getColumnIndex("name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		return null;
	}

	public synchronized void delete() {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Clears every group type row.
			database.execSQL("delete from " + Constants.table_grouptype);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	/**
	 * Releases the helper and clears the field; later calls fail inside their try blocks and are
	 * printed.
	 */
	public synchronized void onDestroy() {
		if (mDBOpenHelper != null)
			mDBOpenHelper.onDestroy();
		mDBOpenHelper = null;
	}
}
