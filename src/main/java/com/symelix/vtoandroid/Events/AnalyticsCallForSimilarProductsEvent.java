/*
 * Carries the SKU of a similar product for an analytics bus message.
 */
package com.symelix.vtoandroid.Events;

public class AnalyticsCallForSimilarProductsEvent {

    public String similar_product_sku;

    public AnalyticsCallForSimilarProductsEvent(String sku) {

        this.similar_product_sku = sku;

    }
}
