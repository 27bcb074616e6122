/*
 * Carries a clicked product's SKU and path, and whether to open VTO.
 */
package com.symelix.vtoandroid.Events;

public class SimilarProductClickedEvent {

    public String sku;
    public String vto_path ;
    /**
     * The initializer is overridden by the constructor, the only way to build this event.
     */
    public boolean openVTO = false ;


    public SimilarProductClickedEvent(String sku, String vto_path,boolean openVTO){
        this.sku = sku;
        this.vto_path = vto_path ;
        this.openVTO = openVTO ;
    }

}
