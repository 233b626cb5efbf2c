package com.fenneLin.dialog;

import android.content.DialogInterface;
import android.view.View;

import com.fenneLin.views.BookLoadingPageTurningView;

class LoadingViewHideListenerAlt implements DialogInterface.OnDismissListener 
{
    private final BookLoadingPageTurningView loadingView;

    LoadingViewHideListenerAlt(BookLoadingPageTurningView loadingView) 
    {
        this.loadingView = loadingView;
    }

    /**
     * Hides the loading view on dismiss. This one is attached by the overload that takes loading
     * text.
     */
    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        loadingView.setVisibility(View.INVISIBLE);
    }
}
