/*
 * onCreate stores the Application in a static field for getInstance and initialises the image
 * loader. Pages register through addActivity, so that clear, clearTop and exitApp can finish them
 * together.
 */
package com.telrevan.bus.util;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so that a page can close the others, and sets up the image loader.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private List<Activity> activities = new ArrayList<>();

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 关闭除最后加入的页面外的所有页面
     */
    public void clearTop() {
        if (!activities.isEmpty()) {
            // With pages A, B and C added in that order, A and B are finished and the list becomes
            // just C; an empty list is left alone.
            clear(activities.get(activities.size() - 1));
        }
    }

    /**
     * 关闭除指定页面外的所有页面
     */
    public void clear(Activity keep) {
        for (Activity activity : activities) {
            if (activity != keep) {
                activity.finish();
            }
        }
        // The list is rebuilt to hold only keep, whether or not keep had been added before.
        activities.clear();
        activities.add(keep);
    }

    /**
     * 退出应用
     */
    public void exitApp() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
