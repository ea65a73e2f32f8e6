package com.evnera.model.profile;

/**
 * getValue yields 1 for ALIVE and 2 for LEAVE.
 */
public enum LifeStatus {
    ALIVE(1),   // 生存
    LEAVE(2);   // 退会
    private int value;  // 値

    /**
     * コンストラクタ
     * @param value
     */
    private LifeStatus(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
