/*
 * Shows a single order, looked up by the serial passed in the "orderSn" intent extra. onCreate
 * binds the views and then requests the order details once. A successful response fills the
 * address, time, contact and money fields. It also picks the status image, the action button, the
 * refund banner and the trip-type rows from numeric codes. The button choice is kept in btnTYpe,
 * and submit uses it to open either the payment screen or the cancel-reason screen.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.bean.OrderDetailEntity;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class OrderActivity extends BaseActivity {
    private ImageView statusImg;
    private TextView typeTv,carTypeTv,manTv,timeTv,phoneTv,money1Tv,money2Tv,money3Tv,money4Tv,fromTv,toTv,tuikuanTv;
    /**
     * -1 means the intent carried no serial. getOrderDetail then sends nothing, and the views keep
     * their layout contents.
     */
    private long orderSn = -1;
    /**
     * Null until a successful response. submit reads it when btnTYpe is 1.
     */
    private OrderDetailEntity orderDetail;
    /**
     * Set to 1 for order status 1 (pay) or 2 (cancel) and otherwise stays 0. submit treats any
     * value other than 1 as cancel.
     */
    private int btnTYpe;
    private View btnLayout,carLayout,manLayout,tuikuanLayout;

    private void getOrderDetail(){
        if (orderSn!=-1){
            // Both callbacks dismiss this loading dialog.
            DialogUtil.CreatLoadingDialog(this,"请稍等...");
            OkHttpUtils
                    .post("https://api.bus.example/order/getOrderDetails")
                    .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                    .params("orderSerial",orderSn)
                    .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        DialogUtil.dissmiss();
                        ToastUtil.showToast(getBaseContext(),"请检查网络是否顺畅");
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        final JSONObject obj = JSON.parseObject(s);
                        final int code = obj.getIntValue("code");
                        // Dismissed before the code is checked, so the dialog also closes on a
                        // non-200 reply.
                        DialogUtil.dissmiss();
                        if (code==200){
                            Log.e("test",s);
                            orderDetail = JSON.parseObject(obj.getString("data"),OrderDetailEntity.class);
                            fromTv.setText(orderDetail.getFromPlaceAddress());
                            toTv.setText(orderDetail.getToPlaceAddress());
                            manTv.setText(orderDetail.getQty()+"人");
                            timeTv.setText(orderDetail.getTime());
                            phoneTv.setText(orderDetail.getContact());
                            // Amounts go through StringUtils.formatMoney with a yen prefix, and
                            // the deduction gets a leading minus sign.
                            money1Tv.setText("¥" + StringUtils.formatMoney(orderDetail.getTotalMoney()));
                            money2Tv.setText("-¥" + StringUtils.formatMoney(orderDetail.getDeductMoney()));
                            money3Tv.setText("¥" + StringUtils.formatMoney(orderDetail.getPaidMoney()));
                            money4Tv.setText("¥" + StringUtils.formatMoney(orderDetail.getPaidMoney()));
                            // Status 1 shows the pay button and status 2 the cancel button.
                            // Statuses 3, 4 and 10 hide the button. Each of these cases hides the
                            // refund row, and any other status leaves both views as they were.
                            switch (orderDetail.getOrderStatus()){
                                case 1:
                                    btnTYpe = 1;
                                    statusImg.setImageResource(R.mipmap.icon_daizhifu);
                                    btnLayout.setVisibility(View.VISIBLE);
                                    btnLayout.setBackgroundResource(R.mipmap.btn_quzhifu);
                                    tuikuanLayout.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    btnTYpe = 2;
                                    statusImg.setImageResource(R.mipmap.icon_weichuxing);
                                    btnLayout.setVisibility(View.VISIBLE);
                                    btnLayout.setBackgroundResource(R.mipmap.btn_quxiaodingdan);
                                    tuikuanLayout.setVisibility(View.GONE);
                                    break;
                                case 3:
                                    statusImg.setImageResource(R.mipmap.icon_zhixingzhong);
                                    btnLayout.setVisibility(View.GONE);
                                    tuikuanLayout.setVisibility(View.GONE);
                                    break;
                                case 4:
                                    statusImg.setImageResource(R.mipmap.icon_yijieshu);
                                    btnLayout.setVisibility(View.GONE);
                                    tuikuanLayout.setVisibility(View.GONE);
                                    break;
                                case 10:
                                    statusImg.setImageResource(R.mipmap.icon_yijieshu);
                                    btnLayout.setVisibility(View.GONE);
                                    tuikuanLayout.setVisibility(View.GONE);
                                    break;
                            }
                            // Runs after the status switch so that refund states 1 to 3 can show
                            // the refund row again with their label. Other refund values leave the
                            // row as the status switch set it.
                            switch (orderDetail.getRefundStatus()){
                                case 1:
                                    tuikuanLayout.setVisibility(View.VISIBLE);
                                    tuikuanTv.setText("待退款");
                                    break;
                                case 2:
                                    tuikuanLayout.setVisibility(View.VISIBLE);
                                    tuikuanTv.setText("退款中");
                                    break;
                                case 3:
                                    tuikuanLayout.setVisibility(View.VISIBLE);
                                    tuikuanTv.setText("退款成功");
                                    break;
                            }
                            Log.e("test","订单详情");
                            // Type 1 shows a placeholder car type and the passenger-count row.
                            // Type 2 shows the car type from the response and hides that row.
                            // Other types change neither.
                            switch (orderDetail.getOrderType()){
                                case 1:
                                    typeTv.setText("拼车");
                                    carTypeTv.setText("待系统分配");
                                    manLayout.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    typeTv.setText("包车");
                                    carTypeTv.setText(orderDetail.getCarType());
                                    manLayout.setVisibility(View.GONE);
                                    break;
                            }
                        }
                        else{
                            // The server code is appended directly, for example 500 gives
                            // "获取订单详情失败500".
                            ToastUtil.showToast(getBaseContext(),"获取订单详情失败"+code);
                        }
                    }
                });
        }
    }

    private void initView(){
        statusImg = (ImageView) findViewById(R.id.state_img);
        toTv = (TextView) findViewById(R.id.end);
        typeTv = (TextView) findViewById(R.id.mstv);
        carTypeTv = (TextView) findViewById(R.id.cxtv);
        manTv = (TextView) findViewById(R.id.rstv);
        timeTv = (TextView) findViewById(R.id.sjtv);
        phoneTv = (TextView) findViewById(R.id.dhtv);
        money1Tv = (TextView) findViewById(R.id.yfjetv);
        money2Tv = (TextView) findViewById(R.id.yhjetv);
        money3Tv = (TextView) findViewById(R.id.sfjetv);
        money4Tv = (TextView) findViewById(R.id.tkjetv);
        fromTv = (TextView) findViewById(R.id.start);
        tuikuanTv = (TextView) findViewById(R.id.tkzttv);
        btnLayout = findViewById(R.id.zfLayout);
        carLayout = findViewById(R.id.cx);
        manLayout = findViewById(R.id.rs);
        tuikuanLayout = findViewById(R.id.tkLayout);

    }
    public void back(View v){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_order);
        // Falls back to -1 when the extra is missing, which getOrderDetail treats as no order.
        orderSn = getIntent().getLongExtra("orderSn",-1);
        initView();
        getOrderDetail();
    }

    /**
     * Click handler for the action button. The pay branch needs orderDetail, so it relies on a
     * successful load having set btnTYpe to 1.
     */
    public void submit(View v){
        Intent intent = new Intent();
        if (btnTYpe==1){
            // The payment screen gets the paid amount and the serial from the loaded order, not
            // from the intent.
            intent.putExtra("money",orderDetail.getPaidMoney());
            intent.putExtra("orderSn",orderDetail.getOrderSerial());
            intent.setClass(this,PayActivity.class);
            startActivity(intent);
        }else{
            intent.setClass(this,CancelReasonActivity.class);
            // The cancel screen gets the serial this activity received in its own intent.
            intent.putExtra("orderSn",orderSn);
            startActivity(intent);
        }
    }
}
