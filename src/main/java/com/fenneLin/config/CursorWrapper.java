/*
 * Wraps an Android database cursor for reading query results. Plain getters pass straight through
 * to the cursor. The opt getters first check the column index and the cell, so a caller can pass
 * getColumnIndex's result directly. The caller steps rows with moveToNext and must call close when
 * done.
 */
package com.fenneLin.config;

import android.database.Cursor;

/**
 * A query result of BooksDatabase. The opt getters give the default where the column index is
 * -1 (no such column) or the value is NULL.
 */
public class CursorWrapper {
	/**
	 * Owned by this wrapper once passed in; close releases it.
	 */
	private final Cursor cursor;

	public CursorWrapper(Cursor cursor) {
		this.cursor = cursor;
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public int getCount() {
		return cursor.getCount();
	}

	/**
	 * Gives -1 for a column the query did not select, which the opt getters treat as absent.
	 */
	public int getColumnIndex(String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	public int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	public long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	public double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	public void close() {
		cursor.close();
	}

	/**
	 * True for a negative index or a NULL cell. The index check comes first, so isNull is never
	 * called with -1.
	 */
	private boolean absent(int columnIndex) {
		return columnIndex < 0 || cursor.isNull(columnIndex);
	}

	/**
	 * For example, optString(getColumnIndex("missing"), "") gives "" without touching the cursor's
	 * data.
	 */
	public String optString(int columnIndex, String def) {
		return absent(columnIndex) ? def : cursor.getString(columnIndex);
	}

	public int optInt(int columnIndex, int def) {
		return absent(columnIndex) ? def : cursor.getInt(columnIndex);
	}

	public long optLong(int columnIndex, long def) {
		return absent(columnIndex) ? def : cursor.getLong(columnIndex);
	}

	public double optDouble(int columnIndex, double def) {
		return absent(columnIndex) ? def : cursor.getDouble(columnIndex);
	}
}
