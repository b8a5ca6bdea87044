/*
 * Login screen that also acts as the launch gate. On creation it fetches shared service info,
 * fills the form from saved credentials, and asks the server for the latest APK. Every
 * version-check outcome except a pending update ends in gotoLo, which logs in automatically when
 * both a saved phone and a saved password exist. A pending update instead shows a dialog that
 * leads to UpdateVersionActivity or, when skipped, records the ignored version and logs in. Manual
 * login validates the fields and goes through the same loginWeb, whose isLoad flag keeps one login
 * request in flight at a time.
 */
package com.telrevan.bus.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 启动页
 */

public class StartActivity extends BaseActivity {
    /**
     * logo and content are the two views animated on entry: logo slides up, then content fades in.
     */
    private View content, logo;
    private EditText phone, passw;
    /**
     * Credentials saved by the last successful login and read in onCreate; initView prefills the
     * form with them and gotoLo uses them for auto login.
     */
    private String cellphone, psw;
    /**
     * checkVersion compares the server's versionName against this; onCreate replaces the initial
     * value with the one stored in the "ApkFile" preferences.
     */
    private String ignoreVersion="apk";
    /**
     * True while a login request is outstanding. loginWeb sets it and both of its callbacks clear
     * it, so an auto login and a manual tap cannot send two requests at once.
     */
    private boolean isLoad=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        MyApplication.getInstance().clearTop();
        setContentView(R.layout.activity_start);
        // Read before initView and checkVersion, because both depend on these fields.
        cellphone = PreferenceHelper.readString(getBaseContext(), "user", "cellphone");
        psw = PreferenceHelper.readString(getBaseContext(), "user", "password");
        ignoreVersion=PreferenceHelper.readString(getBaseContext(),"ApkFile","IgnoreVersion");
        // Both requests are asynchronous. getCommom's result is only stored, while the outcome of
        // checkVersion decides whether auto login or the update dialog follows.
        getCommom();
        initView();
        checkVersion();
    }


    private void initView() {
        phone = (EditText) findViewById(R.id.phoneE);
        passw = (EditText) findViewById(R.id.mmE);
        phone.setText(cellphone);
        passw.setText(psw);
        logo = findViewById(R.id.logoLayout);
        content = findViewById(R.id.contentLayout);
        // Defaults to true, so the entrance animation runs unless the launching intent passes
        // animator=false.
        boolean animator = getIntent().getBooleanExtra("animator", true);
        if (animator) {
            initAnimal();
        }
    }

    /**
     * 登录动画
     */
    private void initAnimal() {
        // Hide the form first; it only becomes visible in the last step of the sequence.
        content.setAlpha(0f);
        AnimatorSet animatorSet = new AnimatorSet();
        // Start and end values are equal, so for the first second the logo stays 380 dp down. The
        // next animator slides it to 0 over one second, and the content then fades in over 500 ms,
        // about 2.5 s in total.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(logo, "translationY", DeviceUtil.dp2Px(getBaseContext(), 380), DeviceUtil.dp2Px(getBaseContext(), 380)).setDuration(1000);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(logo, "translationY", DeviceUtil.dp2Px(getBaseContext(), 380), 0).setDuration(1000);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(content, "alpha", 0f, 1.0f).setDuration(500);
        animatorSet.playSequentially(objectAnimator, objectAnimator2, objectAnimator3);
        animatorSet.start();

    }

    /**
     * 获取公共信息
     */
    private void getCommom() {
        // The result is only cached under "CommomFile" for other screens; a failure is logged and
        // does not hold up startup.
        OkHttpUtils.post("https://api.transit.example/common/getCommonInfo").execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                Log.e("-----", "获取公共信息失败");
            }

            @Override
            public void onSuccess(String t, Call call, Response response) {
                JSONObject jsonObject = JSON.parseObject(t);
                int code = jsonObject.getIntValue("code");
                if (code == 200) {
                    Log.i("-----", "获取公共信息成功");
                    // Service phone, manual URL and agreement URL all come from the response's
                    // data object.
                    PreferenceHelper.write(getBaseContext(), "CommomFile", "KeFuNumber", jsonObject.getJSONObject("data").getString("servicePhone"));
                    PreferenceHelper.write(getBaseContext(), "CommomFile", "softManualUrl", jsonObject.getJSONObject("data").getString("softManualUrl"));
                    PreferenceHelper.write(getBaseContext(), "CommomFile", "agreementUrl", jsonObject.getJSONObject("data").getString("agreementUrl"));
                } else {
                    Log.e("-----", "获取公共信息失败");
                }
            }
        });
    }

    /**
     * 检查版本
     */
    private void checkVersion() {
        // Every failure path (network error, non-200 code, or a payload that throws) ends in
        // gotoLo, so a broken check never keeps the user from signing in.
        OkHttpUtils.post("https://api.transit.example/common/getLatestApk").execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                gotoLo();
                Log.e("-----", "检查版本失败");

            }

            @Override
            public void onSuccess(String t, Call call, Response response) {
                JSONObject jsonObject = JSON.parseObject(t);
                int code = jsonObject.getIntValue("code");
                if (code == 200) {
                    // A missing data object or versionName throws inside this block and is caught
                    // below, which also ends in gotoLo.
                    try {
                        String versionName = jsonObject.getJSONObject("data").getString("versionName");
                        String versionDesc = jsonObject.getJSONObject("data").getString("versionDesc");
                        int versionCode = jsonObject.getJSONObject("data").getIntValue("versionCode");
                        boolean force = jsonObject.getJSONObject("data").getBoolean("force");
                        String url = jsonObject.getJSONObject("data").getString("url");
                        // The skipped-version check runs first: if the server offers the name the
                        // user chose to ignore, no dialog appears even when its versionCode is
                        // higher.
                        if (versionName.equals(ignoreVersion)) {
                            gotoLo();
                        } else {
                            // Integer codes are compared here, not names. With installed 6 and
                            // server 6 the app logs in; with installed 5 and server 6 the update
                            // dialog opens.
                            if (DeviceUtil.getVersionCode(StartActivity.this) >= versionCode) {
                                gotoLo();
                            } else {
                                updateVersion(force, url, versionName, versionDesc);
                            }
                        }
                    }catch (Exception e){
                        Log.e("版本检查", "服务器返回数据为空");
                        gotoLo();
                    }
                } else {
                    Log.e("-----", "检查版本失败");
                    gotoLo();
                }
            }
        });
    }

    /**
     * 跳转登陆
     */
    private void gotoLo() {
        // Auto login runs only when both saved values are non-empty; otherwise the screen waits
        // for the user to fill in the form.
        if (!TextUtils.isEmpty(cellphone) && !TextUtils.isEmpty(psw)) {
            loginWeb(cellphone, psw);
        }
    }

    /**
     * 版本更新
     *
     * @param isforce
     * @param url
     * @param name
     * @param desc
     */
    private void updateVersion(final boolean isforce, final String url, final String name, String desc) {
        // Builds a modal tip that shows the new version name and description. With
        // setCancelable(false) and no outside-touch cancel, the only way out is one of its two
        // buttons.
        String content2 = "描述:" + desc;
        final Dialog loginDialog = new Dialog(this, R.style.MyDialogStyle);
        View inflate = getLayoutInflater().inflate(R.layout.dialog_update_tip, null);
        TextView content = (TextView) inflate.findViewById(R.id.tipcc);
        content.setText(content2);
        TextView tile = (TextView) inflate.findViewById(R.id.title);
        tile.setText("检测到新版本(" + name + ")");
        View cancel = inflate.findViewById(R.id.cancel_dialog);
        View ok = inflate.findViewById(R.id.sure_dialog);
        // A forced update hides the cancel button, leaving only the button that opens the download
        // screen.
        if (isforce) {
            cancel.setVisibility(View.GONE);
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                // Passes the download URL and the force flag; UpdateVersionActivity reads both
                // extras in onCreate.
                Intent intent = new Intent(StartActivity.this, UpdateVersionActivity.class);
                intent.putExtra("apkUrl", url);
                intent.putExtra("isForce", isforce);
                startActivity(intent);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                if (isforce) {
                    MyApplication.getInstance().exitApp();
                } else {
                    // Storing the skipped name makes later launches go straight to login for this
                    // same versionName, while a different name will prompt again.
                    PreferenceHelper.write(getBaseContext(),"ApkFile","IgnoreVersion",name);

                    gotoLo();

                }
            }
        });
        loginDialog.setContentView(inflate);
        loginDialog.setCancelable(false);
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.show();
    }

    /**
     * 清空号码和密码
     *
     * @param v
     */
    public void countClear(View v) {
        // Clears only the form; the credentials saved in preferences stay as they were.
        phone.setText("");
        passw.setText("");
    }

    /**
     * 清空密码
     *
     * @param v
     */
    public void pswClear(View v) {
        passw.setText("");
    }

    /**
     * 忘记密码
     *
     * @param v
     */
    public void forgotPsw(View v) {
        startActivity(new Intent(StartActivity.this, ForgotPswActivity.class));
    }

    /**
     * 注册
     *
     * @param v
     */
    public void register(View v) {
        startActivity(new Intent(StartActivity.this, RegisteActivity.class));
    }
    /**
     * 登陆
     *
     * @param v
     */
    public void login(View v) {
        final String phoneNum = phone.getText().toString();
        final String pswText = passw.getText().toString();
        // Each field must be non-empty and pass its StringUtils check. The first failure shows a
        // toast and returns before any request is sent.
        if (StringUtils.isEmpty(phoneNum) || !StringUtils.isMobile(phoneNum)) {
            ToastUtil.showToast(getBaseContext(), "手机号码格式错误");
            return;
        }
        if (StringUtils.isEmpty(pswText) || !StringUtils.isPsw(pswText)) {
            ToastUtil.showToast(getBaseContext(), "密码格式错误");
            return;
        }
        loginWeb(phoneNum, pswText);
    }

    /**
     * 登陆
     *
     * @param phoneNum
     * @param pswText
     */
    private void loginWeb(final String phoneNum, final String pswText) {
        // A call made while a request is outstanding is dropped without feedback.
        if (!isLoad) {
            isLoad = true;
            DialogUtil.dissmiss();
            // The loading dialog stays up for the duration of the request and is dismissed in both
            // callbacks.
            DialogUtil.CreatLoadingDialog(StartActivity.this, "请稍后...");
            OkHttpUtils.post("https://api.transit.example/login")
                    .tag(this)
                    .params("cellphone", phoneNum)
                    .params("password", DeviceUtil.getMD5(pswText))
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            DialogUtil.dissmiss();
                            ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
                            isLoad = false;
                        }

                        @Override
                        public void onSuccess(String t, Call call, Response response) {
                            JSONObject jsonObject = JSON.parseObject(t);
                            int code = jsonObject.getIntValue("code");
                            DialogUtil.dissmiss();
                            // Cleared before the code is examined, so after a rejected login the
                            // user can retry at once.
                            isLoad = false;
                            if (code == 200) {
                                // nick, headimg and token come from the data object. cellphone and
                                // password are the values just sent, which lets the next launch
                                // log in automatically.
                                PreferenceHelper.write(getBaseContext(), "user", "nick",
                                        jsonObject.getJSONObject("data").getString("nickname"));
                                PreferenceHelper.write(getBaseContext(), "user", "headimg",
                                        jsonObject.getJSONObject("data").getString("avatar"));
                                PreferenceHelper.write(getBaseContext(), "user", "token",
                                        jsonObject.getJSONObject("data").getString("token"));
                                PreferenceHelper.write(getBaseContext(), "user", "cellphone", phoneNum);
                                PreferenceHelper.write(getBaseContext(), "user", "password", pswText);
                                ToastUtil.showToast(getBaseContext(), "登录成功");
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                                // finish removes the login screen, so pressing back in
                                // MainActivity does not return here.
                                finish();
                            } else if (code == 1015) {
                                ToastUtil.showToast(getBaseContext(), "用户名或密码错误");
                            } else {
                                ToastUtil.showToast(getBaseContext(), "登录失败：" + code);
                            }
                        }
                    });
        }
    }
}
