/*
 * Confirms a finished refund by showing the "msg" extra from the intent; both back and home return
 * to MainActivity.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.util.MyApplication;

/**退款成功页面*/
public class CancelSucActivity extends BaseActivity {
	
	private TextView msgTv;

	/**
	 * Back goes home instead of returning to the previous cancellation screen.
	 */
	public void back(View v){
		goHome(v);
	}
	
	public void goHome(View v){
		Intent intent=new Intent(this, MainActivity.class);
		// With CLEAR_TOP, if a MainActivity is already in the task, the activities above it are
		// finished and it comes to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_cancel_suc);
		
		msgTv=(TextView)findViewById(R.id.desc);
		msgTv.setText(getIntent().getStringExtra("msg"));
	}
}
