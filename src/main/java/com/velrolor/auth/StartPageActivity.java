/*
 * Splash screen that builds a SplashPresenter, which reports back through the SplashView callbacks
 * once the security engine is set up. On success, splashHandler waits two seconds and then sends
 * the user to the login screen if the stored account or password is empty, or otherwise to
 * MipcaActivityCapture with the launching uri. On failure, a one-button dialog leads to
 * MainActivity. The LoginView methods are left empty.
 */
package com.velrolor.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrolor.auth.base.CommonFunction;
import com.velrolor.auth.base.IActivity;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.SplashPresenter;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.view.controlView.LoginView;
import com.velrolor.auth.view.controlView.SplashView;
import com.velrolor.auth.view.dialog.OlymDialog;

public class StartPageActivity extends BaseActivity implements IActivity, SplashView,LoginView {
    /**
     * Message code that handler turns into a dialog whose only button closes the activity.
     */
    private static final int CheckSo = 0x03;
    private static final int PostDelay = 0x02;
    private SplashPresenter splashPresenter;
    private String uri;
    private TextView version_code;
    public static final String Uri = "uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_start_page);
    }

    @Override
    public void initData() {
        // Read before the presenter is built, so uri is already set if the presenter reports
        // success straight away.
        uri = getIntent().getStringExtra(Uri);
        splashPresenter = new SplashPresenter(this);
    }

    @Override
    public void loginSuccess() {
    }

    @Override
    public void loginFaile(String message) {
    }

    @Override
    public void initSecurityEngineSuccss() {
        Message messageSucess = new Message();
        messageSucess.what = 0;
        // what 0 matches the only case in splashHandler, and the 2000 ms delay keeps the splash
        // visible for two seconds before the account check.
        splashHandler.sendMessageDelayed(messageSucess, 2000);
    }

    @Override
    public void initSecurityEngineFaile(String message) {
        OlymDialog.showMessageDialog(this, message, false,
                ResourceUtils.getString(R.string.sure_button)
                , new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Navigation waits until the user taps the single button.
                        CommonFunction.startActivity(StartPageActivity.this, MainActivity.class, true);
                    }
                });
    }

    @Override
    public void needVerifyCode() {
    }

    private Handler splashHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    UserCenter instance = UserCenter.getInstance();
                    // Both account and password must be stored to skip login; one missing value is
                    // enough to send the user to the login screen.
                    if (TextUtils.isEmpty(instance.getUserAccount()) || TextUtils.isEmpty(instance.getUserPassword()))
                        goToLoginView();
                    else {
                        // uri is passed on under the same key it arrived with, and may be null.
                        startActivity(new Intent(StartPageActivity.this, MipcaActivityCapture.class).putExtra(Uri, uri));
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void goToLoginView() {
        CommonFunction.startActivity(StartPageActivity.this, LoginActivity.class, true);
    }

    //获取当前程序版本信息
    public void getCurrentVersion() {
        try {
            // Flag 0 asks for basic package info, which carries the version code and name.
            PackageInfo currentPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            curVersionCode = currentPackageInfo.versionCode;
            curVersionName = currentPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fixed values used only when the package cannot be found.
            curVersionCode = 111000;
            curVersionName = "1.0.0";
        }
        version_code.setText(getResources().getString(R.string.version_number) + curVersionName);
    }

    public static String getSignature(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns the first signing certificate as a hex-character string; the result is null
            // only after a NameNotFoundException.
            return packageInfo.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Handler handler = new Handler() {      //此线程从UI启动,所以线程直接创建Handler
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CheckSo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StartPageActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(getResources().getString(R.string.checkso));
                builder.setMessage(getResources().getString(R.string.sohadcheck));
                // The dialog cannot be cancelled, so the confirm button is the only way out, and
                // it finishes the activity.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();
            }

        }
    };
}
