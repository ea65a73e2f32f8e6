/*
 * Asks the server for the ids of users matching optional gender, area and prefecture filters, and
 * returns them as a list of longs. loadInBackground runs searchUsers, which builds the POST
 * parameters and passes the raw reply to parseUserIds. The parser has two failure shapes: a reply
 * without a "result" key gives a null list, while a parse error gives an empty list.
 */
package com.evnera.a.loader;

import android.content.Context;

import com.evnera.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallPhoneUserSearchLoader extends CachingLoader {
	
	public class CallPhoneSearchResult {
		public boolean success;
		public List<Long> userIds;

		public CallPhoneSearchResult(boolean success, List<Long> userIds) {
			this.success = success;
			this.userIds = userIds;
		}
	}

	private Integer genderType;
	private Long areaId;
	private Long prefectureId;

	public CallPhoneUserSearchLoader(Context context, Integer genderType, Long areaId, Long prefectureId) {
		super(context);

		this.genderType = genderType;
		this.areaId = areaId;
		this.prefectureId = prefectureId;
	}

	public CallPhoneSearchResult searchUsers() {
		// Each filter is sent only when set, so with all three null the request carries no
		// parameters at all.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		if (genderType != null) {
			params.add(new BasicNameValuePair("gender_type", genderType.toString()));
		}
		if (areaId != null) {
			params.add(new BasicNameValuePair("area_id", areaId.toString()));
		}
		if (prefectureId != null) {
			params.add(new BasicNameValuePair("prefecture_id", prefectureId.toString()));
		}

		String result = ApiClient.postParams("user/search_call_phone_users_id", params, getContext());
		return parseUserIds(result);
	}

	private CallPhoneSearchResult parseUserIds(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Only the presence of "result" is checked and its value is not read, so success then
			// depends on whether "user_ids" parses.
			if (!json.has("result")) {
				return new CallPhoneSearchResult(false, null);
			}

			JSONArray userIdArray = json.getJSONArray("user_ids");
			List<Long> userIds = new ArrayList<Long>();
			// For a reply with "user_ids":[5,9] this loop yields the list [5, 9]; a non-numeric
			// element throws and the whole list is dropped.
			for (int i = 0; i < userIdArray.length(); i++) {
				Long userId = userIdArray.getLong(i);
				userIds.add(userId);
			}

			return new CallPhoneSearchResult(true, userIds);
		} catch (Exception e) {
			// Callers get a non-null empty list here, unlike the missing-"result" path above,
			// which returns null.
			return new CallPhoneSearchResult(false, new ArrayList<Long>());
		}
	}

	@Override
	public CallPhoneSearchResult loadInBackground() {
		return searchUsers();
	}
}
