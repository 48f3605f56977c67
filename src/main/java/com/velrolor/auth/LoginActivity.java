/*
 * Collects the account and password, stores them in UserCenter and asks LoginPresenter to log into
 * the local device while the shared waiting dialog shows. The presenter answers through
 * loginSuccess, loginFaile or needVerifyCode, and each answer becomes a message for loginHandler.
 * That handler closes the dialog, then either saves the user data and opens the pattern locker,
 * shows the error, or opens the SMS verification screen. The country code chosen in
 * CountryActivity is shown on the button and passed to the presenter.
 */
package com.velrolor.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrolor.auth.base.IActivity;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ToastUtil;
import com.velrolor.auth.view.controlView.LoginView;

/**
 * Login screen: account and password, country code, and the ways to registration, password
 * recovery and server settings. LoginPresenter reports through the LoginView callbacks from a pool
 * thread, so they only post to loginHandler.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, IActivity, LoginView {
    /**
     * Message codes for loginHandler; they only need to differ from one another within that
     * handler.
     */
    private static final int Go_Main = 1;
    private static final int Show_Error = 2;
    private static final int Need_Verify_Code = 3;
    private LoginPresenter loginPresenter;
    private EditText edit_account;
    private EditText edit_password;
    private Button country_code_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Registered with OlymApplication so that finishAllActivity in gotoMain closes this screen
        // along with the others.
        OlymApplication.addActivity(this);
        setContentView(R.layout.activity_login);
        edit_account = (EditText) findViewById(R.id.edit_account);
        edit_password = (EditText) findViewById(R.id.edit_password);
        country_code_button = (Button) findViewById(R.id.country_code_button);
        country_code_button.setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.register_account_text).setOnClickListener(this);
        findViewById(R.id.forget_password_text).setOnClickListener(this);
        findViewById(R.id.server_config_text).setOnClickListener(this);
    }

    @Override
    public void initData() {
        loginPresenter = new LoginPresenter(this);
        // RegisterAccountActivity passes the number as "extra_account" (back) or "account"
        // (already registered); otherwise the saved account is shown.
        String account = getIntent().getStringExtra("extra_account");
        if (TextUtils.isEmpty(account)) {
            account = getIntent().getStringExtra("account");
        }
        if (TextUtils.isEmpty(account)) {
            account = UserCenter.getInstance().getUserAccount();
        }
        edit_account.setText(account);
        // The button starts on the first entry of countryCodeList. The presenter is only given a
        // code after the user picks one in onActivityResult.
        country_code_button.setText("+" + countryCodeList[0]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                login();
                break;
            case R.id.country_code_button:
                // CountryActivity returns the index of the chosen code, which onActivityResult
                // handles.
                startActivityForResult(new Intent(this, CountryActivity.class), CountryActivity.request_code);
                break;
            case R.id.register_account_text:
                startActivity(new Intent(this, RegisterAccountActivity.class));
                break;
            case R.id.forget_password_text:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.server_config_text:
                startActivity(new Intent(this, ServerConfigActivity.class));
                break;
            default:
                break;
        }
    }

    private void login() {
        String account = edit_account.getText().toString().trim();
        // Both fields are trimmed, so a password with leading or trailing spaces is sent without
        // them.
        String password = edit_password.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtil.showLong(getBaseContext(), ResourceUtils.getString(R.string.login_account_password_not_null));
            return;
        }
        // These are stored before the attempt so that RegisterActivity can read them if the
        // presenter asks for a verify code.
        UserCenter.getInstance().setUserAccount(account);
        UserCenter.getInstance().setUserPassword(password);
        // loginHandler closes this dialog again when any of the three results arrives.
        baseHandler.sendEmptyMessage(Waiting_Dialog);
        loginPresenter.loginLocalDevice(account, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CountryActivity.request_code && resultCode == CountryActivity.result_code
                && data != null) {
            // If the extra is missing, the index defaults to 0, the same first entry that initData
            // shows.
            String code = countryCodeList[data.getIntExtra(CountryActivity.result_select, 0)];
            country_code_button.setText("+" + code);
            loginPresenter.setInternationalCode(code);
        }
    }

    @Override
    public void loginSuccess() {
        loginHandler.sendEmptyMessage(Go_Main);
    }

    @Override
    public void loginFaile(String errorMessage) {
        Message message = loginHandler.obtainMessage(Show_Error);
        message.obj = errorMessage;
        loginHandler.sendMessage(message);
    }

    @Override
    public void needVerifyCode() {
        loginHandler.sendEmptyMessage(Need_Verify_Code);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * these cases run on the UI thread.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every result closes the waiting dialog first, whatever its kind.
            baseHandler.sendEmptyMessage(Dissmiss_Dialog);
            switch (msg.what) {
                case Go_Main:
                    // The account and password are persisted only after a successful login.
                    UserCenter.getInstance().saveData();
                    gotoMain();
                    break;
                case Show_Error:
                    String error = (String) msg.obj;
                    // An empty error text closes the dialog without showing a toast.
                    if (!TextUtils.isEmpty(error)) {
                        ToastUtil.showLong(LoginActivity.this.getBaseContext(), error);
                    }
                    break;
                case Need_Verify_Code:
                    // The SMS step reads the account and password from UserCenter.
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
            }
        }
    };

    private void gotoMain() {
        // Opens the pattern locker in SET mode for the first pattern, as RegisterActivity does.
        Intent intent = new Intent(this, PatternLockerActivity.class);
        intent.putExtra("Setting_Type", LockerType.SET.getValue());
        intent.putExtra("first_set_finger_code", true);
        startActivity(intent);
        // Closes every activity registered through OlymApplication.addActivity, this login screen
        // included.
        OlymApplication.finishAllActivity();
    }
}
