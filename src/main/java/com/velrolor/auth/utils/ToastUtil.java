/*
 * Shows a long-duration toast with the given text.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 吐司工具类，需在主线程调用
 */
public class ToastUtil {
    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
