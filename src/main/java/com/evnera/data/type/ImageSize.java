/*
 * Names four image size variants by string labels. toString returns the label, not the constant
 * name, so concatenation yields "60" rather than "SMALL".
 */
package com.evnera.data.type;

public enum ImageSize {
    ORIGINAL("original"),   // オリジナルサイズ
    SMALL("60"),            // 小サイズ
    MEDIUM("120"),          // 中サイズ
    LARGE("400");           // 大サイズ

    private String label;   // ラベル名

    /**
     * コンストラクタ
     * @param label
     */
    private ImageSize(String label) {
        this.label = label;
    }

    /**
     * ラベル名を返す
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * 文字列表現を返す
     */
    @Override
    public String toString() {
        return this.label;
    }
}
