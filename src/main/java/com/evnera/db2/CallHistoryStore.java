/*
 * Stores call history rows in the call_history table and checks whether any exist. The constructor
 * opens the writable database that both methods then share.
 */
package com.evnera.db2;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evnera.data.type.CallPhoneType;
import com.evnera.db.MessageDatabase;

import java.sql.Timestamp;

public class CallHistoryStore {
	//データベースヘルパーオブジェクト
	private static MessageDatabase helper;    

	private SQLiteDatabase db;

	public CallHistoryStore(Context context) {
		helper = MessageDatabase.getInstance(context);
    	db = helper.getWritableDatabase();
	}

	/**
	 * 履歴を挿入する。すでにデータが存在しても足す
	 */
	public void insertCallHistory(long partnerId, CallPhoneType type, int seconds){
		try{
			db.beginTransaction();
			String sql ="INSERT INTO call_history (partner_id, type, seconds, created) VALUES(" +
					partnerId + ", " + type.getValue() + ", " + seconds + ", '" +	 new Timestamp(System.currentTimeMillis()).toString() + "');";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		}catch (Exception e){

		}finally{
			 // endTransaction sits in finally so the transaction is always closed. If execSQL
			 // throws, setTransactionSuccessful is skipped and the insert is rolled back.
			 db.endTransaction();
		}

	}

	/**
	 * 履歴が存在するかを返す
	 */
	public boolean hasCallHistory(long partnerId,CallPhoneType type){
		String where = " is_deleted = 0 AND partner_id = " + partnerId + " AND type = " + type.getValue() + " ";
	    // queryNumEntries counts the rows that match the where text, so a count of 1 or more means
	    // true. Rows flagged is_deleted are left out.
	    return 0L < DatabaseUtils.queryNumEntries(db, "call_history",where);
	}

}
