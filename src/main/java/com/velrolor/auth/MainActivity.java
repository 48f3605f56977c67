/*
 * Launcher entry that shows nothing itself and only forwards to the capture screen through
 * CommonFunction.startActivity with true.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.os.Bundle;

import com.velrolor.auth.base.CommonFunction;

/**
 * 主页面：即扫码页面
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonFunction.startActivity(this, MipcaActivityCapture.class, true);
    }
}
