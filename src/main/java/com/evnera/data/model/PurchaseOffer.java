/*
 * Gson target for a purchase offer. The -1 and null initializers remain when a key is absent,
 * because Gson only overwrites the fields present in the JSON.
 */
package com.evnera.data.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOffer {
    @SerializedName("time_limit_hours")
    public int timeLimitHours = -1;

    @SerializedName("expiry_seconds")
    public long expirySeconds = -1;

    @SerializedName("price")
    public int price = -1;

    @SerializedName("star_num")
    public int starNum = -1;

    @SerializedName("google_play_product_id")
    public String googlePlayProductId = null;
}
