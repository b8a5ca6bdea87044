/*
 * Collects a free-text address and returns it to the calling activity as a result extra whose name
 * the caller supplies in the key extra.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telrevan.bus.R;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;

public class InputAddressActivity extends BaseActivity {
	private EditText addressTv;
	private String key;

	public void back(View v) {
		super.onBackPressed();
	}

	public void clear(View v) {
		addressTv.setText("");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_address);
		addressTv = (EditText) findViewById(R.id.adrE);
		// The caller must pass key; submit stores the address under that extra name.
		key = getIntent().getStringExtra("key");
	}

	public void submit(View v) {
		String address = addressTv.getText().toString();
		// An empty address is rejected with a toast and the screen stays open; otherwise it
		// finishes with RESULT_OK.
		if (StringUtils.isEmpty(address)) {
			ToastUtil.showToast(getBaseContext(), "地址不能为空");
		} else {
			Intent data = new Intent();
			data.putExtra(key, address);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
