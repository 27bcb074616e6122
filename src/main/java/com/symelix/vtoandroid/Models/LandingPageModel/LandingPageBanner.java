/*
 * A landing page banner that can travel between screens as a Parcelable or a Serializable;
 * parceling writes the four strings in declaration order and reads them back in that same order.
 */
package com.symelix.vtoandroid.Models.LandingPageModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

//Model Class of one banner of a landing page item
public class LandingPageBanner implements Parcelable, Serializable {

    public String image, title, type, screen_title;

    /**
     * Adding a field means putting it at the same position here and in writeToParcel; any mismatch
     * shifts every later string.
     */
    protected LandingPageBanner(Parcel in) {
        image = in.readString();
        title = in.readString();
        type = in.readString();
        screen_title = in.readString();
    }

    /**
     * newArray lets Parcel rebuild arrays and typed lists of banners.
     */
    public static final Creator<LandingPageBanner> CREATOR = new Creator<LandingPageBanner>() {
        @Override
        public LandingPageBanner createFromParcel(Parcel in) {
            return new LandingPageBanner(in);
        }

        @Override
        public LandingPageBanner[] newArray(int size) {
            return new LandingPageBanner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(screen_title);
    }
}
