/*
 * Holds one wishlist product: display strings, two integer prices and a list of available sizes.
 * It is Parcelable so items can be passed between Android components. Each field is written and
 * read at a fixed position, and the sizes list is nested through SizeAndPriceModel's own Parcel
 * code.
 */
package com.symelix.vtoandroid.Models.MyWishlistModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

//Model Class Of WishListItem
public class WishListItem implements Parcelable {
    public String name,item_id,image,price,vto_path,sku,final_price,url,description;
    public int price_number,final_price_number;
    public ArrayList<SizeAndPriceModel> available_sizes;

    /**
     * The read order is name, item_id, sku, image, price, final_price, description, sizes, url,
     * vto_path, then the two ints. This differs from the declaration order but matches
     * writeToParcel, which is the order that must agree.
     */
    protected WishListItem(Parcel in) {
        name = in.readString();
        item_id = in.readString();
        sku = in.readString();
        image = in.readString();
        price = in.readString();
        final_price = in.readString();
        description = in.readString();
        // createTypedArrayList rebuilds each size with SizeAndPriceModel.CREATOR and returns null
        // if a null list was written.
        available_sizes = in.createTypedArrayList(SizeAndPriceModel.CREATOR);
        url = in.readString();
        vto_path = in.readString();
        // The numeric prices are ints, so they cannot hold fractional amounts.
        price_number = in.readInt();
        final_price_number = in.readInt();
    }

    public static final Creator<WishListItem> CREATOR = new Creator<WishListItem>() {
        @Override
        public WishListItem createFromParcel(Parcel in) {
            return new WishListItem(in);
        }

        @Override
        public WishListItem[] newArray(int size) {
            return new WishListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must also be read at the same position in the Parcel constructor.
        dest.writeString(name);
        dest.writeString(item_id);
        dest.writeString(sku);
        dest.writeString(image);
        dest.writeString(price);
        dest.writeString(final_price);
        dest.writeString(description);
        dest.writeTypedList(available_sizes);
        dest.writeString(url);
        dest.writeString(vto_path);
        dest.writeInt(price_number);
        dest.writeInt(final_price_number);
    }
}
