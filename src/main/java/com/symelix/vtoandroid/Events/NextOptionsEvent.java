/*
 * Carries a list of variant options plus the RecyclerView to refresh; both fields are set after
 * construction.
 */
package com.symelix.vtoandroid.Events;

import android.support.v7.widget.RecyclerView;

import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantSectionsOptionsModel;

import java.util.ArrayList;

public class NextOptionsEvent {

    public ArrayList<VariantSectionsOptionsModel> arrayList;

    public RecyclerView recyclerViewForUpdate;

}
