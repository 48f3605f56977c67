/*
 * On process start, picks a device identifier and loads user data through UserCenter; it also
 * keeps a static list of registered activities that can be finished together. DeviceId is the
 * system's ANDROID_ID when one exists. Otherwise it is a dash-free random UUID, saved under
 * "Device_Id_String" and read back on later launches.
 */
package com.velrolor.auth.base;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.utils.BaseApplicationss;
import com.velrolor.auth.utils.SpTools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 应用入口：设备标识、打开的页面列表和用户数据
 */
public class OlymApplication extends BaseApplicationss {
    public static String DeviceId;
    /**
     * addActivity skips duplicates, and entries leave only all at once in finishAllActivity.
     */
    private static final List<Activity> activityList = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(DeviceId)) {
            // 没有ANDROID_ID时生成一次并保存，保证设备标识不变
            DeviceId = SpTools.getString(this, "Device_Id_String", null);
            if (DeviceId == null) {
                DeviceId = UUID.randomUUID().toString().replace("-", "");
                SpTools.putString(this, "Device_Id_String", DeviceId);
            }
        }
        UserCenter.getInstance().loadData(this);
    }

    public static void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public static void finishActivity() {
        finishAllActivity();
    }

    public static void finishAllActivity() {
        for (Activity activity : activityList) {
            // Activities already finishing are skipped so finish is not called twice; the list is
            // then emptied.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    public static String getImeiSha256() {
        // The cast needs getContext to return this application instance; otherwise it throws
        // ClassCastException.
        return ((OlymApplication) getContext()).getimeiSha256();
    }

    public static void setImeiSha256(String imeiSha256) {
        ((OlymApplication) getContext()).setimeiSha256(imeiSha256);
    }
}
