/*
 * Stores Message rows in the message table and reads them back, keyed by _id, which holds the task
 * id. Every public data method takes the shared Constants.writeDBLock first and releases it only
 * through close, which also closes the cursor and the database, so work done through that lock in
 * this class and any other holder of it runs one call at a time. Writes run inside a transaction
 * that endTransaction finishes in the finally block. Any exception is printed and swallowed, which
 * rolls the write back or makes a read return what it had gathered so far.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 信息表数据交互类
 */
public class MessageService {

	/**
	 * Obtained from DBOpenHelper's static factory; each method opens a database from it and closes
	 * that database again before returning.
	 */
	private DBOpenHelper mDBOpenHelper;

	public MessageService(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}

	/**
	 * 新增
	 * 
	 * @param messages
	 */
	public synchronized void batchSave(Map<String, Message> messages) {
		// Taken before the try so that the close call in finally is the only unlock; each lock
		// here must stay paired with exactly one close.
		Constants.writeDBLock.lock();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getWritableDatabase();
			mSQLiteDatabase.beginTransaction();
			Iterator<String> keys = messages.keySet().iterator();

			// Upsert per entry: the map keys only serve to fetch the values, and the row is
			// matched on the message's own task id. Example: messages with task ids 7 and 9, where
			// only row 7 exists, update row 7 and insert row 9.
			while (keys.hasNext()) {
				String key = keys.next();
				Message oneMessage = messages.get(key);
				String taskId = oneMessage.getTaskId();
				// Closes the previous iteration's cursor before the variable is reused; the last
				// cursor is closed in finally.
				if (cursor != null)
					cursor.close();
				cursor = mSQLiteDatabase.rawQuery("select * from "
						+ Constants.table_message + " where _id=?",
						new String[] {new StringBuilder(String.valueOf(taskId)).toString() });

				// No row with this _id means insert, otherwise every column except _id is
				// overwritten.
				if (!cursor.moveToNext()) {
					mSQLiteDatabase
							.execSQL(
									"insert into "+ Constants.table_message
											+"(_id,touserid,msg,sendtime,fileid,viewguid,editguid,filetype,filesize,fileduration,packageid) values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] {
											oneMessage.getTaskId(),
											oneMessage.getToUserId(),
											oneMessage.getMsg(),
											oneMessage.getSendTime(),
											oneMessage.getFileId(),
											oneMessage.getViewGuid(),
											oneMessage.getEditGuid(),
											oneMessage.getFileType(),
											oneMessage.getFileSize(),
											oneMessage.getFileDuration(),
											oneMessage.getPackageId() });
					
				} else {
					mSQLiteDatabase.execSQL("update "+ Constants.table_message
									+ " set touserid=?,msg=?,sendtime=?,fileid=?,viewguid=?,"
									+ "editguid=?,filetype=?,filesize=?,fileduration=?,packageid=? where _id=?",
									new Object[] { oneMessage.getToUserId(),
											oneMessage.getMsg(),
											oneMessage.getSendTime(),
											oneMessage.getFileId(),
											oneMessage.getViewGuid(),
											oneMessage.getEditGuid(),
											oneMessage.getFileType(),
											oneMessage.getFileSize(),
											oneMessage.getFileDuration(),
											oneMessage.getPackageId(),
											oneMessage.getTaskId() });
				
				}
			}
			// Reached only if every entry succeeded; an exception from any entry, such as a null
			// Message value, skips this line, so endTransaction rolls back the whole batch. An
			// empty map commits an empty transaction.
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(mSQLiteDatabase);
			close(cursor, mSQLiteDatabase);
		}
	}

	/**
	 * 根据taskid删除信息
	 * 
	 * @param taskId
	 */
	public synchronized void delete(String taskId) {
		Constants.writeDBLock.lock();
		SQLiteDatabase mSQLiteDatabase = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getWritableDatabase();
			mSQLiteDatabase.beginTransaction();
			// An id with no matching row deletes nothing and the transaction still commits.
			mSQLiteDatabase.execSQL("delete from " + Constants.table_message
					+ " where _id=?", new Object[] { taskId });
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(mSQLiteDatabase);
			close(null, mSQLiteDatabase);
		}
	}

	/**
	 * 查询所有信息
	 * 
	 * @return
	 */
	public synchronized List<Message> find() {
		// Reads take the same lock as writes, so a read never overlaps a write made under this
		// lock.
		Constants.writeDBLock.lock();
		List<Message> messages = new ArrayList<Message>();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;
		Message mes = null;

		try {
			mSQLiteDatabase = mDBOpenHelper.getReadableDatabase();
			cursor = mSQLiteDatabase.rawQuery("select * from "
					+ Constants.table_message, null);

			while (cursor.moveToNext()) {
				// _id is read as an integer and turned back into its decimal string, so a row
				// stored with _id 42 yields task id "42".
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String taskId = new StringBuilder(String.valueOf(_id))
						.toString();
				int toUserId = cursor.getInt(cursor
						.getColumnIndex("touserid"));
				String msg = cursor.getString(cursor.getColumnIndex("msg"));
				long sendTime = cursor.getLong(cursor
						.getColumnIndex("sendtime"));
				String fileId = cursor.getString(cursor
						.getColumnIndex("fileid"));
				String viewGuid = cursor.getString(cursor
						.getColumnIndex("viewguid"));
				String editGuid = cursor.getString(cursor
						.getColumnIndex("editguid"));
				int fileType = cursor.getInt(cursor
						.getColumnIndex("filetype"));
				int fileSize = cursor.getInt(cursor
						.getColumnIndex("filesize"));
				int fileDuration = cursor.getInt(cursor
						.getColumnIndex("fileduration"));
				String packageId = cursor.getString(cursor
						.getColumnIndex("packageid"));
				// The constructor takes neither task id nor package id, so both are set after
				// construction.
				mes = new Message(toUserId, msg, sendTime, fileId, viewGuid,
						editGuid, fileType, fileSize, fileDuration);
				mes.setTaskId(taskId);
				mes.setPackageId(packageId);
				messages.add(mes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, mSQLiteDatabase);
		}

		return messages;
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

		// Releases the lock taken at the start of each public data method; each of them calls this
		// exactly once, from its finally block.
		Constants.writeDBLock.unlock();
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
					+ Constants.table_message, null);

			// count(*) always yields exactly one row; if the query fails, the method returns 0.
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
		// After this the helper is null, so later calls fail inside their try blocks, print the
		// trace and return their defaults, an empty list or 0. This method does not take the lock.
		mDBOpenHelper = null;
	}

}
