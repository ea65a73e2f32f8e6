/*
 * A single tab view built from an inflated layout that holds an icon, a label, an unread badge, a
 * badge count and a standby text; its setters change those child views directly. The
 * text-and-image constructor inflates through the three-argument constructor and then sets the
 * content.
 */
package com.evnera.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnera.R;

/**
 * カスタムTabLayout
 *
 */
public class CustomTabLayout extends RelativeLayout {

    private View unreadImage;
    private TextView unreadText;
    private TextView text;
    private ImageView image;
    private TextView standbyText;

    public CustomTabLayout(Context context, String text, int imageRes) {
        this(context, null);
        this.setContent(text, imageRes);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating into this attaches the children before findViewById looks them up.
        LayoutInflater.from(getContext()).inflate(R.layout.view_top_tab_layout, this);
        this.unreadImage = this.findViewById(R.id.view_top_tab_layout_unread_image);
        this.unreadText = findViewById(R.id.view_top_tab_layout_unread_text);
        this.text = findViewById(R.id.view_top_tab_layout_text);
        this.image = findViewById(R.id.view_top_tab_layout_image);
        this.standbyText = findViewById(R.id.view_top_tab_layout_standby_text);
    }

    /**
     * タブ内の文字列や画像の設定
     */
    public void setContent(String text, int imageRes) {
        this.text.setText(text);
        this.image.setImageResource(imageRes);
    }

    /**
     * 選択状態を設定する
     */
    public void setSelectedState(boolean selected) {
        // The label and the icon share one color: the primary color when selected, gray otherwise.
        int colorRes = selected ? R.color.app_primary_color : R.color.gray;
        this.text.setTextColor(getResources().getColor(colorRes));
        this.image.setColorFilter(getResources().getColor(colorRes));
    }

    /**
     * 未読テキストの設定
     */
    public void setBadgeText(int unreadNum) {
        // Counts above 99 are shown as 99, so 150 shows "99"; zero or a negative count clears the
        // text but leaves its visibility as it was.
        if (unreadNum > 0) {
            if (unreadNum > 99) {
                unreadNum = 99;
            }
            unreadText.setText(String.valueOf(unreadNum));
            unreadText.setVisibility(View.VISIBLE);
        } else {
            unreadText.setText("");
        }
    }

    /**
     * 未読ビューの表示・非表示を設定
     */
    public void setBadgeVisibility(int visibility) {
        // Affects only the badge image; the count text's visibility is set separately by
        // setBadgeText.
        this.unreadImage.setVisibility(visibility);
    }

    /**
     * 待機中Viewの表示・非表示を設定
     */
    public void setStandbyViewVisibility(int visibility) {
        this.standbyText.setVisibility(visibility);
    }
}
