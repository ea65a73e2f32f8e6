/*
 * Caches the prefecture list in a static field backed by Gson JSON in SharedPreferences. It is
 * loaded lazily on the first getPrefectures and replaced by setPrefectures. Lookups scan linearly
 * by id, and bindPrefecture fills a user's prefecture and area objects from the user's ids.
 */
package com.evnera.util.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;

import java.util.ArrayList;
import java.util.Iterator;

public class PrefectureStore
{
  /**
   * Stays null when nothing is stored, because Gson returns null for null JSON; each later call
   * then rereads the preferences.
   */
  private static ArrayList<Prefecture> prefectures;

  public static Area findCity(Prefecture prefecture, long areaId)
  {
    if ((prefecture != null) && (prefecture.areas != null))
    {
      if (prefecture.areas.isEmpty())
        return null;
      Iterator<Area> iterator = prefecture.areas.iterator();
      while (iterator.hasNext())
      {
        Area area = iterator.next();
        if (area.id.longValue() == areaId)
          return area;
      }
    }
    return null;
  }

  public static Prefecture findPrefecture(long prefectureId)
  {
    if (getPrefectures() != null)
    {
      // The field is used directly here because getPrefectures has just ensured it is loaded.
      if (prefectures.isEmpty())
        return null;
      Iterator<Prefecture> iterator = prefectures.iterator();
      while (iterator.hasNext())
      {
        Prefecture prefecture = iterator.next();
        if (prefecture.id.longValue() == prefectureId)
          return prefecture;
      }
    }
    return null;
  }

  public static ArrayList<Prefecture> getPrefectures()
  {
    if (prefectures == null)
    {
      SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
      prefectures = new Gson().fromJson(prefs.getString("prefecture_data", null), new TypeToken<ArrayList<Prefecture>>()
      {
      }
      .getType());
    }
    return prefectures;
  }

  public static void bindPrefecture(User user)
  {
    if (user.prefectureId == null)
      return;
    user.prefecture = findPrefecture(user.prefectureId.longValue());
    // The area is looked up only when both the area id and the resolved prefecture exist.
    if ((user.areaId != null) && (user.prefecture != null))
      user.area = findCity(user.prefecture, user.areaId.longValue());
  }

  public static void setPrefectures(ArrayList<Prefecture> prefectureList)
  {
    prefectures = prefectureList;
    SharedPreferences.Editor editor = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit();
    if (prefectureList != null)
      editor.putString("prefecture_data", new Gson().toJson(prefectureList));
    else
      editor.putString("prefecture_data", null);
    // apply persists asynchronously, while the field above has already changed for this process.
    editor.apply();
  }
}
