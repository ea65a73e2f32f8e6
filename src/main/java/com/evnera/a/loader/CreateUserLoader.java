/*
 * Registers a new user from sign-up fields fixed at construction, posting them as form parameters
 * to user/create/ in the background. On success, parseResult returns the created User and the user
 * token from the reply. On a rejection it keeps the server's result_code. Every other failure
 * carries result code 0 with a null user and token.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.util.date.DateUtil;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateUserLoader extends AsyncTaskLoader {
    /**
     * Optional: when null, the area_id parameter is omitted.
     */
    private Long areaId;
    private Date birthday;
    private Gender genderType;
    private String idfa;
    private String name;
    /**
     * Required: a null value here, like a null gender, throws inside createUser and becomes a
     * failure with result code 0.
     */
    private Long prefectureId;

    public CreateUserLoader(Context context, String name, String idfa, Long prefectureId, Long areaId, Gender gender, Date birthday) {
        super(context);
        this.name = name;
        this.idfa = idfa;
        this.prefectureId = prefectureId;
        this.areaId = areaId;
        this.genderType = gender;
        this.birthday = birthday;
    }

    private CreateUserResult parseResult(String str) {
        try {
            JSONObject json = new JSONObject(str);
            if (json.getBoolean("result")) {
                // result_code, user and user_token must all be present on success. If any one is
                // missing, the call throws and is reported as a failure with code 0.
                return new CreateUserResult(true, json.getInt("result_code"), User.fromJson(json.getJSONObject("user")), json.getString("user_token"));
            }
            // A rejection without result_code also throws and falls through to code 0.
            return new CreateUserResult(false, json.getInt("result_code"), null, null);
        } catch (Exception e) {
            return new CreateUserResult(false, 0, null, null);
        }
    }

    public CreateUserResult createUser() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("name", this.name));
            params.add(new BasicNameValuePair("idfa", this.idfa));
            // country_id is always sent as the fixed value "1".
            params.add(new BasicNameValuePair("country_id", String.valueOf(1L)));
            params.add(new BasicNameValuePair("prefecture_id", this.prefectureId.toString()));
            if (this.areaId != null) {
                params.add(new BasicNameValuePair("area_id", this.areaId.toString()));
            }
            params.add(new BasicNameValuePair("gender_type", this.genderType.toString()));
            // The birthday is formatted by DateUtil as year-month-day, so 1 April 1990 is sent as
            // "1990-04-01".
            params.add(new BasicNameValuePair("birthday", DateUtil.formatDate(this.birthday, "yyyy-MM-dd")));
            String response = ApiClient.postParams("user/create/", params, getContext());
            if (TextUtils.isEmpty(response)) {
                return new CreateUserResult(false, 0, null, null);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new CreateUserResult(false, 0, null, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return createUser();
    }

    public class CreateUserResult {
        public int resultCode;
        public boolean success;
        public User user;
        public String userToken;

        public CreateUserResult(boolean success, int resultCode, User user, String userToken) {
            this.success = success;
            this.resultCode = resultCode;
            this.user = user;
            this.userToken = userToken;
        }
    }
}
