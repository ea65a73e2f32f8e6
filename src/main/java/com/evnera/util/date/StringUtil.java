/*
 * Joins its arguments with a bare comma between them; a single argument comes back as it is.
 */
package com.evnera.util.date;

import android.text.TextUtils;

public class StringUtil {

    /**
     * Joins with a comma and no space, e.g. "prefecture,area".
     */
    public static String joinWithComma(String... parts) {
        return TextUtils.join(",", parts);
    }
}
