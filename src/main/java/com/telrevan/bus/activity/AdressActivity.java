/*
 * Shows a list of cities passed in by the caller and returns the one the user taps. onCreate fills
 * the shared data list from the "cities" extra before initView builds the AdressAdapter over it,
 * and the adapter reports the tap through resultBack, which sends the city back as RESULT_OK and
 * finishes. When "isNecessary" is true, both the back button and the on-screen back control are
 * blocked with a toast asking the user to choose a city.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.telrevan.bus.R;
import com.telrevan.bus.adapter.AdressAdapter;
import com.telrevan.bus.bean.CityEntity;
import com.telrevan.bus.interfaces.CityAdapterCallback;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description: 搜索地址结果展示类
 */
public class AdressActivity extends BaseActivity implements CityAdapterCallback {
	
	private RecyclerView list;
	private AdressAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so it must be filled before initView runs.
	 */
	private List<Object> data = new ArrayList<Object>();
	private boolean isNecessary = false;
	
	/**
	 * 
	 * 初始化View
	 */
	private void initView() {
		list = (RecyclerView) findViewById(R.id.list);
		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(getBaseContext()));
		adapter = new AdressAdapter(AdressActivity.this,data);	
		adapter.setCallback(this);
		list.setAdapter(adapter);
	}

	/**
	 * 返回
	 */
	public void back(View view) {
		if(isNecessary) {
			ToastUtil.showToast(getBaseContext(), "请选择城市");
		}else {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		List<CityEntity> cities = (List<CityEntity>) this.getIntent().getSerializableExtra("cities");
		isNecessary = this.getIntent().getBooleanExtra("isNecessary", false);
		data.clear();
		// The caller must pass a "cities" list; addAll on a null list would throw.
		data.addAll(cities);
		setContentView(R.layout.activity_adress);
		initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the key-down of the back key is consumed; returning true stops the default finish.
		if (isNecessary && (keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			ToastUtil.showToast(getBaseContext(), "请选择城市");
			flag = true;
        }else {
        	flag = super.onKeyDown(keyCode, event);
        }
        return flag;
	}
	@Override
	public void resultBack(int position, CityEntity city) {
		Intent intent = new Intent();
		intent.putExtra("city", city);
		// Echoed back so the caller can tell whether this choice was mandatory.
		intent.putExtra("isNecessary", isNecessary);
		setResult(RESULT_OK, intent);
		finish();
	}
}
