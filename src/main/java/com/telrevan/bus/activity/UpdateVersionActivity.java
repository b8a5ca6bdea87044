/*
 * Downloads the APK named by the apkUrl extra into the app cache directory and shows percent,
 * speed and size as it arrives. The file goes to DeviceUtil.installAPK only if its package name
 * and signing certificates match the installed app. Any earlier file at the same path is deleted
 * before the download, and again after a network error or a failed check. The screen finishes
 * after every outcome except an empty URL, and it blocks the back key while a download is running.
 */
package com.telrevan.bus.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.FileUtil;
import com.telrevan.bus.util.MyApplication;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.FileCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 更新版本
 */

public class UpdateVersionActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView sizeTv, speedTv, tit;
    /**
     * fileName is fixed, so every download writes to the same cache path that delFile targets.
     */
    private String apkUrl = null;
    private String fileName ="bus.apk";
    /**
     * True only when no URL was given, meaning no download started; onKeyDown lets the back key
     * through only in that case.
     */
    private boolean isFinish=false;
    private boolean isForce=false;
    private String fileDir;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_update_version);
        apkUrl=getIntent().getStringExtra("apkUrl");
        isForce=getIntent().getBooleanExtra("isForce",false);
        fileDir = FileUtil.getCacheFile(UpdateVersionActivity.this);
        initView();
        downLoad(apkUrl);
    }

    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setMax(100);
        sizeTv = (TextView) findViewById(R.id.size);
        speedTv = (TextView) findViewById(R.id.speed);
        tit = (TextView) findViewById(R.id.state);
    }

    private void downLoad(String apkUrl) {
        // With an empty URL nothing is downloaded, and the screen stays open with back enabled.
        isFinish=TextUtils.isEmpty(apkUrl);
        if (!TextUtils.isEmpty(apkUrl)) {
            // Clears a stale file left by an earlier run before writing to the same path.
            delFile();
            OkHttpUtils.get(apkUrl).execute(new FileCallback(fileDir, fileName) {
                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                    // progress is a 0 to 1 fraction, so 0.375 becomes 37 on the 0 to 100 bar.
                    progressBar.setProgress((int)(progress*100));
                    // Divided by 1024 and truncated to whole units: a speed of 153600 shows as
                    // 150Kb/s.
                    speedTv.setText((int)(networkSpeed/1024)+"Kb/s");
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    // Byte counts become megabytes with two decimals: 5242880 of 10485760 shows as
                    // 5.00Mb/10.00Mb.
                    float tv1=(float)currentSize/1024/1024;
                    float tv2=(float)totalSize/1024/1024;
                    sizeTv.setText(decimalFormat.format(tv1)+"Mb/"+decimalFormat.format(tv2)+"Mb");
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    ToastUtil.showToast(getBaseContext(),"检查网络是否畅通");
                    // Removes the partial file before leaving the screen.
                    delFile();
                    finish();
                }

                @Override
                public void onSuccess(File file, Call call, Response response) {
                    speedTv.setText("0Kb/s");
                    tit.setText("下载完成");
                    // Installation is attempted only when the check passes; the screen closes in
                    // either case.
                    if (matchesInstalledSignature(file)) {
                        DeviceUtil.installAPK(getApplicationContext(), file);
                    } else {
                        ToastUtil.showToast(getBaseContext(),"安装包校验失败");
                        delFile();
                    }
                    finish();
                }
            });

        }
    }
    /**
     * Returns true only when the archive parses, carries this app's package name, has at least one
     * signature, and its signature array equals the installed app's element by element in the same
     * order. A parse failure or NameNotFoundException gives false.
     */
    private boolean matchesInstalledSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 删除文件
     */
    private void delFile() {
        File file = new File(fileDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While isFinish is false a download is running, so a back ACTION_DOWN is consumed and the
        // user cannot leave mid-download. When it is true, every key falls through to the default
        // handling.
        if (isFinish) {
            if (isForce) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    }
                }
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;//不在继续分发事件
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
