package com.evnera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the SQLite database named "postme" at schema version 1 through one shared helper instance.
 * onCreate builds a messages table and a call_history table the first time the database file is
 * created.
 */
public class MessageDatabase extends SQLiteOpenHelper {
	private static MessageDatabase instance;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	private MessageDatabase(Context context) {
		super(context, "postme", null, 1);
	}
	
	/**
	 * インスタンスを取得する
	 * @param context
	 */
	public static MessageDatabase getInstance(Context context) {
		// The first caller's context builds the instance. Later calls ignore their context
		// argument and return that same object.
		if (instance == null)
			instance = new MessageDatabase(context);
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("db", "テーブル作成開始");
		
		// メッセージのテーブル
		StringBuffer sbSql = new StringBuffer();
		// New rows are unread (un_read 1) and not deleted (is_deleted 0) unless the insert sets
		// these columns. id is the integer primary key, so SQLite assigns it when omitted.
		sbSql.append("create table messages")
			 .append("(")
			 .append("id INTEGER PRIMARY KEY,")
			 .append("from_id INTEGER,")
			 .append("to_id INTEGER,")
			 .append("type INTEGER,")
			 .append("message TEXT,")
			 .append("un_read INTEGER DEFAULT 1,")
			 .append("is_deleted INTEGER DEFAULT 0,")
			 .append("created TEXT")
			 .append(")");
		
		db.execSQL(sbSql.toString());
		
		// 通話履歴テーブル
		sbSql = new StringBuffer();
		// The type codes 1 and 2 match CallPhoneType.getValue for voice and video.
		sbSql.append("create table call_history")
			 .append("(")
			 .append("id INTEGER PRIMARY KEY,")
			 .append("partner_id INTEGER,")			// 通話相手のユーザID
			 .append("type INTEGER,")				// 1:音声通話、2:ビデオ通話
			 .append("seconds INTEGER,")			// 通話時間
			 .append("is_deleted INTEGER DEFAULT 0,")
			 .append("created TEXT")
			 .append(")");
		
		db.execSQL(sbSql.toString());
		
		
		Log.d("db", "テーブル作成完了");
	}

	/**
	 * An existing database with a lower version reaches this method instead of onCreate. A column
	 * added in onCreate therefore appears only in freshly created databases.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// アップグレード時は何もしない
	}
}
