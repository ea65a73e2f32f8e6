/*
 * Common header for the tab screens: it shows a title built from the hosting activity's type and
 * the selected prefecture, a remaining-star count, a sale text, a filter badge and an add-star
 * button. The filter state lives in one AccessRestriction instance that applyFilter and
 * setFilterInfo write into and updateTitle reads from. The add-star button reloads the tab when
 * the session has no token and otherwise opens the store screen.
 */
package com.evnera.ui.customview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.AccessRestriction;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.ads.UserSession;
import com.evnera.ui.activity.BoardActivity;
import com.evnera.ui.activity.CallPhoneAvailListActivity;
import com.evnera.ui.activity.SearchActivity;
import com.evnera.ui.activity.StoreActivity;
import com.evnera.ui.activity.TabChildActivity;

/**
 * 掲示板/検索/通話一覧のヘッダー部分で使う、カスタムレイアウト
 *
 */
public class TopTabHeaderLayout extends LinearLayout {

    private TextView titleText;
    private TextView starNumText;
    private TextView saleText;
    private View filterBadge;
    private AccessRestriction filters = new AccessRestriction();

    public TopTabHeaderLayout(Context context) {
        this(context, null);
    }

    public TopTabHeaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopTabHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_top_common_header, this);
        this.titleText = findViewById(R.id.view_top_top_common_header_title);
        this.starNumText = findViewById(R.id.view_top_top_common_header_star_num);
        this.saleText = findViewById(R.id.view_top_top_common_header_sale_text);
        this.filterBadge = findViewById(R.id.view_top_top_common_header_filter_badge);

        findViewById(R.id.view_top_top_common_header_add_star)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The header must be hosted in a TabChildActivity; any other context makes
                        // this cast throw ClassCastException when the button is tapped.
                        TabChildActivity activity = (TabChildActivity) getContext();
                        final UserSession session = new UserSession();
                        // ログインしていない場合はタブの画面をリロードする
                        if (!session.hasToken()) {
                            activity.reloadTab();
                            return;
                        }

                        // The store screen is started through the object returned by getTopTab
                        // rather than through this activity.
                        Intent intent = new Intent(activity, StoreActivity.class);
                        activity.getTopTab().startActivity(intent);
                    }

                });
    }


    public void updateTitle() {
        Context context = getContext();
        // An activity other than the three listed leaves the primary title empty, so the title
        // starts with the full-width space.
        String primaryTitle = "";
        if(context instanceof BoardActivity){
            primaryTitle = getResources().getString(R.string.activity_top_tab_board);
        }else if(context instanceof SearchActivity){
            primaryTitle = getResources().getString(R.string.activity_top_tab_search);
        }else if(context instanceof CallPhoneAvailListActivity){
            primaryTitle = getResources().getString(R.string.activity_top_tab_call_phone);
        }

        String titleStr;
        // Only the prefecture affects the title; area and gender do not. For example, a board
        // screen with no prefecture shows the board title, a full-width space and the all-states
        // string.
        if(filters.prefecture == null){
            titleStr = primaryTitle + "　" + getResources().getString(R.string.common_all_states);
        }else{
            titleStr = primaryTitle + "　" + filters.prefecture.name;
        }

        this.titleText.setText(titleStr);
    }

    /**
     * フィルター(都道府県・エリア)を設定する
     */
    public void applyFilter(Prefecture prefecture,Area area) {
        this.filters.prefecture = prefecture;
        this.filters.area = area;
        updateTitle();
    }

    /**
     * 検索フィルター選択アイテムを取得する
     */
    public AccessRestriction getSelectedSearchFilterItems(){
        // Returns the field itself, so a caller's changes alter this header's filters without
        // refreshing the title.
        return this.filters;
    }

    /**
     * フィルター用のbadgeを表示・非表示する
     */
    public void setFilterBadgeViewVisibility(int visibility) {
        this.filterBadge.setVisibility(visibility);
    }

    /**
     * フィルターのセット
     */
    public void setFilterInfo(AccessRestriction filters) {
        // Copies the three fields into the header's own filter object rather than keeping the
        // caller's instance.
        this.filters.gender = filters.gender;
        this.filters.prefecture = filters.prefecture;
        this.filters.area = filters.area;
        updateTitle();
    }

    /**
     * genderのセット
     */
    public void setFilterInfo(Integer gender) {
        // No title refresh is needed because the title does not depend on gender.
        this.filters.gender = gender;
    }

    /**
     * フィルター時の押下処理のリスナーをセットする
     */
    public void setFilterOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.view_top_top_common_header_filter).setOnClickListener(listener);
    }

    /**
     * セール中テキストの表示タイプを指定する
     */
    public void setSaleTextVisibility(int visibilityType) {
        this.saleText.setVisibility(visibilityType);
    }

    /**
     * 取得済みの★数を設定する
     */
    public void setStarNum(int starNum) {
        // The count is passed as the format argument of the common_rest_star string resource.
        this.starNumText.setText(
                getResources().getString(R.string.common_rest_star, starNum));
    }

    /**
     * Header部分のタイトルを設定する
     */
    public void setTitle(String title) {
        // Replaces the computed title until applyFilter, setFilterInfo with a filter object, or
        // updateTitle rebuilds it.
        this.titleText.setText(title);
    }
}
