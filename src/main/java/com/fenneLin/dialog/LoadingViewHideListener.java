/*
 * A dismiss listener, attached by LoadingDialogs, that makes the dialog's loading view invisible
 * as soon as the dialog closes.
 */
package com.fenneLin.dialog;

import android.content.DialogInterface;
import android.view.View;

import com.fenneLin.views.BookLoadingPageTurningView;

class LoadingViewHideListener implements DialogInterface.OnDismissListener 
{
    private final BookLoadingPageTurningView loadingView;

    LoadingViewHideListener(BookLoadingPageTurningView loadingView) 
    {
        this.loadingView = loadingView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        // INVISIBLE hides the view but keeps its space in the layout.
        loadingView.setVisibility(View.INVISIBLE);
    }
}
