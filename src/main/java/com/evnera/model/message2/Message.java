/*
 * Represents a single message row, built either from a database cursor or from a JSON object.
 * fromJson fills the fields from matching keys and sets the unread flag. getCreatedString turns
 * the date into the text form saved in the created column.
 */
package com.evnera.model.message2;

import com.evnera.ads.UserSession;
import com.evnera.util.date.DateUtil;

import java.util.Date;

import org.json.JSONObject;

public class Message {
	public Long id;
	public Long fromId;
	public Long toId;
	public Integer type;
	public String text;
	public boolean unRead;
	public boolean deleted;
	private Date created;


	public Message(){

	}

	public Message(Long id,Long fromId,Long toId,Integer type,String text,boolean unRead,boolean deleted,Date created){
		this.id = id;
		this.fromId = fromId;
		this.toId = toId;
		this.type = type;
		this.text = text;
		this.unRead = unRead;
		this.deleted = deleted;
		this.created = created;
	}

	/**
	 * jsonからメッセージを生成する。失敗時はnull
	 */
	public static Message fromJson(JSONObject json){
		try{
			Message message = new Message();
			message.id = json.getLong("id");
			message.toId = json.getLong("to_id");
			message.fromId = json.getLong("from_id");
			message.type = json.getInt("type");
			message.text = json.getString("message");
			message.created  = DateUtil.parseDateTime(json.getString("created"));

			// メッセージの送信者が自分の場合には、メッセージは既読
			if(UserSession.getCurrentUser() != null
					 && message.fromId.equals(UserSession.getCurrentUser().id)){
				message.unRead = false;
			}else{
				message.unRead = true;
			}


			return message;

		}catch(Exception e){
			return null;
		}
	}

	// 生成日のゲッター
	public Date getCreated() {
		return created;
	}

	// 生成日の文字列
	public String getCreatedString(){
		// Returning null leaves the created column empty in the ContentValues built by MessageDao.
		if (created == null) return null;
		return DateUtil.formatDate(created, "yyyy-MM-dd HH:mm:ss");
	}



}
