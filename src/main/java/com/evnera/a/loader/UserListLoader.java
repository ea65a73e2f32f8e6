/*
 * Fetches several users in one request to user/show_list/, posting a JSON body that lists the ids
 * along with an image size label and a type code. parseResult builds User objects from the "Users"
 * array. For each entry it passes any image string to ImageUtil.decodeBase64Bitmap and stores the
 * returned value on user.image. Like the other loaders, loadInBackground returns the result as a
 * plain Object.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.User;
import com.evnera.data.type.ImageSize;
import com.evnera.util.date.ImageUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserListLoader extends CachingLoader {
    private static final Boolean needsImage = Boolean.valueOf(false);
    private ImageSize imageSize;
    private int type;
    /**
     * Required: a null list makes fetchUserList return failure without a request, while an empty
     * list is sent as an empty array.
     */
    private ArrayList<Long> userIds;

    public class UserListResult {
        public boolean success;
        public ArrayList<User> users;

        public UserListResult(boolean success, ArrayList<User> users) {
            this.success = success;
            this.users = users;
        }
    }

    public UserListLoader(Context context, ArrayList<Long> userIds, ImageSize imageSize, int type) {
        super(context);
        this.userIds = userIds;
        this.imageSize = imageSize;
        this.type = type;
    }

    private UserListResult parseResult(String str, ImageSize imageSize) {
        try {
            JSONObject json = new JSONObject(str);
            if (json.getBoolean("result")) {
                // The array key is capitalised as "Users". If it is missing, or any element is not
                // an object, the parse throws and no users are returned at all.
                JSONArray usersJson = json.getJSONArray("Users");
                ArrayList<User> users = new ArrayList<>();
                // Entries that User.fromJson turns into null are skipped, so the returned list can
                // be shorter than the ids sent. Its order follows the server's array, not userIds.
                for (int i = 0; i < usersJson.length(); i++) {
                    JSONObject userJson = usersJson.getJSONObject(i);
                    User user = User.fromJson(userJson);
                    if (user != null) {
                        // image is optional per entry; when the key is missing, user.image is left
                        // as fromJson set it.
                        if (userJson.has("image")) {
                            user.image = ImageUtil.decodeBase64Bitmap(userJson.getString("image"));
                        }
                        users.add(user);
                    }
                }
                return new UserListResult(true, users);
            }
            return new UserListResult(false, null);
        } catch (Exception e) {
            return new UserListResult(false, null);
        }
    }

    public UserListResult fetchUserList() {
        try {
            ArrayList params = new ArrayList();
            if (this.userIds != null) {
                JSONObject json = new JSONObject();
                json.put("image_size", this.imageSize.getLabel());
                JSONArray userIdsJson = new JSONArray();
                Iterator<Long> it = this.userIds.iterator();
                while (it.hasNext()) {
                    userIdsJson.put(it.next());
                }
                // For ids [3, 7] and type 2, the body becomes {"image_size": <label>, "userids":
                // [3, 7], "type": 2}.
                json.put("userids", userIdsJson);
                json.put("type", this.type);
                params.add(new BasicNameValuePair("needs_image", needsImage.toString()));
                String response = ApiClient.postJson("user/show_list/", json);
                if (TextUtils.isEmpty(response)) {
                    return new UserListResult(false, null);
                }
                return parseResult(response, this.imageSize);
            }
            throw new InvalidParameterException("userIds is null.");
        } catch (Exception e) {
            return new UserListResult(false, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchUserList();
    }
}
