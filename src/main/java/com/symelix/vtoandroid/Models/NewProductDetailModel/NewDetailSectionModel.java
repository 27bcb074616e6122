/*
 * Holds one section as a heading, a column count and a grid of string rows, and flattens it into
 * an Android Parcel and back. The constructor reads the three values in the same order
 * writeToParcel writes them.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

public class NewDetailSectionModel implements Parcelable {
    public String[][] rows;
    public String heading;
    public int column_count;

    protected NewDetailSectionModel(Parcel in) {
        // The two-dimensional array travels through Java serialization as one object, so the cast
        // back to String[][] relies on writeToParcel having written that exact type.
        rows = (String[][]) in.readSerializable();
        heading = in.readString();
        column_count = in.readInt();
    }

    public static final Creator<NewDetailSectionModel> CREATOR = new Creator<NewDetailSectionModel>() {
        @Override
        public NewDetailSectionModel createFromParcel(Parcel in) {
            return new NewDetailSectionModel(in);
        }

        @Override
        public NewDetailSectionModel[] newArray(int size) {
            return new NewDetailSectionModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(rows);
        parcel.writeString(heading);
        parcel.writeInt(column_count);
    }
}
