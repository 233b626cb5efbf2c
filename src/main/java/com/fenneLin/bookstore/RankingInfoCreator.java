/*
 * Parcelable creator that rebuilds a BookMeta.MRankingInfo from a Parcel through its Parcel
 * constructor, and allocates typed arrays of the given size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class RankingInfoCreator implements Parcelable.Creator<BookMeta.MRankingInfo> {
    @Override
    public BookMeta.MRankingInfo createFromParcel(Parcel in) {
        return new BookMeta.MRankingInfo(in);
    }

    @Override
    public BookMeta.MRankingInfo[] newArray(int size) {
        return new BookMeta.MRankingInfo[size];
    }
}
