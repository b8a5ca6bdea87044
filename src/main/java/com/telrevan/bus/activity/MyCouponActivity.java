package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.adapter.CouponAdapter;
import com.telrevan.bus.bean.CouponEntity;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MyCouponActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView list;
    private CouponAdapter adapter;
    private List<CouponEntity> data = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private String title;
    private View nullLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_my_coupon);
        title = getIntent().getStringExtra("title");
        initView();
    }

    private void getCoupons() {
        if (!refreshLayout.isRefreshing()) {
            DialogUtil.CreatLoadingDialog(this, "请稍等");
        }
        PostRequest request = OkHttpUtils.post("https://api.bus.example/getAllValidTickets").params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"));
        if (getIntent().getFloatExtra("money", -1) != -1) {
            request.params("money", StringUtils.formatMoney(getIntent().getFloatExtra("money", 1) + ""));
        }
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String jsonString, Call call, Response response) {
                JSONObject object = JSON.parseObject(jsonString);
                DialogUtil.dissmiss();
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                if (object.getIntValue("code") == 200) {
                    data.clear();
                    data.addAll(JSON.parseArray(object.getJSONObject("data").getString("tickets"), CouponEntity.class));
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(getBaseContext(), "获取优惠券失败" + object.getIntValue("code"));
                }
                if (data.size() == 0) {
                    nullLayout.setVisibility(View.VISIBLE);
                } else {
                    nullLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                DialogUtil.dissmiss();
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                if (data.size() == 0) {
                    nullLayout.setVisibility(View.VISIBLE);
                } else {
                    nullLayout.setVisibility(View.GONE);
                }
                ToastUtil.showToast(getBaseContext(), "请检车网络是否畅通");
            }
        });
    }

    public void back(View v) {
        super.onBackPressed();
    }

    public void initView() {
        nullLayout = findViewById(R.id.content_null);
        TextView textView = (TextView) findViewById(R.id.title);
        list = (ListView) findViewById(R.id.list);
        adapter = new CouponAdapter(this, data);
        list.setAdapter(adapter);
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
            list.setOnItemClickListener(this);
        }
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCoupons();
            }
        });
        getCoupons();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (data.get(position).isEnable()) {
            Intent intent = new Intent();
            intent.putExtra("coupon", data.get(position));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
