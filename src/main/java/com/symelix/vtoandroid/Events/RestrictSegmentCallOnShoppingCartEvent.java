/*
 * Carries a single boolean flag for the shopping cart screen.
 */
package com.symelix.vtoandroid.Events;

public class RestrictSegmentCallOnShoppingCartEvent {

    public boolean flag;

    public RestrictSegmentCallOnShoppingCartEvent(boolean flag){

        this.flag = flag;

    }

}
