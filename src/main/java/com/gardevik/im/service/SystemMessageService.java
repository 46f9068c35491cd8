/*
 * Stores system messages in SQLite, in a main table and a bak table, behind the shared
 * Constants.writeDBLock. Every method that opens the database takes that lock first and releases
 * it in close, which each of them calls once from its finally block, so the lock is freed even on
 * an exception or early return. save writes to either table, with each new row marked unread
 * (notread 1). Most reads, counts, updates and deletes work on the main table; getCountByBak
 * counts the bak table, and copyBroadTable moves every bak row into the main table and clears the
 * bak table. All errors are logged and swallowed.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.SystemMessageBean;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageService{
	private DBOpenHelper mDBOpenHelper;

	public SystemMessageService(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}
	
	/**
	 * 保存系统消息
	 * @param isBak
	 * @param systemMessageBean
	 */
	public synchronized void save(boolean isBak, SystemMessageBean systemMessageBean){
		// Locking before the try keeps lock and unlock paired: once lock returns, the finally
		// block's close always releases it.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// isBak picks the target table; notread is always written as 1, so the new row counts
			// as unread.
			db.execSQL(new StringBuilder("insert into ").append((isBak?Constants.table_systemmessage_bak:Constants.table_systemmessage)).append("(sendname,msgcontent,msgtitle,msgurl,notread,talkdate,appcode) values(?,?,?,?,?,?,?)").toString(), 
					new Object[]{systemMessageBean.getSendName(),systemMessageBean.getMsgContent(),
						systemMessageBean.getMsgTitle(),systemMessageBean.getMsgUrl(),1,
						systemMessageBean.getTalkdate(),systemMessageBean.getAppCode()});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction must run before close: it commits or rolls back while the database is
			// still open, and close then releases the lock.
			endTransaction(db);
			close(null, db);
		}
	}
	
	/**
	 * 结束事务
	 * @param db
	 */
	private void endTransaction(SQLiteDatabase db){
		if (db != null) {
			db.endTransaction();
		}
	}
	
	/**
	 * 关闭光标和表
	 * @param cursor
	 * @param db
	 */
	private void close(Cursor cursor, SQLiteDatabase db){
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
		// Releasing the lock here means each close must follow exactly one lock() in the same
		// method; an extra close would release one more time than was locked.
		Constants.writeDBLock.unlock();
	}

	/**
	 * 删除系统消息
	 * @param _id
	 */
	public synchronized void delete(Integer _id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// Only the main table is touched; the bak table keeps its rows.
			db.execSQL("delete from "
					+ Constants.table_systemmessage + " where _id=?",
					new Object[] { _id });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}
	
	/**
	 * 删除表中的所有消息
	 */
	public synchronized void deleteAll() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// Empties the main table only; bak rows stay for a later copyBroadTable.
			db.execSQL("delete from "
					+ Constants.table_systemmessage);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}
	
	/**
	 * 取出系统消息
	 * @param id
	 * @return
	 */
	public synchronized SystemMessageBean find(int id) {
		Constants.writeDBLock.lock();
		SystemMessageBean systemMessageBean = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from " + Constants.table_systemmessage
					+ " where _id=?", new String[] { id + "" });
			// Returns null when no row has this _id or the query fails.
			if (cursor.moveToFirst()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sendName = cursor.getString(cursor.getColumnIndex("sendname"));
				String msgContent = cursor.getString(cursor.getColumnIndex("msgcontent"));
				String msgTitle = cursor.getString(cursor.getColumnIndex("msgtitle"));
				String msgUrl = cursor.getString(cursor.getColumnIndex("msgurl"));
				int notread = cursor.getInt(cursor.getColumnIndex("notread"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				String appCode = cursor.getString(cursor.getColumnIndex("appcode"));
				systemMessageBean = new SystemMessageBean(_id, sendName, msgContent, msgTitle, msgUrl, notread, talkdate);
				systemMessageBean.setAppCode(appCode);
			}
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return systemMessageBean;
	}
	
	/**
	 * 检查当前的消息的模块类型
	 * @param id
	 * @return
	 */
	public synchronized String findAppCode(int id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String result = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select appcode from " + Constants.table_systemmessage
					+ " where _id=?", new String[] { id + "" });
			// Null when no row matches, the query fails, or the stored appcode is null.
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("appcode"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return result;
	}
	
	/**
	 * 获取系统消息
	 * @param offset
	 * @param maxResult
	 * @param isDetail
	 * @return
	 */
	public synchronized List<SystemMessageBean> getScrollData(long offset, long maxResult, boolean isDetail) {
		Constants.writeDBLock.lock();
		List<SystemMessageBean> list = new ArrayList<SystemMessageBean>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			// isDetail lists rows by ascending _id; otherwise unread rows (notread 1) come before
			// read ones, each group with the highest talkdate first. Offset 0 and maxResult 20
			// give the first 20 rows of that order.
			if (isDetail) {
				cursor = db.rawQuery("select * from " + Constants.table_systemmessage
						+ " order by _id asc limit ?,?", new String[] { String.valueOf(offset),
						String.valueOf(maxResult) });
			} else {
				cursor = db.rawQuery("select * from " + Constants.table_systemmessage
						+ " order by notread desc,talkdate desc limit ?,?", new String[] { String.valueOf(offset),
						String.valueOf(maxResult) });
			}
			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sendName = cursor.getString(cursor.getColumnIndex("sendname"));
				String msgContent = cursor.getString(cursor.getColumnIndex("msgcontent"));
				String msgTitle = cursor.getString(cursor.getColumnIndex("msgtitle"));
				String msgUrl = cursor.getString(cursor.getColumnIndex("msgurl"));
				int notread = cursor.getInt(cursor.getColumnIndex("notread"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				String appCode = cursor.getString(cursor.getColumnIndex("appcode"));
				SystemMessageBean systemMessageBean = new SystemMessageBean(_id, sendName, msgContent, msgTitle, msgUrl, notread, talkdate);
				systemMessageBean.setAppCode(appCode);
				list.add(systemMessageBean);
			}
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return list;
	}
	
	/**
	 * 获取所有系统消息
	 */
	private synchronized List<SystemMessageBean> queryAllBySystemMsg() {
		// Takes and releases the lock on its own; copyBroadTable calls it before taking the lock
		// for its write.
		Constants.writeDBLock.lock();
		List<SystemMessageBean> list = new ArrayList<SystemMessageBean>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			// Reads the bak table, not the main one, and returns every row it holds.
			cursor = db.rawQuery("select * from " + Constants.table_systemmessage_bak, null);
			while (cursor.moveToNext()) {
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sendName = cursor.getString(cursor.getColumnIndex("sendname"));
				String msgContent = cursor.getString(cursor.getColumnIndex("msgcontent"));
				String msgTitle = cursor.getString(cursor.getColumnIndex("msgtitle"));
				String msgUrl = cursor.getString(cursor.getColumnIndex("msgurl"));
				int notread = cursor.getInt(cursor.getColumnIndex("notread"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				String appCode = cursor.getString(cursor.getColumnIndex("appcode"));
				SystemMessageBean systemMessageBean = new SystemMessageBean(_id, sendName, msgContent, msgTitle, msgUrl, notread, talkdate);
				systemMessageBean.setAppCode(appCode);
				list.add(systemMessageBean);
			}
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return list;
	}
	
	/**
	 * 把客户原始的系统消息移到IM消息中
	 */
	public synchronized void copyBroadTable(){
		// Reading and writing are two separate lock periods; the delete below removes whatever the
		// bak table holds at that moment.
		List<SystemMessageBean> systemMessages = queryAllBySystemMsg();
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			for (SystemMessageBean systemMsg : systemMessages) {
				// Copied rows get notread reset to 1, so each arrives as unread whatever its state
				// in the bak table.
				db.execSQL("insert into " + Constants.table_systemmessage
						+ "(sendname,msgcontent,msgtitle,msgurl,notread,talkdate,appcode) values(?,?,?,?,?,?,?)",
						new Object[] { systemMsg.getSendName(),systemMsg.getMsgContent(),
							systemMsg.getMsgTitle(),systemMsg.getMsgUrl(),1,
							systemMsg.getTalkdate(),systemMsg.getAppCode()
						});
			}
			// Clearing the bak table in the same transaction means a failed insert leaves both
			// tables as they were.
			db.execSQL("delete from " + Constants.table_systemmessage_bak);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	/**
	 * 修改系统消息
	 * @param notread
	 * @param id
	 */
	public synchronized void updata(int notread, int id){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("update " + Constants.table_systemmessage + " set " +
							"notread=? where _id=?", new Object[]{notread, id});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}
	
	/**
	 * 是否是新消息
	 * @return
	 */
	public synchronized boolean isNewMessage(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from " + Constants.table_systemmessage, null);
			// Stops at the first row with notread 1; the finally block still runs close, so the
			// early return releases the lock.
			while (cursor.moveToNext()) {
				int notread = cursor.getInt(cursor.getColumnIndex("notread"));
				if (notread == 1) {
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
	
	/**
	 * 查寻系统消息中未读的消息，并加总
	 * @return
	 */
	public synchronized int getNewmsgCount() {
		Constants.writeDBLock.lock();
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from " + Constants.table_systemmessage +
					" where notread=?", new String[] { "1" });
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
	 * 获取系统消息的总数
	 * @return
	 */
	public synchronized int getCount() {
		Constants.writeDBLock.lock();
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from "
					+ Constants.table_systemmessage, null);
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
	 * 取出系统消息的总数
	 * @return
	 */
	public synchronized int getCountByBak() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int result = 0;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from " + Constants.table_systemmessage_bak, null);
			cursor.moveToFirst();
			result = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return result;
	}
	
	/**
	 * Does not take the lock; afterwards every method fails inside its try, logs the exception and
	 * returns null, false, 0 or an empty list.
	 */
	public synchronized void onDestroy() {
		if(mDBOpenHelper != null){
			mDBOpenHelper.onDestroy();
		}
		mDBOpenHelper = null;
	}

}
