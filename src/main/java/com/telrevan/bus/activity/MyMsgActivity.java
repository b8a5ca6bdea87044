/*
 * Shows the signed-in user's messages as a paged list with pull-to-refresh and load-more on
 * scroll, and opens a detail dialog when an item is tapped. getNews fills the shared data list
 * that the adapter displays, five items per page, and isLoad lets only one list request run at a
 * time. onResume and the refresh gesture both reload page 1, while the scroll listener moves
 * currentPage forward until it reaches the pageCount from the last response. A tap calls
 * getNewsDetail, which on success marks the item read, calls getNewsCount to refresh the stored
 * unread count and the red indicator, and shows the dialog.
 */
package com.telrevan.bus.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.adapter.MsgAdapter;
import com.telrevan.bus.bean.NewsEntity;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MyMsgActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private ListView list;
    private MsgAdapter adapter;
    /**
     * 1-based page index. Refresh and onResume reset it to 1, and the scroll listener raises it by
     * one before each load-more request.
     */
    private int currentPage = 1;
    /**
     * Backing list handed to MsgAdapter, so changes appear only after notifyDataSetChanged. A
     * page-1 load clears it and later pages append to it.
     */
    private   List<NewsEntity> data = new ArrayList<>();
    private View footer,nullLayout,red;
    /**
     * Total page count from the last successful response. Starting at 1 keeps the scroll listener
     * from asking for page 2 until a response reports more pages.
     */
    private int pageCount = 1;
    /**
     * Unread count: read from preferences in onCreate and overwritten by getNewsCount.
     */
    private int newNews;
    private SwipeRefreshLayout freshLayout;
    /**
     * Set before a list request and cleared in both callbacks, so overlapping loads from refresh,
     * resume and scroll are dropped.
     */
    private boolean isLoad = false;
    /**
     * Guards getNewsDetail the same way, so quick double taps send a single detail request.
     */
    private boolean isLoadDia = false;

    //获取消息列表
    private void getNews(int page){
        // While a request is in flight the call is ignored. A refresh spinner started meanwhile is
        // stopped by that request's callback.
        if (!isLoad){
            isLoad = true;
            // The list is disabled while data may be cleared or growing, so a tap cannot index an
            // item that is about to change.
            list.setEnabled(false);
            // A page-1 load replaces everything, so the old items are removed before the request
            // and the list is empty while it waits.
            if (page==1){
                data.clear();
                adapter.notifyDataSetChanged();
            }
            OkHttpUtils
                    .post("https://api.bus.example/getNewsListByPage")
                    .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                    .params("pageSize","5")
                    .params("currentPage",""+page)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtil.showToast(getBaseContext(),"请检查网络是否畅通");
                            // The empty view appears only when nothing is loaded. After a failed
                            // page-1 reload the data was already cleared, so it shows.
                            if (data.size()==0){
                                nullLayout.setVisibility(View.VISIBLE);
                            }else{
                                nullLayout.setVisibility(View.GONE);
                            }
                            if (freshLayout.isRefreshing())
                            freshLayout.setRefreshing(false);
                            isLoad = false;
                            list.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            JSONObject obj = JSON.parseObject(s);
                            // On a non-200 code nothing is appended and pageCount keeps its old
                            // value, but the spinner, empty view and isLoad are still reset below.
                            if (obj.getIntValue("code")==200){
                                Log.e("test",s);
                                pageCount = obj.getJSONObject("data").getIntValue("pageCount");
                                // Appending builds the full list across pages: for example, pages
                                // 1 then 2 give up to ten items in server order.
                                data.addAll(JSON.parseArray(obj.getJSONObject("data").getString("newsList"),NewsEntity.class));
                            }
                            if (freshLayout.isRefreshing())
                            freshLayout.setRefreshing(false);
                            if (data.size()<=0){
                                nullLayout.setVisibility(View.VISIBLE);
                            }else{
                                nullLayout.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                            isLoad = false;
                            list.setEnabled(true);
                        }
                    });
        }
    }

    //获取消息详情
    private void getNewsDetail(int id,final int position){
        // Skips the request if a dialog is already showing or a detail request is pending.
        if (!DialogUtil.isShow()&&!isLoadDia){
            isLoadDia = true;
                OkHttpUtils
                    .post("https://api.bus.example/getNewsDetail")
                    .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                    .params("newsId",""+id)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            e.printStackTrace();
                            isLoadDia = false;
                            if (response != null && response.networkResponse() != null) {
                                ToastUtil.showToast(getBaseContext(),"获取消息失败"+": "+response.networkResponse().code());
                            } else {
                                ToastUtil.showToast(getBaseContext(),"获取消息失败");
                            }
                        }

                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            JSONObject obj = JSON.parseObject(s);
                            if (obj.getIntValue("code")==200){
                                // After the server returns the detail successfully, the unread
                                // count is fetched again so the red indicator matches the server.
                                getNewsCount();
                                // position is the index captured at tap time. The item is marked
                                // read locally so the adapter redraws it without a list reload.
                                if (!data.get(position).isHasRead()) {
                                    data.get(position).setHasRead(true);
                                    adapter.notifyDataSetChanged();
                                }
                                String content = obj.getJSONObject("data").getString("content");
                                String title = obj.getJSONObject("data").getString("title");
                                String time = obj.getJSONObject("data").getString("headImg");
                                DialogUtil.showMsgDialog(MyMsgActivity.this,title,content,time);
                                isLoadDia = false;
                            }else{
                                ToastUtil.showToast(getBaseContext(),"获取消息失败");
                                isLoadDia = false;
                            }
                        }
                    });
        }
    }

    private void initView(){
        nullLayout = findViewById(R.id.content_null);
        red = findViewById(R.id.red_circle);
        // The indicator's first state comes from the count stored in preferences, before any
        // network call.
        if (newNews==0){
            red.setVisibility(View.GONE);
        }else{
            red.setVisibility(View.VISIBLE);
        }
        footer = getLayoutInflater().inflate(R.layout.footer,null);
        list = (ListView) findViewById(R.id.list);
        adapter = new MsgAdapter(this,data);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        freshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        freshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from the first page. getNews clears the data because
                // the page is 1.
                currentPage = 1;
                getNews(currentPage);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible row, i1 the visible count and i2 the total rows. For
                // example, 3 + 3 >= 6 means the last row is on screen. With an empty list 0 + 0 >=
                // 0 also holds, but the currentPage < pageCount check stops the load.
                if (i+i1>=i2){
                    // onScroll fires repeatedly, so the isLoad check keeps currentPage from
                    // advancing several times during a single request.
                    if (currentPage<pageCount && !isLoad){
                        currentPage++;
                        getNews(currentPage);
                    }
                }
            }
        });
    }

    public void back(View v){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_my_msg);
        // Defaults to 0 when no count has been stored, which hides the red indicator.
        newNews = PreferenceHelper.readInt(getBaseContext(), "user", "NewsCount",0);
        initView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row index maps straight into data because the list has no header rows.
        getNewsDetail(data.get(i).getNewsId(),i);
    }

    /**
     * Fetches the unread message count, saves it under NewsCount, and shows or hides the red
     * indicator.
     */
    private void getNewsCount(){
        OkHttpUtils
                .post("https://api.bus.example/getUnreadNewsCount")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtil.showToast(getBaseContext(),"请检查网络是否畅通");
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        JSONObject obj = JSON.parseObject(s);
                        if (obj.getIntValue("code")==200){
                            newNews = obj.getJSONObject("data").getIntValue("count");
                            PreferenceHelper.write(getBaseContext(),"user","NewsCount",newNews);
                            // Zero or negative counts are stored as 0 and hide the indicator.
                            if (newNews<=0){
                                PreferenceHelper.write(getBaseContext(),"user","NewsCount",0);
                                red.setVisibility(View.GONE);
                            }else{
                                red.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so this is also the first load, and coming back to the
        // screen always reloads page 1.
        currentPage = 1;
        getNews(currentPage);
    }
}
