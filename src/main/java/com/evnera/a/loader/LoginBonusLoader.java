/*
 * Calls user/call_login_bonus/ in the background and turns the reply into a LoginBonusResult. The
 * result holds star counts, login_bonus_count and the per-day table from login_bonus_num.
 * fetchLoginBonus treats an empty body or any exception as failure with null counts. parseResult
 * fills in defaults for missing optional fields, so a successful result always has non-null
 * Integer counts.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class LoginBonusLoader extends AsyncTaskLoader {
    public LoginBonusLoader(Context context) {
        super(context);
    }

    private LoginBonusResult parseResult(String str) {
        try {
            JSONObject json = new JSONObject(str);
            // On this branch every Integer field ends up non-null, defaulting to 0 when its key is
            // absent, so 0 also means the value was not reported.
            if (json.getBoolean("result")) {
                Integer updatedStarNum;
                Integer bonusStarNum;
                Integer loginBonusCount;
                int[] loginBonusNums = null;
                if (json.has("updated_star_num")) {
                    updatedStarNum = Integer.valueOf(json.getInt("updated_star_num"));
                } else {
                    updatedStarNum = Integer.valueOf(0);
                }
                if (json.has("bonus_star_num")) {
                    bonusStarNum = Integer.valueOf(json.getInt("bonus_star_num"));
                } else {
                    bonusStarNum = Integer.valueOf(0);
                }
                if (json.has("login_bonus_count")) {
                    loginBonusCount = Integer.valueOf(json.getInt("login_bonus_count"));
                } else {
                    loginBonusCount = Integer.valueOf(0);
                }
                if (json.has("login_bonus_num")) {
                    // An explicit JSON null must be caught before getJSONObject, which throws on a
                    // null value and would otherwise turn the whole reply into a failure.
                    if (json.isNull("login_bonus_num")) {
                        loginBonusNums = null;
                    } else {
                        JSONObject bonusNumsJson = json.getJSONObject("login_bonus_num");
                        if (bonusNumsJson != null) {
                            // keys of login_bonus_num are 1-based day numbers
                            loginBonusNums = new int[bonusNumsJson.length()];
                            // Slot i reads key i+1, so {"1":5,"2":10,"3":15} becomes [5, 10, 15].
                            // A gap in the keys makes getInt throw, and the entire result becomes
                            // a failure even though result was true.
                            for (int i = 0; i < loginBonusNums.length; i++) {
                                loginBonusNums[i] = bonusNumsJson.getInt(String.valueOf(i + 1));
                            }
                        }
                    }
                }
                // result_code defaults to 0 when absent, as does added_star_num on the next line.
                int resultCode = json.has("result_code") ? json.getInt("result_code") : 0;
                return new LoginBonusResult(true, updatedStarNum, bonusStarNum, loginBonusCount, loginBonusNums, resultCode, json.has("added_star_num") ? json.getInt("added_star_num") : 0);
            }
            // A server rejection still reads result_code and added_star_num, so callers can
            // inspect them while success is false. If either is present but not an integer, the
            // reply falls to the catch and both become 0.
            return new LoginBonusResult(false, null, null, null, null, json.has("result_code") ? json.getInt("result_code") : 0, json.has("added_star_num") ? json.getInt("added_star_num") : 0);
        } catch (Exception e) {
            // Parse failures and network failures share this zeroed result, with every Integer
            // field null.
            return new LoginBonusResult(false, null, null, null, null, 0, 0);
        }
    }

    public LoginBonusResult fetchLoginBonus() {
        try {
            String response = ApiClient.postParams("user/call_login_bonus/", new ArrayList<NameValuePair>(), getContext());
            if (TextUtils.isEmpty(response)) {
                return new LoginBonusResult(false, null, null, null, null, 0, 0);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new LoginBonusResult(false, null, null, null, null, 0, 0);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchLoginBonus();
    }

    /**
     * loginBonusNums may be null even on success, either when the key is absent or when it is
     * explicitly null.
     */
    public class LoginBonusResult {
        public int addedStarNum;
        public Integer bonusStarNum;
        public boolean success;
        public Integer updatedStarNum;
        public Integer loginBonusCount;
        public int[] loginBonusNums;
        public int resultCode;

        public LoginBonusResult(boolean success, Integer updatedStarNum, Integer bonusStarNum, Integer loginBonusCount, int[] loginBonusNums, int resultCode, int addedStarNum) {
            this.success = success;
            this.updatedStarNum = updatedStarNum;
            this.bonusStarNum = bonusStarNum;
            this.loginBonusCount = loginBonusCount;
            this.loginBonusNums = loginBonusNums;
            this.resultCode = resultCode;
            this.addedStarNum = addedStarNum;
        }
    }
}
