package com.evnera.util.app;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide cache of prefectures, loaded lazily from shared preferences and written back on
 * every set.
 */
public class PrefectureStore
{
  private static ArrayList<Prefecture> prefectures;

  /**
   * Returns null when the prefecture or its area list is null, or when no area has that id.
   */
  public static Area findCity(Prefecture paramPrefecture, long paramLong)
  {
    if ((paramPrefecture != null) && (paramPrefecture.areas != null))
    {
      if (paramPrefecture.areas.isEmpty())
        return null;
      Iterator localIterator = paramPrefecture.areas.iterator();
      while (localIterator.hasNext())
      {
        Area localArea = (Area)localIterator.next();
        if (localArea.id.longValue() == paramLong)
          return localArea;
      }
    }
    return null;
  }

  public static Prefecture findPrefecture(long paramLong)
  {
    if (getPrefectures() != null)
    {
      if (prefectures.isEmpty())
        return null;
      Iterator localIterator = prefectures.iterator();
      while (localIterator.hasNext())
      {
        Prefecture localPrefecture = (Prefecture)localIterator.next();
        if (localPrefecture.id.longValue() == paramLong)
          return localPrefecture;
      }
    }
    return null;
  }

  /**
   * The first call reads the stored JSON. If nothing is stored, Gson yields null, so the field
   * stays null and the next call reads again.
   */
  public static ArrayList<Prefecture> getPrefectures()
  {
    if (prefectures == null)
    {
      SharedPreferences localSharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", 0);
      prefectures = (ArrayList)new Gson().fromJson(localSharedPreferences.getString("prefecture_data", null), new TypeToken<ArrayList<Prefecture>>()
      {
      }
      .getType());
    }
    return prefectures;
  }

  /**
   * Does nothing when prefectureId is null. The area is looked up only inside the prefecture just
   * found.
   */
  public static void bindPrefecture(User paramUser)
  {
    if (paramUser.prefectureId == null)
      return;
    paramUser.prefecture = findPrefecture(paramUser.prefectureId.longValue());
    if ((paramUser.areaId != null) && (paramUser.prefecture != null))
      paramUser.area = findCity(paramUser.prefecture, paramUser.areaId.longValue());
  }

  /**
   * Null clears both the cache and the stored JSON. apply() writes asynchronously.
   */
  public static void setPrefectures(ArrayList<Prefecture> paramArrayList)
  {
    prefectures = paramArrayList;
    SharedPreferences.Editor localEditor = CustomApplication.appContext.getSharedPreferences("postme_pref", 0).edit();
    if (paramArrayList != null)
      localEditor.putString("prefecture_data", new Gson().toJson(paramArrayList));
    else
      localEditor.putString("prefecture_data", null);
    localEditor.apply();
  }
}
