/*
 * Parcelable creator that rebuilds a BookMeta.MCnetBookSummary from a Parcel through its Parcel
 * constructor, and allocates typed arrays of the requested size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class CnetBookSummaryCreator implements Parcelable.Creator<BookMeta.MCnetBookSummary> {
    @Override
    public BookMeta.MCnetBookSummary createFromParcel(Parcel in) {
        return new BookMeta.MCnetBookSummary(in);
    }

    @Override
    public BookMeta.MCnetBookSummary[] newArray(int size) {
        return new BookMeta.MCnetBookSummary[size];
    }
}
