/*
 * Parcelable creator that rebuilds a BookMeta.MCnetBookColumn from a Parcel through its Parcel
 * constructor, and allocates typed arrays of the requested size.
 */
package com.fenneLin.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

class CnetBookColumnCreator implements Parcelable.Creator<BookMeta.MCnetBookColumn> {
    @Override
    public BookMeta.MCnetBookColumn createFromParcel(Parcel in) {
        return new BookMeta.MCnetBookColumn(in);
    }

    @Override
    public BookMeta.MCnetBookColumn[] newArray(int size) {
        return new BookMeta.MCnetBookColumn[size];
    }
}
