/*
 * Screen shown after a scan login completes. Both its button and the back key open the capture
 * screen through CommonFunction.startActivity with true, so the user can scan again.
 */
package com.velrolor.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrolor.auth.base.CommonFunction;
import com.velrolor.auth.base.IActivity;

/**
 * 扫码登录完成页面：对勾动画，返回扫码页面
 */
public class AuthCompleteActivity extends BaseActivity implements IActivity, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_auth_complete);
        TextView titleTextView = (TextView) findViewById(R.id.textview_title);
        titleTextView.setText(getResources().getString(R.string.auth_complete_title));
        findViewById(R.id.auth_complete_button).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.auth_complete_button) {
            CommonFunction.startActivity(this, MipcaActivityCapture.class, true);
        }
    }

    /**
     * Back does not return to the previous page; it opens the scanner the same way the button
     * does.
     */
    @Override
    public void onBackPressed() {
        CommonFunction.startActivity(this, MipcaActivityCapture.class, true);
    }
}
