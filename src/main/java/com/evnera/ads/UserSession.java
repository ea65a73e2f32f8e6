/*
 * Keeps the signed-in user's data in the postme_pref preferences: the user as Gson JSON under
 * user_data, cached in a static field after the first read, plus the auth token and the last login
 * time. The profile image goes through ImageUtil and is attached to the cached user when it is
 * loaded.
 */
package com.evnera.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evnera.data.model.User;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.date.ImageUtil;

import java.util.Date;

public class UserSession {

  private static User currentUser;

  /**
   * Lazily reads and caches the user. Missing or unparsable JSON yields null, and because null is
   * not kept as a cached value, the next call reads the preferences again.
   */
  public static User getCurrentUser() {
    if (currentUser == null) {
      SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences(
          "postme_pref", Context.MODE_PRIVATE);
      String strUser;
      try {
        strUser = sharedPreferences.getString("user_data", null);
        currentUser = new Gson().fromJson(strUser, User.class);
      } catch (Exception e) {
        currentUser = null;
      }
      if (currentUser != null) {
        // The image from ImageUtil's storage overwrites whatever the JSON put in this field.
        currentUser.image = ImageUtil.loadUserImage(CustomApplication.appContext);
      }
    }
    return currentUser;
  }

  public static void setProfileImage(Bitmap image) {
    getCurrentUser().image = image;

    if (image == null) {
      ImageUtil.deleteUserImage(CustomApplication.appContext);
    } else {
      ImageUtil.saveUserImage(CustomApplication.appContext, image);
    }
  }

  /**
   * Replaces the cache and writes synchronously with commit. Passing null stores a null string, so
   * a later fresh read finds no user.
   */
  public static void setCurrentUser(User user) {
    currentUser = user;

    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (user != null) {
      String userString = new Gson().toJson(user);
      editor.putString("user_data", userString);
    } else {
      editor.putString("user_data", null);
    }

    editor.commit();
  }

  public void saveToken(String token) {
    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("user_token", token);
    editor.commit();
  }

  /**
   * A token counts only when it is non-empty; getToken already turns an empty stored value into
   * null.
   */
  public boolean hasToken() {
    return !TextUtils.isEmpty(getToken());
  }

  public String getToken() {
    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences( "postme_pref", Context.MODE_PRIVATE);
    String token = sharedPreferences.getString("user_token", "");
    return TextUtils.isEmpty(token) ? null : token;
  }

  public void clearToken() {
    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.remove("user_token");
    editor.commit();
  }

  public void saveLoginDate() {
    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong("login_date", new Date().getTime());
    editor.commit();
  }

  /**
   * A missing date is stored as 0, and in that case the current time is returned instead of the
   * epoch.
   */
  public Date getLoginDate() {
    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    Long timestamp = sharedPreferences.getLong("login_date", 0L);
    if (timestamp == 0) {
      return new Date();
    }
    return new Date(timestamp);
  }

}
