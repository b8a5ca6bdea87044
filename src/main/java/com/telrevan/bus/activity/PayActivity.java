/*
 * Shows an order amount, lets the user pick one of two payment channels, runs the chosen channel,
 * and then opens a success or failure screen. The amount string and the order serial arrive as
 * intent extras, and the serial is sent with the stored user token on each server call. The wx
 * path asks the server for a bill, registers a receiver for the "wxPayCallBack" broadcast and
 * hands the bill to WxpayUtil. The ali path delegates to PayMain, which reports back through
 * call(PayResult). Both success signals lead to getWebPayStatus, which asks the server about the
 * order before opening PaySuccessActivity.
 */
package com.telrevan.bus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.bean.WXOrderEntity;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.telrevan.bus.util.alipay.PayMain;
import com.telrevan.bus.util.alipay.PayResult;
import com.telrevan.bus.util.alipay.PayResultCallback;
import com.telrevan.bus.util.wxpay.WxpayUtil;
import com.telrevan.bus.widgets.ImageViewCheckBox;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Response;

public class PayActivity extends BaseActivity implements View.OnClickListener, PayResultCallback {
    /**
     * Amount as a display string; onCreate rewrites it to two decimals, and it is then passed
     * unchanged to PayMain and to both result screens.
     */
    private String money;

    private ImageViewCheckBox box_wx;
    private ImageViewCheckBox box_zfb;
    private TextView wxTv;
    private TextView zfbTv;
    private TextView moneyTv;

    /**
     * Order serial from the "orderSn" extra; -1 means no serial was supplied, and payByAli refuses
     * to start in that case.
     */
    private long ordeSn = -1;


    /**
     * Non-null only after payByWX has registered it, which is why it is unregistered before being
     * replaced and again in onDestroy.
     */
    private WxPayBackBroadCast wxPayBackBroadCast = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        money = getIntent().getStringExtra("money");
        // The extra must be a numeric string; for example "12.5" parses to 12.5 and is formatted
        // below as "12.50", and "3" becomes "3.00".
        double d = Double.parseDouble(money);
        //保留小数点后两位
        DecimalFormat fnum = new DecimalFormat("0.00");
        money = fnum.format(d);
        // A missing extra yields the -1 default.
        ordeSn = getIntent().getLongExtra("orderSn", -1);
        initView();
    }

    /**
     * 查询网站交易状态
     */
    private void getWebPayStatus() {
        // Only a response whose code is 200 does anything here; any other code leaves the user on
        // this screen.
        OkHttpUtils.post("https://api.bus-service.example/order/checkOrderIsPaid")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .params("orderSerial", ordeSn)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        JSONObject jb = JSON.parseObject(s);
                        int code = jb.getIntValue("code");
                        if (code == 200) {
                            // Sent on as "status", which PaySuccessActivity uses to choose its tip
                            // text; that screen is opened even when isPaid is false.
                            boolean status = jb.getJSONObject("data").getBoolean("isPaid");
                            //isPaid 为true时为已经付款成功
                            String msg = jb.getJSONObject("data").getString("msg");
                            String subMsg = jb.getJSONObject("data").getString("subMsg");
                            Intent intent = new Intent(PayActivity.this, PaySuccessActivity.class);
                            intent.putExtra("money", money);
                            intent.putExtra("status", status);
                            intent.putExtra("msg", msg);
                            intent.putExtra("subMsg", subMsg);
                            startActivity(intent);
                            // Finishing here means Back on the result screen does not return to
                            // this payment page.
                            finish();
                        }
                    }

                });
    }

    /**
     * Unless the stored default way is "支付宝", the boxes and label colours keep the state set by
     * the layout.
     */
    private void initView() {
        box_wx = (ImageViewCheckBox) findViewById(R.id.box1);
        box_zfb = (ImageViewCheckBox) findViewById(R.id.box2);
        wxTv = (TextView) findViewById(R.id.wxtv);
        zfbTv = (TextView) findViewById(R.id.zfbtv);

        moneyTv = (TextView) findViewById(R.id.money);
        moneyTv.setText(money);


        // Both rows share onClick, which moves the selection between the two boxes.
        findViewById(R.id.wxpay).setOnClickListener(this);
        findViewById(R.id.zfbpay).setOnClickListener(this);

        String type = PreferenceHelper.readString(getBaseContext(), "Pay", "DefaultWay");
        if (!TextUtils.isEmpty(type) && type.equals("支付宝")) {
            box_wx.setChecked(false);
            box_zfb.setChecked(true);
            zfbTv.setTextColor(getResources().getColor(R.color.themeColor));
            wxTv.setTextColor(getResources().getColor(R.color.text_99A29F));
        }

    }

    /**
     * 阿里支付
     */
    private void payByAli() {
        // The channel is saved as the default before the serial check, so it is kept even when the
        // payment is refused.
        PreferenceHelper.write(getBaseContext(), "Pay", "DefaultWay", "支付宝");
        if (ordeSn == -1) {
            ToastUtil.showToast(getBaseContext(), "获取订单信息错误");
            return;
        }
        // This activity is passed both as context and as the PayResultCallback, so PayMain's
        // outcome comes back through call(PayResult).
        PayMain payMain = new PayMain(PayActivity.this, PayActivity.this, PreferenceHelper.readString(getBaseContext(), "user", "token"));
        // The serial is turned into a string by concatenation; for example 1024 becomes "1024".
        payMain.Pay(money, ordeSn + "");
    }

    /**
     * 微信支付
     */
    private void payByWX() {
        PreferenceHelper.write(getBaseContext(), "Pay", "DefaultWay", "微信");
        // Any dialog that is still open is dismissed first, so only one loading dialog shows; both
        // the error and the success callbacks close it again.
        DialogUtil.dissmiss();
        DialogUtil.CreatLoadingDialog(this, "请稍等...");
        OkHttpUtils.post("https://api.bus-service.example/order/createWxpayBill")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .params("orderSerial", ordeSn)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        DialogUtil.dissmiss();
                        ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        int code = jsonObject.getIntValue("code");
                        // Dismissed before the code is checked, so the dialog closes on every
                        // server answer.
                        DialogUtil.dissmiss();
                        if (code == 200) {
                            WXOrderEntity wxOrderEntity = JSON.parseObject(jsonObject.getString("data"), WXOrderEntity.class);
                            // A repeat tap creates a new receiver; unregistering the old one first
                            // keeps a single callback broadcast from being handled twice.
                            if (wxPayBackBroadCast != null) {
                                unregisterReceiver(wxPayBackBroadCast);
                            }
                            //注册广播用来接受微信支付回调
                            wxPayBackBroadCast = new WxPayBackBroadCast();
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("wxPayCallBack");
                            registerReceiver(wxPayBackBroadCast, intentFilter);
                            WxpayUtil wxpayUtil = new WxpayUtil(PayActivity.this);
                            // The bill fields come straight from the server; the outcome arrives
                            // later as the "wxPayCallBack" broadcast handled by
                            // WxPayBackBroadCast.
                            wxpayUtil.pay(wxOrderEntity.getPrepayid(), wxOrderEntity.getPartnerid(), wxOrderEntity.getNoncestr(), wxOrderEntity.getSign(), wxOrderEntity.getTimestamp());
                        } else {
                            // A non-200 code shows the same network message as a transport error.
                            ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
                        }
                    }
                });
    }

    /**
     * 签名验证
     *
     * @param alipay_trade_app_pay_result
     */
    private void verifySign(String alipay_trade_app_pay_result) {
        // Posts the raw result string from the ali channel, together with the token, to the server
        // for an RSA signature check.
        PostRequest postRequest = OkHttpUtils.post("https://api.bus-service.example/alipay/verifySignWithRsa");
        postRequest.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"));
        postRequest.params("alipay_trade_app_pay_result", alipay_trade_app_pay_result);
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                JSONObject jsonObject = JSON.parseObject(s);
                int code = jsonObject.getIntValue("code");
                if (code == 200) {
                    JSONObject js = jsonObject.getJSONObject("data");
                    boolean status = js.getBoolean("success");
                }
            }
        });
    }

    /**
     * Bound from the layout; it behaves the same as the system Back key.
     */
    public void back(View view) {
        super.onBackPressed();
    }


    @Override
    public void call(int flag, Object obj) {

    }

    @Override
    public void call(PayResult payResult) {
        /**
         9000	订单支持成功
         8000	正在处理中
         */
        String resultStatus = payResult.getResultStatus();
        // Only "9000" triggers the server check, so the success screen reflects the server's
        // answer. "8000" keeps the user here. Any other status, including null, opens
        // PayFailedActivity with the amount and serial so the user can try again.
        if (TextUtils.equals(resultStatus, "9000")) {
            getWebPayStatus();
        } else if (TextUtils.equals(resultStatus, "8000")) {
            ToastUtil.showToast(getBaseContext(), "支付结果确认中...");
        } else {
            Intent intent = new Intent(this, PayFailedActivity.class);
            intent.putExtra("money", money);
            intent.putExtra("orderSn", ordeSn);
            startActivity(intent);
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // The receiver is registered on this activity, so it has to be released before the
        // activity is destroyed.
        if (wxPayBackBroadCast != null) {
            unregisterReceiver(wxPayBackBroadCast);
        }
        super.onDestroy();
    }

    /**
     * Each checked box starts its own flow; onClick always sets one box and clears the other, so
     * after a row tap only one flow runs.
     */
    public void goPay(View view) {
        if (box_wx.isChecked()) {
            payByWX();
        }
        if (box_zfb.isChecked()) {
            payByAli();
        }

    }

    //微信支付回调
    public class WxPayBackBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 2, which falls into the failure branch; 0 leads to the
            // server check, and -2 is handled as a cancel.
            int wxPayCode = intent.getIntExtra("wxPayCode", 2);
            if (wxPayCode == 0) {
                getWebPayStatus();
                // The toast appears while the check is still running; the result screen opens only
                // if the server answers with code 200.
                ToastUtil.showToast(getBaseContext(), "支付成功");
            } else if (wxPayCode == -2) {
                ToastUtil.showToast(getBaseContext(), "取消支付");
                // Cancel and failure both open PayFailedActivity with the amount and serial, and
                // its retry button reopens this activity.
                Intent intent1 = new Intent(PayActivity.this, PayFailedActivity.class);
                intent1.putExtra("money", money);
                intent1.putExtra("orderSn", ordeSn);
                startActivity(intent1);
                finish();
            } else {
                ToastUtil.showToast(getBaseContext(), "支付失败");
                Intent intent1 = new Intent(PayActivity.this, PayFailedActivity.class);
                intent1.putExtra("money", money);
                intent1.putExtra("orderSn", ordeSn);
                startActivity(intent1);
                finish();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The selected label gets themeColor and the other gets text_334640, while initView uses
        // text_99A29F for the unselected label.
        switch (v.getId()) {
            case R.id.wxpay:
                box_wx.setChecked(true);
                box_zfb.setChecked(false);
                wxTv.setTextColor(getResources().getColor(R.color.themeColor));
                zfbTv.setTextColor(getResources().getColor(R.color.text_334640));
                break;
            case R.id.zfbpay:
                box_wx.setChecked(false);
                box_zfb.setChecked(true);
                zfbTv.setTextColor(getResources().getColor(R.color.themeColor));
                wxTv.setTextColor(getResources().getColor(R.color.text_334640));
                break;
        }
    }


    /**
     * 协议
     */
    public void protocol(View view) {
        // Opens the agreement page in WebViewActivity using a fixed title and url.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "示例出行信息服务协议");
        intent.putExtra("url", "http://api.bus-service.example/common/registProtocol");
        startActivity(intent);
    }

}
