package com.symelix.vtoandroid.Models.MyWishlistModel;

import java.util.ArrayList;

//Model Class Of WishList
public class WishListModel {
    public String id;
    public ArrayList<WishListItem> items;
}
