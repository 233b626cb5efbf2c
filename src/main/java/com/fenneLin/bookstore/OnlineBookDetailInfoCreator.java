/*
 * Parcelable creator that rebuilds a BookMeta.MOnlineBookDetailInfo by handing the Parcel to its
 * Parcel constructor, and allocates typed arrays of whatever size the caller requests.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class OnlineBookDetailInfoCreator implements Parcelable.Creator<BookMeta.MOnlineBookDetailInfo> {
    @Override
    public BookMeta.MOnlineBookDetailInfo createFromParcel(Parcel in) {
        return new BookMeta.MOnlineBookDetailInfo(in);
    }

    @Override
    public BookMeta.MOnlineBookDetailInfo[] newArray(int size) {
        return new BookMeta.MOnlineBookDetailInfo[size];
    }
}
