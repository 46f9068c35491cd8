/*
 * Manages the local SQLite file im.db at schema version 3 through one shared helper, creating the
 * conversation, talk history, message, broadcast, shortcut, office, system message, file and group
 * tables. getDBOpenHelper builds the helper once and hands out the same instance to every caller.
 * onCreate builds tables only when Constants.currentUserid is set, so init runs the same
 * statements again on the writable database once a user is known. onUpgrade drops every table and
 * rebuilds it, so a version bump discards stored rows instead of migrating them. onDestroy clears
 * the cached instance, so the next getDBOpenHelper call constructs a fresh one.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardevik.im.bean.Constants;

public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Cached instance returned by getDBOpenHelper; it is set on the first call and reset to null
	 * only by onDestroy.
	 */
	private static DBOpenHelper mDBOpenHelper;

	private DBOpenHelper(Context context) {
		// SQLiteOpenHelper compares version 3 with the version stored in im.db: a lower stored
		// version triggers onUpgrade, and a brand-new file triggers onCreate. The null cursor
		// factory means default cursors are used.
		super(context, "im.db", null, 3);
	}

	/**
	 * Creates the helper on the first call; later calls ignore the context argument and return the
	 * cached one. Only the application context is kept, so an Activity passed in is not held by
	 * the static field.
	 */
	public static DBOpenHelper getDBOpenHelper(Context context) {
		if (mDBOpenHelper == null) {
			mDBOpenHelper = new DBOpenHelper(context.getApplicationContext());
		}
		return mDBOpenHelper;
	}
	
	public void init() {
		// getWritableDatabase opens or creates im.db, which may itself run onCreate or onUpgrade;
		// onCreate is then called directly on the open database. Every statement uses IF NOT
		// EXISTS, so tables already present are left untouched and only missing ones are added,
		// which makes repeated init calls harmless.
		this.onCreate(mDBOpenHelper.getWritableDatabase());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With no current user, no table is made, yet SQLite still records version 3 in the new
		// file and will not call onCreate for it again, so init must build the tables later.
		if (Constants.currentUserid != null) {
			
			// SQLite does not enforce varchar lengths, so longer strings are stored unchanged.
			// Each table and its _bak counterpart have identical column lists; the same pairing
			// holds for talk history, broadcast, shortcut and system message below.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_conversation
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), content varchar(500), talkdate datetime, employee_id integer , msgtype integer, orgid integer, mobilephone varchar(50), workphone varchar(50), workemail varchar(100), sex integer, newnum integer, grouptype integer, subname varchar(50), membertype integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_conversation_bak
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), content varchar(500), talkdate datetime, employee_id integer , msgtype integer, orgid integer, mobilephone varchar(50), workphone varchar(50), workemail varchar(100), sex integer, newnum integer, grouptype integer, subname varchar(50), membertype integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_talkhistory
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), content varchar(500), talkdate datetime, fileid integer, viewguid varchar(100), editguid varchar(100), filetype varchar(10), filestate integer, filepath varchar(200), filesize integer, employee_id integer,packid varchar(50), isoneself integer, readreplystatus integer, sex integer, groupid integer, grouptype integer, tempguid varchar(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_talkhistory_bak
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), content varchar(500), talkdate datetime, fileid integer, viewguid varchar(100), editguid varchar(100), filetype varchar(10), filestate integer, filepath varchar(200), filesize integer, employee_id integer,packid varchar(50), isoneself integer, readreplystatus integer, sex integer, groupid integer, grouptype integer, tempguid varchar(100))");
			// Unlike the other tables, _id here has no autoincrement, so an id supplied on insert
			// becomes the row key. sendtime is an integer rather than a datetime.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+ Constants.table_message
					+ " (_id integer primary key, touserid integer, msg varchar(500), sendtime integer, fileid varchar(500), viewguid varchar(500), editguid varchar(500), filetype integer, filesize integer, fileduration integer, packageid varchar(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_broadcast
					+ " (_id integer primary key autoincrement, headimg integer, sendname varchar(50), content varchar(500), talkdate datetime, receiver varchar(500), notread integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_broadcast_bak
					+ " (_id integer primary key autoincrement, headimg integer, sendname varchar(50), content varchar(500), talkdate datetime, receiver varchar(500), notread integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_shortcut
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), url varchar(500), img_url varchar(500), type integer)");
			// The office table repeats the shortcut columns and adds appmodulesign and counturl.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_office
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), url varchar(500), img_url varchar(500), type integer, appmodulesign varchar(500), counturl varchar(500))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_shortcut_bak
					+ " (_id integer primary key autoincrement, headimg integer, name varchar(50), url varchar(500), img_url varchar(500), type integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "  + Constants.table_systemmessage
					+ " (_id integer primary key autoincrement, headimg integer, sendname varchar(50), msgcontent varchar(500), msgtitle varchar(100),msgurl varchar(100),notread integer,talkdate datetime,appcode varchar(200))");
			db.execSQL("CREATE TABLE IF NOT EXISTS "  + Constants.table_systemmessage_bak
					+ " (_id integer primary key autoincrement, headimg integer, sendname varchar(50), msgcontent varchar(500), msgtitle varchar(100),msgurl varchar(100),notread integer,talkdate datetime,appcode varchar(200))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_filelist
					+ " (_id integer primary key autoincrement, fileid integer, viewguid varchar(100), editid varchar(100),filename varchar(100),filesize integer,packageid varchar(100),filestate integer,filepath varchar(200))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_grouptype
					+ " (_id integer primary key autoincrement, name varchar(100), id integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_groupxml
					+ " (_id integer primary key autoincrement, platid integer, groupid integer, md5 varchar(500), xml text, grouptype integer, requesttype integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_groupapprove
					+ " (_id integer primary key autoincrement, platid integer, groupid integer, groupname varchar(50), subtype integer, content varchar(500), date datetime, reason varchar(500), operatetype integer, joinid varchar(50), userid integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.table_groupAnnouncementCache
					+ " (_id integer primary key autoincrement, platid integer, groupid integer, readmark integer, storagetype integer, content varchar(500))");
			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table that onCreate creates, whatever oldVersion and newVersion are, so all
		// local conversations, history and cached group data are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_conversation);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_conversation_bak);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_talkhistory);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_talkhistory_bak);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_message);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_broadcast);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_broadcast_bak);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_shortcut);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_office);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_shortcut_bak);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_systemmessage);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_systemmessage_bak);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_filelist);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_grouptype);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_groupxml);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_groupapprove);
		db.execSQL("DROP TABLE IF EXISTS " + Constants.table_groupAnnouncementCache);
		// Recreates the tables. If no current user is set at this moment, the database is left
		// without tables until init runs.
		this.onCreate(db);
	}

	/**
	 * 关闭DBOpenHelper对象
	 */
	public void onDestroy() {
		// Only the static reference is cleared; the next getDBOpenHelper call builds a new helper
		// over the same im.db file.
		if(mDBOpenHelper != null) {
			mDBOpenHelper = null;
		}
	}
	
}
