/*
 * Shows a centered, fixed-size loading dialog that holds a page-turning loading view, either as
 * standalone dialogs returned to the caller or as one shared dialog kept in a static field.
 * showLoadingOnce creates the shared dialog only when none is open, and dismissLoadingDialog
 * closes and clears it, so the two calls are meant to be paired. Dialogs returned by
 * showLoadingDialog are not tracked here, so the caller has to dismiss them. Every dialog hides
 * its loading view when it is dismissed, through LoadingViewHideListener.
 */
package com.fenneLin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.fenneLin.R;
import com.fenneLin.views.BookLoadingPageTurningView;

public class LoadingDialogs 
{
	/**
	 * The one dialog managed by showLoadingOnce and dismissLoadingDialog; null means none is
	 * showing.
	 */
	private static Dialog dialog;
	/**
	 * 显示加载的Dialog
	 * @param context
	 * @param text
	 * @return
	 */
	public static Dialog showLoadingDialog(Context context,String text,Object ...objects) 
    {
        Dialog mDIalog = new Dialog(context, R.style.custom_dialog_theme);  
        mDIalog.setCanceledOnTouchOutside(false); 
                
        mDIalog.setContentView(R.layout.alert_loading);
        
        // Only the first extra argument is read, and only when it is a
        // DialogInterface.OnCancelListener; any other value is ignored without error.
        if(objects != null && objects.length > 0 && objects[0] != null){
        	if(objects[0] instanceof DialogInterface.OnCancelListener){
        		mDIalog.setOnCancelListener((DialogInterface.OnCancelListener) objects[0]);
        	}
        }
     
        final BookLoadingPageTurningView loadingView = (BookLoadingPageTurningView) mDIalog.findViewById(R.id.dialog_loading_LoadingView);
        // A text ending in "null", such as "Loading null" produced by joining a null value into a
        // string, is skipped, and the view's text is left unchanged.
        if(text!=null&&!text.endsWith("null"))
        {
        	loadingView.SetLoadingText(text);
        }
        
        
        Window window = mDIalog.getWindow();
        // The window size comes from the dialog_loading_window_width and
        // dialog_loading_window_height dimensions, so the dialog keeps the same size whatever its
        // text.
        window.setLayout(
        		context.getResources().getDimensionPixelSize(R.dimen.dialog_loading_window_width), 
        		context.getResources().getDimensionPixelSize(R.dimen.dialog_loading_window_height));
        window.setGravity(Gravity.CENTER);
        
        mDIalog.setOnDismissListener(new LoadingViewHideListener(loadingView));
        
        mDIalog.show();
        
        
        return mDIalog;
    }
	
	/**
	 * 显示加载的Dialog
	 * @param context
	 * @return
	 */
	public static Dialog showLoadingDialog(Context context,Object ...objects) 
    {
        Dialog mDIalog = new Dialog(context, R.style.custom_dialog_theme);  
        mDIalog.setCanceledOnTouchOutside(false); 
        
        mDIalog.setContentView(R.layout.alert_loading);
        
        if(objects != null && objects.length > 0 && objects[0] != null){
        	if(objects[0] instanceof DialogInterface.OnCancelListener){
        		mDIalog.setOnCancelListener((DialogInterface.OnCancelListener) objects[0]);
        	}
        }
        
        Window window = mDIalog.getWindow();
        window.setLayout(
        		context.getResources().getDimensionPixelSize(R.dimen.dialog_loading_window_width), 
        		context.getResources().getDimensionPixelSize(R.dimen.dialog_loading_window_height));
        window.setGravity(Gravity.CENTER);
        
        final BookLoadingPageTurningView loadingView = (BookLoadingPageTurningView) mDIalog.findViewById(R.id.dialog_loading_LoadingView);
      
        
        mDIalog.setOnDismissListener(new LoadingViewHideListener(loadingView));
        
        mDIalog.show();
        
        
        return mDIalog;
    }
	
	/**
	 * 隐藏加载的Dialog
	 */
	public static void dismissLoadingDialog()
    {
        if(dialog!=null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }
	
    /**
     * Does nothing while a shared dialog exists or while the activity is finishing, so repeated
     * calls show at most one dialog. With no texts it calls the overload without text; otherwise
     * only texts[0] is used, and it goes to the String overload.
     */
    public static void showLoadingOnce(Activity context,String...texts){
        if(dialog == null){
        	if(!context.isFinishing()){
        		 if(texts.length<=0){
        			 dialog = showLoadingDialog(context);
                    }else{
                         dialog = showLoadingDialog(context,texts[0]);
                    }
                    
        	}
        }
    }

	/**
	 * The view is looked up by id, so this works on dialogs from either showLoadingDialog
	 * overload. A dialog without a BookLoadingPageTurningView under that id is left unchanged.
	 */
	public static void setLoadingText(Dialog dialog,String tip,String text){
		View loadingView = dialog.findViewById(R.id.dialog_loading_LoadingView);
		if(loadingView instanceof BookLoadingPageTurningView){
			BookLoadingPageTurningView mloadingView = (BookLoadingPageTurningView) loadingView;
			if(mloadingView!=null)
			{
				// The tip and the text are joined by one space, so "短信已发送，请稍候" and "(20)"
				// give "短信已发送，请稍候 (20)".
				mloadingView.SetLoadingText(tip+" "+text);
			}
		}
	}
}
