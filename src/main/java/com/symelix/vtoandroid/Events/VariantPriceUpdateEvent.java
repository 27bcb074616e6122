/*
 * Carries price texts and the current SKU, all set after construction.
 */
package com.symelix.vtoandroid.Events;

public class VariantPriceUpdateEvent {

    public String price, finalPrice, offerText;

    public String currentSKU;

}
