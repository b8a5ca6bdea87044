/*
 * Edits a contact phone number and returns it to the caller as an activity result. The field
 * starts with the "phone" extra. submit checks the number and, if it is valid, sets RESULT_OK with
 * a "phone" extra and finishes.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telrevan.bus.R;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;

/**联系人电话*/
public class ContactPhone extends BaseActivity{

	private EditText phoneTv;
	
	public void back(View v){
		super.onBackPressed();
	}
	
	public void clear(View v){
		phoneTv.setText("");
	}
	
	public void submit(View v){
		String ph=phoneTv.getText().toString();
		// Empty text, or text that StringUtils.isMobile rejects, shows an error toast and keeps
		// the screen open, so the caller receives no result.
		if(StringUtils.isEmpty(ph)||!StringUtils.isMobile(ph)){
			ToastUtil.showToast(getBaseContext(), "号码错误");
		}else{
			
			Intent intent=new Intent();
		    intent.putExtra("phone", ph);  
		    setResult(RESULT_OK, intent);  
			finish();
		}
		
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_contact_phone);
		phoneTv=(EditText)findViewById(R.id.phoneE);
		// If the caller passes no phone, the field starts empty.
		phoneTv.setText(getIntent().getStringExtra("phone"));
	}
}
