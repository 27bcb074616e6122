/*
 * Wraps a product listing model so it can be delivered over the bus.
 */
package com.symelix.vtoandroid.Events;

import com.symelix.vtoandroid.Models.ProductListingModel.ProductListModel;

public class LoadProductEvent {
    public ProductListModel productListData ;

    public  LoadProductEvent(ProductListModel data){
        productListData = data;
    }

}
