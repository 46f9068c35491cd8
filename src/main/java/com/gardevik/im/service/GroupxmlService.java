/*
 * Keeps two caches in SQLite. One holds per-group md5 and xml values in table_groupxml, keyed by
 * platid, groupid, grouptype and requesttype; the other holds announcement content and a read mark
 * in table_groupAnnouncementCache, keyed by platid, groupid and storagetype. save() and
 * saveAnnouncement() create records, the two update methods change announcement fields, and the
 * getters return a default value when no row matches. Every public method takes
 * Constants.writeDBLock and relies on close() to release it; write methods run in a transaction
 * ended by endTransaction() before close(). Exceptions are printed, not thrown.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupXml;

import java.util.UUID;

/**
 * 群组表Md5\Xml\Content\ReadMark
 */
public class GroupxmlService {
	/**
	 * Shared helper from DBOpenHelper.getDBOpenHelper, set to null by onDestroy().
	 */
	private DBOpenHelper mDBOpenHelper;

	public GroupxmlService(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}

	/**
	 * 保存XML
	 * @param groupXml
	 */
	public synchronized void save(GroupXml groupXml) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// The existence check and the write that follows run under the same lock and
			// transaction, so no other method of this service can add a row with the same four
			// keys in between.
			cursor = database
					.rawQuery("select * from "
							+ Constants.table_groupxml
							+ " where platid=? and groupid=? and grouptype=? and requesttype=?",
							new String[] {
									new StringBuilder().append(groupXml.getPlatid())
											.toString(),
									new StringBuilder()
											.append(groupXml.getGroupid())
											.toString(),
									new StringBuilder().append(groupXml.getGrouptype())
											.toString(),
									new StringBuilder().append(groupXml.getRequesttype())
											.toString() });
			// With no matching row it inserts; otherwise it replaces only md5 and xml. Saving
			// twice with the same four keys leaves one row holding the second md5 and xml.
			if (!cursor.moveToNext()) {
				database.execSQL(
						"insert into "
								+ Constants.table_groupxml
								+ "(platid,groupid,md5,xml,grouptype,requesttype) values(?,?,?,?,?,?)",
						new Object[] { groupXml.getPlatid(),
								groupXml.getGroupid(), groupXml.getMd5(),
								groupXml.getXml(), groupXml.getGrouptype() ,groupXml.getRequesttype()});
			} else {
				database.execSQL(
						"update "
								+ Constants.table_groupxml
								+ " set md5=?,xml=? where platid=? and groupid=? and grouptype=? and requesttype=?",
						new Object[] { groupXml.getMd5(), groupXml.getXml(),
								groupXml.getPlatid(), groupXml.getGroupid(),groupXml.getGrouptype() ,groupXml.getRequesttype()});
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	/**
	 * 更新公告内容
	 * @param content
	 * @param platid
	 * @param groupid
	 * @param storagetype
	 */
	public synchronized void updateContentByid(String content, int platid, int groupid,int storagetype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Affects zero rows, with no error, when no announcement row exists yet for these
			// keys; saveAnnouncement has to create that row first.
			database.execSQL(
					"update "
							+ Constants.table_groupAnnouncementCache
							+ " set content=? where platid=? and groupid=? and storagetype=?",
					new Object[] { content, platid, groupid,storagetype });
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	/**
	 * 标记公告已读
	 * @param readmark
	 * @param platid
	 * @param groupid
	 * @param storagetype
	 */
	public synchronized void updateReadMarkByid(int readmark, int platid,
			int groupid,int storagetype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Like the content update, this changes nothing when no row has these three keys.
			database.execSQL(
					"update "
							+ Constants.table_groupAnnouncementCache
							+ " set readmark=? where platid=? and groupid=? and storagetype=?",
					new Object[] { readmark, platid, groupid,storagetype });
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	/**
	 * 插入公告表
	 * @param platid
	 * @param groupid
	 * @param readmark
	 * @param storagetype
	 * @param content
	 */
	public synchronized void saveAnnouncement(int platid, int groupid,int readmark,int storagetype,
			String content) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			cursor = database.rawQuery("select * from "
					+ Constants.table_groupAnnouncementCache
					+ " where platid=? and groupid=? and storagetype=?",
					new String[] { new StringBuilder().append(platid).toString(),
							new StringBuilder().append(groupid).toString(),
							new StringBuilder().append(storagetype).toString()});
			// Inserts only when the keys are new; an existing row keeps its content and readmark,
			// so changes must go through the update methods.
			if (!cursor.moveToNext()) {
				database.execSQL("insert into "
						+ Constants.table_groupAnnouncementCache
						+ "(platid,groupid,readmark,storagetype,content) values(?,?,?,?,?)",
						new Object[] { platid, groupid, readmark,storagetype,
								content });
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
	 * 获取群组Md5，无记录时返回随机值
	 * @param platid
	 * 
	 * @param groupid
	 * @return
	 */
	public synchronized String getMd5ById(int platid, int groupid, int grouptype,int requesttype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getReadableDatabase();
			cursor = database
					.rawQuery(
							"select md5 from "
									+ Constants.table_groupxml
									+ " where platid=? and groupid=? and grouptype=? and requesttype=?",
							new String[] {
									new StringBuilder().append(platid)
											.toString(),
									new StringBuilder()
											.append(groupid).toString() ,new StringBuilder()
											.append(grouptype).toString(),new StringBuilder()
											.append(requesttype).toString()});
			// Only the first matching row's md5 is used.
			if (cursor.moveToNext()) {
				return cursor.getString(cursor.getColumnIndex("md5"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		// Reached when no row matches or the query fails. A fresh random UUID string is returned
		// on each call, so a missing record practically never equals a stored md5 value.
		return UUID.randomUUID().toString();
	}

	/**
	 * 获取公告内容
	 * @param platid
	 * @param groupid
	 * @param storagetype
	 * @return
	 */
	public synchronized String getContentById(int platid, int groupid,int storagetype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		// Default returned when no row matches or the query fails.
		String content = "";
		try {
			database = mDBOpenHelper.getReadableDatabase();
			cursor = database
					.rawQuery(
							"select content from "
									+ Constants.table_groupAnnouncementCache
									+ " where platid=? and groupid=? and storagetype=?",
							new String[] {
									new StringBuilder().append(platid)
											.toString(),
									new StringBuilder().append(groupid)
											.toString() ,new StringBuilder()
											.append(storagetype).toString()});
			// Returns on the first row, and the finally block still runs close().
			while (cursor.moveToNext()) {
				content = cursor.getString(cursor.getColumnIndex("content"));
				return content;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		return content;
	}

	/**
	 * 获取公告读取标记
	 * @param platid
	 * @param groupid
	 * @param storagetype
	 * @return
	 */
	public synchronized int getReadMarkById(int platid, int groupid,int storagetype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		// Default mark returned when no announcement row exists or the query fails.
		int readmark = 0;
		try {
			database = mDBOpenHelper.getReadableDatabase();
			cursor = database
					.rawQuery(
							"select readmark from "
									+ Constants.table_groupAnnouncementCache
									+ " where platid=? and groupid=? and storagetype=?",
							new String[] {
									new StringBuilder().append(platid)
											.toString(),
									new StringBuilder().append(groupid)
											.toString(),new StringBuilder()
											.append(storagetype).toString() });
			while (cursor.moveToNext()) {
				readmark = cursor.getInt(cursor.getColumnIndex("readmark"));
				return readmark;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		return readmark;
	}
	
	/**
	 * 获取XML
	 * @param platid
	 * @param groupid
	 * @param grouptype
	 * @param requesttype
	 * @return
	 */
	public synchronized String getXmlById(int platid, int groupid,int grouptype,int requesttype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		// Default returned when no xml row matches or the query fails.
		String xml = "";
		try {
			database = mDBOpenHelper.getReadableDatabase();
			cursor = database
					.rawQuery(
							"select xml from "
									+ Constants.table_groupxml
									+ " where platid=? and groupid=? and grouptype=? and requesttype=?",
							new String[] {
									new StringBuilder().append(platid)
											.toString(),
									new StringBuilder().append(groupid)
											.toString(),
									new StringBuilder().append(grouptype)
											.toString(),
									new StringBuilder().append(requesttype)
											.toString()});
			while (cursor.moveToNext()) {
				xml = cursor.getString(cursor.getColumnIndex("xml"));
				return xml;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		return xml;
	}

	public synchronized void delete() {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Clears only table_groupxml; the announcement cache table is left untouched.
			database.execSQL("delete from " + Constants.table_groupxml);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	/**
	 * Releases the helper and clears the field; later calls fail inside their try blocks and
	 * return their defaults.
	 */
	public synchronized void onDestroy() {
		if (mDBOpenHelper != null)
			mDBOpenHelper.onDestroy();
		mDBOpenHelper = null;
	}
}
