/*
 * Lets the user set a nickname and avatar, prefills both from a server default, then saves them
 * and opens MainActivity. Tapping the avatar opens a menu. Its camera or gallery choice starts an
 * activity for result, and onActivityResult passes that image to cropPhoto. The square crop is
 * written to head.jpg in the external cache dir and shown when it returns. next() sends the
 * nickname request and, if a crop came back (headC), also uploads that file. Each path posts 111
 * or 222 to handler, which opens MainActivity once both have arrived.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.ImageLoaderUtils;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.PulldowUtil;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FillInfomationActivity extends  BaseActivity implements View.OnClickListener{
private EditText name;
	private ImageView head;
	private File file;
	private String path=null;
	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
	 */
	public final int TAKE_PHOTO = 20001;
	public final int PICK_PHOTO = 20002;
	public final int CROP = 20003;
	private String cellphone;
	/**
	 * 返回
	 * @param view
	 */
	public void back(View view){
		super.onBackPressed();
	}
	/**
	 * 初始化UI
	 */
	private void initView(){
	name = (EditText) findViewById(R.id.name);
		head = (ImageView) findViewById(R.id.head_img);
		findViewById(R.id.head_img).setOnClickListener(this);
	
	// Prefills name and head from the server default as soon as the views are bound; on any code
	// other than 200 the fields stay as laid out.
	getDefault();
	
	}
	
	private void getDefault(){
		OkHttpUtils.post("https://app.transit.example/common/getDefaultCus")
		.tag(this)
		
		.execute(new StringCallback() {
			
			@Override
			public void onSuccess(String arg0, Call arg1, Response arg2) {
				JSONObject jo=JSON.parseObject(arg0);
				if(jo.getIntValue("code")==200){
					String t=jo.getJSONObject("data").getString("nickname");
					String h=jo.getJSONObject("data").getString("avatar");
					name.setText(t);
					ImageLoaderUtils.display(h, head);
				}
			}
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
			}
		});
	}
	public void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		
		intent.putExtra("crop", "true"); 
		intent.putExtra("scale", true);  
		// With return-data off and EXTRA_OUTPUT set, the cropped image comes back as a file rather
		// than inside the result Intent, which is why the CROP branch decodes file.
		intent.putExtra("return-data", false);  
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);  
		intent.putExtra("outputX", 150);  
		intent.putExtra("outputY", 150);  
		// path is set in onCreate, so this relies on onCreate having run; the same file object is
		// what next() later uploads as img.
		file=new File(path);
		

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, CROP);
	}
	/**
	 * Completion flags for the two requests in next(); both are reset on each call so a previous
	 * run cannot make handler open the home page early.
	 */
	boolean finish1 = false,finish2=false;
	
	public void next(View view) throws IOException{
		finish1=false;
		finish2=false;
		String n = name.getText().toString();
		if(!StringUtils.isNick(n)){
			ToastUtil.showToast(getBaseContext(), "昵称不合法,请重新输入");
			return;
		}
		DialogUtil.CreatLoadingDialog(this, "请稍等...");
		OkHttpUtils.post("https://app.transit.example/modifyNickname")
		.params("token", PreferenceHelper.readString(getBaseContext(), "user", "token"))
		.params("nickname", n)
		.execute(new StringCallback() {
			
			@Override
			public void onSuccess(String arg0, Call arg1, Response arg2) {
				JSONObject jo=JSON.parseObject(arg0);
				if(jo.getIntValue("code")==200){
					PreferenceHelper.write(getBaseContext(), "user", "nick", 
							jo.getJSONObject("data").getString("nickname"));
				}else{
					ToastUtil.showToast(getBaseContext(), "修改昵称失败");
				}
				// Sent on success and on failure alike, so the join in handler still completes and
				// the loading dialog is dismissed.
				handler.sendEmptyMessage(111);
			}
			
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
				handler.sendEmptyMessage(111);
			}
		});
	
		// With no new avatar, the avatar half is marked done at once, so only the nickname request
		// decides when goHome runs.
		if(!headC){
			handler.sendEmptyMessage(222);
		}else{
			OkHttpUtils.post("https://app.transit.example/modifyAvatar")
			.params("token",PreferenceHelper.readString(getBaseContext(), "user", "token"))
			.params("img", file)
			.execute(new StringCallback() {
				@Override
				public void onSuccess(String arg0, Call arg1, Response arg2) {
					JSONObject jo=JSON.parseObject(arg0);
					if(jo.getIntValue("code")==200){
						PreferenceHelper.write(getBaseContext(), "user", "headimg", 
								jo.getJSONObject("data").getString("avatar"));
					}else{
						ToastUtil.showToast(getBaseContext(), "修改头像失败");

					}
					handler.sendEmptyMessage(222);
				}
				
				@Override
				public void onError(Call call, Response response, Exception e) {
					super.onError(call, response, e);
					ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
					handler.sendEmptyMessage(222);
				}
			});
			
		} 
	}
	
	// 昵称与头像两个请求都完成后进入首页
	private	Handler handler = new Handler(){
		// The replies may come in either order, and whichever arrives second finds the other flag
		// set and calls goHome. For example, 222 first sets finish2, then 111 sets finish1 and
		// sees finish2 true.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 111:
				finish1=true;
				if(finish2)
					goHome();
				break;
			case 222:
				finish2=true;
				if(finish1)
					goHome();
				break;
			default:
				break;
			}
		};
	};
		/**
		 * Becomes true only after a crop result has been decoded and shown, and decides whether
		 * next() uploads file.
		 */
		private boolean headC = false;
	private void goHome(){
		// Closes the loading dialog opened in next() before leaving.
		DialogUtil.dissmiss();
		 startActivity(new Intent(this,MainActivity.class));
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO:
				// The camera wrote into temp.jpg (see the paizhao case), so that file goes to the
				// cropper, whose output goes to head.jpg instead.
				cropPhoto(Uri.fromFile(new File(getExternalCacheDir(),
						"temp.jpg")));
				break;
			case PICK_PHOTO:
				cropPhoto(data.getData());
				break;
			case CROP:
				if(file!=null){
					Bitmap bit=BitmapFactory.decodeFile(file.getAbsolutePath());
					head.setImageBitmap(bit);
				headC = true;
				}
				break;
			}
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_img:
			PulldowUtil.showHeadImgDialog(this, v, this);
			break;
		case R.id.paizhao:
			PulldowUtil.DissmissWindow();
			// Removes a head.jpg left from an earlier pick before a new capture starts.
			file=new File(path);
			if(file.exists()){
				file.delete();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
					new File(getExternalCacheDir(), "temp.jpg")));
			
			startActivityForResult(intent, TAKE_PHOTO);
			break;
		case R.id.xiangce:
			PulldowUtil.DissmissWindow();
			Intent intent2 = new Intent(Intent.ACTION_PICK, null);

			intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

			startActivityForResult(intent2, PICK_PHOTO);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_fill_infomation);
		// Must be set before any photo action, since cropPhoto and the paizhao case both build a
		// File from it.
		path=getExternalCacheDir().getAbsolutePath()+File.separator+"head.jpg";
		initView();
	}
}
