/*
 * Books a chartered car from a start address to a destination place. onCreate reads the endpoints,
 * the two vehicle prices and their availability flags from the intent, starts the asynchronous
 * shift fetch in getRoutes, then initView wires the screen and locks it to the only vehicle type
 * offered, if just one is. The user picks a time (dialog over the fetched shifts, answered in
 * sureBack), a contact phone (request 101) and a coupon (request 1110). price, type and coupon are
 * shared fields, and getMoney recomputes the shown total after each change. Submitting, directly
 * or from the order summary dialog, goes through postOrderInfo, which on success opens
 * PayActivity.
 */
package com.telrevan.bus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.bean.BanciEntity;
import com.telrevan.bus.bean.BaoOrderEntity;
import com.telrevan.bus.bean.CouponEntity;
import com.telrevan.bus.bean.PlaceEntity;
import com.telrevan.bus.bean.TimeEntity;
import com.telrevan.bus.interfaces.BoxCallback;
import com.telrevan.bus.interfaces.DialogCallback;
import com.telrevan.bus.util.Constant;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MoneyUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.telrevan.bus.widgets.ImageViewCheckBox;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 
 * @description: 包车
 */
public class BaoActivity extends BaseActivity implements BoxCallback,View.OnClickListener, DialogCallback {
	
	private int toId;
	private PlaceEntity to;
	private String fromStr;
	private int fromId;
	private double fromLong;
	private double fromlat;
	private TextView cp;
	private TextView timeTv;
	private TextView moneyTv;
	private Dialog orderDialog;
	private TextView phoneTv;
	private String carM;
	private boolean carB;
	private String mvpM;
	private boolean mvpB;
	private String routeName;
	private ImageViewCheckBox car1;
	private ImageViewCheckBox car2;
	private TextView tv1;
	private TextView tv2;
	/**
	 * Decimal string of the selected vehicle's price, parsed by getMoney; onCreate replaces the
	 * initial value with the car price.
	 */
	private String price = "-1";
	/**
	 * Stays -1 until getRoutes succeeds; sent with the order.
	 */
	private int routeId = -1;
	private TextView tips;
	/**
	 * The time dialog opens only when this list is non-empty.
	 */
	private List<BanciEntity> shifts = new ArrayList<BanciEntity>();
	/**
	 * Sent as carType and also picks the seat count, 4 for CAR or 6 for MPV.
	 */
	private String type = "CAR"; // MPV CAR
	private CouponEntity coupon;
	private static final int DIALOG_TIME = 11011;
	/**
	 * Maps a date key to that day's times; sureBack indexes into it, so it must be filled by
	 * getRoutes first.
	 */
	private HashMap<String, List<TimeEntity>> allTimes;
	
	/**
	 * 
	 * 获取价格
	 */
	private float getMoney(boolean isYH){
		// price must hold a decimal string; a null or non-numeric price makes the constructor
		// throw.
		BigDecimal big = new BigDecimal(price);
		// getMoney(false) gives the undiscounted price, used for coupon limits and the coupon
		// picker.
		if (coupon!=null && isYH){
			String yh = MoneyUtil.getYH(big, coupon);
			big = big.subtract(MoneyUtil.getBig(yh));
		}
		// Rounds up to cents, e.g. 12.341 becomes 12.35.
		big = big.setScale(2, BigDecimal.ROUND_CEILING);
		float money = big.floatValue();
		// A discount larger than the price would go negative, e.g. price 10 minus discount 15
		// gives -5, which is raised to 0.01.
		if (money < 0) {
			money = 0.01f;
		}
		return money;
	}
	/**
	 * 获取班次信息
	 */
	private void getRoutes() {
		// Runs asynchronously; only a code of 200 replaces routeId, routeName, shifts and
		// allTimes, other codes leave them as they were.
		PostRequest request = OkHttpUtils.post("https://bus.example/order/getAllShiftsByFromAndToCity");
		String token = PreferenceHelper.readString(getBaseContext(), "user", "token");
		request.params("token", token).params("fromCityId", fromId)
				.params("toCityId", toId).execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						JSONObject json = JSON.parseObject(s);
						int code = json.getIntValue("code");
						if (code == 200) {
							Log.e("test", s);
							routeId = json.getJSONObject("data").getIntValue("routeId");
							routeName = json.getJSONObject("data").getString("routeName");
							shifts.clear();
							shifts.addAll(JSON.parseArray(json.getJSONObject("data").getString("shifts"),
									BanciEntity.class));
							// Sorted by BanciEntity's own ordering before allTimes is derived, so
							// the time dialog lists shifts in that order.
							Collections.sort(shifts);
							allTimes = Constant.getTimes(shifts);
						}
					}

				});
	}
	/**
	 * 
	 * 初始化View
	 */
	private void initView() {
		TextView start = (TextView)findViewById(R.id.start);
		TextView end = (TextView)findViewById(R.id.end);
		
		start.setText(fromStr);
		end.setText(to.getName());
		cp = (TextView)findViewById(R.id.coupontv);
		timeTv = (TextView)findViewById(R.id.timetv);
		moneyTv = (TextView)findViewById(R.id.info);
		start.setText(fromStr);
		end.setText(to.getName());
		car1 = (ImageViewCheckBox)findViewById(R.id.car1);
		car1.setBoxCallback(this);
		car2 = (ImageViewCheckBox)findViewById(R.id.car2);
		car2.setBoxCallback(this);
		tv1 = (TextView)findViewById(R.id.cartv1);
		tv2 = (TextView)findViewById(R.id.cartv2);
		tips = (TextView)findViewById(R.id.tip);
		phoneTv = (TextView)findViewById(R.id.phonetv);
		phoneTv.setText(PreferenceHelper.readString(getBaseContext(), "user", "cellphone"));
		// At this point price is the car price set in onCreate.
		moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
		//事件
		findViewById(R.id.time).setOnClickListener(this);
		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.scan).setOnClickListener(this);
		
		// Car not offered: the MPV box is checked and its price becomes the current one.
		if (!carB){
			car1.setChecked(false);
			car1.setEnabled(false);
			tv1.setTextColor(getResources().getColor(R.color.text_99A29F));
			tv2.setTextColor(getResources().getColor(R.color.themeColor));
			car2.setChecked(true);
			tips.setText("当前线路仅开通6座豪华商务车");
			type = "MPV";
			price = mvpM;
			moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
		}
		// MPV not offered: the car box stays selectable and the car price is used.
		if (!mvpB){
			type = "CAR";
			car2.setChecked(false);
			car2.setEnabled(false);
			tv2.setTextColor(getResources().getColor(R.color.text_99A29F));
			tips.setText("当前线路仅开通4座高级轿车");
			price = carM;
			moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
		}
	}

	private void postOrderInfo() {
		// The text is "date time" as written by sureBack.
		String time = timeTv.getText().toString();
		if (TextUtils.isEmpty(time)) {
			ToastUtil.showToast(getBaseContext(), "请选择出行时间");
		}else {
			// Adds seconds, e.g. "08:30" becomes "08:30:00".
			time+=":00";
			// This loading dialog is dismissed in both the error and success callbacks.
			DialogUtil.CreatLoadingDialog(BaoActivity.this, "请稍后...");
			PostRequest request = OkHttpUtils.post("https://bus.example/order/submitExcludeOrder")
					.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
					.params("shiftTime", time).params("routeId", routeId).params("fromPlaceAddress", fromStr)
					.params("fromPlaceX", fromLong).params("fromPlaceY", fromlat)
					.params("toPlaceName", to.getName()).params("toPlaceAddress", to.getAddress())
					.params("toPlaceX", to.getX()).params("toPlaceY", to.getY())
					.params("contact", phoneTv.getText().toString()).params("carType", type);
			// ticketId is sent only when a coupon has been picked.
			if (coupon!=null){
				//优惠券
				request.params("ticketId", coupon.getId());
			}
			request.execute(new StringCallback() {
						@Override
						public void onError(Call call, Response response, Exception e) {
							super.onError(call, response, e);
							DialogUtil.dissmiss();
							ToastUtil.showToast(getBaseContext(), "订单提交失败");
						}

						@Override
						public void onSuccess(String s, Call call, Response response) {
							JSONObject json = JSON.parseObject(s);
							int code = json.getIntValue("code");
							DialogUtil.dissmiss();
							// 200 opens payment with the server's amount and order serial and
							// closes this screen; 1103 reports too few tickets left; any other
							// code is shown in the toast.
							if (code == 200) {
								BaoOrderEntity order = JSON.parseObject(json.getString("data"),
										BaoOrderEntity.class);
								Intent intent = new Intent(BaoActivity.this, PayActivity.class);
								intent.putExtra("money", order.getPaidMoney());
								intent.putExtra("orderSn", order.getOrderSerial());
								startActivity(intent);
								finish();
							}else if (code == 1103) {
								ToastUtil.showToast(getBaseContext(), "提交订单失败: 余票不足");
							} else {
								ToastUtil.showToast(getBaseContext(), "提交订单失败: " + code);
							}
						}
					});

		}
	}

	/**
	 * 返回
	 */
	public void back(View view) {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled: 101 returns a phone, 1110 returns a coupon.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:
				phoneTv.setText(data.getStringExtra("phone"));
				break;
			case 1110:
				coupon = (CouponEntity) data.getSerializableExtra("coupon");
				cp.setText(coupon.getName());
				float money = getMoney(false);
				if (money < 0) {
					coupon = null;
					cp.setText("");
				}else {
					moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onChange(ImageViewCheckBox img) {
		// The tapped box is always checked and the other cleared, so the two boxes act as a radio
		// pair.
		img.setChecked(true);
		switch (img.getId()) {
		case R.id.car1:
			car2.setChecked(false);
			tv2.setTextColor(getResources().getColor(R.color.text_99A29F));
			tv1.setTextColor(getResources().getColor(R.color.themeColor));
			price = carM;
			type = "CAR";
			// After switching price, a coupon whose minimum exceeds the new undiscounted price is
			// dropped, e.g. limit 50 with price 40 removes it.
			if (coupon!=null && !TextUtils.isEmpty(coupon.getMinMoneyLimit())){
				float limit = Float.parseFloat(coupon.getMinMoneyLimit());
				float money = getMoney(false);
				if (money < limit) {
					coupon = null;
					cp.setText("");
				}
			}
			moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
			break;
		case R.id.car2:
			car1.setChecked(false);
			tv1.setTextColor(getResources().getColor(R.color.text_99A29F));
			tv2.setTextColor(getResources().getColor(R.color.themeColor));
			price = mvpM;
			type = "MPV";
			if (coupon!=null && !TextUtils.isEmpty(coupon.getMinMoneyLimit())){
				float limit = Float.parseFloat(coupon.getMinMoneyLimit());
				float money = getMoney(false);
				if (money < limit) {
					coupon = null;
					cp.setText("");
				}
			}
			moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time:
			// Nothing opens until getRoutes has filled shifts; the seat count tells the dialog how
			// many seats the vehicle has.
			if (shifts.size() > 0) {
				int size = 4;
				if (type.equals("CAR")){
					size = 4;
				}else {
					size = 6;
				}
				// Closes any dialog DialogUtil is already showing before opening the time dialog.
				DialogUtil.dissmiss();
				DialogUtil.showTimeZhuancheDialog(BaoActivity.this, size, shifts, BaoActivity.this);
			}
			break;
		case R.id.phone:
			Intent intent = new Intent(BaoActivity.this, ContactPhone.class);
			intent.putExtra("phone", phoneTv.getText().toString());
			startActivityForResult(intent, 101);
			break;
		case R.id.coupon:
			// A coupon can be chosen only after a time; the picker gets the undiscounted amount.
			if (TextUtils.isEmpty(timeTv.getText().toString())) {
				ToastUtil.showToast(getBaseContext(), "请选择时间");
			} else {
				intent = new Intent(BaoActivity.this, MyCouponActivity.class);
				intent.putExtra("title", "使用优惠券");
				intent.putExtra("money", getMoney(false));
				startActivityForResult(intent, 1110);
			}
			break;
		case R.id.scan:
			if (TextUtils.isEmpty(timeTv.getText().toString())) {
				ToastUtil.showToast(getBaseContext(), "请选择时间");
			} else {
				// With no coupon the discount line reads zero.
				String yh = "0.00";
				if (coupon!=null){
					//优惠券
					yh = MoneyUtil.getYH(new BigDecimal(price), coupon);
				}
				String type;
				if (this.type.equals("CAR")){
					type = "4座高级轿车";
					}else { type = "6座豪华商务车"; }
				// Keeps at most one order summary dialog open.
				if (orderDialog != null && orderDialog.isShowing()) {
					orderDialog.dismiss();
				}
				// The summary shows original price, discounted total and discount; this activity
				// is passed as listener, so its buttons arrive below as cancel_dialog, sure_dialog
				// and order_dialog.
				orderDialog = DialogUtil.showOrderDialog(BaoActivity.this, type,
						"¥" + StringUtils.formatMoney(price),
						"¥" + StringUtils.formatMoney("" + getMoney(true)), "-¥" + StringUtils.formatMoney(yh), 1,
						this);
			}
			break;
		case R.id.submit:
			postOrderInfo();
			break;
		case R.id.cancel_dialog:
			DialogUtil.dissmiss();
			if (orderDialog != null && orderDialog.isShowing()) {
				orderDialog.dismiss();
			}
			break;
		case R.id.sure_dialog:
			DialogUtil.dissmiss();
			break;
		// Confirming from the summary closes it and submits the order.
		case R.id.order_dialog:
			if (orderDialog != null && orderDialog.isShowing()) {
				orderDialog.dismiss();
			}
			postOrderInfo();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_bao);
		//=====================数据初始化=====================
		fromStr = this.getIntent().getStringExtra("sAdr");
		// Missing ids and coordinates default to -1.
		fromId = this.getIntent().getIntExtra("fromId", -1);
		fromLong = this.getIntent().getDoubleExtra("fromX", -1);
		fromlat = this.getIntent().getDoubleExtra("fromY", -1);
		//==============以上Activity传值================
		toId = this.getIntent().getIntExtra("toId", -1);
		to = (PlaceEntity) this.getIntent().getSerializableExtra("to");
		carM = this.getIntent().getStringExtra("price1");
		mvpM = this.getIntent().getStringExtra("price2");
		carB = this.getIntent().getBooleanExtra("carB", true);
		mvpB = this.getIntent().getBooleanExtra("mvpB", true);
		if (TextUtils.isEmpty(carM)) {
		}
		// The car price is the starting selection; initView may switch to the MPV price.
		price = carM;
		//=============List数据初始化===============
		getRoutes();
		//=============View数据初始化===============
		initView();
	}

	@Override
	public void sureBack(int option, Object timeStr) {
		DialogUtil.dissmiss();
		// The chosen day is turned into the key used by allTimes, and option picks that day's
		// entry, giving text such as "<date> 08:30".
		String timeKey = Constant.getDate((String) timeStr);
		String timetext = timeKey + " " + allTimes.get(timeKey).get(option).getTime();
		timeTv.setText(timetext);
		moneyTv.setText("订单金额¥" + StringUtils.formatMoney("" + getMoney(true)));
	}

}
