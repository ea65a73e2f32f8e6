/*
 * Reads and writes the messages table through one writable database handle that every method
 * shares. Rows are hidden by setting is_deleted rather than removed, and most reads filter on
 * is_deleted = 0. getConversations folds each partner's messages into one ConversationSummary. The
 * has* checks count rows of one message type sent to or exchanged with a user.
 */
package com.evnera.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnera.model.message.MessageType;
import com.evnera.db.MessageDatabase;
import com.evnera.model.conversation.ConversationSummary;
import com.evnera.model.message2.Message;
import com.evnera.util.date.DateUtil;
import com.evnera.util.date.MailUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessageDao {
	//データベースヘルパーオブジェクト
	private static MessageDatabase helper;

	private SQLiteDatabase db;

	// 未読順ソートの判定のためにコンテキスト必要
	private Context context;

	public MessageDao(Context context) {

		// データベースを作成するためのヘルパーオブジェクトを作成
		helper = MessageDatabase.getInstance(context);

		// 読み書きができるようにデータベースを開く
    	db = helper.getWritableDatabase();
    	this.context = context;
	}

	/**
	 * 挿入ステートメントのためのコンテントバリュー作成
	 */
	private ContentValues toContentValues(Message message){
		// Keys must match the messages columns read back in cursorToMessages. created may be null
		// when the message has no date.
		ContentValues cv = new ContentValues();
		cv.put("id", message.id);
		cv.put("from_id", message.fromId);
		cv.put("to_id", message.toId);
		cv.put("type", message.type);
		cv.put("message", message.text);
		cv.put("un_read", message.unRead);
		cv.put("is_deleted", message.deleted);
		cv.put("created", message.getCreatedString());
		return cv;
	}

	/**
	 * 取得したカーソルからメッセージを作成する。
	 */
	private ArrayList<Message> cursorToMessages(Cursor cursor){

		ArrayList<Message> list = new ArrayList<Message>();

		while(cursor.moveToNext()){

			// Flags are stored as integers and turned back into booleans by comparing with 1, so
			// any other value reads as false. The cursor is fully consumed and closed here, so
			// callers must not reuse it.
			Long id = cursor.getLong(cursor.getColumnIndex("id"));
			Long fromId = cursor.getLong(cursor.getColumnIndex("from_id"));
			Long toId = cursor.getLong(cursor.getColumnIndex("to_id"));
			Integer type = cursor.getInt(cursor.getColumnIndex("type"));
			String text = cursor.getString(cursor.getColumnIndex("message"));
			Integer unread = cursor.getInt(cursor.getColumnIndex("un_read"));
			Integer  deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"));
			Date created = DateUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("created")));

			Message m = new Message(id,fromId,toId,type,text, unread==1,deleted==1,created);
			list.add(m);

		}

		//カーソルを閉じる
		cursor.close();

		return list;
	}

	public long getMaxMessageId(){
		String sql = "SELECT MAX(id) as max_id FROM messages;";
		Cursor cursor = db.rawQuery(sql,null);
		// MAX yields a single row, so the loop sets maxId at most once. The starting 0 is returned
		// only if no row comes back.
		Long maxId = 0L;
		while(cursor.moveToNext()){
			maxId = cursor.getLong(cursor.getColumnIndex("max_id"));
		}

		cursor.close();

		return maxId;
	}

	/**
	 * メッセージを追加する。戻り値は追加した行のID、失敗時は0
	 */
	public long  insertMessage(Message message){
		long insertId = 0;

		try{

			ContentValues cv = toContentValues(message);

			// SQLiteDatabase.insert returns the new row id, or -1 when it reports failure without
			// throwing. insertId stays 0 only when an exception is caught.
			insertId = db.insert("messages", null, cv);


		}catch(Exception e){

		}


		return insertId;
	}

	/**
	 * 指定ユーザーとのメッセージをすべて抽出
	 */
	public ArrayList<Message> getMessages(Long userId){
		// The user may be either sender or recipient. Results run from lowest id to highest, which
		// is oldest first when ids only grow.
		String sql = " SELECT * FROM messages WHERE (from_id = ? OR to_id = ?) AND is_deleted = 0 ORDER BY id;";
		String[] whereArgs  = { userId.toString(), userId.toString() };
		Cursor cursor = db.rawQuery(sql,whereArgs);

		return cursorToMessages(cursor);

	}

	/**
	 * 各ユーザーの最新のメッセージのみを降順（最新順）で抽出
	 */
	public ArrayList<ConversationSummary> getConversations(Long userId, int limit, int offset) {

		// The CASE picks the partner side of each row: for a row from userId to 42 it yields 42.
		// Grouping by that gives one line per partner. MAX(un_read) is 1 if any message in the
		// group is unread. MAX(created) compares text, which follows time order for the
		// "yyyy-MM-dd HH:mm:ss" form. Rows that do not involve userId get a NULL user_id and fall
		// into a single group.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT")
		   .append(" CASE WHEN from_id = ? THEN to_id WHEN to_id = ? THEN from_id ELSE NULL END AS user_id, ")
		   .append(" MAX(id) AS max_id, ")
		   .append(" MAX(un_read) AS exist_un_read, ")
		   .append(" MAX(created) AS max_created ")
		   .append(" FROM (SELECT * FROM messages WHERE is_deleted = 0) as Message ")
		   .append(MailUtil.isOrderByUnread(context) ? " GROUP BY user_id ORDER BY exist_un_read DESC, max_id DESC "
				                                     : " GROUP BY user_id ORDER BY max_id DESC ")
		   .append(" LIMIT ? OFFSET ?;");

		// The four values bind to the placeholders in order: two user ids, then LIMIT and OFFSET.
		// For example, limit 20 with offset 40 returns the third page of 20 partners.
		String[] whereArgs = new String[]{userId.toString(),userId.toString(),limit+"",offset+""};
		Cursor cursor = db.rawQuery(sql.toString(), whereArgs);

		ArrayList<ConversationSummary> list = new ArrayList<ConversationSummary>();
		while(cursor.moveToNext()){
			Long ownerId = cursor.getLong(cursor.getColumnIndex("user_id"));
			Integer unread = cursor.getInt(cursor.getColumnIndex("exist_un_read"));
			Date created = DateUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("max_created")));

			ConversationSummary summary = new ConversationSummary(ownerId,unread==1,created);
			list.add(summary);
		}
		cursor.close();
		return list;
	}

	/**
	 * すべて既読にする
	 */
	public void markAllAsRead() {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE messages ")
		   .append("SET un_read = 0;");

		// There is no WHERE clause, so every row is cleared, including other partners and rows
		// already marked deleted.
		db.execSQL(sql.toString());

	}

	/**
	 *指定ユーザーとのメッセージは削除済み状態にする
	 */
	public void markDeletedForUser(Long userId) {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE messages ")
		   .append("SET is_deleted = 1 ")
		   .append("WHERE from_id = ? OR to_id = ?;");

		Object[] args = new Object[]{userId,userId};

		// This is a soft delete that keeps the rows. Reads filtering is_deleted = 0 stop returning
		// them, while deleteAllMessages removes rows outright.
		db.execSQL(sql.toString(),args);
	}


	/**
	 * すべて削除
	 */
	public void deleteAllMessages() {

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM messages;");

			db.execSQL(sql.toString());

	}

	/**
	 *指定ユーザーとのメッセージはすべて既読にする
	 */
	public void markReadForUser(Long userId) {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE messages ")
		   .append("SET un_read = 0 ")
		   .append("WHERE from_id = ? OR to_id = ?;");

		Object[] args = new Object[]{userId,userId};

		db.execSQL(sql.toString(),args);
	}

	/**
	 *未読のメッセージがあるユーザーの数を数える
	 */
	public int countUnreadSenders(Long userId) {

		StringBuilder sql = new StringBuilder();
		// Each inner SELECT collects partners of userId with unread, undeleted messages, one per
		// direction. UNION drops duplicates, so a partner with unread messages both to and from
		// the user counts once. The outer COUNT returns a single row.
		sql.append("SELECT DISTINCT COUNT(mix_id) AS count FROM (" )
		   .append("SELECT DISTINCT to_id AS mix_id FROM messages " )
		   .append("WHERE is_deleted = 0 AND un_read = 1 AND from_id = ? ")
		   .append("UNION ")
		   .append("SELECT DISTINCT from_id AS mix_id " )
		   .append(" FROM messages ")
		   .append("WHERE is_deleted = 0 AND un_read = 1 AND to_id = ? ")
		   .append(" );");

		String[] args = {userId.toString(),userId.toString()};
		Cursor cursor = db.rawQuery(sql.toString(),args);

		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex("count"));
		}

		cursor.close();

		return count ;
	}

	/**
	 * 指定ユーザーとの文字列のメッセージがあるかどうかを調べる
	 */
	public boolean hasMessages(Long userId) {

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) AS count FROM messages ")
		   .append("WHERE  (from_id = ? OR to_id = ?) ")
		   .append(" AND type = ?;");

		// Type is matched against MessageType's toString text. There is no is_deleted filter, so
		// soft-deleted messages still count.
		String[] args = {userId.toString(),userId.toString(), MessageType.MESSAGE.toString()};

		Cursor cursor = db.rawQuery(sql.toString(),args);

		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();

		if (0 < count) return true;

		return false;
	}

	/**
	 * ウインクがあるかどうか
	 */
	public boolean hasWink(Long userId){
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) AS wink_count FROM messages ")
		   .append("WHERE to_id = ? ")
		   .append("AND type = ?;");

		// Only messages sent to userId count here, and deleted ones are not filtered out.
		String[] args = { userId.toString(), MessageType.WINK.toString() };

		Cursor cursor = db.rawQuery(sql.toString(),args);

		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex("wink_count"));
		}
		cursor.close();
		
		if(0 < count) return true;
		return false;
	}

	/**
	 * 自分宛の音声着信リクエストがあるか
	 */
	public boolean hasCallRequest(Long userId){
		return hasCallRequest(userId, MessageType.CALL_REQUEST);
	}
	
	/**
	 * 自分宛のビデオチャット着信リクエストがあるか
	 */
	public boolean hasVideoCallRequest(Long userId){
		return hasCallRequest(userId, MessageType.VIDEO_CALL_REQUEST);
	}
	
	/**
	 * Shared by hasCallRequest and hasVideoCallRequest, which differ only in the type they pass.
	 */
	private boolean hasCallRequest(Long userId, MessageType type){
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) AS count FROM messages ")
		   .append("WHERE to_id = ? ")
		   .append("AND type = ?;");
		   
		String[] args = { userId.toString(), type.toString() };

		Cursor cursor = db.rawQuery(sql.toString(),args);

		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();

		if(0 < count) return true;
		return false;
	}

	/**
	 * 自分宛の最新の着信通知の日時で判定する
	 */
	public boolean hasRecentCallNotice(Long userId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT created FROM messages ")
		   .append("WHERE to_id = ? ")
		   .append("AND type = ? ")
		   .append("ORDER BY ID DESC LIMIT 1 ;");

		// ORDER BY ID DESC LIMIT 1 keeps only the newest call notice sent to userId. The test
		// below depends on that single row.
		String[] args = { userId.toString(), MessageType.CALL_NOTICE.toString() };

		Cursor cursor = db.rawQuery(sql.toString(),args);

		String  gotdate ="";
		if (cursor.moveToNext()) {
			gotdate =  cursor.getString(cursor.getColumnIndex("created"));
		}
		cursor.close();

		// This pattern matches the text written by Message.getCreatedString. If parsing fails, the
		// catch logs the error and false is returned.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

		try {
			Date date = simpleDateFormat.parse(gotdate);

			// True only when the parsed date falls after the start of today.
			if (org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE).before(date)) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
}
