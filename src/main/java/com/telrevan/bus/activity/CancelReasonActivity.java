/*
 * Lets the user pick one of five cancellation reasons and passes the order number and the chosen
 * reason on to CancelOrderActivity. The five custom radio buttons report clicks to onRadioClick.
 * It clears every box and then checks the clicked one, so at most one box is checked and reason
 * holds that box's label. submit does not require a selection, so an empty reason is passed when
 * none was picked.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.bean.RefundInfoEntity;
import com.telrevan.bus.interfaces.RadioCallback;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.telrevan.bus.widgets.RadioButton;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 原因选择
 * */
public class CancelReasonActivity extends BaseActivity implements View.OnClickListener,RadioCallback{

	/**
	 * Empty until a box is clicked; after that it holds the text of the box clicked most recently.
	 */
	private String reason="";
	/**
	 * Is -1 if the intent lacked the extra.
	 */
	private long orderSn = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_cancel_reason);
		orderSn=getIntent().getLongExtra("orderSn", -1);
		initView();
	}
	
	/**
	 * Unchecks all five boxes so that onRadioClick can then check only the clicked one.
	 */
	private void defaultBox(){
		((RadioButton)findViewById(R.id.box1)).setChecked(false);
		((RadioButton)findViewById(R.id.box2)).setChecked(false);
		((RadioButton)findViewById(R.id.box3)).setChecked(false);
		((RadioButton)findViewById(R.id.box4)).setChecked(false);
		((RadioButton)findViewById(R.id.box5)).setChecked(false);
	}
	
	
	/**
	 * Registers this activity on each box so that every click reaches onRadioClick.
	 */
	private void initView(){
		((RadioButton)findViewById(R.id.box1)).setCallback(this);
		((RadioButton)findViewById(R.id.box2)).setCallback(this);
		((RadioButton)findViewById(R.id.box3)).setCallback(this);
		((RadioButton)findViewById(R.id.box4)).setCallback(this);
		((RadioButton)findViewById(R.id.box5)).setCallback(this);
	}
	
	/**获取退款信息*/
	private void getRefundInfo() {
		// A -1 order number only shows a toast and sends no request.
		if(orderSn==-1){
			ToastUtil.showToast(getBaseContext(), "订单号错误");
		}else{
			PostRequest post = OkHttpUtils.post("https://api.bus.example/order/getRefundInfo")
					.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
					.params("orderSerial", orderSn);

			post.execute(new StringCallback() {

				@Override
				public void onError(Call call, Response response, Exception exception) {
					super.onError(call, response, exception);
					ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
				}

				@Override
				public void onSuccess(String content, Call call, Response response) {
					JSONObject obj = JSON.parseObject(content);
					int code = obj.getIntValue("code");
					if (code == 200) {
						// The data object is parsed into a RefundInfoEntity and sent under the
						// "info" extra.
						RefundInfoEntity entity=JSON.parseObject(obj.getString("data"), RefundInfoEntity.class);
						Intent intent=new Intent(CancelReasonActivity.this, CancelOrderActivity.class);
						intent.putExtra("info", entity);
						startActivity(intent);
					} else {
						ToastUtil.showToast(getBaseContext(), "获取退款信息失败" + code);
					}
				}
			});
		}
	}
	
	
	public void back(View v){
		super.onBackPressed();
	}
	
	/**
	 * Starts the cancel screen with the current reason, possibly an empty string, which
	 * CancelOrderActivity then leaves out of its request.
	 */
	public void submit(View v){
		Intent intent=new Intent(this, CancelOrderActivity.class);
		intent.putExtra("orderSn", orderSn);
		intent.putExtra("reason", reason);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onRadioClick(RadioButton v) {
		// The order matters: clear all, read the label, then check the clicked box. For example,
		// clicking box3 after box1 leaves only box3 checked and reason set to box3's text.
		defaultBox();
		reason=v.getText().toString();
		v.setChecked(true);
	}

}
