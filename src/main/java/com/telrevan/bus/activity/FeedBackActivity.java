/*
 * Collects free-text feedback and posts it with the user's stored token. submit hands off to post,
 * which rejects blank text after trimming, shows a loading dialog and dismisses it in both
 * callbacks. Code 200 closes the screen and shows a thank-you toast. Any other code shows a
 * failure toast that includes the code.
 */
package com.telrevan.bus.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

public class FeedBackActivity extends BaseActivity{

	
	/**
	 * The feedback input; inside onSuccess the response parameter of the same name hides this
	 * field.
	 */
	private EditText content;
	
	private void initView(){
		content=(EditText)findViewById(R.id.content);
	}
	
	
	private void post(){
		
		// Trimming makes whitespace-only input count as empty.
		String content_=content.getText().toString().trim();
		if(TextUtils.isEmpty(content_)){
			ToastUtil.showToast(getBaseContext(), "请输入您的意见或建议");
		}else{
			DialogUtil.CreatLoadingDialog(this, "请稍后...");
			
			// The advice field carries the trimmed text, not the raw input.
			PostRequest post = OkHttpUtils.post("https://api.bus.example/submitAdvice")
					.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
					.params("advice", content_);

			post.execute(new StringCallback() {

				@Override
				public void onError(Call call, Response response, Exception exception) {
					super.onError(call, response, exception);
					DialogUtil.dissmiss();
					ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
				}

				@Override
				public void onSuccess(String content, Call call, Response response) {
					JSONObject obj = JSON.parseObject(content);
					int code = obj.getIntValue("code");
					// The dialog is dismissed before the code is checked, so it closes on success
					// and on failure alike.
					DialogUtil.dissmiss();
					if (code == 200) {
						// The screen is finished first and the toast is shown afterwards through
						// the base context.
						finish();
						ToastUtil.showToast(getBaseContext(), "感谢您的意见或建议，我们会加倍努力");
						
					} else {
						ToastUtil.showToast(getBaseContext(), "提交失败："+code);
					}
				}
			});
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_feed_back);
		initView();
	}
	
	public void back(View v){
		super.onBackPressed();
	}
	
	public void submit(View v){
		post();
	}
}
