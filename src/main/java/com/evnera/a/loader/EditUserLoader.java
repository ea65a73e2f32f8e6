/*
 * Sends one profile change to user/edit/ and reports only whether the server accepted it.
 * Instances come only from the static factories, and each factory fixes the parameter list up
 * front. Most factories wrap one key and the string form of a value through the two-argument
 * constructor, while editArea sends area_id and prefecture_id together. editUser posts that list
 * and never changes it.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.Area;
import com.evnera.model.profile.BloodType;
import com.evnera.model.profile.BodyType;
import com.evnera.model.profile.DrinkingType;
import com.evnera.model.profile.SmokingType;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditUserLoader extends AsyncTaskLoader {
    /**
     * Set once in a constructor; holds every form parameter the edit sends.
     */
    private ArrayList<NameValuePair> editParams;

    public class EditUserResult {
        public boolean success;

        public EditUserResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * Takes the list as given, without null checks, for edits that need several keys in one
     * request.
     */
    private EditUserLoader(Context context, ArrayList<NameValuePair> editParams) {
        super(context);
        this.editParams = editParams;
    }

    /**
     * These checks run on the caller's thread at construction. A null key or value therefore
     * throws InvalidParameterException out of the factory method instead of producing a failed
     * result later.
     */
    private EditUserLoader(Context context, String editTargetKey, String value) {
        super(context);
        ArrayList<NameValuePair> params = new ArrayList<>();
        if (editTargetKey == null) {
            throw new InvalidParameterException("editTargetKey is null.");
        } else if (value != null) {
            params.add(new BasicNameValuePair(editTargetKey, value));
            this.editParams = params;
        } else {
            throw new InvalidParameterException("value is null.");
        }
    }

    private EditUserResult parseResult(String str) {
        try {
            if (new JSONObject(str).getBoolean("result")) {
                return new EditUserResult(true);
            }
            return new EditUserResult(false);
        } catch (Exception e) {
            return new EditUserResult(false);
        }
    }

    public static EditUserLoader editArea(Context context, Area area) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        // Both ids are read through toString, so a null id in the area throws here at construction
        // time rather than in the background.
        params.add(new BasicNameValuePair("area_id", area.id.toString()));
        params.add(new BasicNameValuePair("prefecture_id", area.prefectureId.toString()));
        return new EditUserLoader(context, params);
    }

    public static EditUserLoader editBloodType(Context context, BloodType bloodType) {
        // The enum factories send the value's toString form. A null argument throws here, before
        // any loader exists.
        return new EditUserLoader(context, "blood_type", bloodType.toString());
    }

    public static EditUserLoader editDrinkingType(Context context, DrinkingType drinkingType) {
        return new EditUserLoader(context, "drinking_type", drinkingType.toString());
    }

    public static EditUserLoader editSmokingType(Context context, SmokingType smokingType) {
        return new EditUserLoader(context, "smoking_type", smokingType.toString());
    }

    public static EditUserLoader editStyleType(Context context, BodyType bodyType) {
        return new EditUserLoader(context, "style_type", bodyType.toString());
    }

    public static EditUserLoader editUsername(Context context, String str) {
        // Free-text edits pass the string unchanged. A null string reaches the constructor check
        // and throws InvalidParameterException.
        return new EditUserLoader(context, "username", str);
    }

    public static EditUserLoader editPr(Context context, String str) {
        return new EditUserLoader(context, "pr", str);
    }

    public EditUserResult editUser() {
        try {
            String response = ApiClient.postParams("user/edit/", this.editParams, getContext());
            if (TextUtils.isEmpty(response)) {
                return new EditUserResult(false);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new EditUserResult(false);
        }
    }

    @Override
    public Object loadInBackground() {
        return editUser();
    }
}
