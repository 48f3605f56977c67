/*
 * Shows a short toast from any thread by posting it to the activity's UI thread, where
 * runOnUiThread runs it at once if already there.
 */
package com.velrolor.auth.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * 线程 弹出吐司
 */
public class ShowToast {
    public static void show(final Activity context, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
