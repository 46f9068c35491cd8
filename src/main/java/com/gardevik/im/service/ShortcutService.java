/*
 * Stores shortcut entries in SQLite, keeping a main table and a bak table. save writes every entry
 * into both, but updata changes only the main table; getShortcutScrollData pages the main table,
 * while getShortcutByType and getCount read the bak table, and deleteAll removes the image files
 * named in the bak table and empties both. Each method opens the database, logs and swallows any
 * exception, and closes the database in its finally block. After onDestroy the helper is null, so
 * every method fails inside its try and returns an empty list, 0 or nothing.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.ShortcutBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShortcutService {

	private DBOpenHelper mDBOpenHelper;

	public ShortcutService(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}

	}
	
	/**
	 * 保存快捷方式
	 * @param list
	 */
	public synchronized void save(List<ShortcutBean> list){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			// Both inserts for every entry share one transaction, so a failure on any row leaves
			// setTransactionSuccessful unreached and endTransaction rolls all of them back.
			db.beginTransaction();
			for (ShortcutBean shortcutBean : list) {
				db.execSQL("insert into " + Constants.table_shortcut
						+ "(headimg,name,url,img_url,type) values(?,?,?,?,?)",
						new Object[] { shortcutBean.getHeadimg(), // 头像
								shortcutBean.getName(), //名称
								shortcutBean.getUrl(),//点击事件的url
								shortcutBean.getImg_url(),//图片Url
								shortcutBean.getType()
						});
				
				// The same values go into the bak table, which is the copy getShortcutByType,
				// getCount and deleteAll read.
				db.execSQL("insert into " + Constants.table_shortcut_bak
						+ "(headimg,name,url,img_url,type) values(?,?,?,?,?)",
						new Object[] { shortcutBean.getHeadimg(), // 头像
								shortcutBean.getName(), //名称
								shortcutBean.getUrl(),//点击事件的url
								shortcutBean.getImg_url(),//图片Url
								shortcutBean.getType()
						});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction runs before close, committing if the transaction was marked
			// successful and rolling back otherwise.
			endTransaction(db);
			// No cursor is opened here, so only the database is closed.
			close(cursor, db);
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
	 * 关闭光标和数据库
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
	}
	
	/**
	 * 修改快捷方式
	 * @param shortcutBean
	 */
	public synchronized void updata(ShortcutBean shortcutBean){
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// Matches by _id in the main table only; the bak copy and the type column keep their
			// old values.
			db.execSQL("update " + Constants.table_shortcut + " set " +
							"headimg=?,name=?,url=?,img_url=? where _id=?",
							new Object[]{shortcutBean.getHeadimg(),
										 shortcutBean.getName(),
										 shortcutBean.getUrl(),
										 shortcutBean.getImg_url(),
										 shortcutBean.getId()});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}
	
	/**
	 * 获取对象
	 * @param list
	 * @param cursor
	 */
	private void getShortcutBeans(List<ShortcutBean> list,Cursor cursor){
		// Reads from the cursor's current position to its end, mapping columns by name.
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String img_url = cursor.getString(cursor.getColumnIndex("img_url"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			list.add(new ShortcutBean(id,headimg,name, url, img_url, type));
		}
	}
	
	/**
	 * 通过Type去查找滚动消息数据
	 * @param type
	 * @param offset
	 * @param maxResult
	 * @return
	 */
	public synchronized List<ShortcutBean> getShortcutScrollData(int type, int offset, long maxResult) {
		List<ShortcutBean> list = new ArrayList<ShortcutBean>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			// SQLite's limit offset,count form: offset 20 and maxResult 10 return the 21st to 30th
			// matching rows. With no order by, row order is whatever SQLite returns.
			cursor = db.rawQuery("select * from " + Constants.table_shortcut + " where type=? limit ?,?", 
					new String[]{type+"", String.valueOf(offset), String.valueOf(maxResult)});
			getShortcutBeans(list, cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return list;
	}

	/**
	 * 获取所有快捷方式
	 * @param type
	 * @return
	 */
	public synchronized List<ShortcutBean> getShortcutByType(int type) {
		List<ShortcutBean> list = new ArrayList<ShortcutBean>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			// Reads the bak table, so edits made by updata are not seen here.
			cursor = db.rawQuery("select * from " + Constants.table_shortcut_bak + 
					" where type=?", new String[]{type+""});
			getShortcutBeans(list, cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return list;
	}
	
	/**
	 * 删除图片
	 * @param list
	 */
	private void deleteFiles(List<String> list){
		for (String string : list) {
			File file = new File(string);
			// Paths that are not existing regular files are skipped; the result of delete is not
			// checked.
			if (file.isFile() && file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * 删除表中的所有数据，以及图片
	 */
	public synchronized void deleteAll(){
		SQLiteDatabase db = null;
		Cursor cursor  = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// Image paths are collected from the bak table before either table is emptied; null
			// paths are skipped.
			cursor = db.rawQuery("select img_url from " + Constants.table_shortcut_bak, null);
			List<String> list = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
				if (imgUrl != null) {
					list.add(imgUrl);
				}
			}
			deleteFiles(list);
			db.execSQL("delete from " + Constants.table_shortcut);
			db.execSQL("delete from " + Constants.table_shortcut_bak);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(cursor, db);
		}
	}
	
	/**
	 * 获取Table_shortcut_bak的总数
	 * @return
	 */
	public synchronized int getCount() {
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			// count(*) always yields one row, so moveToFirst then column 0 gives the total.
			cursor = db.rawQuery("select count(*) from " + Constants.table_shortcut_bak, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor, db);
		}
		return count;
	}
	
	public synchronized void onDestroy() {
		if(mDBOpenHelper != null){
			mDBOpenHelper.onDestroy();
		}
		mDBOpenHelper = null;
	}
}
