package com.evnera.model.server;

public enum ServerStatus {
    /**
     * 0001 is an octal literal whose value is 1, so fromCode(1) returns NORMAL.
     */
    NORMAL(0001),           // 正常状態
    MAINTENANCE(1000),      // サーバーメンテナンス
    OUTDATED_CLIENT(2000);  // アプリが最新ではない
    
    private int code;               // ステータスコード
    
    /**
     * コンストラクタ
     * @param code ステータスコード
     */
    private ServerStatus(int code) {
        this.code = code;
    }
    
    /**
     * ステータスコードよりサーバー状態を取得
     * @param code ステータスコード
     * @return 該当が無い場合は null
     */
    public static ServerStatus fromCode(int code) {
        // Returns null for any other code.
        for (ServerStatus s : ServerStatus.values()) {
            if (s.code == code)
                return s;
        }
        return null;
    }
}
