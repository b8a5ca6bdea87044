/*
 * Each call opens the named private preferences file from the Context and reads or writes one key.
 * Writes use apply, so they reach disk in the background while later reads in the same process
 * already see the new value.
 */
package com.telrevan.bus.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按文件名读写SharedPreferences
 */
public class PreferenceHelper {

    private static SharedPreferences get(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String readString(Context context, String file, String key) {
        // A missing key reads as the empty string, so callers test for "" rather than null.
        return readString(context, file, key, "");
    }

    public static String readString(Context context, String file, String key, String defValue) {
        return get(context, file).getString(key, defValue);
    }

    public static int readInt(Context context, String file, String key, int defValue) {
        return get(context, file).getInt(key, defValue);
    }

    public static void write(Context context, String file, String key, String value) {
        get(context, file).edit().putString(key, value).apply();
    }

    public static void write(Context context, String file, String key, int value) {
        get(context, file).edit().putInt(key, value).apply();
    }

    public static void clean(Context context, String file) {
        get(context, file).edit().clear().apply();
    }
}
