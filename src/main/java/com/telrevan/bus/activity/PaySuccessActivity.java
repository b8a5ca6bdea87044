/*
 * Shows the outcome of PayActivity's server check: the server message as the title, the paid
 * amount, and a tip chosen by the "status" extra. The button returns to MainActivity and clears
 * the screens above it.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.util.MyApplication;

public class PaySuccessActivity extends BaseActivity {

    private String money;

    /**
     * False when the "status" extra is missing, which selects the network-problem tip.
     */
    private boolean isPaid = false;
    private String msg;
    private String subMsg;

    private TextView tipsTv;
    private TextView moneyTv;
    private TextView djqTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_pay_success);
        money = getIntent().getStringExtra("money");
        msg = getIntent().getStringExtra("msg");
        subMsg = getIntent().getStringExtra("subMsg");
        isPaid = getIntent().getBooleanExtra("status", false);
        initView();
    }

    private void initView() {
        tipsTv = (TextView) findViewById(R.id.desc);
        moneyTv = (TextView) findViewById(R.id.money);
        djqTv = (TextView) findViewById(R.id.title);
        // The title shows the server's msg as is; it is null if the extra was absent.
        djqTv.setText(msg);
        // The amount was already formatted to two decimals by PayActivity, so this reads, for
        // example, "已成功支付¥12.50".
        moneyTv.setText("已成功支付¥" + money);
        if (isPaid) {
            tipsTv.setText("请保持您的手机畅通等待司机到\n您的预约地点接您");
        } else {
            tipsTv.setText("由于网络原因，未获取到订单，\n请在我的行程查看");
        }
    }

    public void back(View view) {
        super.onBackPressed();
    }


    public void submit(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, every activity
        // above it is removed, so the payment screens do not stay on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
