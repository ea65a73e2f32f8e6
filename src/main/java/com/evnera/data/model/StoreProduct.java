/*
 * Parses one store product: id, Google Play product id, star count and price.
 */
package com.evnera.data.model;

import org.json.JSONObject;

public class StoreProduct {
    public Long id;
    public String googlePlayProductId;
    public int starNum;
    public int price;

    public static StoreProduct fromJson(JSONObject storeProductJson) {
        StoreProduct storeProduct;

        try {
            storeProduct = new StoreProduct();

            // All four keys are required. Any missing or mistyped value throws, and fromJson
            // returns null, so it never returns a half-filled product.
            storeProduct.id = storeProductJson.getLong("id");
            storeProduct.googlePlayProductId = storeProductJson.getString("google_play_product_id");
            storeProduct.starNum = storeProductJson.getInt("star_num");
            storeProduct.price = storeProductJson.getInt("price");
        } catch (Exception e) {
            storeProduct = null;
        }

        return storeProduct;
    }
}
