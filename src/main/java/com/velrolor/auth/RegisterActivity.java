/*
 * Confirms a registration by SMS code for the account held in UserCenter, then sends the user on
 * to set a pattern lock. Button clicks call LoginPresenter, which reports back through the
 * LoginView callbacks loginSuccess, loginFaile and needVerifyCode; each callback posts a what code
 * to Registhandler so the UI work runs on the main thread. A countdown on the resend button starts
 * as soon as the view is built, and again whenever needVerifyCode is called. Waiting and dismiss
 * messages for the progress dialog go to baseHandler.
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
import android.widget.TextView;

import com.velrolor.auth.base.IActivity;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ThreadPoolUtils;
import com.velrolor.auth.utils.TimeCountUtil;
import com.velrolor.auth.utils.ToastUtil;
import com.velrolor.auth.view.controlView.LoginView;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, IActivity, LoginView {
    public static final String LoginUri = "LoginUri";
    /**
     * Countdown length in seconds; it is multiplied by 1000 for TimeCountUtil, giving 60000 with a
     * step of 1000.
     */
    private int TimeCount = 60;
    private LoginPresenter loginPresenter;
    private EditText edit_code;
    private Button getCode_again;
    /**
     * What codes for Registhandler, each one picking a branch of handleMessage.
     */
    private static final int Go_Main = 1;
    private static final int Show_Error = 2;
    private static final int Login_Account_Or_PassWord_Not_Null = 4;
    private static final int TimeCountUtit = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Adds this activity to OlymApplication so that finishAllActivity in gotoMain can close it
        // together with the others.
        OlymApplication.addActivity(this);
        setContentView(R.layout.activity_register);
        TextView textview_title = (TextView) findViewById(R.id.textview_title);
        edit_code = (EditText) findViewById(R.id.edit_code);
        textview_title.setText(getString(R.string.registerActivity_message_1));
        EditText mobile_textview = (EditText) findViewById(R.id.mobile_textview);
        // Shows the number from UserCenter; sendSms and verifySms read the account from UserCenter
        // too, not from this field.
        mobile_textview.setText(UserCenter.getInstance().getUserAccount());
        getCode_again = (Button) findViewById(R.id.register_get_code);
        Button button_back = (Button) findViewById(R.id.button_back);
        button_back.setVisibility(View.VISIBLE);
        button_back.setOnClickListener(this);
        Button setting_botton = (Button) findViewById(R.id.button_setting);
        setting_botton.setVisibility(View.GONE);
        getCode_again.setOnClickListener(this);
        Button vaild_code = (Button) findViewById(R.id.valid_code_button);
        vaild_code.setOnClickListener(this);
        edit_code.requestFocus();
        // Starts the resend countdown as soon as the screen opens.
        Registhandler.sendEmptyMessage(TimeCountUtit);
    }

    @Override
    public void initData() {
        // The presenter receives this activity as its LoginView and calls the callbacks below.
        loginPresenter = new LoginPresenter(this);

    }

    /**
     * sendSms calls the presenter from the thread pool, so these callbacks can run off the main
     * thread; each one only posts to Registhandler.
     */
    @Override
    public void loginSuccess() {
        Registhandler.sendEmptyMessage(Go_Main);
    }

    @Override
    public void loginFaile(String errorMessage) {
        Message message = Registhandler.obtainMessage(Show_Error);
        message.obj = errorMessage;
        Registhandler.sendMessage(message);
    }

    @Override
    public void needVerifyCode() {
        Registhandler.sendEmptyMessage(TimeCountUtit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.valid_code_button:
                verifySms();
                break;
            case R.id.register_get_code:
                sendSms();
                break;
            // button_back falls through to default, which only breaks.
            case R.id.button_back:
                finish();
            default:
                break;
        }
    }

    /**
     * Runs on the main thread; every branch first dismisses the wait dialog that sendSms or
     * verifySms showed.
     */
    private Handler Registhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Go_Main:
                    baseHandler.sendEmptyMessage(Dissmiss_Dialog);
                    gotoMain();
                    break;
                case Show_Error:
                    baseHandler.sendEmptyMessage(Dissmiss_Dialog);
                    String error = (String) msg.obj;
                    // An empty or null error dismisses the dialog without showing a toast.
                    if (!TextUtils.isEmpty(error)) {
                        ToastUtil.showLong(RegisterActivity.this.getBaseContext(), error);
                    }
                    break;
                case TimeCountUtit:
                    baseHandler.sendEmptyMessage(Dissmiss_Dialog);
                    TimeCountUtil timeCountUtil = new TimeCountUtil(
                            RegisterActivity.this, TimeCount * 1000, 1000, getCode_again);
                    timeCountUtil.start();
                    break;
            }
        }
    };

    /**
     * Shows the wait dialog, then asks the presenter for a code on the thread pool, using the
     * account and password stored in UserCenter.
     */
    private void sendSms() {
        baseHandler.sendEmptyMessage(Waiting_Dialog);
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                loginPresenter.getVerifyCode(UserCenter.getInstance().getUserAccount(),
                        UserCenter.getInstance().getUserPassword());
            }
        });
    }

    /**
     * An empty code shows a toast and calls nothing else; otherwise downloadPrivateKey is called
     * on the calling thread, not on the pool as in sendSms.
     */
    private void verifySms() {
        String code = edit_code.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showLong(RegisterActivity.this.getBaseContext(),
                    ResourceUtils.getString(R.string.registerActivity_message_2));
        } else {
            baseHandler.sendEmptyMessage(Waiting_Dialog);
            loginPresenter.downloadPrivateKey(UserCenter.getInstance().getUserAccount(),
                    UserCenter.getInstance().getUserPassword(), code);
        }
    }

    /**
     * Opens the pattern locker in SET mode with first_set_finger_code set to true, then closes
     * every activity added to OlymApplication, this one included.
     */
    private void gotoMain() {
        Intent intent = new Intent(this, PatternLockerActivity.class);
        intent.putExtra("Setting_Type", LockerType.SET.getValue());
        intent.putExtra("first_set_finger_code", true);
        startActivity(intent);
        OlymApplication.finishAllActivity();
    }
}
