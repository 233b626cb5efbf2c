/*
 * Runs a top-up screen where the user picks one amount card and submits it. Submitting asks
 * BookStoreClient for a ticket. When OnNewDataArrived then gets flag 307 with no error, the
 * returned URL is posted "bt=<amount>" inside the embedded WebView. In onCreate, synCookies first
 * copies cookies for one hard-coded host from HttpManager's cookie store into the WebView, so that
 * post runs in the same session. The loading overlay shown on submit is hidden again by the right
 * toolbar button, while UpdateSkin and onPostCreate adjust colors and spacing.
 */
package com.fenneLin.activityComm;

import com.fenneLin.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenneLin.activityManager.BaseActivity;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.config.Prefs;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.download.HttpManager;
import com.fenneLin.listener.DataListener;
import com.fenneLin.utils.CommonResource;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.views.AlignedTextView;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class Cmcc_PrepareCharge extends BaseActivity implements View.OnClickListener, DataListener 
{
	private Dialog iDlgHandle;
	private ImageView iToolabLeftBtn;
	private ImageView iToolabRightBtn;
	private AlignedTextView iDescTipAtv;
	private Button iSubmitBtn;
	private WebView iWebView;
	/**
	 * Parsed from the selected card's label; holds card 6's value as soon as setUpChargeEvent
	 * runs.
	 */
	int iChargeFee;
	/**
	 * The card selected last, which loses its selection when another card is chosen.
	 */
	View iLastChargeSelView;
	
	
	private void synCookies()
	{
		CookieSyncManager.createInstance(that);
		CookieManager cookieManager =
				CookieManager.getInstance();
		cookieManager.setAcceptCookie(true); 
		List<Cookie> cookies=HttpManager.getInstance().getCookieStore().getCookies();
        if (cookies!=null){
            
		for(Cookie cookie:cookies)
		{
			// Only cookies whose domain exactly equals the hard-coded host are copied; all others
			// are skipped.
			if (!cookie.getDomain().equals("wap.cmread.com")) 
				continue;
			StringBuilder cookieText = new StringBuilder();
			// Each cookie is rebuilt as a "name=value; domain=...; path=..." string and stored for
			// that host.
			cookieText.append(cookie.getName()).append("=").append(cookie.getValue()).append("; domain=").append(cookie.getDomain())
				.append("; path=").append(cookie.getPath());
			cookieManager.setCookie("wap.cmread.com", cookieText.toString());
		}
		// The sync is reached only when the cookie list is non-null.
		CookieSyncManager.getInstance().sync();
        }
	}
	private void GoBack()
	{
		finish();
	}
	private void DoPreSubmitCharge()
	{
		// This screen is the DataListener, so the reply arrives in OnNewDataArrived; the overlay
		// stays shown until the right toolbar button hides it.
		BookStoreClient.getInstance().requestTicket(iChargeFee, this);
		findViewById(R.id.rl_cmcc_pc_loading).setVisibility(View.VISIBLE);
	}
	private void DoPostCharge(String postUrl)
	{
		// For example, iChargeFee 9 posts the bytes of "bt=9", encoded with the platform's default
		// charset.
		String postData="bt="+iChargeFee;
		iWebView.postUrl(postUrl, postData.getBytes());
	}
	private void ShowNetWaitDlg(String... prompt)
	{
		if(prompt.length<=0)
			iDlgHandle = LoadingDialogs.showLoadingDialog(that,this);
		else
			iDlgHandle = LoadingDialogs.showLoadingDialog(that, prompt[0], this); 
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmcc_prepare_charge);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		((TextView)findViewById(R.id.pd_title_name)).setText("手机阅读充值");
		iToolabLeftBtn = (ImageView)findViewById(R.id.pd_reader_topleftbtn);
		iToolabLeftBtn.setOnClickListener(this);
		iToolabRightBtn = (ImageView)findViewById(R.id.pd_reader_toprightbtn);
		iToolabRightBtn.setVisibility(View.VISIBLE);
		iToolabRightBtn.setOnClickListener(this);
		iDescTipAtv = (AlignedTextView)findViewById(R.id.cmcc_prepare_charge_desc);
		if(Prefs.nightMode)iDescTipAtv.setBigCharTextColor(0xffc4c4c4);
		else iDescTipAtv.setBigCharTextColor(0xffffffff);
		iDescTipAtv.setEmphasisBgColor(0x99748538);
		iDescTipAtv.setBigCharCount(9);
		iDescTipAtv.setText(" 充值和使用说明"+" 本频道充值书券仅限购买和阅读“中国移动阅读基地”书籍，移动阅读基地是国内最大的文学作品集散地，拥有超过100万的原创作品和出版图书");
		iSubmitBtn = (Button)findViewById(R.id.cmcc_prepare_charge_submit);
		iSubmitBtn.setText("提交充值");
		iSubmitBtn.setOnClickListener(this);
		iWebView = (WebView)findViewById(R.id.cmcc_prepare_charge_webview);
		iWebView.getSettings().setJavaScriptEnabled(true);
		iWebView.getSettings().setSupportZoom(true);
		iWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            	// Every finished page hides the accept area and the title line.
            	findViewById(R.id.rl_cmcc_pc_accept).setVisibility(View.GONE);
            	findViewById(R.id.cmcc_prepare_charge_jf_title).setVisibility(View.GONE);
               super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, whatever its host, loads inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
		// Cookies are copied during creation, before any submit can reach DoPostCharge, so the
		// charge post carries them.
		synCookies();
		setUpChargeEvent();
		UpdateSkin();
	}
	private void setUpChargeEvent() 
	{
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!v.isSelected()){
					v.setSelected(true);
					ViewGroup viewGroup = (ViewGroup)v.getParent();
					TextView textView = (TextView)viewGroup.getChildAt(1);
					textView.setSelected(true);
					iChargeFee = Integer.valueOf(textView.getText().toString()); //充值金额
					if(iLastChargeSelView != null){
						iLastChargeSelView.setSelected(false);
						ViewGroup viewGroup2 = (ViewGroup)iLastChargeSelView.getParent();
						TextView textView2 = (TextView)viewGroup2.getChildAt(1);
						textView2.setSelected(false);
					}
					iLastChargeSelView = v;
				}
			}
		};
		View card1 = findViewById(R.id.cmcc_prepare_charge_card_6);
		card1.setOnClickListener(listener);
		// performClick selects card 6 by default; iLastChargeSelView is still null then, so
		// nothing is deselected.
		card1.performClick();
		findViewById(R.id.cmcc_prepare_charge_card_9).setOnClickListener(listener);
		findViewById(R.id.cmcc_prepare_charge_card_12).setOnClickListener(listener);
		findViewById(R.id.cmcc_prepare_charge_card_18).setOnClickListener(listener); 
		findViewById(R.id.cmcc_prepare_charge_card_30).setOnClickListener(listener);
		findViewById(R.id.cmcc_prepare_charge_card_60).setOnClickListener(listener);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// From API 19 on, the toolbar's first child and the loading overlay are pushed down by
		// DeviceInfo.iSys_status_height; the += adds it once per created window.
		if(Build.VERSION.SDK_INT >= 19){
			RelativeLayout aParent=(RelativeLayout) findViewById(R.id.iToolab);
			RelativeLayout aChild=(RelativeLayout) aParent.getChildAt(0);
			RelativeLayout.LayoutParams aParams = (RelativeLayout.LayoutParams) aChild.getLayoutParams();
			aParams.topMargin += DeviceInfo.iSys_status_height;
			RelativeLayout alerter=(RelativeLayout) findViewById(R.id.rl_cmcc_pc_loading);
			RelativeLayout.LayoutParams alerterParams = (RelativeLayout.LayoutParams) alerter.getLayoutParams();
			alerterParams.topMargin += DeviceInfo.iSys_status_height;
		}
	}
	@Override
	public void UpdateSkin() 
	{
		// Rebuilds every skinned drawable and color each time it runs, so the screen follows
		// whatever skin CommonResource holds at that moment.
		Drawable td = CommonResource.BuildSkinDrawable(R.drawable.default_two_level_topbar, 0);
		RelativeLayout toolab = (RelativeLayout)findViewById(R.id.iToolab);
		toolab.setBackgroundDrawable(td);
		((TextView)findViewById(R.id.pd_title_name)).setTextColor(CommonResource.Instance().iSkinColors[0].value);
		Drawable bg = CommonResource.BuildSkinDrawable(R.drawable.page_bg);
		getWindow().getDecorView().setBackgroundDrawable(bg);
		iToolabLeftBtn.setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.pd_reader_btn_bg_selector, 0));
		iToolabLeftBtn.setImageDrawable(CommonResource.BuildSkinDrawable(R.drawable.pd_reader_top_back));
		iToolabRightBtn.setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.pd_reader_btn_bg_selector, 0));
		iToolabRightBtn.setImageDrawable(CommonResource.BuildSkinDrawable(R.drawable.pd_reader_top_homepage));
		iDescTipAtv.SetColors(CommonResource.Instance().iSkinColors[8], CommonResource.Instance().iSkinColorsNight[8]);
		TextView line = (TextView)findViewById(R.id.cmcc_prepare_charge_jf_title);
		line.setTextColor(CommonResource.Instance().iSkinColors[4].value);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first press of Back closes the screen; key repeats and all other keys return
		// false and are not consumed here.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(event.getRepeatCount()==0)
			{
				GoBack();
				return true;
			}
		}
		return false;
	}
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// Cancelling the wait dialog also cancels every pending BookStoreClient request, including
		// a ticket request in flight.
		resetWaitDlg();
		BookStoreClient.getInstance().cancelAllRequests();
	}
	@Override
	public void onClick(View v) 
	{
		if(v==iToolabLeftBtn)
		{
			GoBack();
		}
		else if(v==iToolabRightBtn)
		{
			// The right button steps back in web history first; once there is none, it swaps the
			// loading overlay back to the charge form.
			if(iWebView.canGoBack()){
				iWebView.goBack();
			}else{
				if(findViewById(R.id.rl_cmcc_pc_loading).getVisibility() == View.VISIBLE){
					findViewById(R.id.cmcc_prepare_charge_content).setVisibility(View.VISIBLE);
					findViewById(R.id.rl_cmcc_pc_loading).setVisibility(View.GONE);
				}
			}
		}
		else if(v == iSubmitBtn)
		{
			DoPreSubmitCharge();
		}
	}
	protected boolean resetWaitDlg()
	{
		boolean netcanceled = false;
		if(iDlgHandle!=null)
		{
			netcanceled = true;
			iDlgHandle.dismiss();
			iDlgHandle = null;
		}
		return netcanceled;
	}
	@Override
	public boolean OnNewDataArrived(int nFlag, int nError,Object result, Object... objs) 
	{
		// Any reply closes the wait dialog first. Only error 0 with flag 307 acts, and the result
		// must then be the post URL string. The method always returns true.
		if(iDlgHandle != null){
			iDlgHandle.dismiss();
			iDlgHandle = null;
		}
		if(nError==0)
		{
			switch (nFlag) 
			{
				case 307:
					DoPostCharge((String)result);
				break;

				default:
				break;
			}
		}
		return true;
	}
}
