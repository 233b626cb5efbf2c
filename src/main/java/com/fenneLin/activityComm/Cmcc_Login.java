/*
 * Lets a user sign in to the bookstore service with a phone number and password, or through a
 * one-tap SMS flow that sends a configured message and then polls the server. Password login saves
 * the number, the remember flag and, when remember is checked, a Base64 form of the password. It
 * then calls BookStoreClient and shows a loading dialog that OnNewDataArrived later dismisses. The
 * SMS flow runs from ShowAutoSmsRegisterPanel to DoSendSmsAndListen and a sent-broadcast receiver,
 * then to DoBeginListen and iListenerRunnable in a one-second loop whose server queries come back
 * through OnNewDataArrived. iListenCount, iDlgHandle and iSmsReceiver are shared across these
 * steps: HandleSmsRegErrMsg resets the count and dialog, and onPause, when finishing, drops the
 * receiver and any pending tick.
 */
package com.fenneLin.activityComm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneLin.R;
import com.fenneLin.activityManager.BaseActivity;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.bookstore.BookstoreConfig;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;
import com.fenneLin.config.Prefs;
import com.fenneLin.dialog.BottomDialogBuilder;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.dialog.SlidePanelDialog;
import com.fenneLin.download.Base64Codec;
import com.fenneLin.listener.DataListener;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.CommonResource;
import com.fenneLin.utils.DeviceUtil;
import com.fenneLin.utils.GeneralUtil;
import com.fenneLin.utils.Tracer;
import com.fenneLin.views.AlignedTextView;
import com.fenneLin.views.AutoNightDrawableBuild;
import com.fenneLin.views.AutoNightTextView;

import java.net.URLEncoder;
import java.util.List;

/**
 * Serves as click listener for every button here and as the DataListener that receives both login
 * results and SMS-query results.
 */
public class Cmcc_Login extends BaseActivity implements OnClickListener,DataListener
{
	private EditText iPhoneEt;
	private EditText iPwdEt;
	private CheckBox iRememberPwdCb;
	private Button iLoginBtn;
	private Button iSendSmsBtn;
	private Button iAutoSendSmsBtn;
	private Button iRegisterBtn;
	private ImageView iToolbarLeftBtn;
	private AlignedTextView iDescTv;
	private TextView iRegisterHeadTv;
	
	/**
	 * Taken from the launching intent's "default_intent_key"; when non-null, login uses the
	 * redirect variant of requestLogin, and any result other than Integer.MIN_VALUE just returns
	 * RESULT_OK.
	 */
	private String iRedirectUrl;
	///////////////自动注册/////////////////
	BroadcastReceiver iSmsReceiver;
	/**
	 * Message code for the 6-second send timeout posted to vCheckTimeUpHandle.
	 */
	private final int KCheckSmsSendTimeout = 1;
	/**
	 * Shared counter: it first counts sent-broadcast results for the message parts, then is reset
	 * to 0 and counts one-second listen ticks.
	 */
	int iListenCount = 0;
	/**
	 * Tick ceiling; DoBeginListen reports a timeout once iListenCount exceeds it, and the dialog
	 * shows iWaitSeconds minus the count as a countdown.
	 */
	int iWaitSeconds = 20;
	/**
	 * 0 means not read yet; CanShowSmsReg caches DeviceUtil.GetCarrierType() here, 1 to 3 pick the
	 * settings keys, and -1 always allows SMS login.
	 */
	private int iCarrierType = 0;
	/**
	 * Setting value read before sending and passed with each requestSmsLogin query.
	 */
	String iLastVCode;
	/**
	 * Loading dialog currently shown, for either flow; every place that dismisses it also sets it
	 * to null, so later checks skip it.
	 */
	Dialog iDlgHandle;
	private static final int KRequestActivity_Register = 100;
	
	/**
	 * URL-encoded redirect target, or channel when there is no redirect, sent with SMS queries;
	 * computed on the first DoBeginListen and then kept.
	 */
	String iDirectUrl;
	/**
	 * Fires only when no sent broadcast arrives within 6 seconds of sending; it drops the receiver
	 * and reports error type 4, which shows the same permission dialog as a failed send.
	 */
	@SuppressLint("HandlerLeak")
	Handler vCheckTimeUpHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(iSmsReceiver != null)
			{
				that.unregisterReceiver(iSmsReceiver);
				iSmsReceiver = null;
			}
			HandleSmsRegErrMsg(4);
		}
	};
	
	/**
	 * Returns whether one-tap SMS login may be offered. Carrier 1 needs a non-empty "smsTo"
	 * setting, and carriers 2 and 3 need their own number setting plus
	 * AppConfig.nocmccSmsRegEnable. -1 returns true and any other value false. Because the cache
	 * test is on 0, a carrier lookup that itself returns 0 is repeated on each call.
	 */
	private boolean CanShowSmsReg()
	{
		if(iCarrierType == 0)
			iCarrierType = DeviceUtil.GetCarrierType();
		if(iCarrierType == 1)
			return BookstoreConfig.primaryStore.getSettingText("smsTo").length() > 0;
		if(iCarrierType == 2)
			return BookstoreConfig.primaryStore.getSettingText("ltSmsto").length() > 0 && AppConfig.nocmccSmsRegEnable;
		if(iCarrierType == 3)
			return BookstoreConfig.primaryStore.getSettingText("dxSmsto").length() > 0 && AppConfig.nocmccSmsRegEnable;
		if(iCarrierType == -1)
			return true;
		return false;
	}
	
	/**
	 * Sends the configured SMS, possibly split into parts, to the number for aCarrierType and arms
	 * the 6-second timeout; listening begins only from the receiver, after every part reports
	 * RESULT_OK. Any exception during setup undoes the receiver registration and shows a toast
	 * instead.
	 */
	@SuppressLint("HandlerLeak")
	final void DoSendSmsAndListen(final int aCarrierType)
	{
		try
		{
			String lContent;
			if(aCarrierType == 1)
			{
				// Carrier 1 uses the "cmcc" pair of settings and every other type the "noCmcc"
				// pair, for both the query code and the message text.
				iLastVCode = BookstoreConfig.primaryStore.getSetting("cmccRm");
				lContent = BookstoreConfig.primaryStore.getSetting("cmccContent");
			}
			else
			{
				iLastVCode = BookstoreConfig.primaryStore.getSetting("noCmccRm");
				lContent = BookstoreConfig.primaryStore.getSetting("noCmccContent");
			}
			final SmsManager lSMSManager = SmsManager.getDefault();
			// Every part fires the same sent intent, so the receiver counts results until it has
			// seen lDiv.size() of them; for example, 2 parts need two RESULT_OK broadcasts.
			final List<String> lDiv = lSMSManager.divideMessage(lContent);
			iSmsReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent.getAction().equals("SENT_SMS_ACTION"))
					{
						// The first sent result of any kind cancels the timeout, so later parts
						// are no longer timed.
						vCheckTimeUpHandle.removeMessages(KCheckSmsSendTimeout);
						switch (getResultCode())
						{
						case Activity.RESULT_OK:
							iListenCount++;
							// Last part confirmed: stop listening for sends, reset the shared
							// counter to 0 so it now counts ticks, and show the full countdown,
							// (20) with the default wait.
							if(lDiv.size() == iListenCount)
							{
								that.unregisterReceiver(iSmsReceiver);
								iSmsReceiver = null;
								Tracer.Log("发送短信成功，开始侦听 iListenCount = "+iListenCount);
								iListenCount = 0;
								LoadingDialogs.setLoadingText(iDlgHandle, "短信已发送，请稍候", String.format("(%d)", iWaitSeconds-iListenCount));
								DoBeginListen();
							}
							break;
						// Any non-OK result for any part abandons the send as error type 2.
						default:
							that.unregisterReceiver(iSmsReceiver);
							iSmsReceiver = null;
							HandleSmsRegErrMsg(2);
							break;
						}
					}
				}
			};
			// Defaults to "smsTo"; types 2 and 3 override it, so type 1 and any other value use
			// the default.
			String lNumber = BookstoreConfig.primaryStore.getSetting("smsTo");
			if(aCarrierType == 2)
				lNumber = BookstoreConfig.primaryStore.getSetting("ltSmsto");
			else if(aCarrierType == 3)
				lNumber = BookstoreConfig.primaryStore.getSetting("dxSmsto");
			Intent intent = new Intent("SENT_SMS_ACTION");
			PendingIntent sentIntent = PendingIntent.getBroadcast(that,0, intent, 0);
			// Registered after the intent is built but before any part is sent, so no early result
			// is missed. Every path that unregisters this receiver also nulls iSmsReceiver, so it
			// is not unregistered twice.
			that.registerReceiver(iSmsReceiver, new IntentFilter("SENT_SMS_ACTION"));
			for (String dialMessage : lDiv)
				lSMSManager.sendTextMessage(lNumber, null, dialMessage,sentIntent, null);
			// The wait dialog is made non-cancelable during the send; setCancelable relies on
			// ShowNetWaitDlg having just stored the dialog in iDlgHandle.
			ShowNetWaitDlg("短信发送中...");
			iDlgHandle.setCancelable(false);
			vCheckTimeUpHandle.sendEmptyMessageDelayed(KCheckSmsSendTimeout, 6000);
		}
		catch (Exception e)
		{
			if(iSmsReceiver != null)
			{
				that.unregisterReceiver(iSmsReceiver);
				iSmsReceiver = null;
			}
			Toast.makeText(that, "短信注册服务异常", Toast.LENGTH_SHORT).show();
		}
	}
	
	final void ShowAutoSmsRegisterPanel()
	{
		final SlidePanelDialog dialog = new SlidePanelDialog(that, R.layout.cmcc_sms_panel);
		dialog.setAnimations(R.anim.panel_slide_in_bottom, R.anim.panel_slide_out_bottom);
		View view = getWindow().getDecorView();
		view = view.findViewById(android.R.id.content);
        int h = view.getHeight();
		dialog.showPanel(Gravity.BOTTOM, 0, h, false);
		dialog.show();
		dialog.setPanelBackground(AutoNightDrawableBuild.BuildFullDrawable(R.drawable.panel_bg));
		AlignedTextView item = (AlignedTextView)dialog.findViewById(R.id.cancel);
		if(Prefs.nightMode)
			item.setTextColor(0xFF4C4C4C);
		else
			item.setTextColor(0xFF4C4C4C);
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.filler).setBackgroundDrawable(AutoNightDrawableBuild.BuildFullDrawable(R.drawable.tab_strip_right));
		dialog.findViewById(R.id.filler2).setBackgroundDrawable(AutoNightDrawableBuild.BuildFullDrawable(R.drawable.tab_strip_right));
		dialog.findViewById(R.id.filler3).setBackgroundDrawable(AutoNightDrawableBuild.BuildFullDrawable(R.drawable.tab_strip_right));
		AutoNightTextView item1 = (AutoNightTextView)dialog.findViewById(R.id.item1);
		item1.SetColors(0xFF4C4C4C, Color.BLACK);
		item1.setText("移动手机用户");
		item1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				DoSendSmsAndListen(1);
			}
		});
		item1 = (AutoNightTextView)dialog.findViewById(R.id.item2);
		item1.SetColors(0xFF4C4C4C, Color.BLACK);
		item1.setText("联通手机用户");
		item1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				DoSendSmsAndListen(2);
			}
		});
		item1 = (AutoNightTextView)dialog.findViewById(R.id.item3);
		item1.SetColors(0xFF4C4C4C, Color.BLACK);
		item1.setText("电信手机用户");
		item1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				DoSendSmsAndListen(3);
			}
		});
	}
	
	/**
	 * One listen tick: it updates the countdown, then either queries the server and stops, or
	 * schedules the next tick through DoBeginListen.
	 */
	private Runnable iListenerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Tracer.Log("iListenCount = "+iListenCount);
			LoadingDialogs.setLoadingText(iDlgHandle, "短信已发送，请稍候", String.format("(%d)", iWaitSeconds-iListenCount));
			// query the server for the SMS login result only at these ticks, otherwise keep waiting
			if(iListenCount == 5 || iListenCount == 8 || iListenCount == 11
				|| iListenCount == 15 || iListenCount == 20)
			{
				Tracer.Log("尝试查询结果 iListenCount = "+iListenCount);
				// Returning here leaves no tick scheduled; the loop continues only when
				// OnNewDataArrived calls DoBeginListen again.
				BookStoreClient.getInstance().requestSmsLogin(iLastVCode,iDirectUrl, Cmcc_Login.this);
				return;
			}
			DoBeginListen();
		}
	};
	
	/**
	 * Schedules the next tick one second later and counts it, or ends with a timeout once the
	 * count passes iWaitSeconds. With the default 20: the query at count 20 succeeds, this call
	 * posts tick 21, that tick calls here again, and 21 > 20 gives error type 1.
	 */
	final void DoBeginListen()
	{
		{
			if(iListenCount > iWaitSeconds)
				HandleSmsRegErrMsg(1);
			else
			{
				// Encoded once; later calls reuse iDirectUrl.
				if(iDirectUrl == null)
				{
					if(iRedirectUrl != null)
						iDirectUrl = URLEncoder.encode(iRedirectUrl);
					else
						iDirectUrl = URLEncoder.encode(BookstoreConfig.channel);
				}
				// onPause removes the runnable from this same button handler.
				iAutoSendSmsBtn.getHandler().postDelayed(iListenerRunnable, 1000);
				// Incremented after posting, so the tick sees the new value: the first tick after
				// sending runs with 1 and shows (19).
				iListenCount++;
			}
		}
	}
	
	/**
	 * Ends the SMS flow: it resets the counter, closes the wait dialog and reports by type. Type 1
	 * gives a timeout toast and 3 a login-failure toast. Types 2 and 4 give a bottom dialog whose
	 * button opens this app's system details page. Any other type only resets.
	 */
	final void HandleSmsRegErrMsg(int aErrType)
	{
		iListenCount = 0;
		if(iDlgHandle != null)
		{
			iDlgHandle.dismiss();
			iDlgHandle = null;
		}
		if(aErrType == 1)
		{
			Toast.makeText(that, "登录超时，请重试或使用其他方式", Toast.LENGTH_SHORT).show();
		}
		else if(aErrType == 3)
		{
			Toast.makeText(that, "登录失败，请重试或者使用其他方式", Toast.LENGTH_SHORT).show();
		}
		else if(aErrType == 4 || aErrType == 2)
		{
			BottomDialogBuilder.create(that, true)
			.setTitle("无法发送短信~\n"
			+ "您的手机可能禁止阅读星发送短信，请至“应用详情/权限管理”设置中解除限制")
			.setButtonTexts("马上去修改", null)
			.setButtonColors(Color.RED, 0x7FFF0000)
			.setOverlayColor(0x66000000)
			.setCancelable(true)
			.setButtonClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GeneralUtil.showInstalledAppDetails(that, NetSdkManager.getApplicationContext().getPackageName());
				}
			});
		}
	}

	/**
	 * Restores the saved phone and, when remember is on, the Base64-decoded password, applies skin
	 * and help text, then decides which SMS rows to show.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmcc_login);
		iRedirectUrl = getIntent().getStringExtra("default_intent_key");
		// Keeps the keyboard hidden at start and pans rather than resizes when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		((TextView)findViewById(R.id.common_title)).setText("用户登录");
		iToolbarLeftBtn = (ImageView)findViewById(R.id.actionbar_left_btn);
		iToolbarLeftBtn.setOnClickListener(this);
		findViewById(R.id.actionbar_right_btn).setVisibility(View.INVISIBLE);
		iSendSmsBtn = (Button)findViewById(R.id.sendsmstoregister);
		iSendSmsBtn.setOnClickListener(this);
		iAutoSendSmsBtn = (Button)findViewById(R.id.autosendsmstoregister);
		iAutoSendSmsBtn.setOnClickListener(this);
		iRegisterBtn = (Button) findViewById(R.id.registerbtn);
		iRegisterBtn.setOnClickListener(this);
		iLoginBtn = (Button)findViewById(R.id.loginbtn);
		iLoginBtn.setOnClickListener(this);
		// Remember-password defaults to checked when nothing is stored yet.
		boolean lRememberPwd = LocalStore.getBooleanPref("cmcc_rememberpwd", true);
		iRememberPwdCb = (CheckBox) findViewById(R.id.rememberpwd);
		iRememberPwdCb.setChecked(lRememberPwd);
		int lPadLeft = GeneralUtil.dip2px(that, 6);
		int lPadRight = GeneralUtil.dip2px(that, 40);
		
		String lPhone = LocalStore.getStringPref("cmcc_number", "");
		iPhoneEt = (EditText) findViewById(R.id.phonestretchtext);
		iPhoneEt.setPadding(lPadLeft, 0, lPadRight, 0);
		iPhoneEt.setText(lPhone);
		iPwdEt = (EditText) findViewById(R.id.pwdstretchtext);
		iPwdEt.setPadding(lPadLeft, 0, lPadRight, 0);
		if(lRememberPwd)
		{
			String lPwd = LocalStore.getStringPref("cmcc_pwd", "");
			// An empty stored value is left as is rather than decoded.
			if(lPwd.length()>0)
				lPwd = new String(Base64Codec.decode(lPwd));
			iPwdEt.setText(lPwd);
		}
		iDescTv  = (AlignedTextView)this.findViewById(R.id.helptext);
		iDescTv.setLineSpacing(10);
		iRegisterHeadTv = (TextView)this.findViewById(R.id.registertip1);
		findViewById(R.id.clearphone).setOnClickListener(this);
		findViewById(R.id.clearpwd).setOnClickListener(this);
		
		// UpdateSkin runs after every view it recolors has been looked up above.
		UpdateSkin();
		UpdateDescInfo();
		// With SMS login available, carrier 1 hides the register row, and every other case, -1
		// included, hides the manual send-SMS row; the carrier panel then opens on its own.
		// Without it, both SMS rows are hidden and only password login and register remain.
		if(CanShowSmsReg())
		{
			if(iCarrierType == 1)
				((RelativeLayout)iRegisterBtn.getParent()).setVisibility(View.GONE);
			else
				((RelativeLayout)iSendSmsBtn.getParent()).setVisibility(View.GONE);
			// Posted 100 ms later because a content height read before the first layout pass would
			// be 0, and the panel uses that height.
			iAutoSendSmsBtn.postDelayed(new Runnable() 
			{ 
	            public void run() 
	            { 
	            	ShowAutoSmsRegisterPanel();
	            } 
	        }, 100);
		}
		else
		{
			((RelativeLayout)iAutoSendSmsBtn.getParent()).setVisibility(View.GONE);
			((RelativeLayout)iSendSmsBtn.getParent()).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the help text with the password-setting instructions for the SMS path.
	 */
	private void UpdateDescInfo()
	{
		StringBuilder lStrB = new StringBuilder();
		lStrB.append("编辑6-16位数字或英文字母(区分大小写)作为密码发送，");
		lStrB.append("您将收到由中国移动手机阅读下发的密码设置成功的回复短信，");
		lStrB.append("用户名即为您的手机号码。");
		lStrB.append("(本条短信不收取信息费)");
		iDescTv.setText(lStrB.toString());
	}
	
	/**
	 * Consumes only the first Back press of a key hold and finishes; every other key returns
	 * false.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			ret = true;
			this.GoBack();
		}
		return ret;
	}

	private void GoBack()
	{
		this.finish();
	}

	/**
	 * Dispatches by view identity for the toolbar and four buttons, and by id for the two clear
	 * buttons.
	 */
	@Override
	public void onClick(View v)
	{
		if(v==iToolbarLeftBtn)
		{
			this.GoBack();
		}
		else if(v == iAutoSendSmsBtn)
		{
			// Availability is checked again on each tap rather than reusing onCreate's result.
			if(CanShowSmsReg())
				ShowAutoSmsRegisterPanel();
			else
				Toast.makeText(that, "一键登录暂时不可用，请使用其他注册方式", Toast.LENGTH_SHORT).show();
		}
		else if(v == iSendSmsBtn)
		{
            try
            {
            		// Opens the system SMS composer addressed to the configured number for the
            		// carrier, with an empty body; for a carrier type other than 1 to 3, the uri
            		// stays null. Only ActivityNotFoundException is caught, which asks the user to
            		// send by hand.
            		int carrierType = DeviceUtil.GetCarrierType();
            		Uri uri = null;
                    if(carrierType == 1)
                        uri = Uri.parse("smsto:"+AppConfig.cmccSmsNumber);
                    else if(carrierType == 2)
                        uri = Uri.parse("smsto:"+AppConfig.unicomSmsNumber);
                    else if(carrierType == 3)
                        uri = Uri.parse("smsto:"+AppConfig.cnetSmsNumber);
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    sendIntent.putExtra("sms_body", "");
                    startActivity(sendIntent);
            	}
            catch(ActivityNotFoundException ex)
            	{
            		Toast.makeText(that, "当前设备没有短信发送模块,请使用手机手动编辑发送", Toast.LENGTH_LONG).show();
            	}
		}
		else if(v == iRegisterBtn)
		{
			// The register screen's result returns through onActivityResult with request code 100.
			this.startActivityForResult(new Intent(this, Cmcc_Register.class), KRequestActivity_Register);
		}
		else if(v == iLoginBtn)
		{
			this.DoLogin(false);
		}
		else if(v.getId() == R.id.clearphone)
		{
			iPhoneEt.setText("");
		}
		else if(v.getId() == R.id.clearpwd)
		{
			iPwdEt.setText("");
		}
	}
	
	/**
	 * A successful registration returns the phone in "default_intent_key" and the password in
	 * "default_intent_key2"; both fill the form, and login starts at once with the registered wait
	 * text. data is read only when resultCode is RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == KRequestActivity_Register && resultCode == RESULT_OK)
		{
			iPhoneEt.setText(data.getStringExtra("default_intent_key"));
			String lPwd = data.getStringExtra("default_intent_key2");
			iPwdEt.setText(lPwd);
			DoLogin(true);
		}
	}
	
	/**
	 * Refuses an empty phone or password with a toast. Otherwise it stores the number and remember
	 * flag, stores the Base64 password only when remember is checked, and sends the login request.
	 * It then shows the wait dialog that OnNewDataArrived with sequence 302 dismisses.
	 */
	private void DoLogin(boolean isRegisted)
	{
		if(iPhoneEt.length()<=0 || iPwdEt.length()<=0)
		{
			Toast.makeText(that, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String lUSerName = iPhoneEt.getText().toString();
			String lPwd = iPwdEt.getText().toString();
			LocalStore.putStringPref("cmcc_number", lUSerName);
			boolean lRPwd = iRememberPwdCb.isChecked();
			LocalStore.putBooleanPref("cmcc_rememberpwd", lRPwd);
			if(lRPwd)
				LocalStore.putStringPref("cmcc_pwd", Base64Codec.encode(lPwd));
			if(iRedirectUrl != null)
				BookStoreClient.getInstance().requestLogin(lUSerName,lPwd, this,iRedirectUrl);
			else
				BookStoreClient.getInstance().requestLogin(lUSerName,lPwd, this);
			if(isRegisted)
				ShowNetWaitDlg("注册成功，正在登录");
			else
				ShowNetWaitDlg("正在登录...");
		}
	}
	
	/**
	 * With no argument it shows a default loading dialog, otherwise one titled with the first
	 * argument; either way the result replaces iDlgHandle.
	 */
	private void ShowNetWaitDlg(final String...aConfigTitle)
	{
		if(aConfigTitle.length <= 0)
			iDlgHandle = LoadingDialogs.showLoadingDialog(that, this);
		else
			iDlgHandle = LoadingDialogs.showLoadingDialog(that, aConfigTitle[0],new Object[]{this});
	}

	/**
	 * Re-applies skin drawables and colors. iSkinColors index 0 tints the title, 3 the help text,
	 * 4 the headings and tips, and 2 the help lines and checkbox. Night mode picks gray button
	 * text instead of white.
	 */
	@SuppressLint("NewApi")
	@Override
	public void UpdateSkin()
	{
		View lHeadLayout = findViewById(R.id.head_layout);
		lHeadLayout.setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.actionbar_background));
		TextView temp = (TextView)lHeadLayout.findViewById(R.id.common_title);
		temp.setTextColor(CommonResource.Instance().iSkinColors[0].value);
		getWindow().getDecorView().setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.window_background));
		iToolbarLeftBtn.setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.btn_actionbar, 0));
		iToolbarLeftBtn.setImageDrawable(CommonResource.BuildSkinDrawable(R.drawable.btn_back));
		if(Prefs.nightMode)
		{
			iLoginBtn.setTextColor(0xFFC4C4C4);
			iSendSmsBtn.setTextColor(0xFFC4C4C4);
			iAutoSendSmsBtn.setTextColor(0xFFC4C4C4);
			iRegisterBtn.setTextColor(0xFFC4C4C4);
		}
		else
		{
			iLoginBtn.setTextColor(0xFFFFFFFF);
			iSendSmsBtn.setTextColor(0xFFFFFFFF);
			iAutoSendSmsBtn.setTextColor(0xFFFFFFFF);
			iRegisterBtn.setTextColor(0xFFFFFFFF);
		}
		iDescTv.setTextColor(CommonResource.Instance().iSkinColors[3].value);
		iRegisterHeadTv.setTextColor(CommonResource.Instance().iSkinColors[4].value);
		temp = (TextView)this.findViewById(R.id.passtip);
		temp.setTextColor(CommonResource.Instance().iSkinColors[4].value);
		temp = (TextView)this.findViewById(R.id.usertip);
		temp.setTextColor(CommonResource.Instance().iSkinColors[4].value);
		temp = (TextView)this.findViewById(R.id.passhelp);
		temp.setTextColor(CommonResource.Instance().iSkinColors[2].value);
		temp = (TextView)this.findViewById(R.id.userhelp);
		temp.setTextColor(CommonResource.Instance().iSkinColors[2].value);
		CheckBox lCheckBox = (CheckBox)this.findViewById(R.id.rememberpwd);
		lCheckBox.setTextColor(CommonResource.Instance().iSkinColors[2].value);
	}

	/**
	 * Receives results from BookStoreClient and always returns true; sequence 302 is login, and
	 * sequence 27 continues or ends the SMS polling loop.
	 */
	@Override
	public boolean OnNewDataArrived(int aRequestSeq, int aErrCode, Object aCallerContext,	Object... aRetValues)
	{
		if(aRequestSeq == 302)// Request Type : Login
		{
			if(this.iDlgHandle != null)
			{
				iDlgHandle.dismiss();
				iDlgHandle = null;
			}
			// With a redirect, only Integer.MIN_VALUE counts as failure, with its message in
			// aCallerContext; any other code sets RESULT_OK and closes.
			if(iRedirectUrl != null)
			{
				if(aErrCode==Integer.MIN_VALUE)
					Toast.makeText(that,(String)aCallerContext,Toast.LENGTH_SHORT).show();
				else
				{
					that.setResult(RESULT_OK);
					finish();
				}
			}
			else if(aErrCode==Integer.MIN_VALUE)
				Toast.makeText(that,(String)aCallerContext,Toast.LENGTH_SHORT).show();
			else if(aErrCode == 0)
			{
				// Without a redirect, three success codes are forwarded to ReadProgressManager as
				// code 6 before finishing. The mapping swaps two of them: 0 is passed on as
				// Integer.MAX_VALUE and Integer.MAX_VALUE as 0, while 2147483646
				// (Integer.MAX_VALUE - 1) passes through unchanged.
				Tracer.Log("login success and do order");
				ReadProgressManager.getInstance().OnNewDataArrived(6, Integer.MAX_VALUE, 
						aCallerContext, aRetValues);
				finish();
			}
			else if(aErrCode == Integer.MAX_VALUE)
			{
				Tracer.Log("login success and get charpter content ok");
				ReadProgressManager.getInstance().OnNewDataArrived(6, 0,
						aCallerContext, aRetValues);
				finish();
			}
			else if(aErrCode == 2147483646)
			{
				Tracer.Log("login success and 需要充值");
				ReadProgressManager.getInstance().OnNewDataArrived(6, 2147483646,
						aCallerContext, aRetValues);
				finish();
			}
			else if(aErrCode ==  2147483645)
			{
				// 2147483645 finishes with a plain success toast and no forwarding; any other code
				// keeps the screen open with a retry toast.
				Tracer.Log("login success，需重新提交请求");
				Toast.makeText(that,"登录成功",Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				Tracer.Log("****aErrCode = "+aErrCode);
				Toast.makeText(that,"登录服务异常，请重试",Toast.LENGTH_SHORT).show();
			}
		}
		else if(aRequestSeq == 27)
		{
			// Code 0 schedules the next tick; anything else ends the flow as error type 3.
			if(aErrCode == 0)
				DoBeginListen();
			else
				HandleSmsRegErrMsg(3);
		}
		return true;
	}

	/**
	 * Dismisses the wait dialog if one is open and reports whether it did.
	 */
	protected boolean resetWaitDlg()
	{
		boolean ret = false;
		if(iDlgHandle != null)
		{
			iDlgHandle.dismiss();
			iDlgHandle = null;
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Cleanup runs only when the activity is finishing, removing the sent receiver and any pending
	 * listen tick.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if(this.isFinishing())
		{
			if(iSmsReceiver != null)
				that.unregisterReceiver(iSmsReceiver);
			iSmsReceiver = null;
			iAutoSendSmsBtn.getHandler().removeCallbacks(iListenerRunnable);
		}
	}
	
	/**
	 * Cancelling a wait dialog closes it and cancels every pending BookStoreClient request.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		this.resetWaitDlg();
		BookStoreClient.getInstance().cancelAllRequests();
	}
}
