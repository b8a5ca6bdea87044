package com.telrevan.bus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.bean.CityEntity;
import com.telrevan.bus.fragment.Baoche;
import com.telrevan.bus.fragment.Zhuanche;
import com.telrevan.bus.fragment.Zulin;
import com.telrevan.bus.interfaces.RadioCallback;
import com.telrevan.bus.interfaces.UpdateCity;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.ImageLoaderUtils;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.telrevan.bus.widgets.RadioButton;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MainActivity extends BaseActivity implements RadioCallback, View.OnClickListener, UpdateCity {

    private String[] TAG = {"zhuanche", "zulin", "baoche"};
    private FragmentManager manager;
    private Zhuanche zhuanche;
    private Zulin zulin;
    private Baoche baoche;
    private TextView city, name;
    private View red1, red2;
    private DrawerLayout menu;
    private ImageView head;
    private List<Object> cities = new ArrayList<>();
    private long curT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        MyApplication.getInstance().clearTop();
        setContentView(R.layout.activity_main);
        getCities();
        manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (savedInstanceState == null) {
            zhuanche = Zhuanche.getInstance();
            zulin = Zulin.getInstatnce();
            baoche = Baoche.getInstance();
            transaction.add(R.id.content, zhuanche, TAG[0]);
            transaction.add(R.id.content, zulin, TAG[1]);
            transaction.add(R.id.content, baoche, TAG[2]);
        } else {
            zhuanche = (Zhuanche) manager.findFragmentByTag(TAG[0]);
            zulin = (Zulin) manager.findFragmentByTag(TAG[1]);
            baoche = (Baoche) manager.findFragmentByTag(TAG[2]);
        }
        transaction.hide(zulin).hide(baoche).show(zhuanche).commit();
        initView();
    }

    private void getCities() {
        OkHttpUtils.post("https://api.bus.example/order/getAllFromCities")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String jsonString, Call call, Response response) {
                        JSONObject result = JSON.parseObject(jsonString);
                        if (result.getIntValue("code") == 200) {
                            cities.clear();
                            JSONArray array = result.getJSONObject("data").getJSONArray("cities");
                            // each index letter is followed by the cities filed under it
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject object1 = array.getJSONObject(i);
                                cities.add(object1.getString("alpha"));
                                cities.addAll(JSON.parseArray(object1.getString("list"), CityEntity.class));
                            }
                            CityEntity first = CityEntity.first(cities);
                            if (first != null) {
                                city.setText(first.getName());
                                Zhuanche zhuanche = (Zhuanche) manager.findFragmentByTag(TAG[0]);
                                if (zhuanche != null && !zhuanche.isHidden()) {
                                    zhuanche.updateCallback(first, cities, true);
                                }
                            }
                            Log.i("-----", "获取出发城市列表成功  size: " + cities.size());
                        } else {
                            city.setHint("重新获取");
                            Log.e("-----", "获取出发城市列表失败");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        city.setHint("重新获取");
                        Log.e("-----", "获取出发城市列表失败");
                    }
                });
    }

    private void getNewsCount() {
        OkHttpUtils.post("https://api.bus.example/getUnreadNewsCount")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String jsonString, Call call, Response response) {
                        JSONObject object = JSON.parseObject(jsonString);
                        int code = object.getIntValue("code");
                        if (code == 200) {
                            int count = object.getJSONObject("data").getIntValue("count");
                            PreferenceHelper.write(getBaseContext(), "user", "NewsCount", count);
                            if (count > 0) {
                                red1.setVisibility(View.VISIBLE);
                                red2.setVisibility(View.VISIBLE);
                            } else {
                                red1.setVisibility(View.GONE);
                                red2.setVisibility(View.GONE);
                            }
                        } else {
                            ToastUtil.showToast(getBaseContext(), "获取新消息条数错误" + code);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
                    }
                });
    }

    private void initView() {
        menu = (DrawerLayout) findViewById(R.id.drawLayout);
        city = (TextView) findViewById(R.id.city);
        name = (TextView) findViewById(R.id.name);
        ((RadioButton) findViewById(R.id.box1)).setCallback(this);
        ((RadioButton) findViewById(R.id.box2)).setCallback(this);
        ((RadioButton) findViewById(R.id.box3)).setCallback(this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        findViewById(R.id.btn3).setOnClickListener(this);
        findViewById(R.id.btn4).setOnClickListener(this);
        findViewById(R.id.btn5).setOnClickListener(this);
        findViewById(R.id.btn6).setOnClickListener(this);
        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.head_img).setOnClickListener(this);
        findViewById(R.id.cityLayout).setOnClickListener(this);
        red1 = findViewById(R.id.red_circle);
        red2 = findViewById(R.id.red_circle2);
        head = (ImageView) findViewById(R.id.head_img);
        getNewsCount();
        getCoupon();
    }

    private void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.dialog_normal, null);
        view.findViewById(R.id.cancel_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.sure_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PreferenceHelper.clean(getBaseContext(), "user");
                Intent intent = new Intent(MainActivity.this, StartActivity.class);
                intent.putExtra("animator", false);
                finish();
                startActivity(intent);
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 111:
                    CityEntity citylater = (CityEntity) data.getSerializableExtra("city");
                    boolean isNecessary = data.getBooleanExtra("isNecessary", false);
                    city.setText(citylater.getName());
                    Zhuanche zhuanche = (Zhuanche) manager.findFragmentByTag(TAG[0]);
                    if (!zhuanche.isHidden()) {
                        zhuanche.updateCallback(citylater, cities, isNecessary);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.head_img:
                startActivity(new Intent(this, MyInfoActivity.class));
                break;
            case R.id.menu:
                if (!menu.isDrawerOpen(Gravity.START)) {
                    menu.openDrawer(Gravity.START);
                } else {
                    menu.closeDrawer(Gravity.START);
                }
                break;
            case R.id.cityLayout:
                Intent goIntent = new Intent(this, AdressActivity.class);
                goIntent.putExtra("cities", (Serializable) cities);
                startActivityForResult(goIntent, 111);
                break;
            case R.id.btn1:
                startActivity(new Intent(this, MyJourneyActivity.class));
                break;
            case R.id.btn2:
                startActivity(new Intent(this, MyMsgActivity.class));
                break;
            case R.id.btn3:
                startActivity(new Intent(this, MyCouponActivity.class));
                break;
            case R.id.btn4:
                intent.setClass(this, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.btn5:
                intent.setClass(this, ReSetPswActivity.class);
                startActivity(intent);
                break;
            case R.id.btn6:
                showExitDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        DialogUtil.dissmiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (menu.isDrawerOpen(Gravity.START)) {
                menu.closeDrawer(Gravity.START);
            } else {
                if (System.currentTimeMillis() - curT > 1500) {
                    ToastUtil.showToast(getBaseContext(), "再按一次退出");
                    curT = System.currentTimeMillis();
                } else {
                    MyApplication.getInstance().exitApp();
                }
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onRadioClick(RadioButton radioButton) {
        switch (radioButton.getId()) {
            case R.id.box1:
                ((RadioButton) findViewById(R.id.box2)).setChecked(false);
                ((RadioButton) findViewById(R.id.box3)).setChecked(false);
                manager.beginTransaction().hide(manager.findFragmentByTag(TAG[1])).hide(manager.findFragmentByTag(TAG[2])).show(manager.findFragmentByTag(TAG[0])).commit();
                findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
                break;
            case R.id.box2:
                ((RadioButton) findViewById(R.id.box1)).setChecked(false);
                ((RadioButton) findViewById(R.id.box3)).setChecked(false);
                manager.beginTransaction().hide(manager.findFragmentByTag(TAG[0])).hide(manager.findFragmentByTag(TAG[2])).show(manager.findFragmentByTag(TAG[1])).commit();
                findViewById(R.id.cityLayout).setVisibility(View.INVISIBLE);
                break;
            case R.id.box3:
                ((RadioButton) findViewById(R.id.box1)).setChecked(false);
                ((RadioButton) findViewById(R.id.box2)).setChecked(false);
                manager.beginTransaction().hide(manager.findFragmentByTag(TAG[0])).hide(manager.findFragmentByTag(TAG[1])).show(manager.findFragmentByTag(TAG[2])).commit();
                findViewById(R.id.cityLayout).setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        name.setText(PreferenceHelper.readString(this, "user", "nick"));
        String s = PreferenceHelper.readString(getBaseContext(), "user", "headimg");
        if (!TextUtils.isEmpty(s)) {
            ImageLoaderUtils.display(s, head);
        }
        if (PreferenceHelper.readInt(getBaseContext(), "user", "NewsCount", 0) > 0) {
            red1.setVisibility(View.VISIBLE);
            red2.setVisibility(View.VISIBLE);
        } else {
            red1.setVisibility(View.GONE);
            red2.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(String s) {
        city.setText(s);
    }

    private void showCouponDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_getnewcoupon, null);
        view.findViewById(R.id.sure_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, MyCouponActivity.class));
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void getCoupon() {
        OkHttpUtils.post("https://api.bus.example/takeActivityTicket")
                .params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String jsonString, Call call, Response response) {
                        JSONObject object = JSON.parseObject(jsonString);
                        if (object.getIntValue("code") == 200) {
                            int count = object.getJSONObject("data").getIntValue("count");
                            if (count > 0) {
                                showCouponDialog();
                            }
                        } else {
                            Log.i("优惠券", "获取优惠券失败");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        Log.i("优惠券", "获取优惠券失败");
                    }
                });
    }
}
