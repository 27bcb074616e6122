/*
 * Plain data holder for a link type, two titles and a string-to-string map of params.
 */
package com.symelix.vtoandroid.Models.CategoryLandingModel;

import java.util.HashMap;

public class CategoryLinkItem {


    public String type,screen_title,title;
    public HashMap<String,String> params;
}
