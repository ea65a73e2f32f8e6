// Stand-in for Play in-app billing's product details (price), part of the Play billing stand-in.
package com.evnera.util.billing;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A product's price in yen, formatted as the store shows it, e.g. "￥1,200".
 */
public class PriceInfo {
    private final String price;

    PriceInfo(int priceYen) {
        // Always yen; Play formats in the buyer's currency.
        this.price = "￥" + NumberFormat.getNumberInstance(Locale.JAPAN).format(priceYen);
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return "JPY";
    }
}
