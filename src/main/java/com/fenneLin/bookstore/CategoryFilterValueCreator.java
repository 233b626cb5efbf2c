/*
 * Parcelable creator that rebuilds a BookMeta.MCategoryFilterValue by passing the Parcel to its
 * Parcel constructor, and allocates typed arrays of the requested size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class CategoryFilterValueCreator implements Parcelable.Creator<BookMeta.MCategoryFilterValue> {
    @Override
    public BookMeta.MCategoryFilterValue createFromParcel(Parcel in) {
        return new BookMeta.MCategoryFilterValue(in);
    }

    @Override
    public BookMeta.MCategoryFilterValue[] newArray(int size) {
        return new BookMeta.MCategoryFilterValue[size];
    }
}
