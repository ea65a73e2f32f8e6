/*
 * Parses a record holding an id and a creation time from a nested FootPrint object, plus a User
 * from the sibling User key.
 */
package com.evnera.data.model;

import com.evnera.util.date.DateUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FootPrint {
    public Long id;
    public Date created;
    public User user;

    private FootPrint() { }

    public static FootPrint fromJson(JSONObject jsonObject) {
        FootPrint footPrint = new FootPrint();
        JSONObject footPrintJson;

        try {
            footPrintJson = jsonObject.getJSONObject("FootPrint");

            footPrint.id = footPrintJson.getLong("id");
            footPrint.created = DateUtil.parseDateTime(footPrintJson.getString("created"));
            footPrint.user = User.fromJson(jsonObject.getJSONObject("User"));
        } catch (JSONException e) {
            e.printStackTrace();
            footPrint = new FootPrint();
        }

        return footPrint;
    }
}
