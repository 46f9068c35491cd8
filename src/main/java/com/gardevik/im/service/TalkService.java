/*
 * Keeps an instant-messaging store in SQLite. It has a conversation list with one summary row per
 * chat, a talk history table of single messages and their attachments, and a file list table. The
 * first two also have backup copies, and the isBak flag picks between the main and backup tables.
 * Every public method is synchronized on the instance and also takes Constants.writeDBLock, which
 * only the private close helper releases, so each method must reach close exactly once on every
 * path. Writes run in a transaction that commits only when setTransactionSuccessful is reached;
 * any exception is printed and swallowed, and the transaction rolls back. copyConversationTable
 * and copyTalkTable merge the backup tables into the main ones and then empty them.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Conversation;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.util.XmlUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//对记录人员和聊天记录的表进行操作
public class TalkService {
	
	/**
	 * Helper obtained from DBOpenHelper.getDBOpenHelper in the constructor. Every method opens a
	 * database through it and closes that database again in close. onDestroy sets it back to null.
	 */
	private DBOpenHelper mDBOpenHelper;

	/**
	 * Builds the helper and then upgrades the schema in place. Each add*Column call probes for a
	 * column and adds the missing ones, so tables from an older layout gain the columns that save
	 * and the readers use. This runs on every construction; once the columns exist, the probes
	 * succeed and nothing is altered.
	 */
	public TalkService(Context context) {
		// Always true for a new instance, since the field starts as null.
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
			// init runs before the column checks, which then work through the same helper.
			mDBOpenHelper.init();
			addColumn();
			addNewnumColumn();
			addStatusColumn();
			addGroupColumn();
			addTempGuidColumn();
		}
	}
	
	public synchronized void updataUserContact(String mobilephone, String workphone, String workemail, String employee_id) {
		// Taken here and released in close from the finally block, so the unlock still happens
		// when getWritableDatabase throws and db stays null.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			// The update matches on employee_id alone, so every conversation row with this number
			// gets the contact values, whatever its grouptype.
			db.execSQL("update "+ Constants.table_conversation +" set mobilephone=?,workphone=?,workemail=? where employee_id=?",
					new Object[]{mobilephone, workphone, workemail, employee_id});
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	/**
	 * Adds sex and newnum to the conversation table together but probes only for sex. This assumes
	 * the two columns were always added at the same time, so a table that has sex but not newnum
	 * is left as it is.
	 */
	private void addNewnumColumn() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// The select serves only as a probe: it throws when the column does not exist, and
				// that exception is what runs the alter statements in the catch.
				db.rawQuery("select sex from " + Constants.table_conversation, null);
			} catch (Exception e) {
				// Each alter statement adds a single column, hence the separate statements;
				// default 0 fills the rows that already exist.
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column sex integer default "+0);
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column newnum integer default "+0);
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	/**
	 * Adds readreplystatus to the talk history table, the column that batchUpdateReadstatus and
	 * getTalkHistorysByReadstatus filter on. Existing rows get 0.
	 */
	private void addStatusColumn() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select readreplystatus from " + Constants.table_talkhistory, null);
			} catch (Exception e) {
				db.execSQL("alter table " + Constants.table_talkhistory
						+ " add column readreplystatus integer default "+0);
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	/**
	 * Adds the three contact columns that updataUserContact writes and that findConversations and
	 * isNotUserContact read, probing only for mobilephone.
	 */
	private void addColumn(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select mobilephone from " + Constants.table_conversation, null);
			} catch (Exception e) {
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column mobilephone varchar(50)");
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column workphone varchar(50)");
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column workemail varchar(100)");
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	/**
	 * Two independent probes share one transaction. A missing grouptype on the conversation table
	 * brings subname and membertype with it, and a missing groupid on the talk history table
	 * brings sex and grouptype. Either part can run without the other.
	 */
	private void addGroupColumn(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select grouptype from " + Constants.table_conversation, null);
			} catch (Exception e) {
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column grouptype integer default "+0);
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column subname varchar(50)");
				db.execSQL("alter table " + Constants.table_conversation
						+ " add column membertype integer default "+0);
			}
			
			// Kept separate so a database whose conversation table is already upgraded still gets
			// the talk history columns.
			try {
				db.rawQuery("select groupid from " + Constants.table_talkhistory, null);
			} catch (Exception e) {
				db.execSQL("alter table " + Constants.table_talkhistory
						+ " add column sex integer default "+0);
				db.execSQL("alter table " + Constants.table_talkhistory
						+ " add column groupid integer default "+0);
				db.execSQL("alter table " + Constants.table_talkhistory
						+ " add column grouptype integer default "+0);
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	/**
	 * Adds tempguid, the key that updataFileInfo and getIdByTempGuid use to find a message row
	 * before its server file id is known.
	 */
	private void addTempGuidColumn(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select tempguid from " + Constants.table_talkhistory, null);
			} catch (Exception e) {
				db.execSQL("alter table " + Constants.table_talkhistory
						+ " add column tempguid varchar(100)");
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}

	/**
	 * Writes one message in two steps. First it upserts the chat's summary row in the conversation
	 * table, or its backup when isBak is true, with a shortened preview. Then it appends rows to
	 * the talk history table, or its backup. Both steps share one transaction, so an exception in
	 * either leaves neither written.
	 */
	public synchronized void save(boolean isBak, String conversationName, TalkHistory talkHistory,int employee_id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			// Each kind of attachment markup is passed, tag by tag, to XmlUtil.getRegexpString
			// together with a placeholder label. The result becomes the preview stored in the
			// conversation row and the text the later steps search for those labels. A tag is
			// handled only when both its opening and closing marks occur in the text.
			String msg = talkHistory.getContent();
			if(msg!=null && msg.indexOf("[ekimg]")!=-1 && msg.indexOf("[/ekimg]")!=-1){
				msg = XmlUtil.getRegexpString("\\[ekimg\\](.+?)\\[/ekimg\\]", msg, "[图片]");
			}
			// Sound markup is handled only when the message has a file type; otherwise the sound
			// tags stay in the preview.
			if(msg!=null && msg.indexOf("[eksound]")!=-1 && msg.indexOf("[/eksound]")!=-1 && talkHistory.getFileType()!=null){
				msg = XmlUtil.getRegexpString("\\[eksound\\](.+?)\\[/eksound\\]", msg, "[语音]");
			}
			if(msg!=null && msg.indexOf("[ekfile]")!=-1 && msg.indexOf("[/ekfile]")!=-1){
				msg = XmlUtil.getRegexpString("\\[ekfile\\](.+?)\\[/ekfile\\]", msg, "[文件]");
			}
			if(msg!=null && msg.indexOf("[ekmdir]")!=-1 && msg.indexOf("[/ekmdir]")!=-1){
				msg = XmlUtil.getRegexpString("\\[ekmdir\\](.+?)\\[/ekmdir\\]", msg, "[文件夹]");
			}

			// Key of a chat row: employee_id holds the group id when the message belongs to a
			// group and the given employee_id otherwise, paired with grouptype. For example,
			// groupid 57 with grouptype 2 looks for row 57/2, while a direct message with groupid
			// 0, employee_id 12 and grouptype 0 looks for row 12/0.
			cursor = db.rawQuery("select * from "+(!isBak?Constants.table_conversation:Constants.table_conversation_bak)+" where employee_id=? and grouptype=?",
					new String[]{talkHistory.getGroupid()!=0?talkHistory.getGroupid()+"":employee_id+"",talkHistory.getGrouptype()+""});
			// When no row exists yet, a new summary is inserted; the name falls back to
			// conversationName when the message has no group name.
			if(!cursor.moveToNext()){
				db.execSQL("insert into "+ (!isBak?Constants.table_conversation:Constants.table_conversation_bak) +"(name,content,talkdate,employee_id,msgtype,orgid,sex,newnum,grouptype,subname,membertype) values(?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{talkHistory.getGroupname()!=null?talkHistory.getGroupname():conversationName, msg,
								talkHistory.getTalkdate(), talkHistory.getGroupid()!=0?talkHistory.getGroupid():employee_id, talkHistory.getMsgtype(), talkHistory.getOrgid(), talkHistory.getSex(), talkHistory.getNewnum(), talkHistory.getGrouptype(), talkHistory.getSubname(), talkHistory.getMemberType()});
			}else{
				// An existing row gets the latest name, preview, date and counters. newnum is
				// overwritten with the value carried by talkHistory, not added to it, so the
				// caller supplies the running unread count.
				db.execSQL("update "+(!isBak?Constants.table_conversation:Constants.table_conversation_bak)+" set name=?,content=?,talkdate=?,sex=?,newnum=?,subname=?,membertype=? where employee_id=? and grouptype=?",
						new Object[]{talkHistory.getGroupname()!=null?talkHistory.getGroupname():conversationName, msg,
								talkHistory.getTalkdate(), talkHistory.getSex(), talkHistory.getNewnum(), talkHistory.getSubname(), talkHistory.getMemberType(), talkHistory.getGroupid()!=0?talkHistory.getGroupid():employee_id, talkHistory.getGrouptype()});
			}
			
			//talkhistory表保存
			//如果是消息类型的话，则判断消息中如果包含图片或者语音标志，则去掉该信息
			if (talkHistory.getMsgtype()==1) {
				// For msgtype 1 the placeholder labels are removed from the history text. For
				// example, "hello [图片]" becomes "hello", while a message that was only "[图片]"
				// becomes empty and the insert below is skipped.
				if (msg.contains("[图片]")) {
					msg = msg.replaceAll("\\[图片\\]", "").trim();
				}
				if (msg.contains("[语音]")) {
					msg = msg.replaceAll("\\[语音\\]", "").trim();
				}
				if (msg.contains("[文件]")) {
					msg = msg.replaceAll("\\[文件\\]", "").trim();
				}
				
				if (msg.contains("[文件夹]")) {
					msg = msg.replaceAll("\\[文件夹\\]", "").trim();
				} 
			}
			
			//处理各种类型的消息
			else if(talkHistory.getMsgtype()==3 || talkHistory.getMsgtype()==10 || talkHistory.getMsgtype()==11){
				
				// For msgtype 3, 10 and 11, an image label adds an extra history row holding the
				// text around the image. That row is written only when getNum() is 0 and the
				// remaining text is not empty, and its readreplystatus is forced to 0.
				if (msg.contains("[图片]")) {
					msg = msg.replaceAll("\\[图片\\]", "").trim();
					if (!"".equals(msg) && talkHistory.getNum()==0) {
						db.execSQL("insert into "+ (!isBak?Constants.table_talkhistory:Constants.table_talkhistory_bak) +"(name,content,talkdate,fileid,viewguid,editguid,filetype,filestate,filepath,filesize,employee_id,packid,isoneself,readreplystatus,sex,groupid,grouptype) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[]{talkHistory.getName(), msg,talkHistory.getTalkdate(), 
										talkHistory.getFileId(), talkHistory.getViewGuid(), talkHistory.getEditGuid(), talkHistory.getFileType(), talkHistory.getFileState(),
										talkHistory.getFilePath(), talkHistory.getFileSize(), employee_id, talkHistory.getPackid(), talkHistory.isIsoneself()?1:0, 0, talkHistory.getSex(), talkHistory.getGroupid(), talkHistory.getGrouptype()});
					}
				}
				
				// msg is then reset to the full original content, trimmed, so the main insert
				// below stores the raw content with its markup and not the preview.
				msg = talkHistory.getContent().trim();
			}
			
			//内容不为空时保存到聊天记录表
			if (!"".equals(msg)) {
				// For other message types, msg is still the preview built above. The stored
				// readreplystatus is the message's own value only when getNum() is 0, and 0
				// otherwise. tempguid is stored here so that updataFileInfo can later find this
				// row.
				db.execSQL("insert into "+ (!isBak?Constants.table_talkhistory:Constants.table_talkhistory_bak) +"(name,content,talkdate,fileid,viewguid,editguid,filetype,filestate,filepath,filesize,employee_id,packid,isoneself,readreplystatus,sex,groupid,grouptype,tempguid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{talkHistory.getName(), msg,talkHistory.getTalkdate(), 
								talkHistory.getFileId(), talkHistory.getViewGuid(), talkHistory.getEditGuid(), talkHistory.getFileType(), talkHistory.getFileState(),
								talkHistory.getFilePath(), talkHistory.getFileSize(), employee_id, talkHistory.getPackid(), talkHistory.isIsoneself()?1:0, talkHistory.getNum()==0?talkHistory.getReadreplystatus():0, talkHistory.getSex(), talkHistory.getGroupid(), talkHistory.getGrouptype(), talkHistory.getTempGuid()});
			}
			
			// Reached only when every statement succeeded; endTransaction then commits, and
			// otherwise it rolls back.
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}

	//广播信息保存
	public synchronized void saveBroadMsg(boolean isBak, String conversationName, TalkHistory talkHistory,int employee_id) {
		// Broadcast version of save. The chat row is keyed on employee_id alone, not on grouptype,
		// and a new row always gets grouptype 0. Nothing is written to the talk history table. On
		// update only the preview, date and newnum change, and the stored name is kept.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			cursor = db.rawQuery("select * from "+(!isBak?Constants.table_conversation:Constants.table_conversation_bak)+" where employee_id=?",new String[]{employee_id+""});
			if(!cursor.moveToNext()){
				db.execSQL("insert into "+ (!isBak?Constants.table_conversation:Constants.table_conversation_bak) +"(name,content,talkdate,employee_id,msgtype,orgid,newnum,grouptype) values(?,?,?,?,?,?,?,?)",
						new Object[]{conversationName, talkHistory.getContent(),	talkHistory.getTalkdate(), employee_id, talkHistory.getMsgtype(), talkHistory.getOrgid(), talkHistory.getNewnum(), 0});
			}else{
				db.execSQL("update "+(!isBak?Constants.table_conversation:Constants.table_conversation_bak)+" set content=?,talkdate=?,newnum=? where employee_id=?",
						new Object[]{talkHistory.getContent(), talkHistory.getTalkdate(), talkHistory.getNewnum(), employee_id});
			}

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	//文件列表表保存
	public synchronized void saveFileList(int fileid, String viewguid, String editid, String filename, int filesize, String packageid, String filepath) {
		// Upserts the file list row for fileid: the select decides between insert and update, so
		// this method never adds a second row for a fileid. filestate is not set here;
		// updataFileStateByFileId writes it.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			cursor = db.rawQuery("select * from "+ Constants.table_filelist +" where fileid=?", new String[]{fileid+""});
			if (!cursor.moveToNext()) {
				db.execSQL("insert into "+ Constants.table_filelist +"(fileid,viewguid,editid,filename,filesize,packageid,filepath) values(?,?,?,?,?,?,?)",
						new Object[]{fileid, viewguid, editid, filename, filesize, packageid, filepath});
			}else {
				db.execSQL("update "+ Constants.table_filelist +" set viewguid=?,editid=?,filename=?,filesize=?,packageid=?,filepath=? where fileid=?",
						new Object[]{viewguid, editid, filename, filesize, packageid, filepath, fileid});
			}
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	/**
	 * Must run before close, because close closes the database that owns the transaction. It
	 * commits when setTransactionSuccessful was called and rolls back otherwise; it is skipped
	 * when no database was opened.
	 */
	private void endTransaction(SQLiteDatabase db){
		if(db!=null){
			db.endTransaction();
		}
	}
	
	/**
	 * Common exit of every method that takes Constants.writeDBLock. It closes the cursor and the
	 * database when they were opened and always releases the lock, so it must be called exactly
	 * once per lock, including on paths where db is still null.
	 */
	private void close(Cursor cursor, SQLiteDatabase db){
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		Constants.writeDBLock.unlock();
	}

	//更新talkhistory表下文件的状态
	public synchronized void updataFileState(int fileid, int fileState) {
		// Sets filestate on every talk history row that carries this fileid; the backup table is
		// left untouched. updataTalkhistoryState runs the same statement.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			db.execSQL("update "+ Constants.table_talkhistory +" set filestate=? where fileid=?",
					new Object[]{fileState, fileid});
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	//更新发送中的文件信息
	public synchronized void updataFileInfo(boolean isBak, int fileid, String guid, int filesize, String tempguid) {
		// Once an upload has a server file id, this fills fileid, viewguid and filesize on the
		// message row that save wrote with this tempguid, in the main or backup table.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("update "+(!isBak?Constants.table_talkhistory:Constants.table_talkhistory_bak)+" set fileid=?,viewguid=?,filesize=? where tempguid=?",
					new Object[]{fileid, guid, filesize, tempguid});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	//更新群的名称和成员类型
	public synchronized void updataMembertypeState(int groupid, String groupname, int membertype, int grouptype) {
		// Applies the new group name and membertype to the group's row in both the main and backup
		// conversation tables in one transaction. The group id is matched against the employee_id
		// column, following the key rule in save.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			db.execSQL("update "+ Constants.table_conversation +" set name=?,membertype=? where employee_id=? and grouptype=?",
					new Object[]{groupname, membertype,groupid,grouptype});
			
			db.execSQL("update "+ Constants.table_conversation_bak +" set name=?,membertype=? where employee_id=? and grouptype=?",
					new Object[]{groupname, membertype,groupid,grouptype});
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	//查找talkhistory表下最后一条记录的id
	public synchronized int getFileStateId() {
		// Returns the _id of the last row the unordered select yields, or 0 when the table is
		// empty or the query fails. It opens a writable database but starts no transaction, since
		// nothing is written.
		int result = 0;
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();

			cursor = db.rawQuery("select _id from "+ Constants.table_talkhistory,	null);
			if(cursor.moveToLast()){
				result = cursor.getInt(cursor.getColumnIndex("_id"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}

		return result;
	}
	
	//根据id更新talkhistory表下的文件状态
	public synchronized void updataFileStateById(int id, int fileState) {
		// Same update as updataFileState, but addressed by row _id, such as one returned by
		// getIdByTempGuid. The cursor is never opened, so close just skips it.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("update "+ Constants.table_talkhistory +" set filestate=? where _id=?",
					new Object[]{fileState, id});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	//更新talkhistory表下的文件状态
	public synchronized void updataTalkhistoryState(int fileid, int fileState) {
		// Runs the same statement as updataFileState against the talk history table.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("update "+ Constants.table_talkhistory +" set filestate=? where fileid=?",
					new Object[]{fileState, fileid});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	//根据fileid更新talkhistory表下的文件路径
	public synchronized void updataTalkhistoryPath(int fileid, String filepath) {
		// Points every talk history row with this fileid at filepath; delete and deleteAll later
		// remove the files found through this column.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("update "+ Constants.table_talkhistory +" set filepath=? where fileid=?",
					new Object[]{filepath, fileid});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	//更新文件的状态
	public synchronized void updataFileStateByFileId(int fileid, int fileState) {
		// Writes filestate on the file list row. getFileListBypackid returns only rows whose state
		// is 1, and getFileStateByFileID and getFileStateByFilePath read this column.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("update "+ Constants.table_filelist +" set filestate=? where fileid=?",
					new Object[]{fileState, fileid});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	//取得某个文件的状态
	public synchronized int getFileStateByFileID(int fileID) {
		// Returns 0 both when no file list row matches and when the query fails.
		int result = 0;
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select filestate from "+ Constants.table_filelist +" where fileid=?",new String[]{fileID+""});
			if(cursor.moveToNext()){
				// Returning from inside the try still runs finally, so the cursor, the database
				// and the lock are released on this path too.
				return cursor.getInt(cursor.getColumnIndex("filestate"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return result;
	}
	
	//根据tempguid取得id
	public synchronized int getIdByTempGuid(String tempguid) {
		// Finds the talk history row that save wrote with this tempguid. The result is -1 when
		// nothing matches, unlike the 0 that the state lookups return.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select _id from "+ Constants.table_talkhistory +" where tempguid=?",new String[]{tempguid});
			if(cursor.moveToNext()){
				return cursor.getInt(cursor.getColumnIndex("_id"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return -1;
	}
	
	//取得谈心天列表下某个文件的状态
	public synchronized int getTalkFileStateByFilePath(String filepath) {
		// Looks up the state by path in the talk history table; the first matching row wins, and
		// the result is 0 when none matches.
		int result = 0;
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select filestate from "+ Constants.table_talkhistory +" where filepath=?",new String[]{filepath});
			if(cursor.moveToNext()){
				return cursor.getInt(cursor.getColumnIndex("filestate"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return result;
	}
	
	//取得某个文件的状态
	public synchronized int getFileStateByFilePath(String filepath) {
		// Same lookup as getTalkFileStateByFilePath, against the file list table.
		int result = 0;
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select filestate from "+ Constants.table_filelist +" where filepath=?",new String[]{filepath});
			if(cursor.moveToNext()){
				return cursor.getInt(cursor.getColumnIndex("filestate"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return result;
	}
	
	//根据fileid取得filepath
	public synchronized String getFilePathByFileID(int fileID) {
		// Returns the stored path of a file list row, or null when no row matches or the query
		// fails.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select filepath from "+ Constants.table_filelist +" where fileid=?",new String[]{fileID+""});
			if(cursor.moveToNext()){
				return cursor.getString(cursor.getColumnIndex("filepath"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return null;
	}
	
	//根据fileid取得谈心天的filepath
	public synchronized String getFilePathByTalkFileID(int fileID) {
		// Same lookup against the talk history table; when several messages share this fileid, the
		// first row wins.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select filepath from "+ Constants.table_talkhistory +" where fileid=?",new String[]{fileID+""});
			if(cursor.moveToNext()){
				return cursor.getString(cursor.getColumnIndex("filepath"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return null;
	}
	
	//把未读消息变为已读消息
	public synchronized void updata(int employee_id, int grouptype) {
		// Clears the unread counter of one chat row in the main table only. The backup table keeps
		// its own count, which copyConversationTable later adds to this one.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("update "+ Constants.table_conversation
					+" set newnum=? where employee_id=? and grouptype=?",
					new Object[]{ 0, employee_id, grouptype});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	//广播信息未读消息变为已读消息
	public synchronized void updataBroadMsg(String msg, int employee_id) {
		// Broadcast rows are keyed on employee_id alone, as in saveBroadMsg. A non-null msg also
		// replaces the preview, while null only resets newnum.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			if (msg!=null) {
				db.execSQL("update "+ Constants.table_conversation
						+" set content=?,newnum=? where employee_id=?",
						new Object[]{msg, 0, employee_id});
			}else {
				db.execSQL("update "+ Constants.table_conversation
						+" set newnum=? where employee_id=?",
						new Object[]{ 0, employee_id});
			}
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	/**
	 * Removes only the conversation row with this _id; its messages stay in the talk history
	 * table, unlike in delete.
	 */
	public synchronized void deleteConversation(Integer conversation_id) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("delete from "+ Constants.table_conversation +" where _id=?",
					new Object[]{conversation_id});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	/**
	 * Removes a chat completely: its attachment files on disk, its message rows and then its
	 * summary row. conversation_id is the row _id, while employee_id is the chat key described in
	 * save, so it holds the group id for group chats.
	 */
	public synchronized void delete(Integer conversation_id, Integer employee_id, int grouptype) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			// grouptype 0 selects a direct chat's messages, which save stores with groupid 0 under
			// employee_id. Otherwise messages are found by group id and type.
			if (grouptype==0) {
				cursor = db.rawQuery("select filepath from "+ Constants.table_talkhistory +" where employee_id=? and groupid=?",
						new String[]{employee_id+"","0"});
			}else {
				cursor = db.rawQuery("select filepath from "+ Constants.table_talkhistory +" where groupid=? and grouptype=?",
						new String[]{employee_id+"",grouptype+""});
			}
			
			List<String> filePaths = new ArrayList<String>();
			while(cursor.moveToNext()){
				String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
				if(filePath!=null){
					filePaths.add(filePath);
				}
			}
			
			// The paths are collected before the rows are deleted, because those rows are where
			// this class records them. Removing the files is not part of the database transaction.
			deleteFiles(filePaths);
			
			if (grouptype==0) {
				db.execSQL("delete from "+ Constants.table_talkhistory +" where employee_id=? and groupid=?",
						new Object[]{employee_id, 0});
			}else {
				db.execSQL("delete from "+ Constants.table_talkhistory +" where groupid=? and grouptype=?",
						new Object[]{employee_id, grouptype});
			}
			
			db.execSQL("delete from "+ Constants.table_conversation +" where _id=?",
					new Object[]{conversation_id});

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	/**
	 * Empties the main conversation table only; messages and the backup tables are kept.
	 */
	public synchronized void deleteConversations() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();

			db.execSQL("delete from "+ Constants.table_conversation);

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}

	/**
	 * Clears every message and conversation row of the main tables and deletes each attachment
	 * file they reference. The backup tables and the file list are untouched.
	 */
	public synchronized void deleteAll() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			cursor = db.rawQuery("select filepath from "+ Constants.table_talkhistory, null);
			List<String> filePaths = new ArrayList<String>();
			while(cursor.moveToNext()){
				String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
				if(filePath!=null){
					filePaths.add(filePath);
				}
			}
			
			deleteFiles(filePaths);
			
			db.execSQL("delete from "+ Constants.table_talkhistory);
			db.execSQL("delete from "+ Constants.table_conversation);

			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	/**
	 * Deletes each path that names an existing regular file. Directories and missing paths are
	 * skipped, and the result of delete is not checked.
	 */
	private void deleteFiles(List<String> filePaths) {
		for (String filePath : filePaths) {
			File file = new File(filePath);
			if(file.isFile() && file.exists()){
				file.delete();
			}
		}
	}

	/**
	 * Reads every row of the named table into Conversation objects, newest talkdate first.
	 * tableName is joined into the SQL text, so callers pass one of the table constants. talkdate
	 * is sorted as text, so the order follows time only when all dates share one fixed-width
	 * format. An exception returns the rows read so far.
	 */
	public synchronized List<Conversation> findConversations(String tableName) {
		Constants.writeDBLock.lock();
		List<Conversation> conversations = new ArrayList<Conversation>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select * from "+ tableName +" order by talkdate desc", null);
			while(cursor.moveToNext()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				// No statement in this class writes headimg; it is only read here.
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				int employee_id = cursor.getInt(cursor.getColumnIndex("employee_id"));
				String mobilephone = cursor.getString(cursor.getColumnIndex("mobilephone"));
				String workphone = cursor.getString(cursor.getColumnIndex("workphone"));
				String workemail = cursor.getString(cursor.getColumnIndex("workemail"));
				int sex = cursor.getInt(cursor.getColumnIndex("sex"));
				int newnum = cursor.getInt(cursor.getColumnIndex("newnum"));
				int grouptype = cursor.getInt(cursor.getColumnIndex("grouptype"));
				String subname = cursor.getString(cursor.getColumnIndex("subname"));
				int membertype = cursor.getInt(cursor.getColumnIndex("membertype"));

				conversations.add(new Conversation(_id, headimg, name, content, talkdate, employee_id, mobilephone, workphone, workemail, sex, newnum, grouptype, subname, membertype));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return conversations;
	}
	
	/**
	 * Merges the backup conversation table into the main one and then empties the backup. It first
	 * reads the backup through findConversations, which takes and releases the write lock itself,
	 * and only then takes the lock for the writes.
	 */
	public synchronized void copyConversationTable() {
		List<Conversation> conversations = findConversations(Constants.table_conversation_bak);
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			for (Conversation conversation : conversations) {
				//关闭上一次查询的游标
				if (cursor != null) {
					cursor.close();
				}
				cursor = db.rawQuery("select * from "+ Constants.table_conversation +" where employee_id=? and grouptype=?",
						new String[]{conversation.getEmployee_id()+"", conversation.getGrouptype()+""});
				if (!cursor.moveToNext()) {
					db.execSQL("insert into "+ Constants.table_conversation +"(name,content,talkdate,employee_id,msgtype,orgid,sex,newnum,grouptype,subname,membertype) values(?,?,?,?,?,?,?,?,?,?,?)",
							new Object[]{conversation.getName(), conversation.getContent(), conversation.getTalkdate(),
									conversation.getEmployee_id(), conversation.getMsgtype(), conversation.getOrgid(), conversation.getSex(), conversation.getNewnum(), conversation.getGrouptype(), conversation.getSubname(), conversation.getMembertype()});
					
				}else{
					// Unread counts are added together, not replaced: a backup row with newnum 3
					// over a main row with newnum 2 leaves 5.
					int newnum = cursor.getInt(cursor.getColumnIndex("newnum"));
					db.execSQL("update "+ Constants.table_conversation +" set name=?,content=?,talkdate=?,sex=?,newnum=?,subname=?,membertype=? where employee_id=? and grouptype=?",
							new Object[]{conversation.getName(), conversation.getContent(), conversation.getTalkdate(),
									conversation.getSex(), conversation.getNewnum()+newnum, conversation.getSubname(), conversation.getMembertype(),
									conversation.getEmployee_id(), conversation.getGrouptype()});
				}
			}
			// The backup is cleared in the same transaction, so a failure part way through rolls
			// back both tables and the merge can run again.
			db.execSQL("delete from "+ Constants.table_conversation_bak);
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	/**
	 * Pages the main conversation list, newest first. offset 20 with maxResult 10 yields the 21st
	 * to 30th rows; both values are bound as strings through limit ?,?.
	 */
	public synchronized List<Conversation> getConversationScrollData(int offset, int maxResult) {
		Constants.writeDBLock.lock();
		List<Conversation> conversations = new ArrayList<Conversation>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select * from "+ Constants.table_conversation +" order by talkdate desc limit ?,?",
					new String[]{String.valueOf(offset), String.valueOf(maxResult)});
			while(cursor.moveToNext()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				int employee_id = cursor.getInt(cursor.getColumnIndex("employee_id"));
				String mobilephone = cursor.getString(cursor.getColumnIndex("mobilephone"));
				String workphone = cursor.getString(cursor.getColumnIndex("workphone"));
				String workemail = cursor.getString(cursor.getColumnIndex("workemail"));
				int sex = cursor.getInt(cursor.getColumnIndex("sex"));
				int newnum = cursor.getInt(cursor.getColumnIndex("newnum"));
				int grouptype = cursor.getInt(cursor.getColumnIndex("grouptype"));
				String subname = cursor.getString(cursor.getColumnIndex("subname"));
				int membertype = cursor.getInt(cursor.getColumnIndex("membertype"));

				conversations.add(new Conversation(_id, headimg, name, content, talkdate, employee_id, mobilephone, workphone, workemail, sex, newnum, grouptype, subname, membertype));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return conversations;
	}

	/**
	 * Returns the _id of the chat row for this key, or 0 when there is none; that id is what
	 * delete and deleteConversation take.
	 */
	public synchronized int getConversationByEmployee(int employee_id, int grouptype) {
		int result = 0;
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select * from "+ Constants.table_conversation +" where employee_id=? and grouptype=?",
					new String[]{employee_id+"",grouptype+""});
			if(cursor.moveToNext()){
				return cursor.getInt(cursor.getColumnIndex("_id"));
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return result;
	}

	//将字符串转换为时间
	private Long getTimeByStr(String time) {
		// Parses text like the talkdate strings into epoch milliseconds. Text that does not match
		// the pattern yields the current time instead of an error.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = format.parse(time);
		} catch (Exception e) {
			date = new Date();
		}
		return date.getTime();
	}
	
	//批量更新回执状态
	public synchronized void batchUpdateReadstatus(List<TalkHistory> talkHistorys) {
		// Moves receipt states according to Constants.currentLoginState. While logged in, rows
		// with status 1 or -1 go to 0; while logged out, rows with status 1 go to -1. No other
		// status is ever changed.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			StringBuffer onlineIds = new StringBuffer();
			StringBuffer offlineIds = new StringBuffer();
			for (TalkHistory talkHistory : talkHistorys) {
				//当前上线，判断状态是等待上线状态或者在线状态，如果是则改成在线状态
				if ((talkHistory.getReadreplystatus()==1 && Constants.currentLoginState==true) || 
						(talkHistory.getReadreplystatus()==-1 && Constants.currentLoginState==true)) {
					// Ids are gathered into a comma list so that each group needs only one update.
					// For ids 4 and 9 the buffer holds "4,9,", and the trailing comma is cut
					// before the text becomes "in (4,9)".
					onlineIds.append(talkHistory.getId()).append(",");
					continue;
				}
				//当前下线，判断状态是否为在线状态，如果是则改成离线状态
				if (talkHistory.getReadreplystatus()==1 && Constants.currentLoginState==false) {
					offlineIds.append(talkHistory.getId()).append(",");
					continue;
				}
			}
			
			String temp;
			// An empty buffer skips its update, since "in ()" is not valid SQL.
			if (onlineIds.length()>0) {
				temp = onlineIds.deleteCharAt(onlineIds.length()-1).toString();
				db.execSQL("update "+ Constants.table_talkhistory +" set readreplystatus=? where _id in ("+temp+")",
						new Object[]{ 0 });
			}
			if (offlineIds.length()>0) {
				temp = offlineIds.deleteCharAt(offlineIds.length()-1).toString();
				db.execSQL("update "+ Constants.table_talkhistory +" set readreplystatus=? where _id in ("+temp+")",
						new Object[]{ -1 });
			}
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(null,db);
		}
	}
	
	//获取等待回执的人
	public synchronized List<TalkHistory> getTalkHistorysByReadstatus() {
		// Returns every message still waiting for a receipt, meaning readreplystatus -1, the state
		// batchUpdateReadstatus sets while logged out. sex, groupid and grouptype are not filled
		// in.
		Constants.writeDBLock.lock();
		List<TalkHistory> talkHistorys = new ArrayList<TalkHistory>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select * from "+ Constants.table_talkhistory +" where readreplystatus=?", new String[]{"-1"});
			while(cursor.moveToNext()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				int employee_id = cursor.getInt(cursor.getColumnIndex("employee_id"));
				String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
				String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
				int fileState = cursor.getInt(cursor.getColumnIndex("filestate"));
				int fileId = cursor.getInt(cursor.getColumnIndex("fileid"));
				String viewGuid = cursor.getString(cursor.getColumnIndex("viewguid"));
				String editGuid = cursor.getString(cursor.getColumnIndex("editguid"));
				String packid = cursor.getString(cursor.getColumnIndex("packid"));
				int fileSize = cursor.getInt(cursor.getColumnIndex("filesize"));
				boolean isOneself = cursor.getInt(cursor.getColumnIndex("isoneself")) == 1;
				int readreplystatus = cursor.getInt(cursor.getColumnIndex("readreplystatus"));

				TalkHistory talkHistory = new TalkHistory(_id, headimg, name, content, talkdate, employee_id);
				talkHistory.setFilePath(filePath);
				talkHistory.setFileState(fileState);
				talkHistory.setFileType(fileType);
				talkHistory.setFileId(fileId);
				talkHistory.setViewGuid(viewGuid);
				talkHistory.setEditGuid(editGuid);
				talkHistory.setPackid(packid);
				talkHistory.setFileSize(fileSize);
				talkHistory.setIsoneself(isOneself);
				talkHistory.setReadreplystatus(readreplystatus);
				
				talkHistorys.add(talkHistory);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return talkHistorys;
	}
	
	/**
	 * Pages one chat's messages by _id. With grouptype 0, id is the employee_id of a direct chat;
	 * otherwise it is the group id. order is joined into the SQL text, so it must be a valid sort
	 * direction such as asc or desc. grouptype is not copied into the results.
	 */
	public synchronized List<TalkHistory> getTalkHistoryScrollData(int id, long offset, long maxResult,String order, int grouptype) {
		Constants.writeDBLock.lock();
		List<TalkHistory> talkHistorys = new ArrayList<TalkHistory>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			if (grouptype==0) {
				cursor = db.rawQuery("select * from "+ Constants.table_talkhistory +" where employee_id=? and groupid=? " +
						"order by _id "+order+" limit ?,?",
						new String[]{id+"","0",String.valueOf(offset), String.valueOf(maxResult)});
			}else {
				cursor = db.rawQuery("select * from "+ Constants.table_talkhistory +" where groupid=? and grouptype=? " +
						"order by _id "+order+" limit ?,?",
						new String[]{id+"",grouptype+"",String.valueOf(offset), String.valueOf(maxResult)});
			}
			
			while(cursor.moveToNext()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				int employee_id = cursor.getInt(cursor.getColumnIndex("employee_id"));
				String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
				String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
				int fileState = cursor.getInt(cursor.getColumnIndex("filestate"));
				int fileId = cursor.getInt(cursor.getColumnIndex("fileid"));
				String viewGuid = cursor.getString(cursor.getColumnIndex("viewguid"));
				String editGuid = cursor.getString(cursor.getColumnIndex("editguid"));
				String packid = cursor.getString(cursor.getColumnIndex("packid"));
				int fileSize = cursor.getInt(cursor.getColumnIndex("filesize"));
				boolean isOneself = cursor.getInt(cursor.getColumnIndex("isoneself")) == 1;
				int readreplystatus = cursor.getInt(cursor.getColumnIndex("readreplystatus"));
				int sex = cursor.getInt(cursor.getColumnIndex("sex"));
				int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));

				TalkHistory talkHistory = new TalkHistory(_id, headimg, name, content, talkdate, employee_id);
				talkHistory.setFilePath(filePath);
				talkHistory.setFileState(fileState);
				talkHistory.setFileType(fileType);
				talkHistory.setFileId(fileId);
				talkHistory.setViewGuid(viewGuid);
				talkHistory.setEditGuid(editGuid);
				talkHistory.setPackid(packid);
				talkHistory.setFileSize(fileSize);
				talkHistory.setIsoneself(isOneself);
				talkHistory.setReadreplystatus(readreplystatus);
				talkHistory.setSex(sex);
				talkHistory.setGroupid(groupid);
				
				talkHistorys.add(talkHistory);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return talkHistorys;
	}
	
	/**
	 * Reads the whole backup talk history table, including grouptype, for copyTalkTable. It is
	 * synchronized on the same object, and because Java monitors are reentrant, calling it from
	 * copyTalkTable does not block.
	 */
	private synchronized List<TalkHistory> queryAllByTalk(){
		Constants.writeDBLock.lock();
		List<TalkHistory> talkHistorys = new ArrayList<TalkHistory>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select * from "+ Constants.table_talkhistory_bak, null);
			
			while(cursor.moveToNext()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int headimg = cursor.getInt(cursor.getColumnIndex("headimg"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String talkdate = cursor.getString(cursor.getColumnIndex("talkdate"));
				int employee_id = cursor.getInt(cursor.getColumnIndex("employee_id"));
				String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
				String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
				int fileState = cursor.getInt(cursor.getColumnIndex("filestate"));
				int fileId = cursor.getInt(cursor.getColumnIndex("fileid"));
				String viewGuid = cursor.getString(cursor.getColumnIndex("viewguid"));
				String editGuid = cursor.getString(cursor.getColumnIndex("editguid"));
				String packid = cursor.getString(cursor.getColumnIndex("packid"));
				int fileSize = cursor.getInt(cursor.getColumnIndex("filesize"));
				boolean isOneself = cursor.getInt(cursor.getColumnIndex("isoneself")) == 1;
				int readreplystatus = cursor.getInt(cursor.getColumnIndex("readreplystatus"));
				int sex = cursor.getInt(cursor.getColumnIndex("sex"));
				int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
				int grouptype = cursor.getInt(cursor.getColumnIndex("grouptype"));

				TalkHistory talkHistory = new TalkHistory(_id, headimg, name, content, talkdate, employee_id);
				talkHistory.setFilePath(filePath);
				talkHistory.setFileState(fileState);
				talkHistory.setFileType(fileType);
				talkHistory.setFileId(fileId);
				talkHistory.setViewGuid(viewGuid);
				talkHistory.setEditGuid(editGuid);
				talkHistory.setPackid(packid);
				talkHistory.setFileSize(fileSize);
				talkHistory.setIsoneself(isOneself);
				talkHistory.setReadreplystatus(readreplystatus);
				talkHistory.setSex(sex);
				talkHistory.setGroupid(groupid);
				talkHistory.setGrouptype(grouptype);
				
				talkHistorys.add(talkHistory);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return talkHistorys;
	}
	
	/**
	 * Appends every backup message to the main table and empties the backup, all in one
	 * transaction. The rows get new _id values in the main table; their backup ids are not kept.
	 */
	public synchronized void copyTalkTable() {
		List<TalkHistory> talkHistorys = queryAllByTalk();
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			
			for (TalkHistory talkHistory : talkHistorys) {
				// readreplystatus follows the same getNum() rule as the main insert in save.
				db.execSQL("insert into "+ Constants.table_talkhistory 
						+"(name,content,talkdate,fileid,viewguid,editguid,filetype,filestate,filepath,filesize,employee_id,packid,isoneself,readreplystatus,sex,groupid,grouptype,tempguid) " +
						"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{talkHistory.getName(), talkHistory.getContent(),talkHistory.getTalkdate(), 
								talkHistory.getFileId(), talkHistory.getViewGuid(), talkHistory.getEditGuid(), talkHistory.getFileType(), talkHistory.getFileState(),
								talkHistory.getFilePath(), talkHistory.getFileSize(), talkHistory.getEmployee_id(), talkHistory.getPackid(), 
								talkHistory.isIsoneself()?1:0, talkHistory.getNum()==0 ? talkHistory.getReadreplystatus() : 0, 
								talkHistory.getSex(), talkHistory.getGroupid(), talkHistory.getGrouptype(), talkHistory.getTempGuid()});
				
			}
			
			db.execSQL("delete from "+ Constants.table_talkhistory_bak);
			
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			endTransaction(db);
			close(cursor,db);
		}
	}
	
	//获取单条talkhistory数据的附件信息
	public synchronized TalkHistory getTalkHistoryById(int id) {
		// Returns only the attachment fields of one message row, built with TalkHistory's file
		// constructor. The result is null when the id does not exist or the query fails.
		Constants.writeDBLock.lock();
		TalkHistory talkHistory = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select * from "+ Constants.table_talkhistory +" where _id=?", new String[]{id+""});
			if(cursor.moveToNext()){
				int fileId = cursor.getInt(cursor.getColumnIndex("fileid"));
				String viewGuid = cursor.getString(cursor.getColumnIndex("viewguid"));
				String editGuid = cursor.getString(cursor.getColumnIndex("editguid"));
				String filetType = cursor.getString(cursor.getColumnIndex("filetype"));
				String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
				int fileSize = cursor.getInt(cursor.getColumnIndex("filesize"));
				String packid = cursor.getString(cursor.getColumnIndex("packid"));
				
				talkHistory = new TalkHistory(fileId, viewGuid, editGuid, filetType, filePath, packid);
				talkHistory.setFileSize(fileSize);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		
		return talkHistory;
	}

	/**
	 * Lists the file list rows of one package whose filestate is 1. The filename column fills both
	 * the file type argument and the name.
	 */
	public synchronized List<TalkHistory> getFileListBypackid(String packageid) {
		Constants.writeDBLock.lock();
		List<TalkHistory> talkHistorys = new ArrayList<TalkHistory>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select * from "+ Constants.table_filelist +" where packageid=? and filestate=1", new String[]{packageid});
			while(cursor.moveToNext()){
				int fileid = cursor.getInt(cursor.getColumnIndex("fileid"));
				String viewguid = cursor.getString(cursor.getColumnIndex("viewguid"));
				String editid = cursor.getString(cursor.getColumnIndex("editid"));
				String filetype = cursor.getString(cursor.getColumnIndex("filename"));
				String filename = cursor.getString(cursor.getColumnIndex("filename"));
				String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
				int filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
				String packid = cursor.getString(cursor.getColumnIndex("packageid"));
				int filestate = cursor.getInt(cursor.getColumnIndex("filestate"));
				
				TalkHistory talkHistory = new TalkHistory(fileid, viewguid, editid, filetype, filepath, packid);
				talkHistory.setFileSize(filesize);
				talkHistory.setFileState(filestate);
				talkHistory.setName(filename);
				
				talkHistorys.add(talkHistory);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return talkHistorys;
	}
	
	//判断是否有新信息
	public synchronized boolean isNewMessage() {
		// Returns true as soon as any main conversation row has a positive unread count. It
		// returns false when none does, when the table is empty or when the query fails.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select * from "+ Constants.table_conversation, null);
			while(cursor.moveToNext()){
				int newnum = cursor.getInt(cursor.getColumnIndex("newnum"));
				if (newnum>0) {
					return true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return false;
	}
	
	/**
	 * Checks the direct chat row (grouptype 0). It returns false once a row has a mobile phone, or
	 * both a work phone and a work email. Otherwise it returns true, including when no row matches
	 * or the query fails; a row with only workphone set, for example, gives true.
	 */
	public synchronized boolean isNotUserContact(int employee_id) {
		boolean result = false;
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select mobilephone,workphone,workemail from "+ Constants.table_conversation +" where employee_id=? and grouptype=?",
					new String[]{employee_id+"","0"});
			while(cursor.moveToNext()){
				String mobilephone = cursor.getString(cursor.getColumnIndex("mobilephone"));
				String workphone = cursor.getString(cursor.getColumnIndex("workphone"));
				String workemail = cursor.getString(cursor.getColumnIndex("workemail"));

				if (mobilephone!=null || (workphone!=null && workemail!=null)) {
					return result;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return true;
	}
	
	//取得记录数量
	public synchronized int getCount(int employee_id,int grouptype) {
		// count(*) always yields exactly one row, so moveToFirst succeeds. The chat key follows
		// the same grouptype 0 rule as getTalkHistoryScrollData.
		Constants.writeDBLock.lock();
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			if (grouptype==0) {
				cursor = db.rawQuery("select count(*) from "+ Constants.table_talkhistory +" where employee_id=? and groupid=?", new String[]{employee_id+"","0"});
			}else {
				cursor = db.rawQuery("select count(*) from "+ Constants.table_talkhistory +" where groupid=? and grouptype=?", new String[]{employee_id+"",grouptype+""});
			}
		
			cursor.moveToFirst();  
			count = cursor.getInt(0); 
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return count;
	}
	
	//取得记录数量
	public synchronized int getCountByBak() {
		// Number of rows waiting in the backup conversation table for copyConversationTable.
		Constants.writeDBLock.lock();
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();

			cursor = db.rawQuery("select count(*) from "+ Constants.table_conversation_bak, null);
			
			cursor.moveToFirst();  
			count = cursor.getInt(0); 
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return count;
	}
	
	//取得记录数量
	public synchronized int getCountByType(int employee_id) {
		// employee_id -1 or -2 counts the rows with exactly that id. Any other value counts all
		// rows except those two, so the argument only decides which branch runs.
		Constants.writeDBLock.lock();
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			if (employee_id==-1 || employee_id==-2) {
				cursor = db.rawQuery("select count(*) from "+ Constants.table_conversation +" where employee_id=?", 
						new String[]{employee_id+""});
			}else {
				cursor = db.rawQuery("select count(*) from "+ Constants.table_conversation +" where employee_id!=? and employee_id!=?", 
						new String[]{-1+"", -2+""});
			}
			
			if(cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor,db);
		}
		return count;
	}
	
	//取得该记录的newnum
	public synchronized int getNewnum(boolean isBak, int employee_id, int grouptype) {
		// Reads newnum of one chat row from the main or backup table; the result is 0 when the row
		// is missing.
		Constants.writeDBLock.lock();
		int newnum = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			
			cursor = db.rawQuery("select * from "+ (!isBak?Constants.table_conversation:Constants.table_conversation_bak) +" where employee_id=? and grouptype=?",
					new String[]{employee_id+"",grouptype+""});
			if(cursor.moveToNext()){
				newnum = cursor.getInt(cursor.getColumnIndex("newnum"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			close(cursor, db);
		}
		return newnum;
	}

	/**
	 * Releases the helper. The field is then null, so any later database call on this instance
	 * reaches a null helper.
	 */
	public synchronized void onDestroy() {
		if(mDBOpenHelper!=null){
			mDBOpenHelper.onDestroy();
		}
		mDBOpenHelper = null;
	}

}
