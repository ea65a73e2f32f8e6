/*
 * Linear searches over a list of prefectures by id, plus helpers for the fixed default choice.
 * Each returns null instead of throwing when nothing matches, and callers choose their own
 * fallback.
 */
package com.evnera.util.app;

import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;

import java.util.ArrayList;

/**
 * Lookups in the prefecture list. The default choice, used where the user has chosen nothing, is
 * prefecture 13 and its first area.
 */
public class ItemFinder {
    private static final long DEFAULT_PREFECTURE_ID = 13L;

    /**
     * Returns null when no prefecture has the id.
     */
    public static Prefecture findItemById(ArrayList<Prefecture> prefectures, long id) {
        // A null list throws NullPointerException. When ids repeat, the first match wins.
        for (Prefecture prefecture : prefectures) {
            if (prefecture.id == id) {
                return prefecture;
            }
        }
        return null;
    }

    public static Prefecture findDefaultPrefecture(ArrayList<Prefecture> prefectures) {
        return findItemById(prefectures, DEFAULT_PREFECTURE_ID);
    }

    /**
     * Returns null when the default prefecture is missing or has no areas.
     */
    public static Area findDefaultArea(ArrayList<Prefecture> prefectures) {
        Prefecture prefecture = findDefaultPrefecture(prefectures);
        // The checks run left to right, so a null areas list never reaches isEmpty.
        if (prefecture == null || prefecture.areas == null || prefecture.areas.isEmpty()) {
            return null;
        }
        return prefecture.areas.get(0);
    }
}
