/*
 * Holds the plain data of one try-at-home product: image, sku, description and name.
 */
package com.symelix.vtoandroid.Models.TryAtHomeModel;

public class TryAtHomeItem {

    public String image;
    public String sku;
    public String desc;
    public String name;
}
