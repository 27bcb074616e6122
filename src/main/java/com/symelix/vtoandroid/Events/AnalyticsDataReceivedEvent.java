/*
 * Bus message bundling a product detail model, two SKUs and a map of shared analytics values.
 */
package com.symelix.vtoandroid.Events;

import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;

import java.util.HashMap;

public class AnalyticsDataReceivedEvent {

    public NewProductDetailModel newProductDetailModel;
    /**
     * SKU after a change, kept beside initialSKU so both can be compared.
     */
    public String changedSKU;
    public String initialSKU;
    /**
     * Map is stored by reference, not copied.
     */
    public HashMap<String, String> CommonDataForAnalytics_Stored;

    public AnalyticsDataReceivedEvent(NewProductDetailModel newProductDetailModel, String changedSKU, String initialSKU, HashMap<String, String> CommonDataForAnalytics_Stored) {

        this.newProductDetailModel = newProductDetailModel;
        this.changedSKU = changedSKU;
        this.initialSKU = initialSKU;
        this.CommonDataForAnalytics_Stored = CommonDataForAnalytics_Stored;

    }

}
