/*
 * Lets the user pick a city and then a place in it, and hands both back to the calling screen. On
 * start it loads one of two city lists. If no cityId extra is passed it loads all departure
 * cities; otherwise it loads the destination cities reachable from the passed city. Both loaders
 * fill the shared cities list, choose endCity and load that city's recommended places into data.
 * Typing runs a Baidu POI search in endCity that replaces data, and clearing the text reloads the
 * recommended places. A chosen place is returned only if it lies inside endCity's service area.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.telrevan.bus.R;
import com.telrevan.bus.adapter.AdressAdapter;
import com.telrevan.bus.adapter.SearchAdapter;
import com.telrevan.bus.bean.CityEntity;
import com.telrevan.bus.bean.PlaceEntity;
import com.telrevan.bus.interfaces.CityAdapterCallback;
import com.telrevan.bus.interfaces.SearchAdapterCallback;
import com.telrevan.bus.util.BaiduMapUtils;
import com.telrevan.bus.util.DeviceUtil;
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

/**
 * Acts as the callback for both adapters (resultBack for cities, backResult for places) and for
 * Baidu POI search results.
 */
public class SeacherActivity extends BaseActivity implements CityAdapterCallback, SearchAdapterCallback, OnGetPoiSearchResultListener {

    /**
     * Holds a mixed list: each group's alpha value as a String, followed by that group's
     * CityEntity items. It is shared with adapter2, and both city loaders clear and refill it in
     * place.
     */
    private List<Object> cities = new ArrayList<>();
    /**
     * Set only when the intent carries a cityId extra other than -1, taken from the "city" extra.
     */
    private CityEntity currentCity = null;
    private int currentCityId = -1;

    /**
     * Shared with SearchAdapter and replaced in place either by getPlaces or by POI search
     * results.
     */
    private List<PlaceEntity> data = new ArrayList<>();
    private TextView cityTv;
    private RecyclerView list, list2;
    private SearchAdapter adapter;
    private AdressAdapter adapter2;
    //选中的城市实体
    private CityEntity endCity = null;
    private View content2;
    private EditText content;
    /**
     * Read from the "lastCity" intent extra and may be null.
     */
    private CityEntity lastCity;

    private ImageView arrow;
    private View nullLayout;
    private TextView tipHint;
    private View search_edit;
    private View search_hint;

    /**
     * 获取配置开通的线路全部城市列表
     */
    private void getCities() {
        PostRequest request = OkHttpUtils.post("https://app.example/order/getAllFromCities");
        request.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token")).execute(new StringCallback() {

            @Override
            public void onError(okhttp3.Call call, Response response, Exception e) {
                super.onError(call, response, e);
                cityTv.setHint("重新获取");
                Log.e("-----", "获取出发城市列表失败");
            }

            // 结果的解析只要写在onSuccess()方法中即可
            @Override
            public void onSuccess(String bean, okhttp3.Call call, Response response) {
                DialogUtil.dissmiss();
                JSONObject object = JSON.parseObject(bean);
                // Only code 200 rebuilds the list; any other code, or a network error, leaves a
                // "retry" hint on cityTv.
                if (object.getIntValue("code") == 200) {
                    cities.clear();
                    JSONArray jsonArray = object.getJSONObject("data").getJSONArray("cities");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // For a group "B" holding two cities, the list gains "B" followed by those
                        // two CityEntity items.
                        cities.add(obj.getString("alpha"));
                        cities.addAll(JSON.parseArray(obj.getString("list"), CityEntity.class));
                    }
                    //有上个城市
                    if (lastCity != null) {
                        Log.e("test", "上个城市");
                        endCity = lastCity;
                        cityTv.setText(lastCity.getName());
                        getPlaces(lastCity.getId());
                    }
                    //没有上个城市
                    else if (CityEntity.first(cities) != null) {
                        CityEntity first = CityEntity.first(cities);
                        cityTv.setText(first.getName());
                        endCity = first;
                        getPlaces(first.getId());
                    }
                    adapter2.notifyDataSetChanged();
                    Log.i("-----", "获取出发城市列表成功" + " size: " + cities.size());
                } else {
                    cityTv.setHint("重新获取");
                    Log.e("-----", "获取出发城市列表失败");
                }

            }

            @Override
            public void onCacheError(okhttp3.Call call, Exception e) {
                super.onCacheError(call, e);
                DialogUtil.dissmiss();
            }
        });
    }

    /**
     * 获取指定开通城市的所有上车地点
     *
     * @param cityId 要获取指定城市的城市id
     */
    private void getPlaces(int cityId) {
        // Dismisses any showing dialog before opening a new loading dialog; each callback below
        // dismisses it again.
        DialogUtil.dissmiss();
        DialogUtil.CreatLoadingDialog(this, "请稍后...");
        PostRequest request = OkHttpUtils.post("https://app.example/order/getAllPlacesOfCity");
        request.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"));
        request.params("cityId", cityId);
        request.execute(new StringCallback() {

            @Override
            public void onError(okhttp3.Call call, Response response, Exception e) {
                super.onError(call, response, e);
                DialogUtil.dissmiss();

                // The error path leaves data untouched, so the empty view reflects whatever places
                // are already shown.
                if (data.size() == 0) {
                    nullLayout.setVisibility(View.VISIBLE);
                } else {
                    nullLayout.setVisibility(View.GONE);
                }
            }

            // 结果的解析只要写在onSuccess()方法中即可
            @Override
            public void onSuccess(String bean, Call call, Response response) {
                DialogUtil.dissmiss();
                JSONObject object = JSON.parseObject(bean);
                if (object.getIntValue("code") == 200) {
                    // Data is replaced only on code 200; any other code keeps the previous places
                    // and empty-view state.
                    data.clear();
                    data.addAll(JSON.parseArray(object.getJSONObject("data").getString("places"), PlaceEntity.class));
                    adapter.notifyDataSetChanged();

                    if (data.size() <= 0) {
                        nullLayout.setVisibility(View.VISIBLE);
                    } else {
                        nullLayout.setVisibility(View.GONE);
                    }

                } else {
                    Log.e("-----", "获取指定城市的推荐地点失败");
                }
            }

            @Override
            public void onCacheError(okhttp3.Call call, Exception e) {
                super.onCacheError(call, e);
                DialogUtil.dissmiss();
            }
        });
    }


    /**
     * Loads the destination cities reachable from fromCityId into the same cities list, then picks
     * endCity and loads its places.
     */
    private void getValideCities(int fromCityId) {
        PostRequest request = OkHttpUtils.post("https://app.example/order/getAllToCitiesByFromCity");
        request.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token")).
                params("fromCityId", fromCityId).
                execute(new StringCallback() {

                    @Override
                    public void onError(okhttp3.Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        DialogUtil.dissmiss();
                    }

                    // 结果的解析只要写在onSuccess()方法中即可
                    @Override
                    public void onSuccess(String bean, Call call, Response response) {

                        JSONObject object = JSON.parseObject(bean);
                        DialogUtil.dissmiss();
                        if (object.getIntValue("code") == 200) {
                            cities.clear();
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("cities");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                cities.add(obj.getString("alpha"));
                                cities.addAll(JSON.parseArray(obj.getString("list"), CityEntity.class));
                            }//有上个城市
                            // lastCity is reused only when it differs from the departure city and
                            // List.contains (using CityEntity.equals) finds it. For example,
                            // departing from id 5 with lastCity id 5 falls through to the first
                            // city. currentCity is non-null here because onCreate sets it before
                            // calling this.
                            if (lastCity != null && currentCity.getId() != lastCity.getId() && cities.contains(lastCity)) {
                                endCity = lastCity;
                                cityTv.setText(lastCity.getName());
                                getPlaces(lastCity.getId());
                            }//没有上个城市
                            else if (CityEntity.first(cities) != null) {
                                CityEntity first = CityEntity.first(cities);
                                cityTv.setText(first.getName());
                                endCity = first;
                                getPlaces(first.getId());
                            }
                            adapter2.notifyDataSetChanged();
                            Log.i("-----", "获取目的地城市列表成功" + " size: " + cities.size());
                        } else {
                            // On failure cities keeps its previous contents and endCity is not
                            // changed.
                            ToastUtil.showToast(getBaseContext(), "获取路线信息失败");
                            Log.e("-----", "获取目的地城市列表失败");
                        }
                    }

                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_seacher);

        // Read before initView and before either loader, because both loaders consult lastCity in
        // their success callbacks.
        lastCity = (CityEntity) getIntent().getSerializableExtra("lastCity");

        initView();

        // A missing cityId extra yields -1, which means departure mode. Any other value requires a
        // "city" extra, whose id is used as the departure city.
        if (getIntent().getIntExtra("cityId", -1) == -1) {
            getCities();
        } else {
            currentCity = (CityEntity) getIntent().getSerializableExtra("city");
            currentCityId = currentCity.getId();
            getValideCities(currentCityId);
        }

    }

    /**
     * 控件初始化与赋值
     */
    private void initView() {
        arrow = (ImageView) findViewById(R.id.icon_x);
        nullLayout = findViewById(R.id.content_null);

        content = (EditText) findViewById(R.id.sc);
        tipHint = (TextView) findViewById(R.id.stv1);
        // Only a cityId extra of exactly 1 switches the hint text to drop-off place search.
        if (getIntent().getIntExtra("cityId", -1) == 1) {
            tipHint.setHint("搜索下车地点");
        }

        // Created before the text listener is attached, because onTextChanged calls it. It is
        // released in onDestroy.
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //城市列表未到时无城市可搜
                if (endCity == null) {
                    return;
                }
                //空输入时显示推荐地点，否则在选中城市内搜索
                if (charSequence.length() <= 0) {
                    getPlaces(endCity.getId());
                } else {
                    // Each keystroke starts a new city search, and results arrive asynchronously
                    // in onGetPoiResult.
                    mPoiSearch.searchInCity(new PoiCitySearchOption()
                            .city(endCity.getName())
                            .keyword(charSequence.toString()));
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        content2 = findViewById(R.id.content2);
        search_edit = findViewById(R.id.s2);
        search_hint = findViewById(R.id.s1);
        cityTv = (TextView) findViewById(R.id.title);
        // Binds to data; tapping a place calls back into backResult.
        adapter = new SearchAdapter(this, data);
        adapter.setCallback(this);

        list = (RecyclerView) findViewById(R.id.list1);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        list.setAdapter(adapter);

        list2 = (RecyclerView) findViewById(R.id.list2);
        list2.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        list2.setHasFixedSize(true);


        // Binds to the mixed cities list; picking a city calls back into resultBack.
        adapter2 = new AdressAdapter(getBaseContext(), cities);

        adapter2.setCallback(this);

        list2.setAdapter(adapter2);

    }


    /**
     * The first back press closes the city panel; only when it is already hidden does this hide
     * the keyboard and leave.
     */
    public void back(View view) {

        if (content2.getVisibility() == View.VISIBLE) {
            content2.setVisibility(View.GONE);
            arrow.setImageResource(R.mipmap.nav_shang);
        } else {
            DeviceUtil.hideInput(this, content);
            super.onBackPressed();
        }
    }


    @Override
    public void resultBack(int position, CityEntity city) {
        //选择城市回调
        cityTv.setText(city.getName());
        // endCity must be assigned before clearing the text. The setText call fires onTextChanged
        // with empty input, which loads the new city's recommended places.
        endCity = city;
        content.setText("");
        content2.setVisibility(View.GONE);
        arrow.setImageResource(R.mipmap.nav_xia_green);
    }

    /**
     * Returns the place only if it lies inside endCity's area polygon. LatLng takes latitude
     * first, so y is passed as latitude and x as longitude.
     */
    @Override
    public void backResult(int position, PlaceEntity place) {
        //确定地点
        if (BaiduMapUtils.isValide(BaiduMapUtils.getPts(endCity.getArea()), new LatLng(place.getY(), place.getX()))) {
            Intent intent = new Intent();
            intent.putExtra("place", place);
            intent.putExtra("toCity", endCity);
            // The caller receives the chosen place under "place" and the city under "toCity" with
            // RESULT_OK.
            setResult(RESULT_OK, intent);
            DeviceUtil.hideInput(this, content);
            finish();
        } else {
            ToastUtil.showToast(getBaseContext(), "不在服务范围内，请重新选择");
        }

    }

    /**
     * Toggles the content2 panel and swaps the arrow icon to match its new state.
     */
    public void chooseCity(View view) {

        if (content2.getVisibility() == View.VISIBLE) {
            content2.setVisibility(View.GONE);
            arrow.setImageResource(R.mipmap.nav_shang);
        } else {
            content2.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.mipmap.nav_xia_green);
        }
    }

    /**
     * Declared here but assigned in initView. It stays null until then, so onDestroy relies on
     * initView having run.
     */
    private PoiSearch mPoiSearch = null;


    /**
     * Reveals the edit field and opens the keyboard the first time; once the field is visible,
     * further taps do nothing.
     */
    public void searchLayout(View v) {

        if (search_edit.getVisibility() != View.VISIBLE) {
            search_edit.setVisibility(View.VISIBLE);
            search_hint.setVisibility(View.GONE);
            content.requestFocus();
            DeviceUtil.showInput(this, content);
        }


    }

    @Override
    protected void onDestroy() {
        mPoiSearch.destroy();
        super.onDestroy();
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // A result that arrives after the text was cleared is discarded, and the recommended
        // places are reloaded instead.
        if (content.getText().length() <= 0) {
            getPlaces(endCity.getId());
        } else if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            ToastUtil.showToast(this, "未找到结果");
            return;
        } else if (poiResult.getAllPoi() == null) {
            ToastUtil.showToast(getBaseContext(), "没有搜索到相关信息");
        } else {
            // Only NO_ERROR replaces data; any other error code keeps the old places but still
            // updates the empty view below.
            if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
                data.clear();
                List<PoiInfo> results = poiResult.getAllPoi();
                for (int i = 0; i < results.size(); i++) {
                    // Any entry whose construction throws, such as one with a null location, is
                    // skipped silently, so fewer places than results may appear.
                    try {
                        data.add(new PlaceEntity(results.get(i).name, results.get(i).address
                                , results.get(i).location.longitude, results.get(i).location.latitude));
                    } catch (Exception ex) {
                    }
                }
                adapter.notifyDataSetChanged();
            }

            if (data.size() == 0) {
                nullLayout.setVisibility(View.VISIBLE);
            } else {
                nullLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the back key only while the city panel is open, closing it; otherwise normal
        // back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (content2.getVisibility() == View.VISIBLE) {
                content2.setVisibility(View.GONE);
                arrow.setImageResource(R.mipmap.nav_xia_green);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);

    }

}
