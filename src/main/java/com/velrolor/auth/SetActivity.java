/*
 * Settings screen that shows the stored account and has entries for the gesture lock, version info
 * and logout. Gesture setup opens PatternLockerActivity with a Setting_Type extra: MODIFY when
 * UserCenter already requires a pattern, otherwise SET after a confirmation dialog. Logout asks
 * for confirmation, tells the engine to log the device out, clears the stored user and opens the
 * login screen. Both the title-bar back button and the system back key start MipcaActivityCapture
 * and then close this screen.
 */
package com.velrolor.auth;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.CommonFunction;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.SpTools;
import com.velrolor.auth.view.base.SettingLinearLayout;
import com.velrolor.auth.view.dialog.CommomDialog;

public class SetActivity extends BaseActivity {
    private SettingLinearLayout accountLayout, accountFingerCodeLayout, updateVersionLayout;
    private RelativeLayout account_exits;
    public static final String LinkUrl = "Link_Url";
    private String Link_Url;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OlymApplication.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setpwd);
        Boolean Have_Finger = SpTools.getBoolean(this.getApplicationContext(), "Have_FingerPass", false);
        // Read from the launching intent under the LinkUrl key; it is null when the extra is
        // absent.
        Link_Url = getIntent().getStringExtra(LinkUrl);
        account_exits = (RelativeLayout) findViewById(R.id.account_exits);
        accountLayout = (SettingLinearLayout) findViewById(R.id.persion_account_layout);
        accountFingerCodeLayout = (SettingLinearLayout) findViewById(R.id.account_change_pass_layout);
        updateVersionLayout = (SettingLinearLayout) findViewById(R.id.person_update_version_layout);
        String currentAccount = UserCenter.getInstance().getUserAccount();
        // With no stored account, the row keeps the text the layout gives it.
        if (!TextUtils.isEmpty(currentAccount))
            accountLayout.setContextText(currentAccount);

        accountFingerCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        //设置返回键
        Button backButton = (Button) findViewById(R.id.button_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts the capture screen explicitly and then closes this one.
                Intent intent = new Intent(SetActivity.this, MipcaActivityCapture.class);
                startActivity(intent);
                finish();
            }
        });
        TextView textView_title = (TextView) findViewById(R.id.textview_title);
        textView_title.setText(getResources().getString(R.string.person_info_text));
        account_exits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CommomDialog(SetActivity.this, R.style.dialog, getResources().getString(R.string.app_exits_warning),
                        new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                    LoginPresenter loginPresenter = new LoginPresenter();
                                    try {
                                        // A failed device logout is only printed, so the local
                                        // user is still deleted and the login screen still opens.
                                        loginPresenter.logoutDevice();
                                    } catch (SecEngineException e) {
                                        e.printStackTrace();
                                    }
                                    UserCenter.getInstance().deleteUser();
                                    // The login screen is opened with true as the third argument,
                                    // while the about screen below passes false.
                                    CommonFunction.startActivity(SetActivity.this, LoginActivity.class, true);
                                    OlymApplication.finishActivity();
                                }
                            }
                        }).setTitle(SetActivity.this.getResources().getString(R.string.warning_dialog_title_text)).show();

            }
        });
        updateVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunction.startActivity(SetActivity.this, AboutUsActivity.class, false);
            }
        });
    }

    private void showDialog() {
        // The stored pattern flag picks the branch: when a pattern already exists, the user goes
        // straight to changing it with no prompt.
        if (UserCenter.getInstance().isUserPatternLockerNeeded()) {
            //修改手势
            Intent intent = new Intent(this, PatternLockerActivity.class);
            intent.putExtra("Setting_Type", LockerType.MODIFY.getValue());
            startActivity(intent);

        } else {
            //设置手势
            new CommomDialog(this, R.style.dialog, getResources().getString(R.string.start_finger_password_warning),
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                dialog.dismiss();
                                Intent intent = new Intent(SetActivity.this, PatternLockerActivity.class);
                                // Started without asking for a result, so this screen is not told
                                // whether a pattern was actually set.
                                intent.putExtra("Setting_Type", LockerType.SET.getValue());
                                startActivity(intent);
                            }
                        }
                    }).setTitle(getResources().getString(R.string.warning_dialog_title_text)).show();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(SetActivity.this, MipcaActivityCapture.class);
        startActivity(intent);
        // The capture screen is started first; then finish and super.onBackPressed both close this
        // activity.
        finish();
        super.onBackPressed();
    }
}
