/*
 * Models a member's profile, filled either by Gson through the SerializedName keys or by fromJson
 * from an org.json object. fromJson requires id, username, birthday and gender_type. It reads the
 * other profile codes only when they are present and non-null, attaches the parsed Prefecture and
 * Area, and defaults the call flags to false and the like count to 0. Any exception makes it
 * return null. The getters turn stored integer codes into enum types and fall back to null or a
 * default icon.
 */
package com.evnera.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.annotations.SerializedName;
import com.evnera.R;
import com.evnera.model.profile.BloodType;
import com.evnera.model.profile.BodyType;
import com.evnera.model.profile.DrinkingType;
import com.evnera.model.profile.Gender;
import com.evnera.model.profile.LifeStatus;
import com.evnera.model.profile.SmokingType;
import com.evnera.util.date.DateUtil;
import com.evnera.util.date.ImageUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    @SerializedName("id")
    public Long id;

    @SerializedName("username")
    public String username;

    @SerializedName("birthday")
    public Date birthday;

    @SerializedName("gender_type")
    public Integer genderType;

    @SerializedName("star_num")
    public Integer starNum;

    @SerializedName("image_id")
    public Long imageId;

    /**
     * transient keeps the Bitmap out of Java serialization, so after deserialization image is null
     * and getImageBitmap serves the default icon.
     */
    @SerializedName("image")
    public transient Bitmap image;

    @SerializedName("country_id")
    public Long countryId;

    @SerializedName("prefecture_id")
    public Long prefectureId;

    @SerializedName("area_id")
    public Long areaId;

    @SerializedName("style_type")
    public Integer styleType;

    @SerializedName("blood_type")
    public Integer bloodType;

    @SerializedName("smoking_type")
    public Integer smokingType;

    @SerializedName("drinking_type")
    public Integer drinkingType;

    @SerializedName("pr")
    public String pr;

    /**
     * isLeaving compares this value with LifeStatus.LEAVE; null or any other value counts as not
     * leaving.
     */
    @SerializedName("status")
    public Integer status;

    /**
     * Holds the nested objects. fromJson fills area's prefecture fields from this prefecture, as
     * Prefecture.fromJson does for its own areas list.
     */
    @SerializedName("Prefecture")
    public Prefecture prefecture;

    @SerializedName("Area")
    public Area area;

    @SerializedName("call_phone_enable")
    public Boolean callPhoneEnable;

    @SerializedName("call_phone_permit")
    public Boolean callPhonePermit;

    @SerializedName("video_call_enable")
    public Boolean videoCallEnable;

    @SerializedName("video_call_permit")
    public Boolean videoCallPermit;

    @SerializedName("standby_call_phone")
    public Boolean standbyCallPhone;

    @SerializedName("total_like_count")
    public Integer totalLikeCount;

    public static User fromJson(JSONObject jsonObject) {
        User user;

        try {
            user = new User();

            user.id = jsonObject.getLong("id");
            user.username = jsonObject.getString("username");
            // These four keys are required: a missing one throws, and the outer catch returns null
            // for the whole user.
            user.birthday = DateUtil.parseDate(jsonObject.getString("birthday"));
            user.genderType = jsonObject.getInt("gender_type");

            // Optional keys use isNull, which is true for both a missing key and JSON null, so
            // either case leaves the field null rather than 0.
            if (!jsonObject.isNull("star_num")) {
                user.starNum = jsonObject.getInt("star_num");
            }

            if (!jsonObject.isNull("image_id")) {
                user.imageId = jsonObject.getLong("image_id");
            }

            if (!jsonObject.isNull("image")) {
                // The image arrives as a string passed to ImageUtil.decodeBase64Bitmap, and
                // whatever it returns is stored.
                user.image = ImageUtil.decodeBase64Bitmap(jsonObject.getString("image"));
            }

            if (!jsonObject.isNull("country_id")) {
                user.countryId = jsonObject.getLong("country_id");
            }

            if (!jsonObject.isNull("prefecture_id")) {
                user.prefectureId = jsonObject.getLong("prefecture_id");
            }

            if (!jsonObject.isNull("area_id")) {
                user.areaId = jsonObject.getLong("area_id");
            }

            if (!jsonObject.isNull("style_type")) {
                user.styleType = jsonObject.getInt("style_type");
            }

            if (!jsonObject.isNull("blood_type")) {
                user.bloodType = jsonObject.getInt("blood_type");
            }

            if (!jsonObject.isNull("smoking_type")) {
                user.smokingType = jsonObject.getInt("smoking_type");
            }

            if (!jsonObject.isNull("drinking_type")) {
                user.drinkingType = jsonObject.getInt("drinking_type");
            }

            if (!jsonObject.isNull("pr")) {
                user.pr = jsonObject.getString("pr");
            }

            if (!jsonObject.isNull("status")) {
                user.status = jsonObject.getInt("status");
            }

            // Prefecture must be parsed before Area, because the Area block copies its id, country
            // and name from user.prefecture.
            if (jsonObject.has("Prefecture")) {
                // Prefecture.fromJson also parses any nested areas list and gives each area this
                // prefecture's id, country and name.
                user.prefecture = Prefecture.fromJson(jsonObject.getJSONObject("Prefecture"));
            }

            if (jsonObject.has("Area")) {
                user.area = Area.fromJson(jsonObject.getJSONObject("Area"));
                // If Area is present but Prefecture is absent or failed to parse, user.prefecture
                // is null. Reading its id then throws, and the outer catch returns null for the
                // whole user.
                if (user.area != null) {
                    user.area.prefectureId = user.prefecture.id;
                    user.area.countryId = user.prefecture.countryId;
                    user.area.prefectureName = user.prefecture.name;
                }
            }

            // 通話機能が有効か
            user.callPhoneEnable =
                    !jsonObject.isNull("call_phone_enable")
                    ? jsonObject.getBoolean("call_phone_enable") : false;

            // 通話が許可されているか
            // int型で返ってきた場合は0より大きければ許可とみなす
            if (!jsonObject.isNull("call_phone_permit")) {
                // getBoolean throws JSONException for a numeric value such as 1, so the fallback
                // reads the value as an int: 2 gives true, while 0 or -1 gives false.
                try {
                    user.callPhonePermit = jsonObject.getBoolean("call_phone_permit");
                } catch (JSONException e) {
                    // If getInt throws too, that exception escapes this inner catch and the outer
                    // one returns null.
                    user.callPhonePermit = jsonObject.getInt("call_phone_permit") > 0;
                }
            } else {
                user.callPhonePermit = false;
            }

            // ビデオ通話機能が有効か
            user.videoCallEnable =
                    !jsonObject.isNull("video_call_enable")
                    ? jsonObject.getBoolean("video_call_enable") : false;

            // ビデオ通話が許可されているか
            // int型で返ってきた場合は0より大きければ許可とみなす
            if (!jsonObject.isNull("video_call_permit")) {
                // Uses the same boolean-or-int handling as call_phone_permit.
                try {
                    user.videoCallPermit = jsonObject.getBoolean("video_call_permit");
                } catch (JSONException e) {
                    user.videoCallPermit = jsonObject.getInt("video_call_permit") > 0;
                }
            } else {
                user.videoCallPermit = false;
            }

            // 着信待機中か
            user.standbyCallPhone =
                    !jsonObject.isNull("standby_call_phone")
                    ? jsonObject.getBoolean("standby_call_phone") : false;

            // 合計いいね数
            user.totalLikeCount =
                    !jsonObject.isNull("total_like_count")
                    ? jsonObject.getInt("total_like_count") : 0;
        } catch (Exception e) {
            // Any exception discards every field read so far and yields null.
            user = null;
        }

        return user;
    }

    /**
     * ユーザのプロフィール画像
     *
     * @return
     *  プロフィール画像が設定されていれば、プロフィール画像。設定されていなければ、
     *  アプリケーションのデフォルトアイコン。
     */
    public Bitmap getImageBitmap(Context context) {
        // The default is not cached in image, so every call without an image fetches the drawable
        // again. The cast requires default_profile_icon to be a BitmapDrawable.
        return (image == null)
            ? ((BitmapDrawable)context.getResources().getDrawable(
                    R.drawable.default_profile_icon)).getBitmap()
            : image;
    }

    /**
     * 血液型
     *
     * @return 血液型。<code>null</code>が設定された場合は<code>null</code>。
     */
    public BloodType getBloodType() {
        return (bloodType == null) ? null : BloodType.fromCode(bloodType);
    }

    /**
     * 飲酒
     *
     * @return 飲酒。<code>null</code>が設定された場合は<code>null</code>
     */
    public DrinkingType getDrinkingType() {
        return (drinkingType == null) ? null : DrinkingType.fromValue(drinkingType);
    }

    /**
     * 性別
     *
     * @return 性別。<code>null</code>が設定された場合は<code>null</code>
     */
    public Gender getGenderType() {
        return (genderType == null) ? null : Gender.fromValue(genderType);
    }

    /**
     * 喫煙
     *
     * @return 喫煙。<code>null</code>が設定された場合は<code>null</code>
     */
    public SmokingType getSmokingType() {
        return (smokingType == null) ? null : SmokingType.fromValue(smokingType);
    }

    /**
     * 体型
     *
     * @return 体型。<code>null</code>が設定された場合は<code>null</code>
     */
    public BodyType getStyleType() {
        return (styleType == null) ? null : BodyType.fromValue(styleType);
    }

    /**
     * 年齢
     *
     * @return 年齢
     */
    public int getAge() {
        return DateUtil.getAge(birthday);
    }

    /**
     * 退会ユーザであるか
     *
     * @return
     *  退会ユーザであれば、<code>true</code>。<code>status</code>が設定されていないなど、
     *  それ以外の場合は<code>false</code>。
     */
    public boolean isLeaving() {
        if (status == null) {
            return false;
        } else if (status == LifeStatus.LEAVE.getValue()) {
            return true;
        } else {
            return false;
        }
    }
}
