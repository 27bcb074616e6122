/*
 * Wraps a further page of product listing data for delivery over the bus.
 */
package com.symelix.vtoandroid.Events;

import com.symelix.vtoandroid.Models.ProductListingModel.ProductListModel;

public class LoadMoreProductEvent {

    public ProductListModel productListData ;

    public  LoadMoreProductEvent(ProductListModel data){
        productListData = data;
    }

}
