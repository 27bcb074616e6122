/*
 * Data-less bus message; receiving it is the whole signal.
 */
package com.symelix.vtoandroid.Events;

public class ShoppingCartAdapterCouponRemove {
}
