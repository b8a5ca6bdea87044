/*
 * Lets the user view and edit their profile: the nickname field and phone number are filled from
 * the "user" preferences, and the avatar can be replaced with a camera photo or a gallery pick. An
 * image goes from onClick to the camera or picker, comes back through onActivityResult, and then
 * goes to the system crop activity, which writes a 150x150 image to the cache file at path and
 * sets headC. When the user leaves through back(View) or the back key, a changed avatar and/or
 * nickname is uploaded with the stored token. The screen closes once the pending uploads succeed.
 * nameOld and headC are the change markers that both the leave path and the upload callbacks read
 * and update.
 */
package com.telrevan.bus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.telrevan.bus.R;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.ImageLoaderUtils;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.PulldowUtil;
import com.telrevan.bus.util.StringUtils;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText nameTv;
    /**
     * Nickname as last saved; compared with the field text to decide whether an upload is needed,
     * and updated after a successful upload so leaving again does not resend it.
     */
    private String nameOld;

    private ImageView head;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * three image steps apart.
     */
    public final int CROP = 20003;
    public final int PICK_PHOTO = 20002;
    public final int TAKE_PHOTO = 20001;
    /**
     * Set only after a crop result is decoded, and cleared only when the avatar upload returns
     * code 200; while true, leaving the screen calls changeHead.
     */
    private boolean headC = false;//头像是否修改
    /**
     * Crop output file, assigned in cropPhoto and when the camera is chosen; changeHead sends it
     * as "img", and the CROP branch decodes it only when it is non-null.
     */
    private File file;
    private String path = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_my_info);
        // Fixed crop output path in the app's external cache directory, reused for every edit, so
        // each new crop replaces the previous one.
        path = getExternalCacheDir().getAbsolutePath() + File.separator + "head.jpg";
        initView();
    }

    private void initView() {
        findViewById(R.id.r1).setOnClickListener(this);
        head = (ImageView) findViewById(R.id.head_img);
        // Avatar URL saved by an earlier successful changeHead; an empty value is skipped and the
        // layout's default image stays.
        String url=PreferenceHelper.readString(getBaseContext(), "user", "headimg");
        if (!TextUtils.isEmpty(url))
            ImageLoaderUtils.display(url, head);
        nameTv = (EditText) findViewById(R.id.name);
        // Falls back to a placeholder string when no nickname is stored; because nameOld is read
        // from the field just below, that placeholder counts as the unchanged name.
        nameTv.setText(PreferenceHelper.readString(getBaseContext(), "user", "nick", "获取失败"));
        nameTv.setOnEditorActionListener(this);
        nameOld = nameTv.getText().toString();
        ((TextView) findViewById(R.id.phone)).setText(PreferenceHelper.readString(getBaseContext(), "user", "cellphone", "获取失败"));
    }

    /**
     * Runs the same checks as the back-key branch of onKeyDown. An empty name blocks leaving. A
     * missing token clears the session through MyApplication and restarts at StartActivity.
     * Pending changes are uploaded instead of closing, and the upload callbacks close the screen
     * later.
     */
    public void back(View v) {
        String name = nameTv.getText().toString();
        if (StringUtils.isEmpty(name)) {
            ToastUtil.showToast(getBaseContext(), "姓名不能为空");
        } else {
            String token = PreferenceHelper.readString(getBaseContext(), "user", "token");
            if (StringUtils.isEmpty(token)) {
                ToastUtil.showToast(getBaseContext(), "获取登陆信息失败，请重新登陆");
                MyApplication.getInstance().clear(MyInfoActivity.this);
                startActivity(new Intent(MyInfoActivity.this, StartActivity.class));
                finish();
            } else {
                // Both uploads may run at the same time; each success callback checks the other's
                // marker so whichever finishes last closes the activity.
                if (headC || !name.equals(nameOld)) {
                    if (headC) {
                        changeHead(token);
                    }
                    if (!name.equals(nameOld)) {
                        changeNick(token, name);
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Asks the system crop action for a 1:1 crop scaled to 150x150. Because return-data is false,
     * the image is written to the EXTRA_OUTPUT file instead of being returned in the intent. The
     * result comes back as CROP.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        //图片宽高比例
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // Kept in the field so the CROP branch and changeHead read the same file this crop writes
        // to.
        file = new File(path);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, leaving headC and the shown avatar unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:
                    // The camera was told in onClick to save to temp.jpg in the cache directory,
                    // so that same path is rebuilt here and handed to cropping; this local shadows
                    // the field.
                    File file = new File(getExternalCacheDir(), "temp.jpg");
                    Uri uri = Uri.fromFile(file);
                    cropPhoto(uri);
                    break;
                case PICK_PHOTO:
                    // The picker returns the chosen image's Uri in the intent data.
                    Uri dataUri = data.getData();
                    cropPhoto(dataUri);
                    break;
                case CROP:
                    if (this.file != null) {
                        // Decodes the cropped file from disk to show it, then marks the avatar as
                        // changed so it is uploaded on leaving.
                        Bitmap bmp = BitmapFactory.decodeFile(this.file.getAbsolutePath());
                        head.setImageBitmap(bmp);
                        headC = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.r1:
                PulldowUtil.showHeadImgDialog(MyInfoActivity.this, v, this);
                break;
            // Deletes any earlier crop output before taking a new picture, then has the camera
            // save the full photo to temp.jpg; the photo is not in the result intent, which is why
            // TAKE_PHOTO rebuilds that path.
            case R.id.paizhao:
                PulldowUtil.DissmissWindow();
                file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File capturePath = new File(getExternalCacheDir(), "temp.jpg");
                Uri imageUri = Uri.fromFile(capturePath);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, TAKE_PHOTO); // 启动照相
                break;
            case R.id.xiangce:
                PulldowUtil.DissmissWindow();
                intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PICK_PHOTO);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action hides the keyboard and drops focus; returning false still lets the
        // default editor handling run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            DeviceUtil.hideInput(this, v);
            v.clearFocus();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event is handled here. Returning true keeps the activity open
        // while the name is empty or uploads run. With nothing changed, super performs the normal
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            String name = nameTv.getText().toString();
            if (StringUtils.isEmpty(name)) {
                ToastUtil.showToast(getBaseContext(), "姓名不能为空");
            } else {
                String token = PreferenceHelper.readString(getBaseContext(), "user", "token");
                if (StringUtils.isEmpty(token)) {
                    ToastUtil.showToast(getBaseContext(), "获取登陆信息失败，请重新登陆");
                    MyApplication.getInstance().clear(MyInfoActivity.this);
                    startActivity(new Intent(MyInfoActivity.this, StartActivity.class));
                    finish();
                } else {
                    if (headC || !name.equals(nameOld)) {
                        if (headC) {
                            changeHead(token);
                        }
                        if (!name.equals(nameOld)) {
                            changeNick(token, name);
                        }
                        return true;
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }
                }
            }
            // Reached for an empty name and for a missing token; in the second case finish() has
            // already been called.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Posts the token and the cropped file, then reads "code" from the JSON reply. On 200 it saves
     * data.avatar as headimg and clears headC. On 1010 it clears the session and restarts at
     * StartActivity. On 1030 it reports an unsupported image. Any other code is shown in a toast.
     */
    private void changeHead(final String token) {
        PostRequest request = OkHttpUtils.post("https://api.example/modifyAvatar")
                .params("token", token)
                .params("img", file);

        request.execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // A network failure leaves headC true, so the next attempt to leave retries the
                // upload.
                ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                // 处理成功的响应结果,
                int code = JSON.parseObject(s).getIntValue("code");
                if (code == 200) {
                    headC = false;
                    PreferenceHelper.write(getBaseContext(), "user", "headimg", JSON.parseObject(s).getJSONObject("data").getString("avatar"));
                    // Closes only when no nickname change is still pending; if changeNick already
                    // succeeded, nameOld now equals the field text and this closes.
                    if (nameOld.equals(nameTv.getText().toString()))
                        finish();
                } else if (code == 1010) {//重新登录
                    MyApplication.getInstance().clear(MyInfoActivity.this);
                    startActivity(new Intent(MyInfoActivity.this, StartActivity.class));
                    finish();
                } else if (code == 1030) {
                    ToastUtil.showToast(getBaseContext(), "不支持此类图片");
                } else {
                    ToastUtil.showToast(getBaseContext(), "修改头像失败：" + code);
                }
            }
        });
    }

    /**
     * Posts the token and new nickname. On code 200 it stores the nick and closes if no avatar
     * upload is pending. On 1010 it sends the user back to StartActivity with the session cleared.
     * Other codes are shown in a toast.
     */
    private void changeNick(final String token, final String nick) {
        PostRequest request = OkHttpUtils.post("https://api.example/modifyNickname")
                .params("token", token)
                .params("nickname", nick);

        request.execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtil.showToast(getBaseContext(), "请检查网络是否畅通");
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                // 处理成功的响应结果,
                int code = JSON.parseObject(s).getIntValue("code");
                if (code == 200) {
                    // Updating nameOld lets the avatar callback see the nickname as done when it
                    // checks before closing.
                    nameOld = nick;
                    PreferenceHelper.write(getBaseContext(), "user", "nick", nick);
                    if (!headC)
                        finish();
                } else if (code == 1010) {//重新登录
                    MyApplication.getInstance().clear(MyInfoActivity.this);
                    startActivity(new Intent(MyInfoActivity.this, StartActivity.class));
                    finish();
                } else {
                    ToastUtil.showToast(getBaseContext(), "修改昵称失败：" + code);
                }
            }
        });
    }
}
