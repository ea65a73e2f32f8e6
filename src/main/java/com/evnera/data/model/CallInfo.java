/*
 * Parses a call description from JSON into a Serializable CallInfo: ids, call type, caller name, a
 * decoded image and call settings. Every key is optional. Absent or null keys leave primitives at
 * 0 and objects at null, while any exception makes fromJson return null.
 */
package com.evnera.data.model;

import android.graphics.Bitmap;

import com.evnera.data.type.CallPhoneType;
import com.evnera.util.date.ImageUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CallInfo implements Serializable {
    public long id;
    public CallPhoneType type;
    public long fromId;
    public String userName;
    /**
     * transient keeps the Bitmap out of Java serialization, so a deserialized CallInfo has a null
     * image.
     */
    public transient Bitmap image;
    public String zenlevikApiKey;
    public int timeoutSeconds;
    public int retryLimit;

    public static CallInfo fromJson(JSONObject jsonObject) {
        CallInfo callInfo;

        try {
            callInfo = new CallInfo();

            if (!jsonObject.isNull("id")) {
                callInfo.id = jsonObject.getLong("id");
            }

            if (!jsonObject.isNull("type")) {
                // The raw integer goes through CallPhoneType.fromValue; without a type key the
                // field stays null.
                callInfo.type = CallPhoneType.fromValue(jsonObject.getInt("type"));
            }

            if (!jsonObject.isNull("from_id")) {
                callInfo.fromId = jsonObject.getLong("from_id");
            }

            if (!jsonObject.isNull("user_name")) {
                callInfo.userName = jsonObject.getString("user_name");
            }

            if (!jsonObject.isNull("image")) {
                callInfo.image = ImageUtil.decodeBase64Bitmap(jsonObject.getString("image"));
            }

            if (!jsonObject.isNull("zenlevik_api_key")) {
                callInfo.zenlevikApiKey = jsonObject.getString("zenlevik_api_key");
            }

            if (!jsonObject.isNull("timeout_seconds")) {
                callInfo.timeoutSeconds = jsonObject.getInt("timeout_seconds");
            }

            // The key name differs from the field: retry_limit_num fills retryLimit.
            if (!jsonObject.isNull("retry_limit_num")) {
                callInfo.retryLimit = jsonObject.getInt("retry_limit_num");
            }
        } catch (Exception e) {
            callInfo = null;
        }

        return callInfo;
    }
}
