/*
 * Lets a view redraw itself in day or night colours on demand.
 */
package com.fenneLin.views;

/**
 * A view that redraws itself in the day or night colours.
 */
public interface AutoNightRefresh {
	void RedrawSelf();
}
