/*
 * Encodes the state of a placed call as integer codes 0 to 4, from ringing (with or without a
 * known partner) through connected, declined or timed out, and converts a code back to its
 * constant.
 */
package com.evnera.data.type;

public enum CallPhoneWait {
    CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW(0),		// 相手を呼び出しました（相手が誰か知らない）
    CALL_PHONE_WAIT_CALLING_PARTNER_KNOW(1),			// 相手を呼び出しました（相手が誰か知っている）
    CALL_PHONE_WAIT_SUCCESS(2),			// 通話開始した
    CALL_PHONE_WAIT_FAILED_RING_OFF(3),		// 着信拒否された（電話に出なかった）
    CALL_PHONE_WAIT_FAILED_TIME_OUT(4);		// タイムアウトした

    private final int value;

    private CallPhoneWait(int v) {
        value = v;
    }

	/**
     * 数字の値に対応するENUMを取得する
     * @param v 値
     * @return CallPhoneWait
     */
    public static CallPhoneWait fromValue(int v) {
        // Constants are checked in declaration order. Any code outside 0 to 4, such as -1 or 5,
        // falls through to DONT_KNOW, so an unrecognized code looks the same as a real 0.
        if (CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW.getValue() == v) {
        	return CallPhoneWait.CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW;
        } else if (CALL_PHONE_WAIT_CALLING_PARTNER_KNOW.getValue() == v) {
        	return CallPhoneWait.CALL_PHONE_WAIT_CALLING_PARTNER_KNOW;
        } else if (CALL_PHONE_WAIT_SUCCESS.getValue() == v) {
        	return CallPhoneWait.CALL_PHONE_WAIT_SUCCESS;
        } else if (CALL_PHONE_WAIT_FAILED_RING_OFF.getValue() == v) {
        	return CallPhoneWait.CALL_PHONE_WAIT_FAILED_RING_OFF;
        } else if (CALL_PHONE_WAIT_FAILED_TIME_OUT.getValue() == v) {
        	return CallPhoneWait.CALL_PHONE_WAIT_FAILED_TIME_OUT;
        } else {
        	// 該当が無い場合にはデフォルトで最初のコードを指定
        	return CallPhoneWait.CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW;
        }
    }

    /**
     * 数字の値を取得する
     */
    public int getValue() {
        return this.value;
    }
}
