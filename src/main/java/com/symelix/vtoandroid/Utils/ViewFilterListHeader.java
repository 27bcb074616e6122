package com.symelix.vtoandroid.Utils;

import android.widget.TextView;

//View holder of a group header in NewExpandableListAdapter
public class ViewFilterListHeader {

    /**
     * The constructor leaves this null; set it before the holder is used.
     */
    public TextView title;

    public ViewFilterListHeader() {
    }
}
