package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MYdxBookDetailInfo through its Parcel constructor; newArray returns an array of null
 * slots of the given size.
 */
class YdxBookDetailInfoCreator implements Parcelable.Creator<BookMeta.MYdxBookDetailInfo> {
    @Override
    public BookMeta.MYdxBookDetailInfo createFromParcel(Parcel in) {
        return new BookMeta.MYdxBookDetailInfo(in);
    }

    @Override
    public BookMeta.MYdxBookDetailInfo[] newArray(int size) {
        return new BookMeta.MYdxBookDetailInfo[size];
    }
}
