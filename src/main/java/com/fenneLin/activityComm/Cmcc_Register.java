/*
 * Runs a user registration screen that collects a username, a password typed twice and a captcha.
 * It fetches the captcha image when opened and on request, and sends the form through
 * BookStoreClient with this activity as the DataListener. Each network reply arrives in
 * OnNewDataArrived. That method closes the waiting dialog and then either shows the captcha bitmap
 * or, after a successful registration, hands the username and password back to the caller and
 * finishes. HttpManager is prepared and resumed in onCreate and released in onPause only once the
 * activity is finishing.
 */
package com.fenneLin.activityComm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneLin.R;
import com.fenneLin.activityManager.BaseActivity;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.Prefs;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.download.HttpManager;
import com.fenneLin.listener.DataListener;
import com.fenneLin.utils.CommonResource;
import com.fenneLin.utils.GeneralUtil;

public class Cmcc_Register extends BaseActivity implements DataListener,android.view.View.OnClickListener{
	private void GoBack(){
		finish();
	}
	private EditText iPwdEt,iRePwdEt,iUsernameEt,iVcodeEt;
	private Button iSubmitBtn,iChangeVcodeBtn;
	private ImageView iVcodeIv,iToolbarLeftBtn;
	private ProgressBar iRefreshPb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmcc_register);
		// Keeps the soft keyboard closed on entry and pans the window instead of resizing it when
		// a field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		((TextView)findViewById(R.id.toolbartitle)).setText("用户注册");
		iToolbarLeftBtn=(ImageView)findViewById(R.id.toolbarlt);
		iToolbarLeftBtn.setOnClickListener(this);
		findViewById(R.id.toolbarrtwrapper).setVisibility(View.INVISIBLE);
		iRefreshPb=(ProgressBar)findViewById(R.id.vcrefresh);
		iVcodeIv=(ImageView)findViewById(R.id.vcodeimg);
		iChangeVcodeBtn=(Button)findViewById(R.id.changevc);
		iChangeVcodeBtn.setOnClickListener(this);
		iSubmitBtn=(Button)findViewById(R.id.submit);
		iSubmitBtn.setOnClickListener(this);
		// Only the username field gets this 6dp left and 40dp right padding; the other fields keep
		// the padding from the layout.
		int padLeft=GeneralUtil.dip2px(that, 6.0F);
		int padRight=GeneralUtil.dip2px(that, 40.0F);
		iUsernameEt=(EditText)findViewById(R.id.usernameet);
		iUsernameEt.setPadding(padLeft, 0, padRight, 0);
		iPwdEt=(EditText)findViewById(R.id.pwdet);
		iRePwdEt=(EditText)findViewById(R.id.repwdet);
		iVcodeEt=(EditText)findViewById(R.id.vcodeet);
		findViewById(R.id.utnbtn).setOnClickListener(this);
		findViewById(R.id.pwdbtn).setOnClickListener(this);
		findViewById(R.id.repwdbtn).setOnClickListener(this);
		findViewById(R.id.vcbtn).setOnClickListener(this);
		// Must run after the view fields above are assigned, because UpdateSkin dereferences
		// iToolbarLeftBtn, iSubmitBtn and iChangeVcodeBtn.
		UpdateSkin();
		HttpManager.getInstance().prepare();
		// The progress bar shown here is hidden again only by a captcha reply with status 0.
		iRefreshPb.setVisibility(View.VISIBLE);
		HttpManager.getInstance().resume();
		BookStoreClient.getInstance().requestRegisterCaptcha(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Releases the manager only when leaving for good, so a pause for another app keeps it
		// prepared.
		if(isFinishing()){
			HttpManager.getInstance().release();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v==iToolbarLeftBtn){
			GoBack();
		}else if(v==iChangeVcodeBtn){
			iRefreshPb.setVisibility(View.VISIBLE);
			BookStoreClient.getInstance().requestRegisterCaptcha(this);
		}else if(v==iSubmitBtn){
			// Length checks only, so a field holding just spaces counts as filled.
			if(iUsernameEt.length()>0&&iPwdEt.length()>0&&iRePwdEt.length()>0&&iVcodeEt.length()>0){
					iRegisterUname=iUsernameEt.getText().toString();
					iRegisterPwd=iPwdEt.getText().toString();
					String repwd=iRePwdEt.getText().toString();
					String vcodeString=iVcodeEt.getText().toString();
					// compareTo gives 0 only for an exact, case-sensitive match; on any difference
					// only a toast is shown and nothing is sent.
					if(iRegisterPwd.compareTo(repwd)!=0){
						Toast.makeText(that, "两次密码输入不匹配", Toast.LENGTH_SHORT).show();
					}else{
						BookStoreClient.getInstance().requestRegister(AppConfig.cmccPostUrl,iRegisterUname, iRegisterPwd, vcodeString, this);
						ShowNetWaitDlg("正在注册，请稍后...");
					}
			}else{
				Toast.makeText(that, "请先全部填写完成", Toast.LENGTH_SHORT).show();
			}
		}else{
			switch (v.getId()) {
			case R.id.utnbtn:
				iUsernameEt.setText("");
				break;
			case R.id.pwdbtn:
				iPwdEt.setText("");
				break;
			case R.id.repwdbtn:
				iRePwdEt.setText("");
				break;
			case R.id.vcbtn:
				iVcodeEt.setText("");
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Set only on submit and read back in the 304 branch to build the result Intent.
	 */
	private String iRegisterPwd,iRegisterUname;
	@Override
	public boolean OnNewDataArrived(int msgId, int status, Object result,
			Object... extras) {
		// Runs for every reply, including a captcha reply, so a captcha refresh that lands during
		// registration also closes the waiting dialog.
		if(iDlgHandle!=null){
			iDlgHandle.dismiss();
			iDlgHandle=null;
		}
		// On a failed captcha request the refresh progress bar stays visible, because only the
		// status 0 branch hides it.
		if(status!=0){
			Toast.makeText(that, "~网络或服务器异常~", Toast.LENGTH_SHORT).show();
		}else{
			// 305: captcha image downloaded, result is its file path
			if(msgId==305){
				Bitmap bmp=GeneralUtil.decodeFile((String)result, -1, -1);
				if(bmp!=null){
					iVcodeIv.setImageBitmap(bmp);
				}else{
					// A failed decode clears the image rather than leaving the previous captcha on
					// screen.
					iVcodeIv.setImageBitmap(null);
				}
				iRefreshPb.setVisibility(View.GONE);
			// 304: registration succeeded
			}else if(msgId==304){
				Intent data=new Intent();
				data.putExtra("default_intent_key", iRegisterUname);
				data.putExtra("default_intent_key2", iRegisterPwd);
				that.setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
		// Returns true for every message id and status.
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=false;
		// Acts only on the first back event, so holding the key finishes once. All other keys
		// return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
			GoBack();
			res=true;
		}
		return res;
	}
	@Override
	public void UpdateSkin(){
		View v=findViewById(R.id.toolbarwrapper);
		v.setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.ibs_title_bg));
		((TextView)v.findViewById(R.id.toolbartitle)).setTextColor(CommonResource.Instance().iSkinColors[0].value);
		getWindow().getDecorView().setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.ibstar_bg));
		iToolbarLeftBtn.setBackgroundDrawable(CommonResource.BuildSkinDrawable(R.drawable.ibs_left_bg,0));
		iToolbarLeftBtn.setImageDrawable(CommonResource.BuildSkinDrawable(R.drawable.ic_back));
		
		// Button text colours come from Prefs.nightMode rather than from the skin palette.
		if(Prefs.nightMode){
			iSubmitBtn.setTextColor(0xffc4c4c4);
			iChangeVcodeBtn.setTextColor(0xffc4c4c4);
		}else{
			iSubmitBtn.setTextColor(0xffffffff);
			iChangeVcodeBtn.setTextColor(0xffffffff);
		}
		((TextView)findViewById(R.id.utnlbl)).setTextColor(CommonResource.Instance().iSkinColors[2].value);
		((TextView)findViewById(R.id.pwdlbl)).setTextColor(CommonResource.Instance().iSkinColors[2].value);
		((TextView)findViewById(R.id.repwdlbl)).setTextColor(CommonResource.Instance().iSkinColors[2].value);
		((TextView)findViewById(R.id.vclbl)).setTextColor(CommonResource.Instance().iSkinColors[2].value);
	
		
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// Clears the dialog handle and asks the client to cancel all its requests, which covers
		// more than the registration request.
		resetWaitDlg();
		BookStoreClient.getInstance().cancelAllRequests();
	}
	
	private Dialog iDlgHandle;
	private void ShowNetWaitDlg(String... args){
		// With no argument the default loading dialog is shown; otherwise only args[0] is used as
		// its message.
		if(args.length<=0)
			iDlgHandle=LoadingDialogs.showLoadingDialog(that, this);
		else{
			iDlgHandle=LoadingDialogs.showLoadingDialog(that, args[0], this);
		}
	}
	
	/**
	 * Returns true only if a dialog was open and has now been dismissed.
	 */
	protected boolean resetWaitDlg(){
		boolean res=false;
		if(iDlgHandle!=null){
			iDlgHandle.dismiss();
			iDlgHandle=null;
			res=true;
		}
		return res;
	}
}
