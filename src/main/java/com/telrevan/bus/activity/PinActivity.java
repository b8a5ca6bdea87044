/*
 * Books a shared ride between two cities. The origin address and coordinates and the destination
 * place come from the launching intent, and getRoutes then loads the route id, unit fare and shift
 * list for the city pair. The user picks a shift time, a passenger count, an optional coupon and a
 * contact phone, each of which feeds back into getMoney to refresh the total shown. postOrderInfo
 * posts the order and passes the returned amount and order serial to PayActivity. The shift picker
 * and sureBack need shifts and allTimes, which exist only after a successful getRoutes response.
 */
package com.telrevan.bus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.bean.BanciEntity;
import com.telrevan.bus.bean.CouponEntity;
import com.telrevan.bus.bean.PinOrderEntity;
import com.telrevan.bus.bean.PlaceEntity;
import com.telrevan.bus.bean.TimeEntity;
import com.telrevan.bus.interfaces.DialogCallback;
import com.telrevan.bus.interfaces.NumberChooseCallback;
import com.telrevan.bus.util.Constant;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MoneyUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.telrevan.bus.widgets.NumberChoose;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class PinActivity extends BaseActivity implements View.OnClickListener, DialogCallback, NumberChooseCallback {
    private static final int DIALOG_TIME = 11011;
    private double fromLong;
    private double fromlat;
    private String fromStr;
    private int fromId;
    private int toId;
    private Dialog orderDialog;
    private CouponEntity coupon;

    private HashMap<String, List<TimeEntity>> allTimes;
    private TextView couponTv;
    private TextView timeTv;
    private NumberChoose perNum;
    /**
     * Unit fare per passenger. It stays -1 until getRoutes succeeds, so a total computed earlier
     * is -1 × count, which is negative and so shows the 0.01 floor from getMoney.
     */
    private float price = -1;
    private int routeId = -1;
    private String routeName;
    private TextView moneyTv;
    private PlaceEntity to;
    private TextView phoneTv;

    private List<BanciEntity> shifts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_pin);
        fromStr = getIntent().getStringExtra("sAdr");
        fromId = getIntent().getIntExtra("fromId", -1);
        fromLong = getIntent().getDoubleExtra("fromX", -1);
        fromlat = getIntent().getDoubleExtra("fromY", -1);
        toId = getIntent().getIntExtra("toId", -1);
        to = (PlaceEntity) getIntent().getSerializableExtra("to");
        getRoutes();
        initView();
    }

    /**
     * Total is price × passenger count, minus the coupon discount from MoneyUtil.getYH when
     * containCoupon is true and a coupon is set. It is rounded up to two decimals, so 37.501
     * becomes 37.51. A negative result becomes 0.01, while exactly zero stays 0. Callers pass
     * false for the pre-coupon amount used in coupon threshold checks.
     */
    private float getMoney(boolean containCoupon) {
        BigDecimal money = new BigDecimal(price).multiply(new BigDecimal(perNum.getNumber()));
        if (coupon != null && containCoupon) {
            money = money.subtract(MoneyUtil.getBig(MoneyUtil.getYH(money, coupon)));
        }
        money = money.setScale(2, BigDecimal.ROUND_CEILING);
        float m = money.floatValue();
        if (m < 0) {
            m = 0.01f;
        }
        return m;
    }

    /**
     * Posts the token and both city ids. Only a response with code 200 updates the route fields,
     * shifts and allTimes. Any other code leaves them as they were, and no error callback is
     * overridden.
     */
    private void getRoutes() {
        String token = PreferenceHelper.readString(getBaseContext(), "user", "token");
        OkHttpUtils.post("https://api.bus.example/order/getAllShiftsByFromAndToCity")
                .params("token", token)
                .params("fromCityId", fromId)
                .params("toCityId", toId)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        if (code == 200) {
                            routeId = obj.getJSONObject("data").getIntValue("routeId");
                            price = Float.parseFloat(obj.getJSONObject("data").getString("price"));
                            routeName = obj.getJSONObject("data").getString("routeName");
                            // Clearing first means a repeated response replaces the shift list
                            // instead of appending to it.
                            shifts.clear();
                            shifts.addAll(JSON.parseArray(obj.getJSONObject("data").getString("shifts"), BanciEntity.class));
                            // Sorts by BanciEntity's own ordering before Constant.getTimes builds
                            // allTimes, so the grouped lists follow that order. sureBack later
                            // looks these up by date key and index.
                            Collections.sort(shifts);
                            allTimes = Constant.getTimes(shifts);
                            // Refreshes the total once the real fare replaces the -1 placeholder.
                            moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));

                        }
                    }
                });
    }


    public void back(View view) {
        super.onBackPressed();
    }

    private void initView() {
        TextView start = (TextView) findViewById(R.id.start);
        TextView end = (TextView) findViewById(R.id.end);
        couponTv = (TextView) findViewById(R.id.yhq);
        timeTv = (TextView) findViewById(R.id.time);
        moneyTv = (TextView) findViewById(R.id.money);

        start.setText(fromStr);
        end.setText(to.getName());

        perNum = (NumberChoose) findViewById(R.id.renshu);
        perNum.setMin(1);
        perNum.setCallback(this);

        phoneTv = (TextView) findViewById(R.id.phone);
        phoneTv.setText(PreferenceHelper.readString(getBaseContext(), "user", "cellphone"));

        findViewById(R.id.scan).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.r1).setOnClickListener(this);
        findViewById(R.id.r2).setOnClickListener(this);
        findViewById(R.id.r3).setOnClickListener(this);
    }

    /**
     * The intent data is read only on RESULT_OK. Request 1110 comes from the coupon screen opened
     * by r3. Every other request code, including 101 from the contact screen opened by r2, is read
     * as a phone result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1110:
                    coupon = (CouponEntity) data.getSerializableExtra("coupon");
                    couponTv.setText(coupon.getName());
                    if (getMoney(false) >= 0)
                        moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
                    break;
                default:
                    phoneTv.setText(data.getStringExtra("phone"));
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Also receives the cancel_dialog and order_dialog buttons, since this activity is passed as
     * the listener to DialogUtil.showOrderDialog. The default label sits mid-switch, but Java
     * still tries every case label first, so only ids not listed reach it, and its break stops it
     * falling into r3.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.r2:
                Intent in2 = new Intent(this, ContactPhone.class);
                in2.putExtra("phone", phoneTv.getText().toString());
                startActivityForResult(in2, 101);
                break;
            case R.id.submit:
                postOrderInfo();
                break;
            default:
                // any other view (e.g. r1) opens the shift time picker
                if (shifts.size() > 0) {
                    DialogUtil.dissmiss();
                    DialogUtil.showTimeZhuancheDialog(this, 1, shifts, this);
                }
                break;
            case R.id.r3:
                // A shift time must be chosen before a coupon can be picked. The coupon screen
                // gets the pre-coupon total as "money".
                if (TextUtils.isEmpty(timeTv.getText().toString())) {
                    ToastUtil.showToast(getBaseContext(), "请选择时间");
                    break;
                }
                Intent in3 = new Intent(this, MyCouponActivity.class);
                in3.putExtra("title", "使用优惠券");
                in3.putExtra("money", getMoney(false));
                startActivityForResult(in3, 1110);
                break;
            case R.id.cancel_dialog:
                if (orderDialog != null && orderDialog.isShowing()) {
                    orderDialog.dismiss();
                }
                break;
            case R.id.order_dialog:
                if (orderDialog != null && orderDialog.isShowing()) {
                    orderDialog.dismiss();
                    postOrderInfo();
                }
                break;
            // Shows a confirmation dialog with the route name, unit fare, final total, discount
            // and count. Its order_dialog button leads to postOrderInfo.
            case R.id.scan:
                if (TextUtils.isEmpty(timeTv.getText().toString())) {
                    ToastUtil.showToast(getBaseContext(), "请选择时间");
                    break;
                }
                // The discount defaults to "0.00" without a coupon. With one, getYH is applied to
                // the raw price × count, matching what getMoney subtracts.
                String cou = "0.00";
                if (coupon != null) {
                    cou = MoneyUtil.getYH(new BigDecimal(price).multiply(new BigDecimal(perNum.getNumber())), coupon);
                }
                // Any earlier confirmation dialog is closed before orderDialog is replaced, so no
                // old one stays on screen without a reference.
                if (orderDialog != null && orderDialog.isShowing()) {
                    orderDialog.dismiss();
                }
                orderDialog = DialogUtil.showOrderDialog(this, routeName, "¥" + StringUtils.formatMoney("" + price), "¥" + StringUtils.formatMoney("" + getMoney(true)), "-¥" + StringUtils.formatMoney(cou), perNum.getNumber(), this);
                break;
        }
    }

    /**
     * Validates the time and count, then posts the order. The coupon id is sent only when one is
     * selected. On code 200 the data is parsed into a PinOrderEntity, PayActivity is started with
     * its paid money and order serial, and this screen finishes. The loading dialog is dismissed
     * on error, success and failure codes alike.
     */
    private void postOrderInfo() {
        String time = timeTv.getText().toString();
        int number = perNum.getNumber();
        if (TextUtils.isEmpty(time)) {
            ToastUtil.showToast(getBaseContext(), "请选择出行时间");
            return;
        }
        // The label from sureBack ends with the shift time, so a label ending in 08:30 is sent as
        // 08:30:00.
        time += ":00";

        if (number == 0) {
            ToastUtil.showToast(getBaseContext(), "请选择乘坐人数");
            return;
        }
        DialogUtil.CreatLoadingDialog(this, "请稍后...");
        PostRequest r = OkHttpUtils.post("https://api.bus.example/order/submitShareOrder")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .params("shiftTime", time)
                .params("routeId", routeId)
                .params("fromPlaceAddress", fromStr)
                .params("fromPlaceX", fromLong)
                .params("fromPlaceY", fromlat)
                .params("toPlaceName", to.getName())
                .params("toPlaceAddress", to.getAddress())
                .params("toPlaceX", to.getX())
                .params("toPlaceY", to.getY())
                .params("contact", phoneTv.getText().toString())
                .params("qty", perNum.getNumber());
        if (coupon != null) {
            r.params("ticketId", coupon.getId());
        }
        r.execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                DialogUtil.dissmiss();
                ToastUtil.showToast(getBaseContext(), "订单提交失败");
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                JSONObject o = JSON.parseObject(s);
                int code = o.getIntValue("code");
                DialogUtil.dissmiss();
                if (code == 200) {
                    PinOrderEntity pin = JSON.parseObject(o.getString("data"), PinOrderEntity.class);
                    Intent in = new Intent(PinActivity.this, PayActivity.class);
                    in.putExtra("money", pin.getPaidMoney());
                    in.putExtra("orderSn", pin.getOrderSerial());
                    startActivity(in);
                    finish();
                } else {
                    ToastUtil.showToast(getBaseContext(), "提交订单失败: " + code);
                }

            }
        });
    }


    @Override
    public void resultBack(int id, int number, boolean isFull) {
        if (TextUtils.isEmpty(timeTv.getText().toString())) {
            ToastUtil.showToast(getBaseContext(), "请选择出行时间");
        } else {
            if (isFull) {
                DialogUtil.dissmiss();
                DialogUtil.showSeatsDialog2(this, number);
            } else {
                if (coupon != null) {
                    if (!TextUtils.isEmpty(coupon.getMinMoneyLimit())) {
                        float condition = Float.parseFloat(coupon.getMinMoneyLimit());
                        if (getMoney(false) < condition) {
                            coupon = null;
                            couponTv.setText("");
                        }
                    }
                }
                moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
            }
        }
    }

    @Override
    public void sureBack(int index, Object data) {
        DialogUtil.dissmiss();
        String date = Constant.getDate((String) data);
        timeTv.setText(date + " " + allTimes.get(date).get(index).getTime());
        int max = allTimes.get(date).get(index).getSeats();
        perNum.setMax(max);
        moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
    }

}
