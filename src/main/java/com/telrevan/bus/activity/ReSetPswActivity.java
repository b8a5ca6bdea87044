/*
 * Changes the logged-in user's password. login checks for a stored token and then for complete,
 * well-formed, matching input. It sends MD5 digests of the old and new passwords with the token,
 * and maps the reply code to a message. On success, or when no token is stored, it clears the
 * activity stack through MyApplication and restarts at StartActivity.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

public class ReSetPswActivity extends BaseActivity {

    private EditText oldp;
    private EditText newp;
    private EditText rep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_re_set_psw);
        initView();
    }

    public void back(View view) {
        super.onBackPressed();
    }

    private void initView() {
        oldp = (EditText) findViewById(R.id.psw1);
        newp = (EditText) findViewById(R.id.psw2);
        rep = (EditText) findViewById(R.id.psw3);
    }

    /**
     * Checks run in a fixed order: token, then empty fields, then the format of old and new, then
     * the match. The repeat field gets no separate format check, since it must equal the new
     * password, which already passed isPsw.
     */
    public void login(View view) {
        final String o = oldp.getText().toString();
        final String n = newp.getText().toString();
        String r = rep.getText().toString();
        String token = PreferenceHelper.readString(getBaseContext(), "user", "token");
        if (StringUtils.isEmpty(token)) {
            ToastUtil.showToast(getBaseContext(), "获取token失败，请重新登陆");
            MyApplication.getInstance().clear(ReSetPswActivity.this);
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }
        if (StringUtils.isEmpty(o) || StringUtils.isEmpty(n)
                || StringUtils.isEmpty(r)) {
            ToastUtil.showToast(getBaseContext(), "请输入完整的信息");
            return;
        }
        if (!StringUtils.isPsw(o)) {
            ToastUtil.showToast(getBaseContext(), "密码是6位以上数字或字母组成");
            return;
        }
        if (!StringUtils.isPsw(n)) {
            ToastUtil.showToast(getBaseContext(), "密码是6位以上数字或字母组成");
            return;
        }
        if (!n.equals(r)) {
            ToastUtil.showToast(getBaseContext(), "两次输入密码不一致");
            return;
        }

        // The tag ties the request to this activity, so OkHttpUtils can cancel it by that tag.
        // Only MD5 digests of both passwords are sent.
        OkHttpUtils.post("https://api.bus.example/modifyPassword")
                .tag(this)
                .params("token", token)
                .params("oldPassword", DeviceUtil.getMD5(o))
                .params("newPassword", DeviceUtil.getMD5(n))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        Log.e("----", s);
                        if (code == 200) {
                            // The preference keeps the new password as typed, not the digest that
                            // was sent.
                            PreferenceHelper.write(getBaseContext(), "user", "password", n);
                            ToastUtil.showToast(getBaseContext(), "密码修改成功,请重新登录");
                            MyApplication.getInstance().clear(ReSetPswActivity.this);
                            Intent in = new Intent(ReSetPswActivity.this, StartActivity.class);
                            in.putExtra("animator", false);
                            startActivity(in);
                            finish();
                            return;
                        }
                        // Codes 1014 and 1010 get their own messages. Any other non-200 code falls
                        // through to a generic message that includes the code.
                        if (code == 1014) {
                            ToastUtil.showToast(getBaseContext(), "旧密码错误");
                            return;
                        }
                        if (code == 1010) {
                            ToastUtil.showToast(getBaseContext(), "获取登陆信息失败，请重新登录");
                            return;
                        }
                        ToastUtil.showToast(getBaseContext(), "密码修改失败：" + code);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
                    }
                });


    }
}
