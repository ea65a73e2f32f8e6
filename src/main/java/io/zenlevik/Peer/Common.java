/*
 * Static helpers for joining paths with the platform separator, looking up an enum by ordinal,
 * reading typed values from org.json objects, building a timestamp query string and making random
 * alphanumeric tokens. The JSON readers share one pattern. A null object or key returns the
 * default at once. Any exception from the lookup or conversion is caught and turned into the
 * default.
 */
package io.zenlevik.Peer;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {

    private static final String TAG = Common.class.getSimpleName();
    public static final Integer DEFAULT_TOKEN_LENGTH = 16;

//=================================================================================================

    public static void appendPath(StringBuilder baseSB, String path) {
        // Joins so that one separator sits at the boundary. With '/' as separator, "a/" + "/b"
        // drops the trailing slash to give "a/b", and "a" + "b" inserts one to give "a/b". "a/" +
        // "b" and "a" + "/b" are appended as they are. An empty builder gets a leading separator
        // unless path starts with one.
        if(null == baseSB) {return;}
        if(null == path) {return;}
        if(0 >= path.length()) {return;}

        char baseLast = 0;
        char pathFirst = path.charAt(0);

        if(0 < baseSB.length()) {
            baseLast = baseSB.charAt(baseSB.length() - 1);
        }

        if(File.separatorChar == baseLast) {
            if(File.separatorChar == pathFirst) {
                baseSB.deleteCharAt(baseSB.length() - 1);
            }
        } else {
            if(File.separatorChar != pathFirst) {
                baseSB.append(File.separator);
            }
        }

        baseSB.append(path);
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> E fromOrdinal(Class<E> clz, int ordinal) {
        // An ordinal outside 0 to count minus one throws ArrayIndexOutOfBoundsException; it does
        // not return null.
        return clz.getEnumConstants()[ordinal];
    }

    public static Boolean getBooleanValue(JSONObject obj, String key, Boolean defaultVal) {
        Boolean ret = defaultVal;
        if(null == obj) {return ret;}
        if(null == key) {return ret;}
        try {

            // A missing key makes get throw, which yields the default. A string goes through
            // Boolean.parseBoolean, so only a case-insensitive "true" gives true and "yes" gives
            // false. Values of other types leave the default.
            Object tmp = obj.get(key);
            if(tmp instanceof Boolean) {
                ret = (Boolean)tmp;
            }
            else if(tmp instanceof String) {
                ret = Boolean.parseBoolean((String) tmp);
            }
        }
        catch (Exception e) {
            ret = defaultVal;
        }
        return ret;
    }

    public static Integer getIntegerValue(JSONObject obj, String key, Integer defaultVal) {
        Integer ret = defaultVal;
        if(null == obj) {return ret;}
        if(null == key) {return ret;}
        try {

            Object tmp = obj.get(key);
            // Strings must hold a plain integer: "42" gives 42, while "4.5" throws and returns the
            // default. Numbers that are not strings are truncated by intValue, so 4.9 becomes 4.
            if(tmp instanceof String) {
                ret = Integer.parseInt((String) tmp);
            }
            else {
                if (tmp instanceof Integer) {
                    ret = (Integer) tmp;
                }
                else if (tmp instanceof Number) {
                    ret = ((Number) tmp).intValue();
                }
            }
        }
        catch (Exception e) {
            ret = defaultVal;
        }
        return ret;
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        JSONArray ret = null;
        if(null == obj) {return ret;}
        if(null == key) {return ret;}
        try {
            ret = obj.getJSONArray(key);
        }
        catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public static JSONObject getJSONObject(JSONObject obj, String key) {
        JSONObject ret = null;
        if(null == obj) {return ret;}
        if(null == key) {return ret;}
        try {
            ret = obj.getJSONObject(key);
        }
        catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public static String getStringValue(JSONObject obj, String key, String defaultVal) {
        String ret = defaultVal;
        if(null == obj) {return ret;}
        if(null == key) {return ret;}
        try {
            ret = obj.getString(key);
        }
        catch (Exception e) {
            ret = defaultVal;
        }
        return ret;
    }

    public static String getTSValue() {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();

        /**
         * Unix Epochミリ秒の計算
         */
        cal.set(1970, Calendar.JANUARY, 1);
        final long unixepoch = cal.getTimeInMillis();

        /**
         * Unix Epochからの経過秒数の計算
         */
        cal = Calendar.getInstance(TimeZone.getDefault());
        // unixepoch is the UTC millisecond count at the epoch, so the difference is whole seconds
        // since the epoch. A random fraction printed with 16 decimals is appended, so seconds 100
        // and random 0.5 give "ts=1000.5000000000000000".
        final String ts = String.format("%d", ((cal.getTimeInMillis() / 1000L) - (unixepoch / 1000L)));

        final String rnd = String.format("%.16f", Math.random());

        return String.format("ts=%s%s", ts, rnd);
    }

    /**
     * Draws each character on its own from the 62 letters and digits using SecureRandom. A length
     * of 0 or less gives an empty string, and a null length throws NullPointerException when it is
     * unboxed.
     */
    public static String randomToken(Integer length) {
        final String seed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final int max = seed.length();
        StringBuilder sb = new StringBuilder();
        final Random rnd = new SecureRandom();

        /**
         * Generate a token
         */
        for (int i = 1; i <= length; i++) {
            int index = rnd.nextInt(max);
            sb.append(seed.charAt(index));
        }

        /**
         * Return a token
         */
        return sb.toString();
    }
}
