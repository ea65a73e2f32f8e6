/*
 * Fetches one page of at most 20 users, filtered by optional prefecture, area and gender.
 * searchUsers builds the paging and filter parameters, and parseUsers converts each element of the
 * JSON array reply with User.fromJson. A parse failure anywhere returns success false with an
 * empty list, so the page is all or nothing.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;
import com.evnera.data.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchLoader extends AsyncTaskLoader<UserSearchLoader.UserSearchResult> {
	
	public class UserSearchResult {
		public boolean success;
		public List<User> users;

		public UserSearchResult(boolean success, List<User> users) {
			this.success = success;
			this.users = users;
		}
	}

	/**
	 * Sent as the text "false" on every request.
	 */
	private static final Boolean needsImage = false;

	private Integer offset;
	private Long prefectureId;
	private Long areaId;
	private Integer genderType;
	
	public UserSearchLoader(Context context, Integer offset, Long prefectureId, Long areaId, Integer genderType) {
		super(context);
		
		this.offset = offset;
		this.prefectureId = prefectureId;
		this.areaId = areaId;
		this.genderType = genderType;
	}

	public UserSearchResult searchUsers() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// offset must be non-null because toString is called on it and searchUsers has no catch;
		// limit is always the string "20".
		params.add(new BasicNameValuePair("offset", offset.toString()));
		params.add(new BasicNameValuePair("limit", String.valueOf(20)));

		// Each filter is added only when non-null, so with all three null only offset, limit and
		// needs_image are sent.
		if (prefectureId != null) {
			params.add(new BasicNameValuePair("prefectureid", prefectureId.toString()));
		}
		if (areaId != null) {
			params.add(new BasicNameValuePair("areaid", areaId.toString()));
		}
		if (genderType != null) {
			params.add(new BasicNameValuePair("gendertype", genderType.toString()));
		}
		params.add(new BasicNameValuePair("needs_image", needsImage.toString()));

		String result = ApiClient.postParams("user/search_users/", params, getContext());
		return parseUsers(result);
	}

	private UserSearchResult parseUsers(String result) {
		try {
			JSONArray userArray = new JSONArray(result);
			List<User> users = new ArrayList<User>();
			for (int i = 0; i < userArray.length(); i++) {
				JSONObject json = userArray.getJSONObject(i);
				User user = User.fromJson(json);
				// Whatever User.fromJson returns is added, so on success the list length equals
				// the array length.
				users.add(user);
			}
			return new UserSearchResult(true, users);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Also covers a non-array reply; the empty list keeps users non-null.
		return new UserSearchResult(false, new ArrayList<User>());
	}

	@Override
	public UserSearchResult loadInBackground() {
		return searchUsers();
	}
}
