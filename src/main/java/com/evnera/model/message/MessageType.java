package com.evnera.model.message;

/**
 * toString yields the numeric code. name() still gives the constant name.
 */
public enum MessageType {
    MESSAGE(1),                     // 一般メッセージ
    WINK(2),                        // ウィンク
    CALL_REQUEST(3),                // 通話リクエスト
    CALL_CALLING(4),                // 呼び出し
    CALL_START(5),                  // 通話開始
    CALL_NOTICE(6),                 // 通話通知
    AGE_VERIFY_APPROVED(7),         // 年齢認証承認
    AGE_VERIFY_UNAPPROVED(8),        // 年齢認証非承認
    VIDEO_CALL_REQUEST(9);          // ビデオ通話リクエスト
    
    private int value;              // 値

    /**
     * コンストラクタ
     * @param value
     */
    private MessageType(int value) {
        this.value = value;
    }

    /**
     * 文字列表現を返す
     */
    @Override
    public String toString() {
        // WINK becomes "2", so concatenating a constant yields its code.
        return String.valueOf(this.value);
    }
}
