/*
 * Parses a prefecture and its areas from JSON and pushes the prefecture's id, country id and name
 * down into each area, so each Area carries its parent's identity. Id and name are required, and a
 * failure there or any other exception returns null.
 */
package com.evnera.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Prefecture implements Serializable {
    @SerializedName("id")
    public Long id;

    @SerializedName("country_id")
    public Long countryId;

    @SerializedName("name")
    public String name;

    @SerializedName("areas")
    public ArrayList<Area> areas;

    public static Prefecture fromJson(JSONObject jsonObject) {
        Prefecture prefecture;
        JSONArray areasJson;
        ArrayList<Area> areas;
        Area area;

        prefecture = new Prefecture();

        try {
            prefecture.id = jsonObject.getLong("id");

            // country_id is optional and stays null when absent, so the areas parsed below copy
            // that null.
            if (jsonObject.has("country_id")) {
                prefecture.countryId = jsonObject.getLong("country_id");
            }

            prefecture.name = jsonObject.getString("name");

            if (jsonObject.has("areas")) {
                areasJson = jsonObject.getJSONArray("areas");
                areas = new ArrayList<Area>();
                for (int i = 0; i < areasJson.length(); i++) {
                    area = Area.fromJson(areasJson.getJSONObject(i));
                    // Unparseable areas are dropped rather than failing the prefecture. For
                    // example, id 13 with three areas where one lacks a name gives a list of two,
                    // each with prefectureId 13.
                    if (area != null) {
                        area.prefectureId = prefecture.id;
                        area.countryId = prefecture.countryId;
                        area.prefectureName = prefecture.name;
                        areas.add(area);
                    }
                }
                prefecture.areas = areas;
            }
        } catch (Exception e) {
            prefecture = null;
        }

        return prefecture;
    }

    @Override
    public String toString() {
        return name;
    }
}
