/*
 * Carries a removed wishlist row's position and SKU, and a flag from the sender.
 */
package com.symelix.vtoandroid.Events;

public class RemoveEventFromWishlist {

    public int position;
    public String sku;
    public  boolean emptyFlag;

    /**
     * The flag's meaning is set by whoever posts the event.
     */
    public RemoveEventFromWishlist(int position, String sku, boolean emptyFlag){

        this.position = position;
        this.emptyFlag = emptyFlag;
        this.sku = sku;
    }

}
