/*
 * Shows a help screen with the stored support phone number and the installed version name, and
 * routes five rows to a manual page, a legal-terms page, a call dialog, feedback and an online
 * version check. The version check posts to the server, reads the JSON reply and compares the
 * remote versionCode with the installed one. If the server's version is newer, it opens a dialog
 * that either starts UpdateVersionActivity or, on cancel, exits the app (forced update) or records
 * the version as ignored. The single onClick also serves the buttons of the call dialog, because
 * this activity is passed to DialogUtil as that dialog's listener.
 */
package com.telrevan.bus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Scroller;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

	private TextView phoneTv;
	private TextView versionTv;

	private void checkVersion() {
		OkHttpUtils.post("https://server.example/common/getLatestApk").execute(new StringCallback() {
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				ToastUtil.showToast(getBaseContext(), "检查网络是否畅通");
			}

			@Override
			public void onSuccess(String responseString, Call call, Response response) {
				JSONObject json = JSON.parseObject(responseString);
				// Only a reply code of 200 reads the data block; any other code falls through to
				// the failure toast at the end.
				if (json.getIntValue("code") == 200) {
					try {
						String versionName = json.getJSONObject("data").getString("versionName");
						String desc = json.getJSONObject("data").getString("versionDesc");
						int versionCode = json.getJSONObject("data").getIntValue("versionCode");
						// getBoolean returns a boxed value, so a missing force field throws on
						// unboxing; like a missing data object, it lands in the catch and shows
						// the no-version-info toast.
						boolean isForce = json.getJSONObject("data").getBoolean("force");
						String apkUrl = json.getJSONObject("data").getString("url");

						// An installed code equal to or above the remote one counts as current:
						// for example, installed 12 with server 12 shows the up-to-date toast,
						// while server 13 opens the update dialog.
						if (DeviceUtil.getVersionCode(HelpActivity.this) >= versionCode) {
							ToastUtil.showToast(getBaseContext(), "当前已经是最新版本");
						} else {
							updateVersion(isForce, apkUrl, versionName, desc);
						}
						// Returning here keeps the generic failure toast below for non-200 replies
						// only.
						return;
					} catch (Exception e) {
						Log.e("检查版本", "服务器返回数据为空");
						ToastUtil.showToast(getBaseContext(), "暂无版本信息");
						return;
					}
				}
				ToastUtil.showToast(getBaseContext(), "检查版本失败");
			}
		});
	}

	private void initView() {
		phoneTv = (TextView) findViewById(R.id.phone);
		// The empty default leaves the field blank when no support number has been saved.
		phoneTv.setText(PreferenceHelper.readString(getBaseContext(), "CommomFile", "KeFuNumber", ""));
		versionTv = (TextView) findViewById(R.id.version);
		versionTv.setText(DeviceUtil.getVersionName(this));

		findViewById(R.id.r1).setOnClickListener(this);
		findViewById(R.id.r2).setOnClickListener(this);
		findViewById(R.id.r3).setOnClickListener(this);
		findViewById(R.id.r4).setOnClickListener(this);
		findViewById(R.id.r5).setOnClickListener(this);
	}

	private void test() {
		new Scroller(getBaseContext());
	}

	private void updateVersion(final boolean isForce, final String apkUrl, final String versionName, String desc) {
		String tip = isForce ? "描述:" + desc : "描述:" + desc;

		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		View contentView = getLayoutInflater().inflate(R.layout.dialog_update_tip, null);
		((TextView) contentView.findViewById(R.id.tipcc)).setText(tip);
		((TextView) contentView.findViewById(R.id.title)).setText("检测到新版本(" + versionName + ")");
		// With a forced update the cancel button is hidden, so the only way out of the dialog is
		// to update.
		if (isForce) {
			contentView.findViewById(R.id.cancel_dialog).setVisibility(View.GONE);
		}
		contentView.findViewById(R.id.sure_dialog).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

				Intent intent = new Intent(HelpActivity.this, UpdateVersionActivity.class);
				intent.putExtra("apkUrl", apkUrl);
				intent.putExtra("isForce", isForce);
				HelpActivity.this.startActivity(intent);
			}
		});
		contentView.findViewById(R.id.cancel_dialog).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel on a forced update quits the whole app; otherwise it saves this version
				// name under IgnoreVersion. checkVersion here does not read that value, so a
				// manual check still offers the same version.
				dialog.dismiss();
				if (isForce) {
					MyApplication.getInstance().exitApp();
				} else {
					PreferenceHelper.write(getBaseContext(), "ApkFile", "IgnoreVersion", versionName);
				}
			}
		});
		dialog.setContentView(contentView);
		// Back key and outside touches cannot close the dialog, so only its buttons dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void back(View v) {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.r1:
				String softManualUrl = PreferenceHelper.readString(getBaseContext(), "CommomFile", "softManualUrl");
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("title", "使用说明");
				intent.putExtra("url", softManualUrl);
				startActivity(intent);
				break;
			case R.id.r2:
				String agreementUrl = PreferenceHelper.readString(getBaseContext(), "CommomFile", "agreementUrl");
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("title", "法律条款");
				intent.putExtra("url",agreementUrl);
				startActivity(intent);
				break;
			case R.id.r3:
				// Passing this activity as the listener sends the call dialog's buttons back into
				// this method, where the cancel_dialog and call_dialog cases handle them.
				DialogUtil.showCallDialog(this, this);
				break;
			case R.id.r4:
				startActivity(new Intent(this, FeedBackActivity.class));
				break;
			case R.id.r5:
				ToastUtil.showToast(getBaseContext(), "检查版本信息...");
				checkVersion();
				break;
			case R.id.cancel_dialog:
				DialogUtil.dissmiss();
				break;
			case R.id.call_dialog:
				DialogUtil.dissmiss();
				// The number is read from preferences again when the call is placed, so it matches
				// the value that initView displayed.
				DeviceUtil.callPhone(this, PreferenceHelper.readString(getBaseContext(), "CommomFile", "KeFuNumber"));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_help);
		initView();
	}

}
