/*
 * Data-less bus message; its type alone is the signal.
 */
package com.symelix.vtoandroid.Events;

public class HideProgressDialogInCouponCodeFragmentEvent {
}
