/*
 * An int list on a growing array, with appending and prepending and bounds-safe reads.
 */
package com.fenneLin.utils;

import java.util.Arrays;

/**
 * A growable list of ints; getInt and getLastInt give -1 where there is no such element.
 */
public class DynArrayInt {
	/**
	 * Starts at 16 slots and doubles whenever it is full. Slots at size and beyond hold stale
	 * values that are never read.
	 */
	private int[] values = new int[16];
	private int size = 0;

	public void addInt(int value) {
		insertAt(size, value);
	}

	public void insertInt(int value) {
		insertAt(0, value);
	}

	private void insertAt(int index, int value) {
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		// Shifts the tail one slot right to open index. For an append (index == size) the length
		// is 0 and nothing moves.
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = value;
		size++;
	}

	public int getInt(int index) {
		return index >= 0 && index < size ? values[index] : -1;
	}

	public int getLastInt() {
		// An empty list asks for index -1 and so gives -1, which is also what a stored -1 returns.
		return getInt(size - 1);
	}

	public void removeIndex(int index) {
		if (index >= 0 && index < size) {
			// Closes the gap by shifting the tail left. An index out of range is ignored.
			System.arraycopy(values, index + 1, values, index, size - index - 1);
			size--;
		}
	}

	public void removeAll() {
		// Keeps the grown array, so the capacity is not released.
		size = 0;
	}

	public int getSize() {
		return size;
	}
}
