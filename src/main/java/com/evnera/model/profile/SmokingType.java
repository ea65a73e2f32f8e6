/*
 * Converts smoking-habit choices between the integer API value, the constant, and a localized
 * label from string resources. fromValue and fromLabel return null when nothing matches. getLabel
 * and fromLabel must share the same three string IDs, so each label from getLabels maps back to
 * its own constant. toString returns the number as text.
 */
package com.evnera.model.profile;

import android.content.Context;

import com.evnera.R;

public enum SmokingType {
    DONOT(1),           // 吸わない
    SOMETIMES(2),       // 吸うことがある
    ALWAYS(3);          // 吸う
    private int value;  // API上の値
    
    /**
     * コンストラクタ
     */
    private SmokingType(int value) {
        this.value = value;
    }
    
    /**
     * 値から取得する
     * @param value
     * @return 該当が無い場合は null
     */
    public static SmokingType fromValue(int value) {
        for (SmokingType c : SmokingType.values()) {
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
    public static SmokingType fromLabel(String label, Context context) {
        if (label == null)
            return null;
        // The match is exact against the label resolved for this context's locale. A label from
        // another locale, or one with different case, returns null.
        if (label.equals(context.getString(R.string.smoking_type_donot)))
            return SmokingType.DONOT;
        else if (label.equals(context.getString(R.string.smoking_type_sometimes)))
            return SmokingType.SOMETIMES;
        else if (label.equals(context.getString(R.string.smoking_type_always)))
            return SmokingType.ALWAYS;
        else
            return null;
    }
    
    /**
     * ラベルの一覧を返す
     * @return ラベルの一覧
     */
    public static String[] getLabels(Context context)  {
        SmokingType[] types = SmokingType.values();
        String[] labels = new String[SmokingType.values().length];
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
            string_id = R.string.smoking_type_donot;
        else if (this.equals(SOMETIMES))
            string_id = R.string.smoking_type_sometimes;
        else if (this.equals(ALWAYS))
            string_id = R.string.smoking_type_always;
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
