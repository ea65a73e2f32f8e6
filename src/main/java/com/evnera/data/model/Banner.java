/*
 * Turns a JSON banner description into a Banner with texts, color strings, a decoded bitmap and a
 * link. Every key is optional, and any exception while parsing makes fromJson return null.
 */
package com.evnera.data.model;

import android.graphics.Bitmap;

import com.evnera.util.date.ImageUtil;

import org.json.JSONObject;

public class Banner {
    public String title;
    public String message;
    public String backgroundColor;
    public String textColor;
    public Bitmap image;
    public String url;
    public String webTitle;

    public static Banner fromJson(JSONObject jsonObject) {
        Banner banner;

        try {
            banner = new Banner();

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the field null.
            if (!jsonObject.isNull("banner_title")) {
                banner.title = jsonObject.getString("banner_title");
            }

            if (!jsonObject.isNull("banner_message")) {
                banner.message = jsonObject.getString("banner_message");
            }

            if (!jsonObject.isNull("banner_back_ground_color")) {
                banner.backgroundColor = jsonObject.getString("banner_back_ground_color");
            }

            if (!jsonObject.isNull("banner_text_color")) {
                banner.textColor = jsonObject.getString("banner_text_color");
            }

            // The image arrives as a string handed to ImageUtil.decodeBase64Bitmap, and whatever
            // that returns is stored as is.
            if (!jsonObject.isNull("banner_image")) {
                banner.image = ImageUtil
                        .decodeBase64Bitmap(jsonObject.getString("banner_image"));
            }

            if (!jsonObject.isNull("url")) {
                banner.url = jsonObject.getString("url");
            }

            if (!jsonObject.isNull("web_title")) {
                banner.webTitle = jsonObject.getString("web_title");
            }
        } catch (Exception e) {
            // One failing key discards the whole banner, including the fields already read.
            banner = null;
        }

        return banner;
    }
}
