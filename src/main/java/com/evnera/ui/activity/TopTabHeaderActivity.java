/*
 * Adds a shared header to tab children, showing a prefecture/area filter, a star count and a sale
 * label. setupHeader has to run once the layout is set. It finds the header view, restores the
 * saved filter from the "postme_pref" preferences under keys that each subclass supplies, and
 * makes the filter icon open SearchFilterActivity for a result. onActivityResult receives that
 * result, applies and saves the selection, and then calls onFilterChanged. onResume refreshes the
 * star count, the sale label and the filter badge.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.evnera.R;
import com.evnera.ads.UserSession;
import com.evnera.data.model.AccessRestriction;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.ui.customview.TopTabHeaderLayout;
import com.evnera.util.app.PrefectureStore;

public abstract class TopTabHeaderActivity extends TabChildActivity {
    protected TopTabHeaderLayout headerLayout;

    /**
     * Both keys use -1 to mean nothing is saved. With no saved prefecture, only the title is
     * updated and the preferences are left alone. If the saved prefecture id is no longer in
     * PrefectureStore, both arguments stay null, so applySelection removes both keys. For example,
     * if the saved area is missing from the found prefecture's areas, applySelection receives
     * (prefecture, null) and drops only the area key.
     */
    private void restoreSelectedFilter() {
        //SharedPreferencesからフィルター情報を取得
        SharedPreferences prefs = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        Long savedPrefectureId = prefs.getLong(getPrefectureIdKey(), -1);
        Long savedAreaId = prefs.getLong(getAreaIdKey(), -1);

        if (savedPrefectureId == -1) {
            headerLayout.updateTitle();
            return;
        }
        if (savedAreaId == -1) {
            savedAreaId = null;
        }

        //保存済みの都道府県・エリアを検索
        Prefecture prefecture = null;
        for (Prefecture p : PrefectureStore.getPrefectures()) {
            if (p.id.equals(savedPrefectureId)) {
                prefecture = p;
            }
        }

        Area area = null;
        if (savedAreaId != null && prefecture != null) {
            for (Area a : prefecture.areas) {
                if (a.id.equals(savedAreaId)) {
                    area = a;
                }
            }
        }

        applySelection(prefecture, area);
    }

    /**
     * Keeps the stored preferences in step with the header. Each non-null value is written under
     * its subclass key and each null removes that key, so a null prefecture clears the saved
     * filter. apply() writes to disk asynchronously.
     */
    protected void applySelection(Prefecture prefecture, Area area) {
        headerLayout.applyFilter(prefecture, area);
        //フィルター設定をSharedPreferenceに保存
        SharedPreferences prefs = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefecture != null) {
            editor.putLong(getPrefectureIdKey(), prefecture.id);
        } else {
            editor.remove(getPrefectureIdKey());
        }
        if (area != null) {
            editor.putLong(getAreaIdKey(), area.id);
        } else {
            editor.remove(getAreaIdKey());
        }
        editor.apply();
    }


    @Override
    public void setSaleVisible(boolean isVisible) {
        if (headerLayout != null) {
            headerLayout.setSaleTextVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected abstract String getAreaIdKey();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4369 is the request code passed by the filter icon listener in setupHeader. On RESULT_OK
        // the intent is expected to carry an AccessRestriction under "EXTRA_FILTER_ITEMS".
        if (resultCode == Activity.RESULT_OK && requestCode == 4369) {
            AccessRestriction restriction = (AccessRestriction) data.getSerializableExtra("EXTRA_FILTER_ITEMS");
            headerLayout.setFilterInfo(restriction);
            applySelection(restriction.prefecture, restriction.area);

            onFilterChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateStarNum();

        // headerLayout stays null until setupHeader runs, so a subclass that never calls it skips
        // these updates.
        if (headerLayout != null) {
            // The sale text follows the host's campaign state.
            headerLayout.setSaleTextVisibility(getTopTab().isCampaignActive() ? View.VISIBLE : View.INVISIBLE);

            boolean isFilterValid = headerLayout.getSelectedSearchFilterItems().isValid();
            // The badge is shown when the current filter is not valid and hidden when it is.
            headerLayout.setFilterBadgeViewVisibility(isFilterValid ? View.INVISIBLE : View.VISIBLE);
        }

    }

    protected abstract String getPrefectureIdKey();

    protected abstract void onFilterChanged();

    @Override
    public void onTabShown() {
        updateStarNum();
    }

    protected void setupHeader() {
        if (headerLayout == null) {
            headerLayout = findViewById(R.id.view_top_header_layout);
        }

        restoreSelectedFilter();

        //絞り込みアイコン押下時
        headerLayout.setFilterOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopTabHeaderActivity.this, SearchFilterActivity.class);
                intent.putExtra("EXTRA_FILTER_ITEMS", headerLayout.getSelectedSearchFilterItems());
                startActivityForResult(intent, 4369);
            }
        });
    }

    /**
     * Shows 0 stars when no user is logged in. The header is left untouched until setupHeader has
     * found it.
     */
    protected void updateStarNum() {
        int starNum = 0;
        if (headerLayout != null && UserSession.getCurrentUser() != null) {
            starNum = UserSession.getCurrentUser().starNum.intValue();
        }
        if (headerLayout != null) {
            headerLayout.setStarNum(starNum);
        }
    }
}
