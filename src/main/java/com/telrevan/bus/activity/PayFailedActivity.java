/*
 * Shows a failed payment with its amount and a support number read from preferences, and offers a
 * retry. Retry reopens PayActivity with the same "money" and "orderSn" extras and closes this
 * screen.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;

/**
 * 支付失败界面
 */
public class PayFailedActivity extends BaseActivity {

    private String money;

    /**
     * -1 when the extra is missing; it is passed on unchanged, and PayActivity then blocks the ali
     * path.
     */
    private long ordeSn = -1;
    private TextView tipsTv;
    private TextView moneyTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_pay_failed);
        money = getIntent().getStringExtra("money");
        ordeSn = getIntent().getLongExtra("orderSn", -1);
        initView();
    }

    private void initView() {
        tipsTv = (TextView) findViewById(R.id.desc);
        moneyTv = (TextView) findViewById(R.id.money);
        // The number comes from the "CommomFile" preferences under "KeFuNumber"; the \n breaks the
        // tip into two lines.
        tipsTv.setText("请检查您的网络是否畅通或致电\n" + PreferenceHelper.readString(getBaseContext(), "CommomFile", "KeFuNumber") + "咨询");
        moneyTv.setText("未成功支付¥" + money);
    }

    public void back(View view) {
        super.onBackPressed();
    }


    /**
     * Finishing here means Back from the reopened PayActivity skips this failure screen.
     */
    public void submit(View view) {
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("money", money);
        intent.putExtra("orderSn", ordeSn);
        startActivity(intent);
        finish();
    }
}
