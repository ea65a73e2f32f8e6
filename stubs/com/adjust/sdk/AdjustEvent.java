// Stand-in for the Adjust tracking SDK's AdjustEvent, which no registry serves.
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    String getEventToken() {
        return eventToken;
    }

    double getRevenue() {
        return revenue;
    }

    String getCurrency() {
        return currency;
    }
}
