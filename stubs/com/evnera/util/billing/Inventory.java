// Stand-in for Play in-app billing's inventory (prices and owned purchases), part of the Play billing stand-in.
package com.evnera.util.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, PriceInfo> prices = new HashMap<String, PriceInfo>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPriceInfo(String sku, PriceInfo priceInfo) {
        prices.put(sku, priceInfo);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Null for a product that was not asked about.
     */
    public PriceInfo getPriceInfo(String sku) {
        return prices.get(sku);
    }

    /**
     * Null unless the product was bought and not yet consumed.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
