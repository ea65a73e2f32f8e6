// Stand-in for Play in-app billing's purchase record, part of the Play billing stand-in.
package com.evnera.util.billing;

public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;

    /**
     * No order id, time, state or signature, as Play purchases carry.
     */
    Purchase(String sku, String token, String developerPayload) {
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " token " + token;
    }
}
