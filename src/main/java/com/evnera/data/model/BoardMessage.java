/*
 * Models one row of a message board, which is either a real message parsed by fromJson or an ad
 * slot made by createAd. The private constructor leaves these two factories as the only way to
 * build one. The type field tells which kind it is: TYPE_BOARD_MESSAGE for a message, or one of
 * the six ad constants otherwise.
 */
package com.evnera.data.model;

import com.evnera.ads.AdMediation;
import com.evnera.util.date.DateUtil;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class BoardMessage {
    public Long id;
    public String message;
    public Date created;
    public BoardMessageType type;

    public Long areaId;
    public Long prefectureId;

    public enum BoardMessageType {
        TYPE_BOARD_MESSAGE,

        TYPE_NEND_RECTANGLE_1,
        TYPE_NEND_RECTANGLE_2,
        TYPE_NEND_RECTANGLE_3,

        TYPE_IMOBILE_NATIVE_1,
        TYPE_IMOBILE_NATIVE_2,
        TYPE_IMOBILE_NATIVE_3;
    }

    private BoardMessage() { }

    public static BoardMessage createAd() {
        BoardMessage boardMessage;
        AdMediation.AdNetwork adNetwork;

        boardMessage = new BoardMessage();
        adNetwork = AdMediation.chooseNetwork();

        // nextInt(3) yields 0, 1 or 2 and so picks slot 1, 2 or 3. The network from chooseNetwork
        // picks the family: NEND gives a NEND rectangle, and any other network gives an IMOBILE
        // native. For example, 1 with a non-NEND network gives TYPE_IMOBILE_NATIVE_2. The default
        // label shares case 0's branch.
        switch (new Random().nextInt(3)) {
        default:
        case 0:
            boardMessage.type = (adNetwork == AdMediation.AdNetwork.NEND)
                ? BoardMessageType.TYPE_NEND_RECTANGLE_1
                : BoardMessageType.TYPE_IMOBILE_NATIVE_1;
            break;

        case 1:
            boardMessage.type = (adNetwork == AdMediation.AdNetwork.NEND)
                ? BoardMessageType.TYPE_NEND_RECTANGLE_2
                : BoardMessageType.TYPE_IMOBILE_NATIVE_2;
            break;

        case 2:
            boardMessage.type = (adNetwork == AdMediation.AdNetwork.NEND)
                ? BoardMessageType.TYPE_NEND_RECTANGLE_3
                : BoardMessageType.TYPE_IMOBILE_NATIVE_3;
            break;
        }

        return boardMessage;
    }

    public static BoardMessage fromJson(JSONObject jsonObject) {
        BoardMessage boardMessage;
        JSONObject boardMessageJson;

        try {
            boardMessage = new BoardMessage();

            // The fields live in a nested BoardMessage object. Every key is required, including
            // area_id and prefecture_id, and any failure makes the method return null.
            boardMessageJson = jsonObject.getJSONObject("BoardMessage");

            boardMessage.id = boardMessageJson.getLong("id");
            boardMessage.message = boardMessageJson.getString("message");
            boardMessage.created = DateUtil.parseDateTime(boardMessageJson.getString("created"));
            boardMessage.type = BoardMessageType.TYPE_BOARD_MESSAGE;
            boardMessage.areaId = boardMessageJson.getLong("area_id");
            boardMessage.prefectureId = boardMessageJson.getLong("prefecture_id");
        } catch (Exception e) {
            boardMessage = null;
        }

        return boardMessage;
    }
}
