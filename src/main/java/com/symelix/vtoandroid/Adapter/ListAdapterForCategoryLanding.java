package com.symelix.vtoandroid.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Models.CategoryLandingModel.CategoryLinkItem;
import com.symelix.vtoandroid.R;
import com.squareup.otto.Bus;

import java.util.List;

public class ListAdapterForCategoryLanding extends BaseAdapter
{
    Activity activity;
    Bus bus;
    List<CategoryLinkItem> categoryLinkItemList;
    public ListAdapterForCategoryLanding(Activity activity, List<CategoryLinkItem> categoryLinkItems)
    {
        this.activity = activity;
        this.categoryLinkItemList = categoryLinkItems;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount()
    {
        return categoryLinkItemList.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position)
    {
        return categoryLinkItemList.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public static class CategoryLandingViewHolder
    {
        public RelativeLayout mainLayout;
        public TextView itemName;
        public TextView itemCount;
    }
    /**
     * Get a View that displays the data at the specified position in the data
     * set. The view is inflated from the category item layout and reused when possible.
     *
     * @param position    The position of the item within the adapter's data set of
     *                    the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should
     *                    check that this view is non-null and of an appropriate type before
     *                    using. If it is not possible to convert this view to display the
     *                    correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CategoryLandingViewHolder categoryLandingViewHolder;
        final CategoryLinkItem categoryLinkItem = (CategoryLinkItem) getItem(position);

        try
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_in_category, null);
                categoryLandingViewHolder = new CategoryLandingViewHolder();
                categoryLandingViewHolder.itemName = (TextView) convertView.findViewById(R.id.item_title);
                categoryLandingViewHolder.itemCount = (TextView) convertView.findViewById(R.id.item_count);
                categoryLandingViewHolder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.category_item);
                convertView.setTag(categoryLandingViewHolder);
            }
            else
            {
                categoryLandingViewHolder = (CategoryLandingViewHolder) convertView.getTag();
            }
            // The count is always hidden; this view never fills it in.
            categoryLandingViewHolder.itemCount.setVisibility(View.INVISIBLE);
            // A null title clears the text a recycled row had before.
            if (categoryLinkItem.title != null)
            {
                categoryLandingViewHolder.itemName.setText(categoryLinkItem.title);
            }
            else
            {
                categoryLandingViewHolder.itemName.setText("");
            }
            // Rows without params get no click listener; a recycled row's earlier one is removed.
            if(categoryLinkItem.params != null)
            {
                categoryLandingViewHolder.mainLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(activity, ProductActivity.class);
                        Bundle extras = new Bundle();
                        // Uses the item this row was bound with, even when another item has the
                        // same title.
                        extras.putString("screen_title",categoryLinkItem.screen_title);
                        extras.putSerializable("options", categoryLinkItem.params);
                        intent.putExtra("listingDetail", extras);

                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
            }
            else
            {
                categoryLandingViewHolder.mainLayout.setOnClickListener(null);
            }
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return convertView;
    }
}
