package com.symelix.vtoandroid.Models.MenuModel;

import java.util.HashMap;

//Model Class of one item of the main menu
public class MenuItemModel {

    public String type, screen_title, title;

    public HashMap<String, String> params;
}
