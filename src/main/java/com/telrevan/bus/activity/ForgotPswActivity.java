/*
 * Resets a forgotten password using an SMS code. getVerify checks the number's format, and
 * checkPhone asks the server whether it is registered. Only then does getVerifyCode request a
 * code, keeping the value from the response in msgCode. login checks the number, the code against
 * msgCode, the password format and the confirmation, then posts the MD5 of the password to
 * resetPassword. On success it stores the returned nickname, avatar and token with the number and
 * password and opens MainActivity. A handler runs the countdown on the get-code button, and
 * message 110 stops it and makes the button clickable again.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class ForgotPswActivity extends BaseActivity {

	private EditText phone;// 手机号
	private EditText verifyCode;
	private EditText psw;
	private EditText repsw;
	private TextView verify;// 验证码组件
	/**
	 * 102 restarts the countdown at 59, and 101 ticks once a second, showing 59s, 58s and so on
	 * down to 1s. When seconds reaches 0 it sends 110, which clears every pending message and
	 * restores the button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 110:
				// Dropping all pending 101 ticks is what actually stops the countdown.
				handler.removeCallbacksAndMessages(null);
				
				setVerify(true, -1);
				break;
			case 101:
				--seconds;
				if(seconds<=0){
					handler.sendEmptyMessage(110);
				}else{
					setVerify(false, seconds);
					handler.sendEmptyMessageDelayed(101, 1000);						
				}
				break;
			case 102:
				seconds=59;
				setVerify(false, seconds);
				// Pending ticks are removed first because 102 arrives once when the request starts
				// and again on success; without this, two tick chains would run and count down
				// twice as fast.
				handler.removeMessages(101);
				handler.sendEmptyMessageDelayed(101, 1000);					
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Code returned by sendVerify. Until one arrives, login's check fails, since its digits-only
	 * test rejects "-1".
	 */
	private String msgCode="-1";
	/**
	 * 获取验证码
	 */
	private void getVerifyCode(String cellPhone){
		// Starts the countdown before the request so the button is disabled at once; every failure
		// path sends 110 to enable it again.
		handler.sendEmptyMessage(102);
		OkHttpUtils.post("https://app.transit.example/sendVerify")
		.params("cellphone", cellPhone)
		.tag(this)
		
		.execute(new StringCallback() {
			@Override
			public void onSuccess(String arg0, Call arg1, Response arg2) {
				JSONObject jo=JSON.parseObject(arg0);
				if(jo.getIntValue("code")==200){				
					ToastUtil.showToast(getBaseContext(), "验证码已发送，请查收");
					msgCode = JSON.parseObject(arg0).getJSONObject("data").getString("verify");
					handler.sendEmptyMessage(102);						
				}else{
					
					ToastUtil.showToast(getBaseContext(), "验证码获取失败,请重新获取");
					handler.sendEmptyMessage(110);
				}
			}
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				ToastUtil.showToast(getBaseContext(), "验证码获取失败,请检查网络");
				handler.sendEmptyMessage(110);
			}
		});
	}

	private void initView() {
		phone = (EditText) findViewById(R.id.phoneE);
		verifyCode = (EditText) findViewById(R.id.yamE);
		psw = (EditText) findViewById(R.id.newpswE1);
		repsw = (EditText) findViewById(R.id.pswE2);
		verify = (TextView) findViewById(R.id.getyzm);
	}
	

	/**
	 * 设置获取验证码按钮的状态，不可点击时显示剩余秒数s
	 * @param clickable
	 * @param s
	 */
	private void setVerify(boolean clickable,int s){
		verify.setClickable(clickable);
		if(clickable){
			verify.setTextColor(getResources().getColor(R.color.themeColor));
			verify.setText("获取验证码");
		}else{
			verify.setTextColor(getResources().getColor(R.color.text_99A29F));
			// While disabled, the label shows the seconds left, e.g. 42 gives "42s  ".
			verify.setText(s+"s  ");
		}
	}
	

	/**
	 * Countdown state shared by the handler's messages; only 102 resets it to 59.
	 */
	int seconds =59;
	protected void onRestart() {
		super.onRestart();
		// Shows the button as clickable again when the user comes back to this page.
		setVerify(true, -1);
	};
	
	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		super.onBackPressed();
	}

	public void getVerify(View view) {
		String tel = phone.getText().toString().trim();
		if (!StringUtils.isMobile(tel)) {
			ToastUtil.showToast(getBaseContext(), "您输入的手机号码有误");
		} else {
			ToastUtil.showToast(getBaseContext(), "正在请求验证码，请稍后...");
			// Registration is checked first, and a code is requested only for a number the server
			// knows.
			checkPhone(tel);
		}
		
	}
	
	/**
	 * 检查手机号是否存在
	 */
	private void checkPhone(final String tel){
		OkHttpUtils.post("https://app.transit.example/common/isPhoneExist")
		.params("cellphone", tel)
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				ToastUtil.showToast(getBaseContext(), "请检车网络是否畅通");
				handler.sendEmptyMessage(110);
			}
			@Override
			public void onSuccess(String arg0, Call arg1, Response arg2) {
				JSONObject jo=JSON.parseObject(arg0);
				if(jo.getIntValue("code")==200){
					// Only a registered number gets a code; an unregistered number or a failed
					// check just shows a toast.
					if(jo.getJSONObject("data").getBoolean("isExist")){
						//存在
						ToastUtil.showToast(getBaseContext(), "正在请求验证码，请稍后...");
						getVerifyCode(tel);
					}else{//不存在，提示注册
						ToastUtil.showToast(ForgotPswActivity.this.getBaseContext(), "改手机号还未注册，请注册");					}
				}else{
					ToastUtil.showToast(ForgotPswActivity.this.getBaseContext(), "检测失败");				}	
			}
		});
		
		
	}

	public void login(View v) {
		
		String mobileNum = phone.getText().toString();
		String code = verifyCode.getText().toString();
		String password = psw.getText().toString();
		String re_password = repsw.getText().toString();
		
		if (!StringUtils.isEmpty(mobileNum) && StringUtils.isMobile(mobileNum)) {

			// The code must be non-empty, digits only and equal to msgCode. A mismatch also sends
			// 110 so a new code can be requested straight away.
			if (!StringUtils.isEmpty(code) && TextUtils.isDigitsOnly(code)
					&& code.equals(msgCode)) {
				if(!StringUtils.isEmpty(password)&&StringUtils.isPsw(password)){
					// Only the MD5 of the password is sent, along with the typed code, which the
					// server checks again.
					if(!StringUtils.isEmpty(re_password)&&re_password.equals(password)){
						//下一步
						 OkHttpUtils.post("https://app.transit.example/resetPassword")
						 .tag(this)
						 .params("cellphone", mobileNum)
						 .params("newPassword",DeviceUtil.getMD5(password))
						 .params("verify", code)
						 .execute(new StringCallback() {
							@Override
							public void onError(Call call, Response response, Exception e) {
								super.onError(call, response, e);
								ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
								handler.sendEmptyMessage(110);
							}
							@Override
							public void onSuccess(String arg0, Call arg1, Response arg2) {
								// Sent before the reply is parsed, so the button is reset whatever
								// the result code.
								handler.sendEmptyMessage(110);
								JSONObject jo=JSON.parseObject(arg0);
								int code = jo.getIntValue("code");
								// 200 means the password was reset and the user is signed in.
								// 1015, 1017 and 1003 each have their own message, and any other
								// code is shown raw after the failure text.
								if(code==200){
									//当前操作的用户，保存用户信息
									PreferenceHelper.write(getBaseContext(), "user", "nick", 
											jo.getJSONObject("data").getString("nickname"));
									PreferenceHelper.write(getBaseContext(), "user", "headimg", 
											jo.getJSONObject("data").getString("avatar"));
									PreferenceHelper.write(getBaseContext(), "user", "token", 
											jo.getJSONObject("data").getString("token"));
									PreferenceHelper.write(getBaseContext(), "user", "cellphone", mobileNum);
									PreferenceHelper.write(getBaseContext(), "user", "password", password);
									//进入首页并销毁当前页面
									ToastUtil.showToast(getBaseContext(), "登录成功");
									startActivity(new Intent(ForgotPswActivity.this,MainActivity.class));
									// Finishing this page keeps Back from returning to the reset
									// form after sign-in.
									finish();
								}else if(code==1015){
									ToastUtil.showToast(getBaseContext(), "用户名或密码错误");
								}else if(code==1017){
									ToastUtil.showToast(getBaseContext(), "该手机号未注册，请注册");
								}else if(code==1003){
									ToastUtil.showToast(getBaseContext(), "验证码错误，请重新获取");
								}else{
									ToastUtil.showToast(getBaseContext(), "登录失败："+code);									
								}
							}
						 });
					}else{
						ToastUtil.showToast(getBaseContext(), "两次密码输入不一致");
					}
				}else{
					ToastUtil.showToast(getBaseContext(), "密码是6位以上数字或字母组成");
				}
			}else{
				ToastUtil.showToast(getBaseContext(), "验证码错误");
				handler.sendEmptyMessage(110);
			}
		}else{
			ToastUtil.showToast(getBaseContext(), "手机号码格式错误");
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_forgot_psw);

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setVerify(true, -1);
		// Stops the countdown so no tick is handled after the page is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
}
