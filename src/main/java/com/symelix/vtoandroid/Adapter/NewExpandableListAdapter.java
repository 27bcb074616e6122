/*
 * Shows two-level expandable product information: one header per string in listDataHeader, and
 * under each header the rows stored in mainData under that same string. A row is a list of one to
 * four strings, and getChildView shows exactly that many of the four text views in the row layout,
 * left to right. getChild hands back a group's whole row list, and getChildView picks the row at
 * childPosition. Group and child views are recycled through a view-holder object kept in each
 * view's tag.
 */
package com.symelix.vtoandroid.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.ViewFilterListHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Both holder fields are reassigned on every getChildView or getGroupView call, so they only
     * refer to the holder of the view most recently bound.
     */
    ChildViewHolder childViewHolder;
    ViewFilterListHeader groupHolder;
    /**
     * Keys must match the strings in listDataHeader exactly, because every child lookup goes
     * header string, then this map.
     */
    HashMap<String, List<ArrayList<String>>> mainData;
    private int lastPosition = -1;
    private Context context;
    private List<String> listDataHeader;

    public NewExpandableListAdapter(Context context,
                                    List<String> listDataHeader,
                                    HashMap<String, List<ArrayList<String>>> data) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        mainData = data;
    }

    // Returns all rows of the group; each row is a list of up to four column values.
    @Override
    public List<ArrayList<String>> getChild(int groupPosition, int childPosition) {
        // childPosition plays no part here; callers index into the returned list themselves, as
        // getChildView does.
        return mainData.get(listDataHeader.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds reports false, so the list cannot rely on ids
        // surviving a change to the data.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // A fresh holder is made on each call but is only kept when a new view is inflated; a
        // recycled view brings its own holder from its tag.
        childViewHolder = new ChildViewHolder();
        final List<ArrayList<String>> childList = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent, so layout params on its root element are not
            // applied by the inflater.
            convertView = inflater.inflate(R.layout.info_product_detail_list_item, null);

            childViewHolder.productInfo = (TextView) convertView.findViewById(R.id.product_info_tv);
            childViewHolder.productInfoValue = (TextView) convertView.findViewById(R.id.product_info_tv_value);
            childViewHolder.priceBreakUpValue = (TextView) convertView.findViewById(R.id.price_breakup_value);
            childViewHolder.priceBreakUpWeight = (TextView) convertView.findViewById(R.id.price_breakup_weight);
            convertView.setTag(childViewHolder);

        } else {
            // A recycled view whose tag is not a ChildViewHolder is handed back unchanged, without
            // this row's text.
            if (convertView.getTag().getClass() != ChildViewHolder.class) {
                return convertView;
            }
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        final ArrayList<String> row = childList.get(childPosition);

        // The row's size picks how many views are shown, e.g. ["Weight", "4.5 g"] has size 2:
        // productInfo shows "Weight", productInfoValue shows "4.5 g", and both price views are
        // GONE. Views left visible keep text from their previous use only until overwritten here.
        if (row.size() == 1) {
            childViewHolder.productInfo.setVisibility(View.VISIBLE);
            childViewHolder.productInfoValue.setVisibility(View.GONE);
            childViewHolder.priceBreakUpValue.setVisibility(View.GONE);
            childViewHolder.priceBreakUpWeight.setVisibility(View.GONE);
            childViewHolder.productInfo.setText(row.get(0));

        } else if (row.size() == 2) {
            childViewHolder.productInfo.setVisibility(View.VISIBLE);
            childViewHolder.productInfoValue.setVisibility(View.VISIBLE);
            childViewHolder.priceBreakUpValue.setVisibility(View.GONE);
            childViewHolder.priceBreakUpWeight.setVisibility(View.GONE);
            childViewHolder.productInfo.setText(row.get(0));
            childViewHolder.productInfoValue.setText(row.get(1));
        } else if (row.size() == 3) {
            childViewHolder.productInfo.setVisibility(View.VISIBLE);
            childViewHolder.productInfoValue.setVisibility(View.VISIBLE);
            childViewHolder.priceBreakUpValue.setVisibility(View.VISIBLE);
            childViewHolder.priceBreakUpWeight.setVisibility(View.GONE);

            childViewHolder.productInfo.setText(row.get(0));
            childViewHolder.productInfoValue.setText(row.get(1));
            childViewHolder.priceBreakUpValue.setText(row.get(2));
        } else if (row.size() == 4) {
            childViewHolder.productInfo.setVisibility(View.VISIBLE);
            childViewHolder.productInfoValue.setVisibility(View.VISIBLE);
            childViewHolder.priceBreakUpValue.setVisibility(View.VISIBLE);
            childViewHolder.priceBreakUpWeight.setVisibility(View.VISIBLE);
            childViewHolder.productInfo.setText(row.get(0));
            childViewHolder.productInfoValue.setText(row.get(1));
            childViewHolder.priceBreakUpValue.setText(row.get(2));
            childViewHolder.priceBreakUpWeight.setText(row.get(3));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of the row list for the header, matching the indexes getChildView
        // accepts.
        return mainData.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        groupHolder = new ViewFilterListHeader();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
            groupHolder.title = (TextView) convertView.findViewById(R.id.lblListHeader);
            convertView.setTag(groupHolder);
        } else {
            // A recycled group view is expected to carry the ViewFilterListHeader set when it was
            // inflated.
            groupHolder = (ViewFilterListHeader) convertView.getTag();
        }
        groupHolder.title.setText(headerTitle);
        // The title view's tag records the group position it currently shows.
        groupHolder.title.setTag(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the four row text views so recycled views skip findViewById; row index 0 to 3 fills
     * them in declared order.
     */
    public static class ChildViewHolder {
        TextView productInfo;
        TextView productInfoValue;
        TextView priceBreakUpValue;
        TextView priceBreakUpWeight;
    }
}
