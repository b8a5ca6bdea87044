/*
 * Drives a phone-number sign-up screen. The verify button first asks the server whether the number
 * is registered, then requests an SMS code, while a main-thread Handler runs a 59-second countdown
 * on that button. The code returned by the server is kept in msgCode. The register button posts
 * the account only after the local checks pass and the typed code matches msgCode. On a 200 reply
 * the account details are written to the "user" preferences and the profile screen opens. Requests
 * tagged with the activity, and queued handler messages, are dropped in onDestroy.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.telrevan.bus.widgets.ImageViewCheckBox;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

public class RegisteActivity extends BaseActivity
{
  private ImageViewCheckBox box;
  private EditText phone;
  private EditText psw;
  private EditText rePsw;
  private TextView verify;
  private EditText verifyCode;
  // 110 resets the verify button, 101 ticks the countdown, 102 starts the countdown
  private Handler handler = new Handler()
  {
    // Every state change of the verify button goes through here, so it runs on the main thread.
    // Message 101 re-posts itself each second, so a chain stops only when 110 clears the whole
    // queue or 102 removes pending ticks before restarting.
    public void handleMessage(Message msg)
    {
      int what = msg.what;
      if (what == 110)
      {
        RegisteActivity.this.handler.removeCallbacksAndMessages(null);
        RegisteActivity.this.setVerify(true, -1);
      }
      else if (what == 101)
      {
        // Example: after 102 sets 59, the first tick shows 58s. The tick that brings seconds to 0
        // sends 110 instead, so "0s" is never shown.
        RegisteActivity.this.seconds -= 1;
        if (RegisteActivity.this.seconds <= 0)
        {
          RegisteActivity.this.handler.sendEmptyMessage(110);
        }
        else
        {
          RegisteActivity.this.setVerify(false, RegisteActivity.this.seconds);
          RegisteActivity.this.handler.sendEmptyMessageDelayed(101, 1000L);
        }
      }
      else if (what == 102)
      {
        RegisteActivity.this.seconds = 59;
        RegisteActivity.this.setVerify(false, RegisteActivity.this.seconds);
        // Removing queued ticks first matters because getVerifyCode sends 102 twice, once before
        // the request and once on success. Without it, two tick chains would run and the count
        // would fall twice as fast.
        RegisteActivity.this.handler.removeMessages(101);
        RegisteActivity.this.handler.sendEmptyMessageDelayed(101, 1000L);
      }
    }
  };
  /**
   * Stays "-1" until a code arrives from the server; regist() treats that value as "no code
   * requested yet".
   */
  private String msgCode = "-1";
  /**
   * Remaining countdown seconds; it is only changed from handler messages.
   */
  int seconds = 59;

  /**
   * A non-200 reply still goes on to request a code, just like a 200 reply saying the number is
   * free. Only a 200 reply with isExist true, or a network error, stops the flow and resets the
   * button.
   */
  private void checkPhone(String cellphone)
  {
    OkHttpUtils.post("https://api.example/common/isPhoneExist").params("cellphone", cellphone).execute(new StringCallback()
    {
      public void onError(Call call, Response response, Exception e)
      {
        super.onError(call, response, e);
        ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "请检车网络是否畅通");
        RegisteActivity.this.handler.sendEmptyMessage(110);
      }

      public void onSuccess(String s, Call call, Response response)
      {
        JSONObject object = JSON.parseObject(s);
        if (object.getIntValue("code") == 200)
        {
          if (object.getJSONObject("data").getBoolean("isExist"))
          {
            RegisteActivity.this.handler.sendEmptyMessage(110);
            ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "该手机号已被注册");
            return;
          }
          ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "正在请求验证码，请稍后...");
          RegisteActivity.this.getVerifyCode(cellphone);
          return;
        }
        ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "正在请求验证码，请稍后...");
        RegisteActivity.this.getVerifyCode(cellphone);
      }
    });
  }

  /**
   * Posting 102 before the request disables the button and starts the countdown at once, so
   * repeated taps cannot fire while the request is in flight. The tag lets onDestroy cancel the
   * request.
   */
  private void getVerifyCode(String cellphone)
  {
    this.handler.sendEmptyMessage(102);
    OkHttpUtils.post("https://api.example/sendVerify").params("cellphone", cellphone).tag(this).execute(new StringCallback()
    {
      public void onError(Call call, Response response, Exception e)
      {
        super.onError(call, response, e);
        ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "验证码获取失败,请检查网络");
        RegisteActivity.this.handler.sendEmptyMessage(110);
      }

      public void onSuccess(String s, Call call, Response response)
      {
        if (JSON.parseObject(s).getIntValue("code") == 200)
        {
          // The value from data.verify is what regist() later compares the typed code against.
          RegisteActivity.this.msgCode = JSON.parseObject(s).getJSONObject("data").getString("verify");
          ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "验证码已发送，请查收");
          // Restarts the countdown from 59 so it is measured from when the code was actually sent.
          RegisteActivity.this.handler.sendEmptyMessage(102);
          return;
        }
        ToastUtil.showToast(RegisteActivity.this.getBaseContext(), "验证码获取失败,请重新获取");
        RegisteActivity.this.handler.sendEmptyMessage(110);
      }
    });
  }

  private void initView()
  {
    this.box = ((ImageViewCheckBox)findViewById(R.id.box));
    this.phone = ((EditText)findViewById(R.id.phone));
    this.verifyCode = ((EditText)findViewById(R.id.yzm));
    this.psw = ((EditText)findViewById(R.id.psw1));
    this.rePsw = ((EditText)findViewById(R.id.psw2));
    this.verify = ((TextView)findViewById(R.id.getyzm));
  }

  /**
   * Checks run in a fixed order and stop at the first failure with a toast: all four fields
   * filled, phone format, password format, matching passwords, a code obtained, agreement ticked,
   * then typed code equal to msgCode. Only the code mismatch also resets the verify button so a
   * new code can be requested.
   */
  private void regist()
  {
    String cellPhone = this.phone.getText().toString();
    String password = this.psw.getText().toString();
    String rePassword = this.rePsw.getText().toString();
    String code = this.verifyCode.getText().toString();
    if ((StringUtils.isEmpty(code)) || (StringUtils.isEmpty(password)) || (StringUtils.isEmpty(rePassword)) || (StringUtils.isEmpty(cellPhone)))
    {
      ToastUtil.showToast(getBaseContext(), "请输入完整的信息");
      return;
    }
    if (!StringUtils.isMobile(cellPhone))
    {
      ToastUtil.showToast(getBaseContext(), "手机号码有误，请重新输入");
      return;
    }
    if (!StringUtils.isPsw(password))
    {
      ToastUtil.showToast(getBaseContext(), "密码是6位以上数字或字母组成");
      return;
    }
    if (!password.equals(rePassword))
    {
      ToastUtil.showToast(getBaseContext(), "两次输入密码不一致");
      return;
    }
    if (this.msgCode.equals("-1"))
    {
      ToastUtil.showToast(getBaseContext(), "请获取验证码");
      return;
    }
    if (!this.box.isChecked())
    {
      ToastUtil.showToast(getBaseContext(), "请阅读并同意协议");
      return;
    }
    if (!code.equals(this.msgCode))
    {
      this.handler.sendEmptyMessage(110);
      ToastUtil.showToast(getBaseContext(), "验证码错误");
      return;
    }
    regist(cellPhone, password, code);
  }

  /**
   * When clickable is true, the themed prompt text is restored and remaining is ignored, as with
   * the -1 sent on reset. When false, the button turns grey and shows the seconds left; for
   * example, 42 gives "42s  ".
   */
  private void setVerify(boolean clickable, int remaining)
  {
    this.verify.setClickable(clickable);
    if (clickable)
    {
      this.verify.setTextColor(getResources().getColor(R.color.themeColor));
      this.verify.setText("获取验证码");
      return;
    }
    this.verify.setTextColor(getResources().getColor(R.color.text_99A29F));
    this.verify.setText(remaining + "s  ");
  }

  public void agree(View view)
  {
    this.box.setChecked(!this.box.isChecked());
  }

  public void back(View view)
  {
    super.onBackPressed();
  }

  /**
   * Only the number's format is checked here; whether it is already registered is decided by the
   * server in checkPhone.
   */
  public void getVerify(View view)
  {
    String cellphone = this.phone.getText().toString().trim();
    if (!StringUtils.isMobile(cellphone))
    {
      ToastUtil.showToast(getBaseContext(), "您输入的手机号码有误");
      return;
    }
    checkPhone(cellphone);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    MyApplication.getInstance().addActivity(this);
    setContentView(R.layout.activity_registe);
    // Must follow setContentView, because findViewById searches the layout inflated there.
    initView();
  }

  protected void onDestroy()
  {
    // Stops tagged requests and countdown ticks once the screen is destroyed.
    OkHttpUtils.getInstance().cancelTag(this);
    this.handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  public void protocol(View view)
  {
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("title", "示例信息服务协议");
    intent.putExtra("url", "http://api.example/common/registProtocol");
    startActivity(intent);
  }

  public void register(View view)
  {
    regist();
  }

  private void regist(final String cellPhone, final String password, String verifyCode) {
        // The password is sent as the MD5 digest from DeviceUtil, together with a fixed nickname
        // and the code the user typed.
        PostRequest request = OkHttpUtils.post("https://api.example/regist").tag(this).params("cellphone", cellPhone).params("password", DeviceUtil.getMD5(password)).params("nickname", "小巴").params("verify", verifyCode);
        request.execute(new StringCallback() {
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                e.printStackTrace();
                ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
            }

            public void onSuccess(String s, Call call, Response response) {

                JSONObject object = JSON.parseObject(s);
                int code = object.getIntValue("code");
                // On 200, the phone, the password as typed, and the avatar and token from data are
                // stored, then FillInfomationActivity is started; this activity is not finished.
                // Codes 1001 and 1003 get their own toasts, and any other code is shown in the
                // failure toast.
                if (code==200){
                    PreferenceHelper.write(getBaseContext(), "user", "cellphone", cellPhone);
                    PreferenceHelper.write(getBaseContext(), "user", "password",password);
                    PreferenceHelper.write(getBaseContext(), "user", "headimg", object.getJSONObject("data").getString("avatar"));
                    PreferenceHelper.write(getBaseContext(), "user", "token", object.getJSONObject("data").getString("token"));
                    startActivity(new Intent(RegisteActivity.this, FillInfomationActivity.class));
                }else if (code==1001){
                    ToastUtil.showToast(getBaseContext(), "改手机号已注册");
                }else if (code==1003){
                    ToastUtil.showToast(getBaseContext(), "验证码错误");
                }else{
                    ToastUtil.showToast(getBaseContext(), "注册失败: "+code);
                }
            }
        });
    }}
