/*
 * A text view that picks between two colours from the global night flag each time it redraws.
 */
package com.fenneLin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenneLin.config.Prefs;

/**
 * A TextView drawn in its day colour, or its night colour while Prefs.nightMode (night mode) is on.
 */
public class AutoNightTextView extends TextView implements AutoNightRefresh {
	/**
	 * Both colours are 0, a transparent colour, until SetColors runs.
	 */
	private int iDayColor;
	private int iNightColor;

	public AutoNightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetColors(int day, int night) {
		iDayColor = day;
		iNightColor = night;
		RedrawSelf();
	}

	@Override
	public void RedrawSelf() {
		// Reads Prefs.nightMode at call time, so a view shown before a mode change keeps its old
		// colour until RedrawSelf is called again.
		setTextColor(Prefs.nightMode ? iNightColor : iDayColor);
	}
}
