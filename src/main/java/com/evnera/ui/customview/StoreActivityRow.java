/*
 * One purchasable product row in the store screen: it shows a star icon, a line with the star
 * count and price, and a bonus line, and it reports taps on the whole row to a listener, passing
 * the row itself. Prices arrive as display strings in PriceInfo and are turned into integers by
 * stripping yen signs and commas before the bonus arithmetic.
 */
package com.evnera.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.StoreProduct;
import com.evnera.util.billing.PriceInfo;

import java.text.NumberFormat;

/**
 * ストアActivityで利用する、情報表示行
 *
 */
public class StoreActivityRow extends LinearLayout {

    private ImageView starImage;
    private TextView descriptionText;
    private TextView bonusText;
    private OnProductSelectListener listener;

    public StoreActivityRow(Context context,
            AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.activity_store_row, this);

        this.starImage = (ImageView) findViewById(R.id.starIv);
        this.descriptionText = (TextView) findViewById(R.id.descriptionTv);
        this.bonusText = (TextView) findViewById(R.id.bonusTv);

        // The listener is read at click time, so setOnProductSelectListener may be called after
        // construction; when none is set, taps are ignored.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onProductSelected(StoreActivityRow.this);
                }
            }
        });
    }

    /**
     *
     * @param pay 価格文字列を持つ商品情報
     * @return 通貨記号とカンマを除いた数字のみのもの
     */
    private int parsePrice(PriceInfo pay) {
        // Removes both the full-width and the regular yen sign and the thousands commas, so
        // "¥1,000" becomes 1000; any other character, such as a decimal point, makes parseInt
        // throw NumberFormatException.
        String notNumber = pay.getPrice().replace("￥", "").replace("¥", "").replace(",", "");
        return Integer.parseInt(notNumber.toString());
    }

    public void setDescription(int star, PriceInfo pay) {
        // The text is "★", the star count, an arrow and the price string as given, for example
        // "★10 → ¥1,000".
        this.descriptionText.setText(
                new StringBuilder().append("★").append(star).append(" → ").append(pay.getPrice()));
    }

    public void setBonus(StoreProduct product,PriceInfo pay,StoreProduct bonusProduct,PriceInfo bonusPrice) {
        // 日本円以外はおまけ表示設定無し。
        if (!bonusPrice.getCurrencyCode().equals("JPY")) {
            // INVISIBLE rather than GONE, so the bonus line still takes its space in the layout.
            this.bonusText.setVisibility(View.INVISIBLE);
            return;
        }
        this.bonusText.setVisibility(View.VISIBLE);

        // Integer division truncates the result. starNum must be non-zero for both products.
        int unitPrice = parsePrice(pay) /product.starNum;
        int price = parsePrice(bonusPrice);
        int bounsUnitPrice = price / bonusProduct.starNum;
        // The saving compares the bonus product's price with buying its stars at the base unit
        // price: base ¥120 for 1 star and bonus ¥1,000 for 10 stars give a unit price of 120, a
        // bonus unit price of 100 and a saving of 120*10-1000 = 200, shown as "¥200お得!!
        // (★1あたり¥100)".
        int bounsPrice = (unitPrice * bonusProduct.starNum) - price;

        StringBuilder bonusTextBuilder = new StringBuilder();
        // おまけ表示
        if (bounsPrice != 0) {
            bonusTextBuilder.append("¥" + NumberFormat.getNumberInstance().format(bounsPrice) + "お得!! ");
        }
        // 1あたりの値段表示
        bonusTextBuilder.append("(★1あたり¥" + bounsUnitPrice + ")");
        this.bonusText.setText(bonusTextBuilder.toString());
    }

    public void setImage(StarPlan plan) {
        // Each plan picks its own icon; a null plan makes the switch throw NullPointerException.
        switch (plan) {
            case PLAN_1:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_1);
                break;
            case PLAN_2:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_2);
                break;
            case PLAN_3:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_3);
                break;
            case PLAN_4:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_4);
                break;
            case PLAN_5:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_5);
                break;
            case PLAN_6:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_6);
                break;
            case PLAN_7:
                this.starImage.setImageResource(R.drawable.ic_evnera_star_icon_7);
                break;
        }
    }

    public void setOnProductSelectListener(OnProductSelectListener listener) {
        this.listener = listener;
    }

    public interface OnProductSelectListener {
        public void onProductSelected(StoreActivityRow row);
    }

    public enum StarPlan {
        PLAN_1,
        PLAN_2,
        PLAN_3,
        PLAN_4,
        PLAN_5,
        PLAN_6,
        PLAN_7;

    }
}
