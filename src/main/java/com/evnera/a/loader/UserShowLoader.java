/*
 * Loads one user's profile from user/show/ and, as side effects, caches the profile image and
 * stores account flags. fetchUser sends the optional id and image flag, and parseResult reads the
 * User plus three optional booleans. fetchUser then writes the image to both the disk and memory
 * bitmap caches under the same key, and saves remove_ads and is_purchased into the "postme_pref"
 * preferences. These writes happen before the result is returned.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.User;
import com.evnera.util.app.BitmapDiskCache;
import com.evnera.util.app.BitmapMemoryCache;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.UserImageKey;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserShowLoader extends CachingLoader {
    /**
     * null means the flag is not sent at all; otherwise it goes out as "true" or "false".
     */
    private Boolean needsImage = null;
    /**
     * null means no userid parameter is sent.
     */
    private Long userId = null;

    public class UserShowResult {
        public Boolean canGetInviteeReward;
        public Boolean isPurchased;
        public Boolean removeAds;
        public boolean success;
        public User user;

        public UserShowResult(boolean success, User user, Boolean canGetInviteeReward, Boolean removeAds, Boolean isPurchased) {
            this.success = success;
            this.user = user;
            this.canGetInviteeReward = canGetInviteeReward;
            this.removeAds = removeAds;
            this.isPurchased = isPurchased;
        }
    }

    public UserShowLoader(Context context, Long userId) {
        this(context, userId, null);
    }

    public UserShowLoader(Context context, Long userId, Boolean needsImage) {
        super(context);
        this.userId = userId;
        this.needsImage = needsImage;
    }

    private UserShowResult parseResult(String str) {
        try {
            JSONObject json = new JSONObject(str);
            // The whole reply is read as the user object. No "result" flag is checked, so success
            // here only means the JSON parsed.
            User user = User.fromJson(json);
            Boolean isPurchased = null;
            // isNull is true both for a missing key and for an explicit null, and either case
            // leaves the field null rather than false.
            Boolean canGetInviteeReward = !json.isNull("can_get_invitee_reward") ? Boolean.valueOf(json.getBoolean("can_get_invitee_reward")) : null;
            Boolean removeAds = !json.isNull("remove_ads") ? Boolean.valueOf(json.getBoolean("remove_ads")) : null;
            if (!json.isNull("is_purchased")) {
                isPurchased = Boolean.valueOf(json.getBoolean("is_purchased"));
            }
            return new UserShowResult(true, user, canGetInviteeReward, removeAds, isPurchased);
        } catch (Exception e) {
            return new UserShowResult(false, null, null, null, null);
        }
    }

    public UserShowResult fetchUser() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            if (this.userId != null) {
                params.add(new BasicNameValuePair("userid", this.userId.toString()));
            }
            if (this.needsImage != null) {
                params.add(new BasicNameValuePair("needsImage", this.needsImage.toString()));
            }
            String response = ApiClient.postParams("user/show/", params, getContext());
            if (TextUtils.isEmpty(response)) {
                return new UserShowResult(false, null, null, null, null);
            }
            UserShowResult result = parseResult(response);
            // Caching needs a user with both an image id and a bitmap; otherwise it is skipped.
            if (!(result.user == null || result.user.imageId == null || result.user.image == null)) {
                BitmapDiskCache.putBitmap(UserImageKey.makeUserImageKey(result.user.imageId.longValue()), result.user.image);
                BitmapMemoryCache.cacheBitmap(UserImageKey.makeUserImageKey(result.user.imageId.longValue()), result.user.image);
            }
            // Mode 0 is Context.MODE_PRIVATE, the same file the other loaders write.
            SharedPreferences.Editor edit = CustomApplication.appContext.getSharedPreferences("postme_pref", 0).edit();
            // A flag absent from the reply leaves the previously stored preference untouched
            // rather than clearing it.
            if (result.removeAds != null) {
                edit.putBoolean("remove_ads", result.removeAds.booleanValue());
            }
            if (result.isPurchased != null) {
                edit.putBoolean("is_purchased", result.isPurchased.booleanValue());
            }
            edit.apply();
            return result;
        } catch (Exception e) {
            return new UserShowResult(false, null, null, null, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchUser();
    }
}
