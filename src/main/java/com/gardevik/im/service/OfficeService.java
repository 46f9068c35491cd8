/*
 * Persists app entries (CollAppInfo) in the office table and reads them back by type, by page or
 * as a list of appmodulesign codes. It can also check for missing icon files, or wipe the table
 * together with its image files. Each public data method takes Constants.writeDBLock before its
 * try block and releases it in close from finally, and errors are printed and swallowed. Writes
 * run in a transaction ended by endTransaction. getCollAppInfos is the single place where a cursor
 * row becomes a CollAppInfo.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文档应用表数据交互
 * 
 */
public class OfficeService {

	private DBOpenHelper mDBOpenHelper;

	public OfficeService(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}

	/**
	 * 新增
	 * 
	 * @param coll
	 */
	public synchronized void save(List<CollAppInfo> coll) {
		Constants.writeDBLock.lock();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getWritableDatabase();
			mSQLiteDatabase.beginTransaction();
			CollAppInfo oneMessage;
			int len = coll.size();
			// Every element is inserted as a new row with no check for an existing one, so saving
			// the same list twice doubles the rows; _id is not written. A failure on any element
			// rolls back the whole list.
			for (int i = 0; len > i; i++) {

				oneMessage = coll.get(i);
				mSQLiteDatabase
						.execSQL(
								"insert into "
										+ Constants.table_office
										+ "(headimg,name,url,img_url,type,appmodulesign,counturl) values(?,?,?,?,?,?,?)",
								new Object[] { oneMessage.getHeadimg(),
										oneMessage.getAppName(),
										oneMessage.getUrl(),
										oneMessage.getIconUrl(),
										oneMessage.getType(),
										oneMessage.getAppModuleSign(),
										oneMessage.getCountUrl() });

			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(mSQLiteDatabase);
			// cursor is never assigned in this method, so close only closes the database and
			// releases the lock.
			close(cursor, mSQLiteDatabase);
		}
	}

	private void endTransaction(SQLiteDatabase mSQLiteDatabase) {
		if (mSQLiteDatabase != null)
			mSQLiteDatabase.endTransaction();
	}

	/**
	 * 关闭所有连接
	 * 
	 * @param cursor
	 * @param mSQLiteDatabase
	 */
	private void close(Cursor cursor, SQLiteDatabase mSQLiteDatabase) {
		if (cursor != null)
			cursor.close();

		if (mSQLiteDatabase != null)
			mSQLiteDatabase.close();

		Constants.writeDBLock.unlock();
	}

	/**
	 * 修改
	 */
	public synchronized void updata(CollAppInfo coll) {
		Constants.writeDBLock.lock();
		SQLiteDatabase mSQLiteDatabase = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getWritableDatabase();
			mSQLiteDatabase.beginTransaction();
			// Matches on the entry's id and rewrites every listed column except type, so an
			// entry's type cannot change through this method. An id with no row updates nothing.
			mSQLiteDatabase
					.execSQL(
							"update "
									+ Constants.table_office
									+ " set headimg=?,name=?,url=?,img_url=?,appmodulesign=?,counturl=? where _id=?",
							new Object[] { coll.getHeadimg(),
									coll.getAppName(), coll.getUrl(),
									coll.getIconUrl(), coll.getAppModuleSign(),
									coll.getCountUrl(), coll.getId() });
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(mSQLiteDatabase);
			close(null, mSQLiteDatabase);

		}

	}

	/**
	 * Drains the cursor from its current position, appending one CollAppInfo per row. It neither
	 * closes the cursor nor clears the list; the callers handle both.
	 */
	private void getCollAppInfos(List<CollAppInfo> list, Cursor cursor) {
		CollAppInfo apps = null;
		while (cursor.moveToNext()) {
			int coll_id = cursor.getInt(cursor.getColumnIndex("_id"));
			int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String img_url = cursor.getString(cursor.getColumnIndex("img_url"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			String appmodulesign = cursor.getString(cursor
					.getColumnIndex("appmodulesign"));
			String counturl = cursor.getString(cursor.getColumnIndex("counturl"));
			// The argument order differs from the column order in the queries: id, headimg,
			// appmodulesign, name, url, img_url, counturl, type.
			apps = new CollAppInfo(coll_id, headimg, appmodulesign, name, url,
					img_url, counturl, type);
			list.add(apps);
		}
	}

	/**
	 * 滑动查询数据 所有信息 return
	 * 
	 * @return
	 */
	public synchronized List<CollAppInfo> getCollAppInfoScrollData(int type,
			int skipResults, long maxResult) {
		Constants.writeDBLock.lock();
		List<CollAppInfo> list = new ArrayList<CollAppInfo>();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getReadableDatabase();
			// SQLite's limit a,b skips a rows and returns at most b. For example, skipResults 20
			// with maxResult 10 gives the 21st to 30th rows of that type. With no order by, the
			// row order is whatever SQLite returns.
			cursor = mSQLiteDatabase.rawQuery("select * from "
					+ Constants.table_office
					+ " where type=? limit ?,?",
					new String[] { new StringBuilder(String.valueOf(type)).toString(), String.valueOf(skipResults),
							String.valueOf(maxResult) });
			getCollAppInfos(list, cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			close(cursor, mSQLiteDatabase);
		}
		return list;
	}

	/**
	 * 根据widget查询符合的数据
	 * 
	 * @return
	 */
	public synchronized List<CollAppInfo> getCollAppInfoByType(int widget) {
		Constants.writeDBLock.lock();
		List<CollAppInfo> listapp = new ArrayList<CollAppInfo>();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getReadableDatabase();
			// The widget argument is matched against the type column.
			cursor = mSQLiteDatabase.rawQuery("select * from "
					+ Constants.table_office + " where type=?", new String[] {
					new StringBuilder(String.valueOf(widget)).toString() });
			getCollAppInfos(listapp, cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, mSQLiteDatabase);
		}
		return listapp;
	}

	/**
	 * 获取所有的appCode
	 * 
	 * @return
	 */
	public synchronized List<String> getAllAppCode() {

		Constants.writeDBLock.lock();
		List<String> list = new ArrayList<String>();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getReadableDatabase();
			cursor = mSQLiteDatabase.rawQuery("select appmodulesign from "
					+ Constants.table_office, null);
			String code = null;
			// One entry per row, including nulls and duplicates.
			while (cursor.moveToNext()) {
				code = cursor.getString(cursor.getColumnIndex("appmodulesign"));

				list.add(code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, mSQLiteDatabase);
		}
		return list;

	}

	public synchronized boolean iconIsDelete(int widget) {
		Constants.writeDBLock.lock();
		List<CollAppInfo> listapp = new ArrayList<CollAppInfo>();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;
		try {
			mSQLiteDatabase = mDBOpenHelper.getReadableDatabase();
			cursor = mSQLiteDatabase.rawQuery("select * from "
					+ Constants.table_office + " where type=?", new String[] {
					new StringBuilder(String.valueOf(widget)).toString() });
			getCollAppInfos(listapp, cursor);
			CollAppInfo collApp = null;
			// Returns true at the first entry of this type whose icon path is set but names no
			// existing file; entries with no path are skipped. The return inside try still runs
			// finally, so the lock is released. No rows, or a failure, gives false.
			for (Iterator iterator = listapp.iterator(); iterator.hasNext();) {
				collApp = (CollAppInfo) iterator.next();

				if (collApp.getIconUrl() != null) {
					File file = new File(collApp.getIconUrl());
					if (!file.exists()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, mSQLiteDatabase);
		}

		return false;
	}

	/**
	 * 删除应用相关的图片
	 * 
	 * @param delPaths
	 */
	private void deleteFiles(List<String> delPaths) {
		// Only existing regular files are deleted; directories and missing paths are passed over.
		for (Iterator iterator = delPaths.iterator(); iterator.hasNext();) {
			String filePath = (String) iterator.next();
			File file = new File(filePath);
			if (file.isFile() && file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 清除所有的应用相关的数据
	 */
	public synchronized void deleteAll() {
		Constants.writeDBLock.lock();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {

			mSQLiteDatabase = mDBOpenHelper.getWritableDatabase();
			mSQLiteDatabase.beginTransaction();
			// The image paths are read inside the transaction, before the rows are deleted,
			// because once the rows are gone they no longer hold the paths.
			cursor = mSQLiteDatabase.rawQuery("select img_url from "
					+ Constants.table_office, null);

			List<String> delPaths = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String img_url = cursor.getString(cursor
						.getColumnIndex("img_url"));
				if (img_url != null) {
					delPaths.add(img_url);
				}
			}
			// Files are removed before the delete statement runs. If that statement then fails,
			// the transaction rolls the rows back, but the files are already gone.
			deleteFiles(delPaths);

			mSQLiteDatabase.execSQL("delete from " + Constants.table_office);
			mSQLiteDatabase.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(mSQLiteDatabase);
			close(cursor, mSQLiteDatabase);
		}
	}

	/**
	 * 获取表中的数据量
	 * 
	 * @return
	 */
	public synchronized int getCount() {
		Constants.writeDBLock.lock();
		int totalCount = 0;
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getReadableDatabase();
			cursor = mSQLiteDatabase.rawQuery("select count(*) from "
					+ Constants.table_office, null);

			// count(*) always yields exactly one row; a failure leaves the result at 0.
			cursor.moveToFirst();
			totalCount = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, mSQLiteDatabase);
		}

		return totalCount;
	}

	public synchronized void onDestroy() {
		if (mDBOpenHelper != null) {
			mDBOpenHelper.onDestroy();
		}
		// After this the helper is null, so later calls fail inside their try blocks and return
		// their defaults.
		mDBOpenHelper = null;
	}
}
