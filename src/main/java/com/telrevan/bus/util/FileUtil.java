/*
 * Returns the absolute path of the app's external cache directory.
 */
package com.telrevan.bus.util;

import android.content.Context;

public class FileUtil {
    /**
     * 下载安装包的目录
     */
    public static String getCacheFile(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }
}
