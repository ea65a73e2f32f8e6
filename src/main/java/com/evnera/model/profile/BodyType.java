/*
 * Converts body-type choices between the integer API value, the constant, and a label read from
 * string resources for the given Context. getLabel and fromLabel must use the same four string
 * IDs, so that every label from getLabels turns back into its own constant. toString returns the
 * integer as text, not the constant name.
 */
package com.evnera.model.profile;

import android.content.Context;

import com.evnera.R;

public enum BodyType {
    SLIM(1),        // やせている
    NORMAL(2),      // 普通
    OVERWEIGHT(3),  // 太っている
    MACHO(4);       // 筋肉質
    private int value;  // API上の値
    
    /**
     * コンストラクタ
     */
    private BodyType(int value) {
        this.value = value;
    }
    
    /**
     * 値から取得する
     * @param value
     * @return 該当が無い場合は null
     */
    public static BodyType fromValue(int value) {
        for (BodyType c : BodyType.values()) {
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
    public static BodyType fromLabel(String label, Context context) {
        if (label == null)
            return null;
        // Each branch compares against the label resolved for this context's locale. A label saved
        // under another locale, or one differing only in case, returns null.
        if (label.equals(context.getString(R.string.style_type_slim)))
            return BodyType.SLIM;
        else if (label.equals(context.getString(R.string.style_type_normal)))
            return BodyType.NORMAL;
        else if (label.equals(context.getString(R.string.style_type_overweight)))
            return BodyType.OVERWEIGHT;
        else if (label.equals(context.getString(R.string.style_type_macho)))
            return BodyType.MACHO;
        else
            return null;
    }
    
    /**
     * ラベルの一覧を返す
     * @return ラベルの一覧
     */
    public static String[] getLabels(Context context)  {
        BodyType[] types = BodyType.values();
        // Labels follow declaration order, SLIM first, so a picked position i maps back to
        // values()[i].
        String[] labels = new String[BodyType.values().length];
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
        // With the four current constants the final else is never reached. A new constant with no
        // branch here would make getLabel return null and leave a null entry in getLabels.
        if (this.equals(SLIM))
            string_id = R.string.style_type_slim;
        else if (this.equals(NORMAL))
            string_id = R.string.style_type_normal;
        else if (this.equals(OVERWEIGHT))
            string_id = R.string.style_type_overweight;
        else if (this.equals(MACHO))
            string_id = R.string.style_type_macho;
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
