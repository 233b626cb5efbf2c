/*
 * A centred text view that shows a default loading text until the caller sets other text.
 */
package com.fenneLin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The loading dialog's view: shows the loading text.
 */
public class BookLoadingPageTurningView extends TextView {
	public BookLoadingPageTurningView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setText("正在加载...");
	}

	public void SetLoadingText(String text) {
		setText(text);
	}
}
