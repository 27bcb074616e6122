package com.symelix.vtoandroid.Models.CategoryLandingModel;

import java.util.List;

//Model Class Of Category Landing
public class CategoryLandingModel {

    public String image;

    /**
     * These fields default to 0 when missing from the JSON.
     */
    public int image_height, image_width;

    /**
     * Links is null, not empty, when the JSON omits it.
     */
    public List<CategoryLinkItem> links;
}
