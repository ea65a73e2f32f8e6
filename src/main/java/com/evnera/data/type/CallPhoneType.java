/*
 * Maps the integer call-kind codes 1 and 2 to voice and video constants and back, and fromValue
 * never returns null.
 */
package com.evnera.data.type;

public enum CallPhoneType {
    CALL_PHONE_TYPE_VOICE(1),	// 音声電話
    CALL_PHONE_TYPE_VIDEO(2);	// ビデオ電話 

    private final int value;

    private CallPhoneType(int v) {
        value = v;
    }

	/**
     * 数字の値に対応するENUMを取得する
     * @param v 値
     * @return CallPhoneType
     */
    public static CallPhoneType fromValue(int v) {
        // Unknown codes fall back to voice: fromValue(2) gives VIDEO, but fromValue(0) or
        // fromValue(7) gives VOICE, the same as a real 1.
        if (CALL_PHONE_TYPE_VOICE.getValue() == v) {
        	return CallPhoneType.CALL_PHONE_TYPE_VOICE;
        } else if (CALL_PHONE_TYPE_VIDEO.getValue() == v) {
        	return CallPhoneType.CALL_PHONE_TYPE_VIDEO;
        } else {
        	// 該当が無い場合にはデフォルトで最初のコードを指定
        	return CallPhoneType.CALL_PHONE_TYPE_VOICE;
        }
    }

	/**
     * このENUMが音声電話であるか？
     */
    public boolean isVoice() {
        return (this == CALL_PHONE_TYPE_VOICE);
    }

	/**
     * 数字の値を取得する
     */
    public int getValue() {
        return this.value;
    }
}
