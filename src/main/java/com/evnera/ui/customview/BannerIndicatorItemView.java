/*
 * One dot of the indicator row under the banner pager: it inflates a layout holding a single child
 * view and swaps that child's background between an on drawable and an off drawable.
 */
package com.evnera.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evnera.R;

/**
 * バナー下のインジケートViewのアイテム(1つ分)
 */
public class BannerIndicatorItemView extends LinearLayout {

    // サブView
    private View indicatorView;

    public BannerIndicatorItemView(Context context) {
        this(context, null);
    }

    public BannerIndicatorItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerIndicatorItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as the root attaches the layout's views to this LinearLayout, so the
        // indicator child can then be found inside it.
        View root = inflate(context, R.layout.view_banner_indicator, this);
        this.indicatorView = root.findViewById(R.id.indicator_item);
    }

    /**
     * 現在のアイテムかどうかを設定する
     * @param on trueなら現在のアイテム, falseならそうじゃない。
     */
    public void setActive(boolean on) {
        this.indicatorView.setBackgroundResource(
                on ? R.drawable.indicator_item_on : R.drawable.indicator_item_off);
    }
}
