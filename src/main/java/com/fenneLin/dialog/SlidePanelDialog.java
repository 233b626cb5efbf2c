/*
 * A Dialog whose window is sized and placed by showPanel, with a tinted overlay view added behind
 * the content and enter and exit animations run on both. showPanel must be called before show,
 * because it loads the animations and creates the overlay that onAttachedToWindow, dismiss and
 * onTouchEvent use. Closing happens in two steps: the first dismiss or cancel starts the exit
 * animation, and onAnimationEnd posts the real Dialog dismiss or cancel once that animation ends.
 * Cancelling with the back key or an outside touch follows the cancelable flag.
 */
package com.fenneLin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenneLin.R;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.GeneralUtil;

@SuppressWarnings("deprecation")
public class SlidePanelDialog extends Dialog
implements AnimationListener
{
	private ViewGroup contentView;
	private ViewGroup overlayView;
	
	private Drawable background;
	private Rect drawingRect = new Rect();

	private boolean cancelable = true;
	/**
	 * cancel sets this after dismiss has cleared it, so that onAnimationEnd calls Dialog.cancel,
	 * which also fires any cancel listener, instead of Dialog.dismiss.
	 */
	boolean cancelPending = false;
	
	private Animation enterAnimation;
	private Animation exitAnimation;
	
	/**
	 * Animation resource ids. setAnimations can replace the slide defaults from initWindow, but
	 * only if it is called before showPanel loads them.
	 */
	private int enterAnim;
	private int exitAnim;
	private int layoutResId;
	
	
	public SlidePanelDialog(Context context, int layoutResId)
	{
		super(context, R.style.slide_panel_dialog);
		this.layoutResId = layoutResId;
		setContentView(this.layoutResId);
		
		initWindow();
	}
	
	
	private void initWindow()
	{
		enterAnim = R.anim.slide_in_bottom;
		exitAnim = R.anim.slide_out_bottom;

		setCanceledOnTouchOutside(false);
		
		Window window = getWindow();
		
		if(Build.VERSION.SDK_INT >= 11)
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		window.setWindowAnimations(R.style.CustomSlideCamera);
	}
	
	/**
	 * The first child of the window's content frame is taken as the panel, so the root of the
	 * layout given to the constructor must be a ViewGroup.
	 */
	private void attachOverlay(int gravity, boolean overlay)
	{
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		
		ViewGroup dialogView = (ViewGroup) decorView.findViewById(android.R.id.content);
		contentView = (ViewGroup) dialogView.getChildAt(0);
		contentView.setTag(this);

		// Applies a background that was set before showPanel. The view's own padding is read first
		// because setting a drawable background replaces the padding with the drawable's, so
		// adding the two keeps both; for example, 10 px of own padding plus 8 px of drawable
		// padding gives 18 px.
		if(background != null)
		{
			int paddingLeft = contentView.getPaddingLeft();
			int paddingRight = contentView.getPaddingRight();
			int paddingTop = contentView.getPaddingTop();
			int paddingBottom = contentView.getPaddingBottom();
			
			contentView.setBackgroundDrawable(background);
			contentView.setPadding(paddingLeft + contentView.getPaddingLeft(), paddingTop + contentView.getPaddingTop(),
						paddingRight + contentView.getPaddingRight(), paddingBottom + contentView.getPaddingBottom());
		}
		
		if(gravity == Gravity.BOTTOM)
			((FrameLayout.LayoutParams)contentView.getLayoutParams()).gravity = Gravity.BOTTOM;
		
		overlayView = new RelativeLayout(getContext());
		overlayView.setBackgroundColor(overlay? 0x1f000000 : Color.TRANSPARENT);
		// Index 0 places the overlay behind the content in the decor view, so the tint shows only
		// around the panel.
		decorView.addView(overlayView, 0);
	}

	public void setOverlayColor(int color)
	{
		overlayView.setBackgroundColor(color);
	}
	
	public void setAnimations(int enter, int exit)
	{
		enterAnim = enter;
		exitAnim = exit;
	}

	/**
	 * y and height set the window's position and height, and Gravity.BOTTOM also pins the content
	 * to the bottom of that window. The exit animation reports to this dialog so that
	 * onAnimationEnd can finish closing.
	 */
	public void showPanel(int gravity, int y, int height, boolean overlay)
	{
		enterAnimation = AnimationUtils.loadAnimation(NetSdkManager.getContext(), enterAnim);
		exitAnimation = AnimationUtils.loadAnimation(NetSdkManager.getContext(), exitAnim);
		exitAnimation.setAnimationListener(this);
		
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		GeneralUtil.SupportImmerseV19(lp);
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = height;
		
		lp.gravity = gravity;
		lp.x = 0;
		lp.y = y;

		window.setAttributes(lp);
		
		attachOverlay(gravity, overlay);
	}
	
	/**
	 * Called before showPanel, this only stores the drawable, and attachOverlay applies it later.
	 */
	public void setPanelBackground(Drawable d)
	{
		background = d;
		
		if(contentView != null && background != null)
		{
			int paddingLeft = contentView.getPaddingLeft();
			int paddingRight = contentView.getPaddingRight();
			int paddingTop = contentView.getPaddingTop();
			int paddingBottom = contentView.getPaddingBottom();
			
			contentView.setBackgroundDrawable(background);
			contentView.setPadding(paddingLeft + contentView.getPaddingLeft(), paddingTop + contentView.getPaddingTop(),
						paddingRight + contentView.getPaddingRight(), paddingBottom + contentView.getPaddingBottom());
		}
	}
	
	public void setTouchDismissEnabled(boolean enabled)
	{
		cancelable = enabled;
	}
	
	/**
	 * The order matters: dismiss resets cancelPending when it starts the exit animation, so the
	 * flag must be set afterwards to last until onAnimationEnd.
	 */
	@Override
	public void cancel() {
		dismiss();
		cancelPending = true;
	}
	
	@Override
	public void dismiss() 
	{
		// A hidden overlay means the exit animation has already started, so a second call closes
		// the dialog at once; a call made while the enter animation is still running does nothing.
		if(overlayView.getVisibility() == View.GONE)
			super.dismiss();
		else if(contentView.getAnimation() == null || contentView.getAnimation().hasEnded())
		{
			cancelPending = false;
			overlayView.setVisibility(View.GONE);
			overlayView.setAnimation(AnimationUtils.loadAnimation(NetSdkManager.getContext(), R.anim.fade_out));
			contentView.setVisibility(View.GONE);
			contentView.setAnimation(exitAnimation);
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// The real close is posted to the view's queue, so it runs after this animation callback
		// returns.
		exitAnimation.setAnimationListener(null);
		contentView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(cancelPending)
					SlidePanelDialog.super.cancel();
				else
					SlidePanelDialog.super.dismiss();
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		
	}
	
	/**
	 * Starts the overlay fade-in and the content's enter animation once the window is attached,
	 * which needs overlayView and enterAnimation from showPanel.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		overlayView.setAnimation(AnimationUtils.loadAnimation(NetSdkManager.getContext(), R.anim.fade_in));
		contentView.setAnimation(enterAnimation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With cancelable false every key is reported as unhandled, not only the back key.
		if(!cancelable)
			return false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			cancel();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(cancelable && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The drawing rect is in the panel's own coordinates, so it is moved down by the
			// panel's y position in the window to match the touch coordinates; x is not moved. For
			// example, a panel 600 px tall at window y 1320 covers y 1320 to 1920, so a touch at y
			// 500 falls outside it and, being inside the overlay's rect, cancels.
			contentView.getDrawingRect(drawingRect);
			int[] location = {0, 0};
			contentView.getLocationInWindow(location);
			
			drawingRect.offset(0, location[1]);
			
			// a touch outside the panel but inside the overlay cancels the dialog
			if(!drawingRect.contains((int) event.getX(), (int) event.getY()))
			{
				overlayView.getDrawingRect(drawingRect);
				
				if(drawingRect.contains((int) event.getX(), (int) event.getY()))
				{
					cancel();
					return true;
				}
			}
		}
		
		return super.onTouchEvent(event);
	}
	
}
