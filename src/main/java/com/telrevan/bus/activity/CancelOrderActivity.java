/*
 * Shows the refund amounts for one order and submits its cancellation. onCreate reads the order
 * number and optional reason from the intent and fetches the refund info at once. That response
 * fills the two amount views and stores refundNo. submit posts the cancellation with that
 * refundNo, or fetches again if it has not arrived yet. On success it opens CancelSucActivity with
 * the server's message. Both requests show the same loading dialog, which each callback dismisses.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 取消订单--结算页面
 * */
public class CancelOrderActivity extends BaseActivity {

	/**
	 * Stays -1 when the intent carries no order number; the value is still sent as is.
	 */
	private long orderSn=-1;
	/**
	 * Stays -1 until a successful refund-info response sets it; submit checks this value to choose
	 * between fetching and cancelling.
	 */
	private long refundNo=-1;
	/**
	 * May be null or empty, in which case no reason is sent with the cancellation.
	 */
	private String reason;
	
	private TextView payMoneyTv,tuiMoneyTv;

	/** 获取退款信息 */
	private void getRefundInfo() {
		DialogUtil.CreatLoadingDialog(this, "加载中...");
		// The request carries the stored user token and the order serial.
		PostRequest post = OkHttpUtils.post("https://api.bus.example/order/getRefundInfo")
				.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
				.params("orderSerial", orderSn);

		post.execute(new StringCallback() {

			@Override
			public void onError(Call call, Response response, Exception exception) {
				super.onError(call, response, exception);
				DialogUtil.dissmiss();
				ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
			}

			@Override
			public void onSuccess(String content, Call call, Response response) {
				DialogUtil.dissmiss();
				Log.e("devlog", content);
				// The body is read as JSON; only code 200 counts as success, and any other code is
				// shown in a toast with the code appended.
				JSONObject obj = JSON.parseObject(content);
				int code = obj.getIntValue("code");
				if (code == 200) {

					String paidMoney=obj.getJSONObject("data").getString("paidMoney");
					String refundMoney=obj.getJSONObject("data").getString("refundMoney");
					// Storing refundNo here lets the next submit go to cancelOrder instead of
					// fetching again.
					refundNo=obj.getJSONObject("data").getLongValue("refundNo");
					// Only the paid amount gets the currency sign; for example paidMoney "12.50"
					// is shown as "¥12.50".
					payMoneyTv.setText("¥"+paidMoney);
					tuiMoneyTv.setText(refundMoney);
					
					
				} else {
					ToastUtil.showToast(getBaseContext(), "获取退款信息失败" + code);
				}
			}
		});
	}

	
	/**取消订单*/
	private void cancelOrder(long refundNo,String reason) {
		// Logs the values about to be posted.
		Log.e("devlog", "orserSerial:"+orderSn+" refundNo:"+refundNo+" reason:"+reason);
		DialogUtil.CreatLoadingDialog(this, "加载中...");
		PostRequest post = OkHttpUtils.post("https://api.bus.example/order/cancelOrder")
				.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
				.params("orderSerial", orderSn)
				.params("refundNo", refundNo);
		// The reasons field is added only when a reason is present, so a cancellation with no
		// chosen reason leaves it out.
		if(!TextUtils.isEmpty(reason)){
			post.params("reasons", reason);
		}
		post.execute(new StringCallback() {

			@Override
			public void onError(Call call, Response response, Exception exception) {
				super.onError(call, response, exception);
				DialogUtil.dissmiss();
				ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
			}

			@Override
			public void onSuccess(String content, Call call, Response response) {
				DialogUtil.dissmiss();
				Log.e("devlog", content);
				JSONObject obj = JSON.parseObject(content);
				int code = obj.getIntValue("code");
				if (code == 200) {
					// The success screen displays the data.msg string from this response.
					Intent i=new Intent(CancelOrderActivity.this, CancelSucActivity.class);
					i.putExtra("msg", obj.getJSONObject("data").getString("msg"));
					startActivity(i);
				} else {
					ToastUtil.showToast(getBaseContext(), "退款失败" + code);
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
		setContentView(R.layout.activity_cancel_order);
		
		// Falls back to -1 when the extra is absent.
		orderSn=getIntent().getLongExtra("orderSn", -1);
		reason=getIntent().getStringExtra("reason");
		
		payMoneyTv=(TextView)findViewById(R.id.money);
		tuiMoneyTv=(TextView)findViewById(R.id.money2);
		
		// Fetched once here; submit repeats it if refundNo is still -1.
		getRefundInfo();
	}
	
	public void submit(View view){
		// Until a fetch succeeds, pressing submit only repeats the fetch and does not cancel.
		if(refundNo==-1){
			getRefundInfo();
		}else{
			cancelOrder(refundNo, reason);
		}
	}
	
}
