/*
 * Stores broadcast messages in a SQLite table, and in a backup table with the same columns,
 * through a shared DBOpenHelper. Each query or write takes Constants.writeDBLock, opens the
 * database, and ends in close(), which closes the cursor and database and releases the lock.
 * Writes run in a transaction that is committed only when no exception occurs. Errors are printed
 * and swallowed, so callers get null, an empty list, zero or false instead. Rows saved to the
 * backup table can later be moved into the main table with copyBroadTable.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.BroadcaseBean;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.view.R;

import java.util.ArrayList;
import java.util.List;

public class BroadcaseService {

	private DBOpenHelper mDBOpenHelper;

	public BroadcaseService(Context context) {
		// The field is always null in a fresh instance, so this branch and the column check run on
		// every construction.
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
			addNotreadColumn();
		}
	}

	/**
	 * 添加已读未读列
	 */
	private void addNotreadColumn() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Selecting the column throws when it does not exist, which is the signal to add
				// it with ALTER TABLE; existing rows then get notread 0.
				db.rawQuery("select notread from " + Constants.table_broadcast,
						null);
			} catch (Exception e) {
				db.execSQL("alter table " + Constants.table_broadcast + " add "
						+ "column notread integer default 0");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// close() releases writeDBLock, so it must run after endTransaction on every path,
			// including failures.
			endTransaction(db);
			close(null, db);
		}
	}

	/**
	 * isBak selects the backup table instead of the main one. The six values are bound as
	 * parameters, and _id is left for the database to assign.
	 */
	public synchronized void save(boolean isBak, BroadcaseBean broadcaseBean) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			String table = Constants.table_broadcast;
			if (isBak) {
				table = Constants.table_broadcast_bak;
			}
			db.execSQL(
					"insert into "
							+ table
							+ "(headimg,sendname,content,talkdate,receiver,notread) values(?,?,?,?,?,?)",
					new Object[] { broadcaseBean.getHeadimg(),
							broadcaseBean.getSendName(),
							broadcaseBean.getContent(),
							broadcaseBean.getTalkdate(),
							broadcaseBean.getReceiver(),
							broadcaseBean.getNotRead() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	/**
	 * db is null when opening the database threw, and in that case no transaction was begun.
	 */
	private void endTransaction(SQLiteDatabase db) {
		if (db != null)
			db.endTransaction();
	}

	private void close(Cursor cursor, SQLiteDatabase db) {
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
		// Unlocks unconditionally, so each caller must have called writeDBLock.lock() exactly once
		// before reaching here.
		Constants.writeDBLock.unlock();
	}

	public synchronized void delete(Integer _id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL(
					"delete from " + Constants.table_broadcast + " where _id=?",
					new Object[] { _id });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	public synchronized void deleteAll() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + Constants.table_broadcast);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	/**
	 * Returns null when no row has that _id or the query fails.
	 */
	public synchronized BroadcaseBean find(int id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		BroadcaseBean broadcaseBean = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from " + Constants.table_broadcast
					+ " where _id=?", new String[] { "" + id + "" });
			if (cursor.moveToFirst()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String sendName = cursor.getString(cursor
						.getColumnIndex("sendname"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor
						.getColumnIndex("talkdate"));
				String receiver = cursor.getString(cursor
						.getColumnIndex("receiver"));
				int notRead = cursor.getInt(cursor.getColumnIndex("notread"));
				broadcaseBean = new BroadcaseBean(_id, headimg, sendName,
						content, talkdate, receiver, notRead);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return broadcaseBean;
	}

	/**
	 * offset and maxResult fill SQLite's LIMIT offset,count form; for example, offset 20 and
	 * maxResult 10 return the 21st through 30th rows. Detail mode orders by _id ascending.
	 * Otherwise unread rows (notread 1) come before read ones (0), and rows are then ordered by
	 * talkdate descending as stored text.
	 */
	public synchronized List<BroadcaseBean> getScrollData(long offset,
			long maxResult, boolean isDetail) {
		Constants.writeDBLock.lock();
		List<BroadcaseBean> broadcaseBeans = new ArrayList<BroadcaseBean>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			if (isDetail) {
				cursor = db.rawQuery("select * from "
						+ Constants.table_broadcast
						+ " order by _id asc limit ?,?", new String[] {
						String.valueOf(offset), String.valueOf(maxResult) });
			} else {
				cursor = db.rawQuery("select * from "
						+ Constants.table_broadcast
						+ " order by notread desc,talkdate desc"
						+ " limit ?,?", new String[] { String.valueOf(offset),
						String.valueOf(maxResult) });
			}

			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String sendName = cursor.getString(cursor
						.getColumnIndex("sendname"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor
						.getColumnIndex("talkdate"));
				String receiver = cursor.getString(cursor
						.getColumnIndex("receiver"));
				int notRead = cursor.getInt(cursor.getColumnIndex("notread"));
				broadcaseBeans.add(new BroadcaseBean(_id, headimg, sendName,
						content, talkdate, receiver, notRead));
			}
			// Returning here still runs finally, so the cursor, database and lock are released
			// before the list reaches the caller.
			return broadcaseBeans;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return broadcaseBeans;
	}

	/**
	 * Reads every row of the backup table. It takes and releases writeDBLock on its own, before
	 * copyBroadTable locks again for the writes.
	 */
	private synchronized List<BroadcaseBean> queryAllByBroad() {
		Constants.writeDBLock.lock();
		List<BroadcaseBean> broadcaseBeans = new ArrayList<BroadcaseBean>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db
					.rawQuery("select * from " + Constants.table_broadcast_bak,
							null);

			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String sendName = cursor.getString(cursor
						.getColumnIndex("sendname"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor
						.getColumnIndex("talkdate"));
				String receiver = cursor.getString(cursor
						.getColumnIndex("receiver"));
				int notRead = cursor.getInt(cursor.getColumnIndex("notread"));
				broadcaseBeans.add(new BroadcaseBean(_id, headimg, sendName,
						content, talkdate, receiver, notRead));
			}
			return broadcaseBeans;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return broadcaseBeans;
	}

	public synchronized void copyBroadTable() {
		List<BroadcaseBean> broadcaseBeans = queryAllByBroad();
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			String table = Constants.table_broadcast;
			// The inserts and the backup delete share one transaction, so on failure neither table
			// is changed by this loop.
			for (BroadcaseBean broadcaseBean : broadcaseBeans) {
				db.execSQL(
						"insert into "
								+ table
								+ "(headimg,sendname,content,talkdate,receiver,notread) values(?,?,?,?,?,?)",
						new Object[] { broadcaseBean.getHeadimg(),
								broadcaseBean.getSendName(),
								broadcaseBean.getContent(),
								broadcaseBean.getTalkdate(),
								broadcaseBean.getReceiver(),
								broadcaseBean.getNotRead() });
			}
			db.execSQL("delete from " + Constants.table_broadcast_bak);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	/**
	 * Besides setting the head image, this marks the row read by forcing notread to 0.
	 */
	public synchronized void updata(final int headimg, final int id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("update " + Constants.table_broadcast
					+ " set headimg=?,notread=? where _id=?", new Object[] {
					headimg, 0, id });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	public synchronized boolean isNewMessage() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from " + Constants.table_broadcast,
					null);
			while (cursor.moveToNext()) {
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				int notRead = cursor.getInt(cursor.getColumnIndex("notread"));
				// A row counts as new if its headimg holds the R.drawable.broad_recived_new
				// resource id or its notread flag is 1. The first match returns true at once, and
				// finally still releases the lock.
				if (headimg == R.drawable.broad_recived_new || notRead == 1) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return false;
	}

	public synchronized int getNewmsgCount() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int count = 0;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from "
					+ Constants.table_broadcast + " where notread=?",
					new String[] { "1" });
			// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty
			// table, where the count read is 0.
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return count;
	}

	public synchronized int getCount() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int count = 0;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from "
					+ Constants.table_broadcast, null);
			// As with the unread count, an empty table gives one row holding 0.
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return count;
	}

	public synchronized int getCountByBak() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int count = 0;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from "
					+ Constants.table_broadcast_bak, null);
			// Counts rows waiting in the backup table, for example to decide whether
			// copyBroadTable has anything to move.
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return count;
	}

	/**
	 * Lets the helper release its resources through its own onDestroy, then drops the reference
	 * held by this instance.
	 */
	public synchronized void onDestroy() {
		if (mDBOpenHelper != null) {
			mDBOpenHelper.onDestroy();
		}
		mDBOpenHelper = null;
	}

}
