package com.symelix.vtoandroid.Models;

//Model Class For Coupon
public class CouponCodeModel {
    /**
     * Field names are the JSON keys, since this class has no SerializedName annotations.
     */
    public String name;
    public String code;
}
