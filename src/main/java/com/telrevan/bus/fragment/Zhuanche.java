/*
 * Runs a map screen for booking a ride: the user drags the map to set a pick-up point, picks a
 * destination, sees prices and opens one of two booking screens. The Baidu location client
 * supplies a first fix; once the fix and the city list from updateCallback both exist, the handler
 * calls gotoValideCity, which picks a city and draws its service polygon through updateCallback.
 * Each time the map stops moving, the centre is tested against that polygon and is either
 * reverse-geocoded into the start button or marked out of range. A chosen destination triggers
 * getRouteInfo, whose reply sets prices and modes through switchPinBao and slides the order panel
 * in through btnAnimator. showBtn, canShow, type and currentPoint are the state shared by these
 * paths, and initView must run before updateCallback or updateStart do anything.
 */
package com.telrevan.bus.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.telrevan.bus.R;
import com.telrevan.bus.activity.AdressActivity;
import com.telrevan.bus.activity.BaoActivity;
import com.telrevan.bus.activity.PinActivity;
import com.telrevan.bus.activity.SeacherActivity;
import com.telrevan.bus.bean.CityEntity;
import com.telrevan.bus.bean.PlaceEntity;
import com.telrevan.bus.interfaces.UpdateCity;
import com.telrevan.bus.util.BaiduMapUtils;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 专车的布局
 */
public class Zhuanche extends Fragment implements View.OnClickListener {

	private View makerLay1, makerLay2, pinLay, baoLay;
	private View adr, yuyue, adrIcon, btn_layout, locIcon, maker1_icon;
	private Button startAdr, endAdr;
	private TextView bao, pin, bao_i, pin_i, maker1Tv;
	/**
	 * Defaults are overwritten by carEnable and mpvEnable from the route reply and passed on as
	 * "carB" and "mvpB".
	 */
	private boolean baoC = true;
	private boolean baoM = true;
	/**
	 * Price strings from the route reply, forwarded to BaoActivity as "price1" and "price2".
	 */
	private String baoM1;
	private String baoM2;
	/**
	 * Set by updateStart and updateCallback; getRouteInfo and the booking click read it without a
	 * null check.
	 */
	private CityEntity currentCity = null;
	/**
	 * Map centre after the last camera stop; null until the first stop, and sent as the pick-up
	 * coordinates.
	 */
	private LatLng currentPoint = null;
	private GeoCoder geoCoder;

	/**
	 * Service polygon of currentCity, rebuilt on each city change; latitude comes from getY and
	 * longitude from getX.
	 */
	private List<LatLng> pts;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Slide distances in pixels for the address bar and its icon, computed once in initView.
	 */
	private float adrW, adrIconW;
	private boolean adrShown = true;
	private ValueAnimator btnAnimator, animator;
	// 定位相关
	private LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	private MyLocationConfiguration.LocationMode mCurrentMode;
	/**
	 * Cleared when a fix recentres the map and set again by the locate button, so only the next
	 * fix moves the camera.
	 */
	boolean isFirstLoc = true; // 是否首次定位
	/**
	 * Only the first fix is stored in firstLocation; onDestroy sets this back to true.
	 */
	private boolean isFirstLocationss = true; // 是否首次定位
	private LatLng firstLocation;
	/**
	 * Shared instance returned by getInstance and cleared in onDestroy.
	 */
	private static Zhuanche fragmentZhunche;
	/**
	 * The host activity, cast in onAttach, which shows the city name.
	 */
	private UpdateCity cityNameCallback;
	private List<Object> allCities;
	private boolean isFirstUpCity = true;
	/**
	 * Request codes for the search screen; the city chooser uses the literal 111.
	 */
	private static final int END_ADR = 101;
	private static final int STA_ADR = 100;
	private PlaceEntity endPlace;
	private Dialog gpsDialog;
	// 是否已经显示了 btnll(publishment btn &address btn)
	private boolean isShow = false;
	/**
	 * True while the order panel is shown or sliding in; btnAnimator flips it on every call.
	 */
	private boolean showBtn = false;
	/**
	 * Stays -1 until a destination result arrives.
	 */
	private int toCityId = -1;
	private CityEntity endCity;
	/**
	 * 1 selects the shared mode (PinActivity) and 2 the exclusive mode (BaoActivity) when booking.
	 */
	private int type = 1;
	/**
	 * False when the route has no mode, which stops map taps from bringing the order panel back.
	 */
	private boolean canShow = true;
	/**
	 * Forward geocode results are ignored; only reverse results are used, to fill the start
	 * address.
	 */
	private OnGetGeoCoderResultListener geoCoderListenner = new OnGetGeoCoderResultListener() {
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
			}
		}

		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// On error the start button keeps the hint set when the camera began moving.
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}
			startAdr.setText(result.getAddress());
		}
	};

	/**
	 * msg.what is not read: message 111 from the first fix and 222 from updateCallback both land
	 * here, so the city is picked when the second of the two arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (firstLocation != null && allCities != null
					&& allCities.size() > 0)
				gotoValideCity();

		}
	};

	/**
	 * 地址栏的展开/收起动画
	 */
	private void adrAnimator() {

		// Taps are ignored while the address bar is animating: bringing it back needs a finished
		// animator, and sliding it away needs adrShown and no running animator. adrShown is true
		// while the bar stands in place.
		if (null != animator && !animator.isRunning() && !adrShown) {
			adrShown = adrShown ? false : true;
			animator.reverse();
		} else if (adrShown && (null == animator || !animator.isRunning())) {
			adrShown = adrShown ? false : true;
			// Values run from 0 to 500 over 500 ms and are used as a fraction: at 250 the bar has
			// moved half of adrW and the icon has turned 90 degrees.
			animator = ObjectAnimator.ofFloat(0f, 500f).setDuration(500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					float f = (Float) arg0.getAnimatedValue();
					adr.setTranslationX(f / 500f * adrW);
					adrIcon.setTranslationX(f / 500f * adrIconW);
					adrIcon.setRotation(f / 500f * 180);
				}
			});
			animator.start();
		}
	}

	/**
	 * Toggles the order panel: the first call only makes it visible, later calls slide it down by
	 * its height (start) or back up (reverse).
	 */
	private void btnAnimator() {
		if (null == btnAnimator) {
			btnAnimator = ObjectAnimator.ofFloat(0f, 500f).setDuration(500);
			btnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					int h = btn_layout.getHeight();
					// The locate icon moves 25 dp less than the panel: with a 300 px panel at
					// density 3 it moves 225 px.
					float y = h - DeviceUtil.dp2Px(getContext(), 25);
					float f = (Float) arg0.getAnimatedValue();
					btn_layout.setTranslationY(f / 500f * h);
					locIcon.setTranslationY(f / 500f * y);
				}
			});
		}
		// initView leaves the panel GONE, so the first call shows it at translation 0 with no
		// animation.
		if (btn_layout.getVisibility() == View.GONE) {
			btn_layout.setVisibility(View.VISIBLE);
			showBtn = true;
		} else if (null != btnAnimator && !btnAnimator.isRunning()
				&& !showBtn) {
			showBtn = showBtn ? false : true;
			btnAnimator.reverse();
		} else {
			showBtn = showBtn ? false : true;
			btnAnimator.start();
		}
	}

	/**
	 * One static instance is shared until onDestroy lets it go. onCreateView and onDestroy reset
	 * the show and first-fix flags.
	 */
	public static Zhuanche getInstance() {
		if (fragmentZhunche == null) {
			fragmentZhunche = new Zhuanche();
		}
		return fragmentZhunche;
	}

	/**
	 * 专车信息接口
	 */
	private void getRouteInfo() {
		// Needs currentCity and a destination city; the reply fills prices and modes, and no
		// failure callback is overridden.
		OkHttpUtils
				.post("https://api.example/order/getBasicInfoByFromAndToCity")
				.params("token",
						PreferenceHelper.readString(getContext(), "user",
								"token"))
				.params("fromCityId", currentCity.getId())
				.params("toCityId", toCityId)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String content, Call call,
							Response arg2) {
						JSONObject json = JSON.parseObject(content);
						// Replies whose code is not 200 change nothing on screen.
						if (json.getIntValue("code") == 200) {
							String pPrice = json.getJSONObject("data")
									.getJSONObject("share").getString("price");

							baoM1 = json.getJSONObject("data")
									.getJSONObject("exclude")
									.getString("carPrice");
							baoM2 = json.getJSONObject("data")
									.getJSONObject("exclude")
									.getString("mpvPrice");

							baoC = json.getJSONObject("data")
									.getJSONObject("exclude")
									.getBoolean("carEnable");
							baoM = json.getJSONObject("data")
									.getJSONObject("exclude")
									.getBoolean("mpvEnable");

							boolean shareEnable = json.getJSONObject("data")
									.getJSONObject("share")
									.getBoolean("enable");
							boolean excludeEnable = json.getJSONObject("data")
									.getJSONObject("exclude")
									.getBoolean("enable");

							// Only the number is enlarged: "35" becomes "35元/人" with its first two
							// characters at 23 dip.
							SpannableString sp = new SpannableString(pPrice
									+ "元/人");
							sp.setSpan(
									new AbsoluteSizeSpan(23, true),
									0,
									pPrice.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							pin.setText(sp);

							SpannableString sp1 = new SpannableString(baoM1
									+ "元起/辆");
							sp1.setSpan(
									new AbsoluteSizeSpan(23, true),
									0,
									baoM1.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							bao.setText(sp1);

							// isFirst is true, so a route with a single mode shows only that mode
							// and locks it.
							switchPinBao(shareEnable, excludeEnable, true);
							// Slides the panel in only when some mode is offered and it is not
							// already showing.
							if ((shareEnable || excludeEnable) && !showBtn)
								btnAnimator();
						}
					}
				});
	}

	/**
	 * 更新坐标为能显示的城市
	 */
	private void gotoValideCity() {
		// With no matching city, the tip dialog uses this fragment as its listener, so its confirm
		// button reaches chooseCity through onClick.
		if (firstLocation != null && allCities != null && allCities.size() > 0) {
			CityEntity city = BaiduMapUtils.getValideCity(allCities,
					firstLocation);
			if (null == city) {
				DialogUtil.dissmiss();
				DialogUtil.showTipDialog2(getActivity(), "无法为您匹配出发位置，请选择",
						this);
				if (cityNameCallback != null) {
					cityNameCallback.update("请选择");
				}
			} else {
				if (cityNameCallback != null) {
					cityNameCallback.update(city.getName());
				}
				updateCallback(city, null, false);
			}
		}
	}

	/**
	 * 初始化地图
	 */
	private void initView(View view) {
		// The listener is set before any reverse geocode can be started by a camera stop.
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(geoCoderListenner);

		adr = view.findViewById(R.id.adrLayout);
		btn_layout = view.findViewById(R.id.orderBtn);
		// Hidden at first so that the first btnAnimator call takes its "make visible" branch.
		btn_layout.setVisibility(View.GONE);
		maker1_icon = view.findViewById(R.id.icon_maker1);

		adrIcon = view.findViewById(R.id.adrBtn);

		startAdr = (Button) view.findViewById(R.id.starttv);
		endAdr = (Button) view.findViewById(R.id.endtv);

		pin = (TextView) view.findViewById(R.id.pinprice);
		bao = (TextView) view.findViewById(R.id.baoprice);

		pin_i = (TextView) view.findViewById(R.id.pintv);
		bao_i = (TextView) view.findViewById(R.id.baotv);

		pinLay = view.findViewById(R.id.pinLayout);
		baoLay = view.findViewById(R.id.baoLayout);

		makerLay1 = view.findViewById(R.id.maker1);
		makerLay2 = view.findViewById(R.id.maker2);
		// Disabled until switchPinBao finds no mode, so taps on this marker open the call dialog
		// only then.
		makerLay1.setEnabled(false);
		yuyue = view.findViewById(R.id.yuyue);

		maker1Tv = (TextView) view.findViewById(R.id.makertv1);

		view.findViewById(R.id.starttv).setOnClickListener(this);
		view.findViewById(R.id.endtv).setOnClickListener(this);
		view.findViewById(R.id.adrBtn).setOnClickListener(this);
		view.findViewById(R.id.pinLayout).setOnClickListener(this);
		view.findViewById(R.id.baoLayout).setOnClickListener(this);
		view.findViewById(R.id.btnYuyue).setOnClickListener(this);
		view.findViewById(R.id.btnAdr).setOnClickListener(this);

		view.findViewById(R.id.maker2).setOnClickListener(this);
		view.findViewById(R.id.maker1).setOnClickListener(this);

		// For example, a 1080 px screen at density 3 gives adrW = 1047 px and adrIconW = 984 px.
		adrW = DeviceUtil.getScreenWidth(getContext())
				- DeviceUtil.dp2Px(getContext(), 11);
		adrIconW = adrW - DeviceUtil.dp2Px(getContext(), 21);

		mMapView = (MapView) view.findViewById(R.id.map);
		// 设置没有缩放按钮控件
		mMapView.showZoomControls(false);
		// 设置没有比例尺
		mMapView.showScaleControl(false);
		mMapView.removeViewAt(1);

		mBaiduMap = mMapView.getMap();
		// 不允许旋转手势操作
		mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);
		// 不允许俯视角手势操作
		mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 关闭百度热力图
		mBaiduMap.setBaiduHeatMapEnabled(false);
		mBaiduMap.setTrafficEnabled(false);
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
				// The start text is cleared while the map moves, which also keeps map taps from
				// showing the panel until it is filled again.
				startAdr.setText("");
				startAdr.setHint("正在获取地理信息");
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {

				LatLng latLng = arg0.target;
				currentPoint = latLng;
				// A null or empty polygon counts as out of range, so no address is looked up
				// before a city is loaded.
				if (pts != null
						&& pts.size() > 0
						&& SpatialRelationUtil.isPolygonContainsPoint(pts,
								latLng)) {
					DialogUtil.dissmiss();
					makerLay1.setVisibility(View.VISIBLE);
					makerLay2.setVisibility(View.GONE);
					// Asynchronous; the result arrives in geoCoderListenner and fills the start
					// button.
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
							.location(latLng));
				} else {
					startAdr.setText("不在服务范围内");

					makerLay1.setVisibility(View.GONE);
					makerLay2.setVisibility(View.VISIBLE);
					// Hides the order panel when the pick-up point leaves the service area.
					if (showBtn) {
						btnAnimator();
					}
				}
			}

			@Override
			public void onMapStatusChange(MapStatus arg0) {
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				// A tap toggles the panel only when the start is a real address, a destination is
				// set and a mode is offered.
				if (startAdr.getText().length() > 0
						&& !startAdr
								.getText()
								.toString().equals("不在服务范围内")
						&& endAdr.getText().length() > 0 && canShow)
					btnAnimator();
			}

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
		});
		// GPS is checked first, then the location client starts.
		setGps();
		location();

		locIcon = view.findViewById(R.id.locateBtn);
		view.findViewById(R.id.btnLocate).setOnClickListener(this);

	}

	/**
	 * 定位
	 */
	private void location() {
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);

		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		// 设置定位图层配置信息，只有先允许定位图层后设置定位图层配置信息才会生效
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				mCurrentMode, true, null));

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A fix arrives about every second; the two first-fix flags keep the listener from acting
		// on each one.
		option.setScanSpan(1000);
		option.SetIgnoreCacheException(false);

		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 检查GPS是否开启
	 */
	private void setGps() {
		if (!DeviceUtil.isGPSEnable(getActivity())) {
			ToastUtil.showToast(getContext(), "请打开GPS并授权");
			// Failures while building or showing the GPS dialog are only printed.
			try {
				gpsDialog = DialogUtil.showGPSDialog(getActivity());
				gpsDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示关闭车型
	 * 
	 * @param pinEnable
	 * @param baoEnable
	 * @param isFirst
	 *            是不是第一次
	 */
	private void switchPinBao(boolean pinEnable, boolean baoEnable, boolean isFirst) {
		// No mode offered: the panel is hidden, map taps are blocked and the pick-up marker
		// becomes a button that shows the support number.
		if (!pinEnable && !baoEnable) {
			if (showBtn) {
				btnAnimator();
			}
			canShow = false;
			makerLay1.setEnabled(true);
			makerLay1.setClickable(true);
			maker1_icon.setVisibility(View.GONE);
			maker1Tv.setText("暂无班次\n点击咨询"
					+ PreferenceHelper.readString(getContext(), "CommomFile",
							"KeFuNumber"));
		} else {
			maker1_icon.setVisibility(View.VISIBLE);
			makerLay1.setEnabled(false);
			maker1Tv.setText("在这里上车");
			canShow = true;
			// Both modes offered: both rows are tappable and shared is highlighted and chosen by
			// default.
			if (pinEnable && baoEnable) {
				pin_i.setTextColor(getResources().getColor(R.color.themeColor));
				pin.setTextColor(getResources().getColor(R.color.themeColor));
				bao_i.setTextColor(getResources().getColor(R.color.text_99A29F));
				bao.setTextColor(getResources().getColor(R.color.text_99A29F));

				pinLay.setVisibility(View.VISIBLE);
				pinLay.setEnabled(true);
				baoLay.setVisibility(View.VISIBLE);
				baoLay.setEnabled(true);

				type = 1;
			} else {
				// On a fresh route with one mode, that row is shown but disabled and the other is
				// hidden, so type follows the single enabled mode.
				if (isFirst) {
					if (pinEnable || baoEnable) {
						if (pinEnable) {
							type = 1;
							pin_i.setTextColor(getResources().getColor(
									R.color.themeColor));
							pin.setTextColor(getResources().getColor(
									R.color.themeColor));
							pinLay.setVisibility(View.VISIBLE);
							pinLay.setEnabled(false);
						} else {
							pinLay.setVisibility(View.GONE);
						}

						if (baoEnable) {
							type = 2;
							bao_i.setTextColor(getResources().getColor(
									R.color.themeColor));
							bao.setTextColor(getResources().getColor(
									R.color.themeColor));
							baoLay.setVisibility(View.VISIBLE);
							baoLay.setEnabled(false);
						} else {
							baoLay.setVisibility(View.GONE);
						}
					}

				} else {
					// Taps on a row arrive with exactly one flag set, e.g. pinLayout passes (true,
					// false, false): type becomes 1, shared is highlighted and exclusive is
					// greyed.
					if (pinEnable) {
						type = 1;
						pin_i.setTextColor(getResources().getColor(
								R.color.themeColor));
						pin.setTextColor(getResources().getColor(
								R.color.themeColor));

					} else {
						pin_i.setTextColor(getResources().getColor(
								R.color.text_99A29F));
						pin.setTextColor(getResources().getColor(
								R.color.text_99A29F));
					}
					if (baoEnable) {
						type = 2;
						bao_i.setTextColor(getResources().getColor(
								R.color.themeColor));
						bao.setTextColor(getResources().getColor(
								R.color.themeColor));
					} else {
						bao_i.setTextColor(getResources().getColor(
								R.color.text_99A29F));
						bao.setTextColor(getResources().getColor(
								R.color.text_99A29F));
					}
				}
			}
		}

	}

	/**
	 * 更新起点城市及地点
	 * 
	 * @param city
	 * @param place
	 */
	private void updateStart(CityEntity city, PlaceEntity place) {

		if (cityNameCallback != null) {
			cityNameCallback.update(city.getName());
		}
		// Before initView has run only the name callback happens.
		if (mBaiduMap != null) {
			if (currentCity != null) {
				// A new start city clears the destination and hides the panel, because the route
				// depends on both cities.
				if (city.getId() != currentCity.getId()) {
					endAdr.setText("");
					if (showBtn)
						btnAnimator();
				}
			}

			currentCity = city;
			mBaiduMap.clear();
			pts = new ArrayList<LatLng>();
			for (int i = 0; i < city.getArea().size(); i++) {
				pts.add(new LatLng(city.getArea().get(i).getY(), city.getArea()
						.get(i).getX()));
			}
			PolygonOptions ooPolyline = new PolygonOptions().points(pts)
					.stroke(new Stroke(5, 0x3F11AB78))
					.fillColor(0x3F11AB78);
			mBaiduMap.addOverlay(ooPolyline);
			// Centres on the chosen place, not on the city's own coordinates as updateCallback
			// does.
			LatLng center = new LatLng(place.getY(), place.getX());

			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(center).zoom(17.0f);
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory
					.newMapStatus(builder.build()));

			startAdr.setText(place.getAddress());
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled, and data is then expected to carry the extras read below.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 更新起点
			case STA_ADR:
				// The search screen returns the start city under the "toCity" key as well.
				CityEntity toCity = (CityEntity) data
						.getSerializableExtra("toCity");
				PlaceEntity place = (PlaceEntity) data
						.getSerializableExtra("place");
				startAdr.setText(place.getAddress());
				updateStart(toCity, place);
				break;
			case END_ADR:
				PlaceEntity place1 = (PlaceEntity) data
						.getSerializableExtra("place");
				endPlace = place1;
				endCity = (CityEntity) data.getSerializableExtra("toCity");
				toCityId = endCity.getId();
				endAdr.setText(place1.getName());
				// Each new destination fetches prices again for the current start city.
				getRouteInfo();
				break;
			case 111:
				CityEntity chooseCity = (CityEntity) data
						.getSerializableExtra("city");
				// Redraws the chosen city's polygon and centres on the city; the name callback is
				// called without a null check.
				updateCallback(chooseCity, null, false);
				cityNameCallback.update(chooseCity.getName());
				break;
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement UpdateCity, or this cast throws ClassCastException.
		cityNameCallback = (UpdateCity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		// Handles clicks from the fragment's own views and from dialogs that DialogUtil builds
		// with this fragment as listener.
		switch (v.getId()) {
		case R.id.cancel_dialog:
			DialogUtil.dissmiss();
			break;
		case R.id.call_dialog:
			DialogUtil.dissmiss();
			DeviceUtil.callPhone(getActivity(), PreferenceHelper.readString(
					getContext(), "CommomFile", "KeFuNumber"));
			break;
		case R.id.sure_dialog:
			if (gpsDialog != null && gpsDialog.isShowing()) {
				gpsDialog.dismiss();
			}
			break;
		case R.id.sure_dialog_ci:
			chooseCity();
			break;
		case R.id.maker1:
			DialogUtil.showCallDialog(getActivity(), this);
			break;
		case R.id.maker2:
			DialogUtil.showCallDialog(getActivity(), this);
			break;
		case R.id.starttv:
			Intent intent = new Intent(getActivity(), SeacherActivity.class);
			// cityId -1 asks for a start place and 1 for a destination; the destination search
			// also gets the start city.
			intent.putExtra("cityId", -1);
			intent.putExtra("lastCity", currentCity);
			startActivityForResult(intent, STA_ADR);
			break;
		case R.id.endtv:
			// A destination can be picked only after the map centre lies inside the service
			// polygon.
			if (!BaiduMapUtils.isValide(pts, currentPoint)) {
				ToastUtil.showToast(getContext(), "请选择有效出发地点");
				break;
			}
			Intent intent2 = new Intent(getActivity(), SeacherActivity.class);
			intent2.putExtra("cityId", 1);
			intent2.putExtra("lastCity", endCity);
			intent2.putExtra("city", currentCity);
			startActivityForResult(intent2, END_ADR);
			break;
		case R.id.btnAdr:
			adrAnimator();
			break;
		case R.id.btnLocate:
			// Re-arms recentring, so the next fix, about a second later, moves the camera to the
			// user.
			isFirstLoc = true;
			break;
		case R.id.pinLayout:
			switchPinBao(true, false, false);
			break;
		case R.id.baoLayout:
			switchPinBao(false, true, false);
			break;
		case R.id.btnYuyue:
			if (type != -1) {
				// Booking needs a destination and a non-empty start address; otherwise the tap
				// does nothing.
				if (endPlace != null && !TextUtils.isEmpty(startAdr.getText())) {
					Intent intent3 = new Intent();
					intent3.putExtra("sAdr", startAdr.getText().toString());
					intent3.putExtra("fromId", currentCity.getId());
					intent3.putExtra("toId", toCityId);
					// X carries longitude and Y latitude, the same order used for the area points.
					intent3.putExtra("fromX", currentPoint.longitude);
					intent3.putExtra("fromY", currentPoint.latitude);
					intent3.putExtra("to", endPlace);
					if (type == 1) {
						intent3.setClass(getActivity(), PinActivity.class);
						startActivity(intent3);
					} else {
						intent3.putExtra("price1", baoM1);
						intent3.putExtra("price2", baoM2);
						intent3.putExtra("carB", baoC);
						intent3.putExtra("mvpB", baoM);
						intent3.setClass(getActivity(), BaoActivity.class);
						startActivity(intent3);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zhuanche, container,
				false);
		// The shared instance can outlive its view, so the panel state is reset before a new view
		// is built.
		showBtn = false;
		initView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		DialogUtil.dissmiss();
		if (gpsDialog != null && gpsDialog.isShowing()) {
			gpsDialog.dismiss();
		}
		// The client and geocoder are stopped before the map view goes away.
		mLocClient.stop();
		geoCoder.destroy();
		isFirstLoc = true;
		isFirstLocationss = true;
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// With the map view null, late fixes are dropped by the check in onReceiveLocation.
		mMapView = null;
		showBtn = false;
		if (null != btnAnimator) {
			btnAnimator.removeAllUpdateListeners();
			btnAnimator = null;
		}
		// The next getInstance call builds a new fragment.
		fragmentZhunche = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The map view is paused and resumed along with the fragment.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	/**
	 * 城市更新回调
	 * 
	 * @param city
	 *            不为空以这个为选中城市
	 * @param cities
	 *            所有城市集合
	 * @param isfirst
	 *            是否是第一次，决定是否要在获取到集合及精度后更新城市
	 */
	public void updateCallback(CityEntity city, List<Object> cities,
			boolean isfirst) {
		// If initView has not run, nothing else happens, and even the city list is not stored.
		DialogUtil.dissmiss();
		if (mBaiduMap != null) {
			// Any city change clears the destination and hides the panel.
			endAdr.setText("");
			if (showBtn)
				btnAnimator();
			if (cities != null) {
				allCities = cities;
			}

			// 利用此方法更新城市而不是指定地点
			if (isfirst && cities != null) {
				// The handler picks the city from the first fix once the list is stored; without a
				// fix it waits for message 111.
				handler.sendEmptyMessage(222);
			}

			if (city != null) {
				currentCity = city;
				mBaiduMap.clear();
				pts = new ArrayList<LatLng>();
				for (int i = 0; i < city.getArea().size(); i++) {
					pts.add(new LatLng(city.getArea().get(i).getY(), city
							.getArea().get(i).getX()));
				}
				PolygonOptions ooPolyline = new PolygonOptions().points(pts)
						.stroke(new Stroke(5, 0x3F11AB78))
						.fillColor(0x3F11AB78);
				mBaiduMap.addOverlay(ooPolyline);
				// Centres on the city's coordinates at zoom 17.
				LatLng center = new LatLng(city.getY(), city.getX());

				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(center).zoom(17.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));

			}
		}
	}

	/**
	 * 跳转到城市选择页面，并返回
	 */
	private void chooseCity() {
		Intent intent = new Intent(getActivity(), AdressActivity.class);
		// The cast assumes the stored list implementation is Serializable.
		intent.putExtra("cities", (Serializable) allCities);
		startActivityForResult(intent, 111);
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不再处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// Only the first fix is stored, and the handler then tries to match it to a city.
			if (isFirstLocationss) {
				isFirstLocationss = false;
				firstLocation = new LatLng(location.getLatitude(),
						location.getLongitude());
				handler.sendEmptyMessage(111);
			}
			if (isFirstLoc) {
				isFirstLoc = false;
				// The direction is fixed at 0, and accuracy comes from the fix radius.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(0).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll).zoom(17.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
