/*
 * Shows the customer's orders as a paged list, fetched 20 per request, with pull-to-refresh and
 * load-more when scrolled to the end. onResume, refresh() and the swipe listener reset pageIndex
 * to 1 and call getOrders. The scroll listener raises pageIndex while it is below the server's
 * pageCount. getOrders's callback replaces data for page 1 and appends for later pages, then
 * notifies the adapter and toggles the empty-state view. Tapping an item opens OrderActivity with
 * that order's serial.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.adapter.JourneyAdapter;
import com.telrevan.bus.bean.OrderEntity;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MyJourneyActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private View nullLayout;
    private ListView list;
    private JourneyAdapter adapter;
    private List<OrderEntity> data = new ArrayList<>();
    /**
     * Only the first fetch shows the loading dialog; later loads rely on the swipe indicator or
     * show nothing.
     */
    private boolean isFirst = true;
    private SwipeRefreshLayout refreshLayout;
    /**
     * pageCount comes from the last successful response and pageIndex is the page last requested;
     * both start at 1, so scrolling loads nothing more until a response raises pageCount.
     */
    private int pageCount = 1, pageIndex = 1;
    /**
     * True from the start of a request until either callback runs; only the scroll listener checks
     * it, so refreshes can still start during a load.
     */
    private boolean isLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_my_journey);
        initView();
    }

    private void initView() {
        nullLayout = findViewById(R.id.content_null);
        list = (ListView) findViewById(R.id.list);
        adapter = new JourneyAdapter(MyJourneyActivity.this, data);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                getOrders();
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last item is visible, e.g. items 12 to 19 of 20 give 12 + 8 = 20
                // >= 20; an empty list also passes, 0 + 0 >= 0.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (pageIndex < pageCount && !isLoad) {
                        pageIndex++;
                        getOrders();
                    }
                }
            }
        });
    }

    public void back(View v) {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        android.content.Intent intent = new android.content.Intent(MyJourneyActivity.this, OrderActivity.class);
        // The adapter is built over data, so the clicked position indexes this same list.
        intent.putExtra("orderSn", data.get(i).getOrderSerial());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads from the first page, replacing the list.
        pageIndex = 1;
        getOrders();
    }

    public void refresh() {
        pageIndex = 1;
        getOrders();
    }

    private void getOrders() {
        if (isFirst) {
            isFirst = false;
            DialogUtil.CreatLoadingDialog(this, "请稍等...");
        }
        isLoad = true;
        // Captures the requested page because pageIndex can change before the response arrives,
        // and the callback needs to know whether to clear the list.
        final int page = pageIndex;
        PostRequest request = OkHttpUtils.post("https://api.example/order/getOrdersOfCusByPage")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .params("pageSize", 20)
                .params("currentPage", pageIndex);

        request.execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
                DialogUtil.dissmiss();
                isLoad = false;
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                if (data.size() == 0)
                    nullLayout.setVisibility(View.VISIBLE);
                else
                    nullLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                // 处理成功的响应结果,
                JSONObject json = JSON.parseObject(s);
                int code = json.getIntValue("code");
                DialogUtil.dissmiss();
                isLoad = false;
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                if (code == 200) {
                    // The first page replaces the list and later pages append; e.g. with pageCount
                    // 3, scrolling loads pages 2 and 3 for up to 60 orders.
                    if (page == 1)
                        data.clear();
                    pageCount = json.getIntValue("pageCount");
                    data.addAll(JSON.parseArray(json.getJSONObject("data").getString("orders"), OrderEntity.class));
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(MyJourneyActivity.this, "获取数据失败" + code);
                }
                // The empty-state view follows the list size after either outcome, so earlier
                // orders stay visible when a later page fails.
                if (data.size() == 0)
                    nullLayout.setVisibility(View.VISIBLE);
                else
                    nullLayout.setVisibility(View.GONE);
            }
        });
    }
}
