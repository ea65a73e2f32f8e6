/*
 * Builds feed rows that are either parsed board messages with author and area, or ad slots.
 * fromJson reads the nested BoardMessage object, then the optional Area and User objects, and
 * copies the enclosing prefecture's id, country and name into the area. createAd picks an ad type
 * instead. Any exception in fromJson yields null, and the private constructor leaves the two
 * factories as the only builders.
 */
package com.evnera.data.model;

import com.evnera.ads.AdMediation;
import com.evnera.util.date.DateUtil;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class FeedItem {
    public Long id;
    public String message;
    public User user;

    public Date created;
    public FeedItemType type;
    public Area area;

    public enum FeedItemType {
        TYPE_BOARD_MESSAGE,

        TYPE_NEND_RECTANGLE_1,
        TYPE_NEND_RECTANGLE_2,
        TYPE_NEND_RECTANGLE_3,

        TYPE_IMOBILE_NATIVE_1,
        TYPE_IMOBILE_NATIVE_2,
        TYPE_IMOBILE_NATIVE_3;
    }

    private FeedItem() { }

    public static FeedItem createAd() {
        FeedItem feedItem;
        AdMediation.AdNetwork adNetwork;

        feedItem = new FeedItem();
        adNetwork = AdMediation.chooseNetwork();

        // This is the same choice as in BoardMessage.createAd: nextInt(3) chooses slot 1, 2 or 3,
        // and NEND versus any other network chooses the family. For example, 2 with NEND gives
        // TYPE_NEND_RECTANGLE_3.
        switch (new Random().nextInt(3)) {
        default:
        case 0:
            feedItem.type = (adNetwork == AdMediation.AdNetwork.NEND)
                    ? FeedItemType.TYPE_NEND_RECTANGLE_1
                    : FeedItemType.TYPE_IMOBILE_NATIVE_1;
            break;

        case 1:
            feedItem.type = (adNetwork == AdMediation.AdNetwork.NEND)
                    ? FeedItemType.TYPE_NEND_RECTANGLE_2
                    : FeedItemType.TYPE_IMOBILE_NATIVE_2;
            break;

        case 2:
            feedItem.type = (adNetwork == AdMediation.AdNetwork.NEND)
                    ? FeedItemType.TYPE_NEND_RECTANGLE_3
                    : FeedItemType.TYPE_IMOBILE_NATIVE_3;
            break;
        }

        return feedItem;
    }

    public static FeedItem fromJson(JSONObject jsonObject) {
        FeedItem feedItem;
        JSONObject boardMessageJson;
        JSONObject areaJson;
        Area area;
        Prefecture prefecture;

        try {
            feedItem = new FeedItem();

            boardMessageJson = jsonObject.getJSONObject("BoardMessage");
            feedItem.id = boardMessageJson.getLong("id");
            feedItem.message = boardMessageJson.getString("message");
            feedItem.created = DateUtil.parseDateTime(boardMessageJson.getString("created"));
            feedItem.type = FeedItemType.TYPE_BOARD_MESSAGE;

            // When Area is present it must carry a nested Prefecture object, because getJSONObject
            // throws without it and the whole item becomes null.
            if (jsonObject.has("Area")) {
                areaJson = jsonObject.getJSONObject("Area");

                feedItem.area = Area.fromJson(areaJson);

                prefecture = Prefecture.fromJson(areaJson.getJSONObject("Prefecture"));

                // Either parser returns null on bad input, and the copy runs only when both
                // succeeded. A bad prefecture therefore leaves the area without prefectureId,
                // countryId or prefectureName.
                area = feedItem.area;
                if ((area != null) && (prefecture != null)) {
                    area.prefectureId = prefecture.id;
                    area.countryId = prefecture.countryId;
                    area.prefectureName = prefecture.name;
                }
            }

            if (jsonObject.has("User")) {
                feedItem.user = User.fromJson(jsonObject.getJSONObject("User"));
            }
        } catch (Exception e) {
            feedItem = null;
        }

        return feedItem;
    }
}
