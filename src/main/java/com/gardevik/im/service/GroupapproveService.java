/*
 * Stores group join requests and invitations (GroupEvent records) in one SQLite table and reads
 * them back as lists. Each public method takes Constants.writeDBLock, opens the database through
 * the shared DBOpenHelper and then hands its cursor and database to close(), which is the only
 * place that lock is released. Write methods also run inside a transaction, and endTransaction()
 * ends it before close() runs. The constructor runs addColumn() so that the grpcate column exists
 * before save() inserts into it or the list readers read it. Errors are caught and printed, not
 * thrown, so a failed call leaves the table unchanged or returns an empty list.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组申请/邀请
 */
public class GroupapproveService {
	/**
	 * Shared helper from DBOpenHelper.getDBOpenHelper, set to null by onDestroy(); after that,
	 * each method's database call throws inside its try, the exception is printed, and close()
	 * still releases the lock.
	 */
	private DBOpenHelper mDBOpenHelper;

	public GroupapproveService(Context context) {
		if(mDBOpenHelper == null){
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
		// Must run before any save(), because the insert there names the grpcate column.
		addColumn();
	}

	/**
	 * 保存申请/通知
	 * @param bean
	 */
	public synchronized void save(GroupEvent bean) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			cursor = database.rawQuery("select * from "+Constants.table_groupapprove, null);
			// A new event always gets subtype 0 until updataOperateType changes it; getSubGroupOp
			// goes into the operatetype column and getAppid into joinid.
			database.execSQL("insert into "+Constants.table_groupapprove+"(platid,groupid,groupname,subtype,content,date,reason,operatetype,joinid,userid,grpcate) values(?,?,?,?,?,?,?,?,?,?,?)", 
					new Object[] { 
					bean.getPlatid(),
					bean.getGroupid(),
					bean.getGroupname(),
					0,
					bean.getContent(),
					bean.getApproveDate(),
					bean.getReason(),
					bean.getSubGroupOp(),
					bean.getAppid(),
					bean.getUserId(),
					bean.getGrpCate()});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The nested finally makes close() run, and so release writeDBLock, even if
			// endTransaction throws.
			try {
				endTransaction(database);
			} finally {
				close(cursor, database);
			}
		}
	}
	
	/**
	 * Adds the grpcate column to a table created without it. The probe query throws when the
	 * column is missing, the catch leaves isExist false, and the alter runs; the default of 0
	 * means older rows read back grpcate 0.
	 */
	private void addColumn() {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			boolean isExist = false;
				try {
					Cursor cursor = database.rawQuery("select grpcate from "+Constants.table_groupapprove, null);
					if(cursor!=null)
						isExist = true;
				} catch (Exception e) {
					isExist = false;
				}
				if(!isExist){
					database.execSQL("alter table "+Constants.table_groupapprove+" add column grpcate integer default 0");
				}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			// A null cursor is allowed, so close() only closes the database and releases the lock
			// taken at the start.
			close(null, database);
		}
	}

	/**
	 * 获取所有申请/通知
	 * @return
	 */
	public synchronized List<GroupEvent> getGroupEventList() {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List<GroupEvent> groupEventList = new ArrayList<GroupEvent>();
		try {
			// A read-only query with no transaction, so only close() is needed afterwards.
			database = mDBOpenHelper.getReadableDatabase();
			cursor = database.rawQuery("select * from "+Constants.table_groupapprove, null);
			while (cursor.moveToNext()) {
				// Columns are looked up by name, so their order in the table does not matter; the
				// _id read here is the id that updataOperateType expects.
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int platid = cursor.getInt(cursor.getColumnIndex("platid"));
				int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
				String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
				int subType = cursor.getInt(cursor.getColumnIndex("subtype"));
				int subGroupOp = cursor.getInt(cursor.getColumnIndex("operatetype"));
				String appid = cursor.getString(cursor.getColumnIndex("joinid"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String approvedate = cursor.getString(cursor.getColumnIndex("date"));
				String reason = cursor.getString(cursor.getColumnIndex("reason"));
				int grpCate = cursor.getInt(cursor.getColumnIndex("grpcate"));
				GroupEvent bean = new GroupEvent(id, platid, groupid, subType, subGroupOp, appid, groupname, content, reason, approvedate, grpCate);
				groupEventList.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		// Empty when the table has no rows or when the query fails.
		return groupEventList;
	}

	/**
	 * 修改状态
	 * @param id
	 * @param state
	 */
	public synchronized void updataOperateType(int id, int state) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Writes state into the subtype column, not operatetype, for the row whose _id
			// matches; if no row matches, nothing changes and no error is raised.
			database.execSQL("update "+Constants.table_groupapprove+" set subtype=? where _id=?", 
					new Object[] { 
					state,
					id});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(null, database);
		}
	}

	public synchronized List<GroupEvent> getGroupEventListByGroupId(int groupId) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List<GroupEvent> groupEventList = new ArrayList<GroupEvent>();
		try {
			database = mDBOpenHelper.getReadableDatabase();
			// The int is passed as text, e.g. groupId 42 becomes the argument "42" and is compared
			// against the groupid column.
			cursor = database.rawQuery("select * from "+Constants.table_groupapprove+" where groupid=?", new String[] { 
					new StringBuilder().append(groupId).toString() 
				});
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int platid = cursor.getInt(cursor.getColumnIndex("platid"));
				int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
				String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
				int subType = cursor.getInt(cursor.getColumnIndex("subtype"));
				int subGroupOp = cursor.getInt(cursor.getColumnIndex("operatetype"));
				String appid = cursor.getString(cursor.getColumnIndex("joinid"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String approvedate = cursor.getString(cursor.getColumnIndex("date"));
				String reason = cursor.getString(cursor.getColumnIndex("reason"));
				int grpCate = cursor.getInt(cursor.getColumnIndex("grpcate"));
				GroupEvent bean = new GroupEvent(id, platid, groupid, subType, subGroupOp, appid, groupname, content, reason, approvedate, grpCate);
				groupEventList.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, database);
		}
		return groupEventList;
	}
	
	/**
	 * Commits if setTransactionSuccessful was reached and rolls back otherwise; it must run before
	 * close() shuts the database.
	 */
	private void endTransaction(SQLiteDatabase database) {
		if (database != null) {
			database.endTransaction();
		}
	}

	/**
	 * Every public method and addColumn() must reach this exactly once per lock() call, because it
	 * is the only unlock.
	 */
	private void close(Cursor cursor, SQLiteDatabase database) {
		if (cursor != null) {
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		Constants.writeDBLock.unlock();
	}

	public synchronized void delete() {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Removes every row, whatever the group.
			database.execSQL("delete from "+Constants.table_groupapprove);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}
	
	public synchronized void deleteByGroupId(int groupId) {
		Constants.writeDBLock.lock();
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getWritableDatabase();
			database.beginTransaction();
			// Deletes only the events of one group, with the id passed as text as in the query
			// above.
			database.execSQL("delete from "+Constants.table_groupapprove+" where groupid=?", new String[] { 
					new StringBuilder().append(groupId).toString() 
				});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
	}

	/**
	 * Releases the helper and clears the field; later calls on this instance fail inside their try
	 * blocks.
	 */
	public synchronized void onDestroy() {
		if (mDBOpenHelper != null)
			mDBOpenHelper.onDestroy();
		mDBOpenHelper = null;
	}
}
