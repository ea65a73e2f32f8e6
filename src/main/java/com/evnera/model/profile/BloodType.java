/*
 * Pairs each blood type with a numeric code and a display name. Lookup by either one is a linear
 * scan over values() that returns null when nothing matches. toString yields the code, not the
 * name, so concatenating AB gives "4".
 */
package com.evnera.model.profile;

public enum BloodType {
    A(1, "A"),
    B(2, "B"),
    O(3, "O"),
    AB(4, "AB");
    
    private int code;
    private String name;
    
    /**
     * コンストラクタ
     */
    private BloodType(int code, String name) {
        this.code = code;
        this.name = name;
    }
    
    /**
     * コードから値を取得する
     * @param code
     * @return 該当が無い場合は null
     */
    public static BloodType fromCode(int code) {
        for (BloodType t : BloodType.values()) {
            if (t.code == code)
                return t;
        }
        return null;
    }
    
    /**
     * 名前から値を取得する
     * @param name 名前
     * @return 該当が無い場合は null
     */
    public static BloodType fromName(String name) {
        // A null name returns null before the scan, which avoids calling equals on null.
        if (name == null)
            return null;
        for (BloodType t : BloodType.values()) {
            // The match is exact and case-sensitive, so "ab" or " AB" return null.
            if (t.name.equals(name))
                return t;
        }
        return null;
    }
    
    /**
     * 名前の一覧を返す
     */
    public static String[] getNames()  {
        BloodType[] types = BloodType.values();
        // Names come out in declaration order, so index i of the result belongs to values()[i].
        String[] names = new String[BloodType.values().length];
        for (int i = 0; i < types.length; ++i) {
            names[i] = types[i].getName();
        }
        return names;
    }
    
    public int getCode() {
        return this.code;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * 文字列に変換する 
     */
    @Override
    public String toString() {
        return String.valueOf(this.code);
    }
}
