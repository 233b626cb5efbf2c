/*
 * Parcelable creator that rebuilds a BookMeta.MCategoryFilter from a Parcel through its Parcel
 * constructor, and allocates typed arrays of the requested size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class CategoryFilterCreator implements Parcelable.Creator<BookMeta.MCategoryFilter> {
    @Override
    public BookMeta.MCategoryFilter createFromParcel(Parcel in) {
        return new BookMeta.MCategoryFilter(in);
    }

    @Override
    public BookMeta.MCategoryFilter[] newArray(int size) {
        return new BookMeta.MCategoryFilter[size];
    }
}
