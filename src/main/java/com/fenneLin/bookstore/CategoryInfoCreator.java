/*
 * Parcelable creator that rebuilds a BookMeta.MCategoryInfo from a Parcel through its Parcel
 * constructor, and allocates typed arrays of the given size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class CategoryInfoCreator implements Parcelable.Creator<BookMeta.MCategoryInfo> {
    @Override
    public BookMeta.MCategoryInfo createFromParcel(Parcel in) {
        return new BookMeta.MCategoryInfo(in);
    }

    @Override
    public BookMeta.MCategoryInfo[] newArray(int size) {
        return new BookMeta.MCategoryInfo[size];
    }
}
