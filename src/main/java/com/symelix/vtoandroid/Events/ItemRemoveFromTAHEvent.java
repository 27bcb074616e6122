/*
 * Carries the SKU of the try-at-home item a user asked to remove.
 */
package com.symelix.vtoandroid.Events;

public class ItemRemoveFromTAHEvent {

    public String sku;

    public ItemRemoveFromTAHEvent(String sku) {
        this.sku = sku;
    }
}
