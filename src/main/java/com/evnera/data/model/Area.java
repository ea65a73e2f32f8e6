/*
 * Holds one area, read by fromJson from a JSON object with id and name; the prefecture fields are
 * filled afterwards by whichever parser holds the enclosing prefecture.
 */
package com.evnera.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class Area implements Serializable {
    @SerializedName("id")
    public Long id;

    @SerializedName("name")
    public String name;

    public Long prefectureId;
    public Long countryId;
    public String prefectureName;

    public static Area fromJson(JSONObject jsonObject) {
        Area area;

        area = new Area();

        // Both keys are required: a missing or mistyped value throws, and the catch returns null
        // instead of a half-filled area.
        try {
            area.id = jsonObject.getLong("id");
            area.name = jsonObject.getString("name");
        } catch (Exception e) {
            area = null;
        }

        return area;
    }

    @Override
    public String toString() {
        return name;
    }
}
