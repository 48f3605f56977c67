/*
 * Starts the activity of class clz from the given activity and, when isFinish is true, finishes
 * the caller afterwards.
 */
package com.velrolor.auth.base;

import android.app.Activity;
import android.content.Intent;

public class CommonFunction {
    /**
     * 页面跳转
     * @param activity
     * @param clz
     * @param isFinish
     */
    public static void startActivity(Activity activity, Class<?> clz, boolean isFinish){
        activity.startActivity(new Intent(activity,clz));
        if(isFinish)activity.finish();
    }
}
