package com.symelix.vtoandroid.Models.VTOEarringModel;

import java.util.ArrayList;

//Model Class of the earring product ids that can be tried on
public class ProductList {
    /**
     * Handed in this order to EarringListAdapter.
     */
    public ArrayList<String> products;
}
