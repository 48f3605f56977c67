/*
 * Shows an about screen with the app name and installed version, and lets the user go back or ask
 * for an update check. onCreate calls initView, which inflates the layout and sends both clicks to
 * onClick, and then initData, which fills the text view. onClick picks by view id between
 * backAction and checkUpdateAction, and the latter hands the activity to UpdateAppUtils.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrolor.auth.autoupdate.UpdateAppUtils;
import com.velrolor.auth.base.IActivity;
import com.velrolor.auth.utils.ResourceUtils;

public class AboutUsActivity extends Activity implements IActivity, View.OnClickListener{


    public TextView aboutAppTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because initData writes to aboutAppTextview, which is only
        // looked up there.
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_about_us);

        findViewById(R.id.toolbar_left_btn).setOnClickListener(this);
        findViewById(R.id.check_update_layout).setOnClickListener(this);

        aboutAppTextview = (TextView) findViewById(R.id.about_app_textview);

    }

    @Override
    public void initData() {

        String appName = ResourceUtils.getString(R.string.app_name);
        String version = "";
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName; //版本名
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback text when the package lookup fails, so the formatted line still has a
            // version.
            version = "1.0.0";
        }
        String showText = String.format(ResourceUtils.getString(R.string.about_us_appname_version_string),appName,version);
        aboutAppTextview.setText(showText);
    }

    /*
    返回
     */
    public void backAction(){
        this.finish();
    }


    //---------------更新-----------------

    /*
    检测是否有新版本
     */
    public void checkUpdateAction(){
        UpdateAppUtils.checkAppNewVersion(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_left_btn:
                backAction();
                break;
            case R.id.check_update_layout:
                checkUpdateAction();
                break;
        }
    }
}
