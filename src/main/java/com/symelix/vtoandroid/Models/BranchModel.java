package com.symelix.vtoandroid.Models;

//Model Class to get url from Branch
public class BranchModel {
    /**
     * The field name must match the JSON key for Gson to fill it, and it stays null when the key
     * is absent.
     */
    public String url;
}
