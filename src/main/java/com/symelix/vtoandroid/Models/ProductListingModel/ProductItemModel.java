/*
 * Holds one product from a listing response: thirteen text fields followed by two integer price
 * values. It is parcelled in a fixed order, which the Parcel constructor reads back in the same
 * sequence that writeToParcel writes it. getImage builds the displayed image address from the
 * stored relative image path.
 */
package com.symelix.vtoandroid.Models.ProductListingModel;

import android.os.Parcel;
import android.os.Parcelable;
import com.pridalia.vto.util.VTOConstants;

public class ProductItemModel implements Parcelable {
    public String sku;
    public String id;
    public String category;
    public String final_price;
    public String vto_path;
    public String material;
    public String image;
    public String price;
    public String type;
    public String purity;
    public String name;
    public String offer_text;
    public String special_price;
    /**
     * These are numeric forms of the prices. They are parcelled as ints after all thirteen
     * strings, while price and final_price keep the text forms.
     */
    public int  price_number ;
    public int  final_price_number ;

    /**
     * The field order here must match writeToParcel exactly: the thirteen strings first, then the
     * two ints.
     */
    protected ProductItemModel(Parcel in) {
        sku= in.readString();
        id= in.readString();
        category= in.readString();
        final_price= in.readString();
        vto_path= in.readString();
        material= in.readString();
        image= in.readString();
        price= in.readString();
        type= in.readString();
        purity= in.readString();
        name= in.readString();
        offer_text= in.readString();
        special_price= in.readString();
        price_number= in.readInt();
        final_price_number= in.readInt();
    }

    /**
     * This prefixes the stored relative path with a fixed catalog media base and passes the result
     * through VTOConstants.endpoint. For example, an image of "/a/b.jpg" becomes base + "/a/b.jpg"
     * before that call.
     */
    public String getImage() {
        return VTOConstants.endpoint("https://cdn1.jewelry-store.example/media/catalog/product"+image);
    }

    /**
     * This stores the path as given, without any prefix. Passing a value that getImage returned
     * would add the base a second time.
     */
    public void setImage(String image) {

        this.image = image;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(id);
        dest.writeString(category);
        dest.writeString(final_price);
        dest.writeString(vto_path);
        dest.writeString(material);
        dest.writeString(image);
        dest.writeString(price);
        dest.writeString(type);
        dest.writeString(purity);
        dest.writeString(name);
        dest.writeString(offer_text);
        dest.writeString(special_price);
        // The ints are written last, matching the reads at the end of the Parcel constructor.
        dest.writeInt(price_number);
        dest.writeInt(final_price_number);

    }

    public static final Creator<ProductItemModel> CREATOR = new Creator<ProductItemModel>() {
        @Override
        public ProductItemModel createFromParcel(Parcel in) {
            return new ProductItemModel(in);
        }

        @Override
        public ProductItemModel[] newArray(int size) {
            return new ProductItemModel[size];
        }
    };
}
