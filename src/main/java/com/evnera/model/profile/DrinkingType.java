/*
 * Converts drinking-habit choices between the integer API value, the constant, and a localized
 * label from string resources. fromValue and fromLabel return null when nothing matches. getLabel
 * and fromLabel share the same three string IDs, so each label from getLabels maps back to its own
 * constant. toString returns the number as text.
 */
package com.evnera.model.profile;

import android.content.Context;

import com.evnera.R;

public enum DrinkingType {
    DONOT(1),           // 飲まない
    SOMETIMES(2),       // 飲むことがある
    ALWAYS(3);          // 飲む
    private int value;  // API上の値
    
    /**
     * コンストラクタ
     */
    private DrinkingType(int value) {
        this.value = value;
    }
    
    /**
     * 値から取得する
     * @param value
     * @return 該当が無い場合は null
     */
    public static DrinkingType fromValue(int value) {
        for (DrinkingType c : DrinkingType.values()) {
            if (c.value == value)
                return c;
        }
        return null;
    }
    
    /**
     * ラベルから取得する
     * @param label
     * @param context
     * @return 該当が無い場合は null
     */
    public static DrinkingType fromLabel(String label, Context context) {
        if (label == null)
            return null;
        // The match is exact against the label resolved for this context's locale. A label from
        // another locale, or one with different case, returns null.
        if (label.equals(context.getString(R.string.drinking_type_donot)))
            return DrinkingType.DONOT;
        else if (label.equals(context.getString(R.string.drinking_type_sometimes)))
            return DrinkingType.SOMETIMES;
        else if (label.equals(context.getString(R.string.drinking_type_always)))
            return DrinkingType.ALWAYS;
        else
            return null;
    }
    
    /**
     * ラベルの一覧を返す
     * @return ラベルの一覧
     */
    public static String[] getLabels(Context context)  {
        DrinkingType[] types = DrinkingType.values();
        String[] labels = new String[DrinkingType.values().length];
        // Labels follow declaration order, DONOT first, so list position i corresponds to
        // values()[i].
        for (int i = 0; i < types.length; ++i) {
            labels[i] = types[i].getLabel(context);
        }
        return labels;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * ラベルを返す
     * @param context
     */
    public String getLabel(Context context) {
        int string_id = 0;
        // All three constants have a branch, so the final else is never reached. A new constant
        // added without a branch here gets a null label.
        if (this.equals(DONOT))
            string_id = R.string.drinking_type_donot;
        else if (this.equals(SOMETIMES))
            string_id = R.string.drinking_type_sometimes;
        else if (this.equals(ALWAYS))
            string_id = R.string.drinking_type_always;
        else
            return null;
        return context.getString(string_id);
    }
    
    /**
     * API上の値を返す
     */
    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
