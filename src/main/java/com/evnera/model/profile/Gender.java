/*
 * Maps the gender values 1 and 2 to constants and to localized labels. fromValue returns null for
 * any other number, and toString yields the number as text.
 */
package com.evnera.model.profile;

import android.content.Context;

import com.evnera.R;

public enum Gender {
    MALE(1),        // 男性
    FEMALE(2);      // 女性
    private int value;  // API上の値

    /**
     * コンストラクタ
     * @param value
     */
    private Gender(int value) {
        this.value = value;
    }
    
    /**
     * 数値より取得
     * @param value
     * @return 該当が無い場合は null
     */
    public static Gender fromValue(int value) {
        for (Gender gender : Gender.values()) {
            if (gender.value == value)
                return gender;
        }
        return null;
    }
    
    /**
     * 異性を返す
     * @param g
     */
    public static Gender opposite(Gender g) {
        // Any input other than MALE, including null, returns MALE. For example, opposite(FEMALE)
        // and opposite(null) both give MALE.
        if (g == MALE)
            return FEMALE;
        return MALE;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * ラベル文字列を返す
     * @param context
     */
    public String getLabel(Context context) {
        int string_id = 0;
        // Both constants have a branch, so the null return is reached only if a constant is added
        // without a string ID here.
        if (this.equals(MALE))
            string_id = R.string.male;
        else if (this.equals(FEMALE))
            string_id = R.string.female;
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
