/*
 * Wraps a SlidePanelDialog that rises from the bottom of the screen and fills it with one of two
 * layouts: the default template with a title and two buttons, or the custom template, which keeps
 * the two buttons and inflates a caller's layout into its container. The static create methods
 * build and show the panel through setup, and callers then chain setters to set texts, colors and
 * the click listener. Both buttons send their clicks to this builder's onClick, which closes the
 * dialog first and then passes the click on to the caller's listener.
 */
package com.fenneLin.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.fenneLin.R;
import com.fenneLin.views.AlignedTextView;
import com.fenneLin.views.AutoNightDrawableBuild;
import com.fenneLin.views.AutoNightTextView;

/**
 * Builds a bottom panel with a title and two buttons. The dialog is already shown when create
 * returns. Each create replaces the static instance; the setters return the builder they are called on.
 */
public class BottomDialogBuilder implements OnClickListener
{
	private SlidePanelDialog dialog;
	private OnClickListener buttonClickListener;
	
	/**
	 * Only the default template has a title view, so this stays null when a custom layout is used,
	 * and setTitle then does nothing.
	 */
	private AlignedTextView titleView;

	private AutoNightTextView positiveButton;
	private AutoNightTextView negativeButton;
	
	private static BottomDialogBuilder instance;
	
	
	/**
	 * A layoutResId of 0 selects the default template with a title, which is what the two-argument
	 * create passes; any other id is inflated into the custom template's container.
	 */
	public static BottomDialogBuilder create(Activity activity, int layoutResId, boolean overlay)
	{
		instance = new BottomDialogBuilder();
		
		instance.setup(activity, layoutResId, overlay);
		
		return instance;
	}
	
	public static BottomDialogBuilder create(Activity activity, boolean overlay)
	{
		instance = new BottomDialogBuilder();
		
		instance.setup(activity, 0, overlay);
		
		return instance;
	}
	
	private void setup(Activity activity,int layoutResId, boolean overlay)
	{
		if(layoutResId == 0){
			dialog = new SlidePanelDialog(activity, R.layout.dialog_bottom_template);
		}else{
			dialog = new SlidePanelDialog(activity, R.layout.dialog_bottom_template_custom);
			LinearLayout mCustomLayout = (LinearLayout) dialog.findViewById(R.id.dialog_bottom_template_layoutCustom);
			mCustomLayout.addView(LayoutInflater.from(activity).inflate(layoutResId, null));
		}
	
		// These animations replace the slide defaults only because they are set before showPanel
		// loads them.
		dialog.setAnimations(R.anim.scale_in_bottom, R.anim.scale_out_bottom);
		
		// The window is as tall as the activity's decor view, and showPanel pins the content to
		// the bottom inside it; for example, a decor view 1920 pixels tall gives a window 1920
		// pixels tall.
		int h = activity.getWindow().getDecorView().getHeight();
		dialog.showPanel(Gravity.BOTTOM, 0, h, overlay);
		
		// show must come after showPanel, because onAttachedToWindow in SlidePanelDialog uses the
		// overlay and the animations that showPanel creates.
		dialog.show();
		
		dialog.setPanelBackground(AutoNightDrawableBuild.BuildFullDrawable(R.drawable.alert_corner_white));
		dialog.findViewById(R.id.dialog_bottom_template_dialogLine1).setBackgroundDrawable(
				AutoNightDrawableBuild.BuildFullDrawable(R.drawable.alert_horizontal_line));
		dialog.findViewById(R.id.dialog_bottom_template_dialogLine2).setBackgroundDrawable(
				AutoNightDrawableBuild.BuildFullDrawable(R.drawable.alert_horizontal_line));
		
		if(layoutResId == 0){
			titleView = (AlignedTextView) dialog.findViewById(R.id.dialog_bottom_template_dialogSubject); 
			titleView.setTextColor(0xff666666);
		}
		
		positiveButton = (AutoNightTextView) dialog.findViewById(R.id.dialog_bottom_template_buttonPositive);
		positiveButton.setOnClickListener(this);
		
		positiveButton.SetColors(0xff4c4c4c,Color.BLACK);
		
		
		negativeButton = (AutoNightTextView) dialog.findViewById(R.id.dialog_bottom_template_buttonNegative);
		negativeButton.setOnClickListener(this);
		
		
		negativeButton.SetColors(0xff4c4c4c,Color.BLACK);
	}
	
	public SlidePanelDialog getDialog()
	{
		return dialog;
	}
	
	/**
	 * Replaces the overlay tint that the overlay flag chose in create.
	 */
	public BottomDialogBuilder setOverlayColor(int color)
	{
		dialog.setOverlayColor(color);
		
		return this;
	}
	
	public BottomDialogBuilder setButtonColors(int dayColor, int nightColor)
	{
		positiveButton.SetColors(dayColor,nightColor);
		
		return this;
	}

	public BottomDialogBuilder setButtonClickListener(OnClickListener listener)
	{
		buttonClickListener = listener;
		
		return this;
	}
	
	public BottomDialogBuilder setTitle(String title)
	{
		if(titleView != null){
			titleView.setText(title);
		}
		
		return this;
	}
	
	/**
	 * A null or empty negative text sets the negative button's parent view to GONE, which takes it
	 * out of the layout and leaves only the positive button.
	 */
	public BottomDialogBuilder setButtonTexts(String positiveText, String negativeText)
	{
		positiveButton.setText(positiveText);
		
		if(negativeText == null || negativeText.length() <= 0)
			((View)negativeButton.getParent()).setVisibility(View.GONE);
		else
			negativeButton.setText(negativeText);
		
		return this;
	}
	
	/**
	 * Passing false makes SlidePanelDialog ignore the back key and outside touches; the default is
	 * true.
	 */
	public BottomDialogBuilder setCancelable(boolean cancelable)
	{
		dialog.setTouchDismissEnabled(cancelable);
		
		return this;
	}
	
	/**
	 * The dialog is dismissed before the caller's listener runs, so the listener sees a dialog
	 * that is already closing; clicks from any other view only close the dialog.
	 */
	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
		
		if(v == positiveButton || v == negativeButton)
		{
			if(buttonClickListener != null)
				buttonClickListener.onClick(v);
		}
	}
	
}
