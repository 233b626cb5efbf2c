/*
 * Parcelable creator that rebuilds a BookMeta.MBookSimpleInfo by handing the whole Parcel to its
 * Parcel constructor, and allocates typed arrays of the requested size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class BookSimpleInfoCreator implements Parcelable.Creator<BookMeta.MBookSimpleInfo> {
    @Override
    public BookMeta.MBookSimpleInfo createFromParcel(Parcel in) {
        return new BookMeta.MBookSimpleInfo(in);
    }

    @Override
    public BookMeta.MBookSimpleInfo[] newArray(int size) {
        return new BookMeta.MBookSimpleInfo[size];
    }
}
