/*
 * Lets the user reset a password: it takes an account from the launching intent, asks
 * LoginPresenter for a verification code, then submits the code and the new password. Both
 * requests run on the ThreadPoolUtils pool. The background task shows and hides the shared waiting
 * dialog through baseHandler, and success work goes back to the main thread with runOnUiThread. A
 * 60-second countdown on the get-code button starts when the screen opens and again after each
 * successful code request.
 */
package com.velrolor.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrolor.SecurityEngineException;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ThreadPoolUtils;
import com.velrolor.auth.utils.TimeCountUtil;
import com.velrolor.auth.utils.ToastUtil;

public class RestPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_mobile_number, et_code, et_newPassWord;
    private LoginPresenter loginPresenter;
    private Button bt_get_code;
    /**
     * Intent extra key under which the caller passes the account that prefills the mobile field.
     */
    public static final String Current_Account_String = "current_account_string";
    /**
     * Countdown length in seconds for the get-code button; startEnableCodeBtn multiplies it by
     * 1000.
     */
    private int TimeCount = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rest_password);
        OlymApplication.addActivity(this);
        loginPresenter = new LoginPresenter();

        TextView textView_title = (TextView) findViewById(R.id.textview_title);
        textView_title.setText(getResources().getString(R.string.look_for_back_password));
        bt_get_code = (Button) findViewById(R.id.button_get_code);
        Button confirm = (Button) findViewById(R.id.confirm);
        et_mobile_number = (EditText) findViewById(R.id.mobilephone_number);
        et_code = (EditText) findViewById(R.id.enter_code);
        et_newPassWord = (EditText) findViewById(R.id.enter_newpassword);
        Intent intent = getIntent();
        String current_account = intent.getStringExtra(Current_Account_String);
        et_mobile_number.setText(current_account);
        // The extra must be present, because its length places the cursor after the prefilled
        // text; an 11-character account puts the caret at index 11.
        et_mobile_number.setSelection(current_account.length());

        Button btn_back = (Button) findViewById(R.id.button_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        bt_get_code.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // The countdown starts before any request is made from this screen, so the button is
        // already in its timed state on entry.
        startEnableCodeBtn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_get_code:
                getCodeAction();
                break;
            case R.id.confirm:
                comfirmAction();
        }
    }

    //获取验证码
    private void getCodeAction() {
        // The number is sent as typed after trimming, and no empty check is made before the
        // request.
        final String mobilenumber = et_mobile_number.getText().toString().trim();
        baseHandler.sendEmptyMessage(Waiting_Dialog);// 正在获取验证码
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    loginPresenter.forgetPass(mobilenumber);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The countdown restarts only on success, so a failed request leaves
                            // the button as it was.
                            startEnableCodeBtn();
                        }
                    });
                } catch (SecEngineException e) {
                    // The exception text becomes the message object, so baseHandler receives it
                    // with Show_Error.
                    Message msg = baseHandler.obtainMessage(Show_Error);
                    msg.obj = e.getMessage();
                    baseHandler.sendMessage(msg);
                }
                // This runs after both success and failure, pairing with the Waiting_Dialog sent
                // before the task started.
                baseHandler.sendEmptyMessage(Dissmiss_Dialog);
            }
        });
    }

    //确认修改
    private void comfirmAction() {
        final String mobile = et_mobile_number.getText().toString().trim();
        final String code = et_code.getText().toString().trim();
        final String newPwd = et_newPassWord.getText().toString().trim();

        // The code is checked before the password, so when both are empty only the code message is
        // shown; the mobile number is not checked here.
        if (TextUtils.isEmpty(code)) {
            Message msg = baseHandler.obtainMessage(Show_Error);
            msg.obj = ResourceUtils.getString(R.string.registerActivity_message_2);
            baseHandler.sendMessage(msg);
            return;
        }

        if (TextUtils.isEmpty(newPwd)) {
            Message msg = baseHandler.obtainMessage(Show_Error);
            msg.obj = ResourceUtils.getString(R.string.registerActivity_message_3);
            baseHandler.sendMessage(msg);
            return;
        }

        baseHandler.sendEmptyMessage(Waiting_Dialog);
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Arguments go in the order mobile, new password, code, which differs from the
                    // order of the fields on screen.
                    loginPresenter.restPassword(mobile, newPwd, code);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong(getBaseContext(), ResourceUtils.getString(R.string.password_reset_success));
                            // RESULT_OK tells a caller that started this screen for a result that
                            // the reset went through.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (SecurityEngineException e) {
                    Message msg = baseHandler.obtainMessage(Show_Error);
                    msg.obj = e.getMessage();
                    baseHandler.sendMessage(msg);
                }
                // runOnUiThread only queues the success block, so this dismissal can run before
                // that block's finish does.
                baseHandler.sendEmptyMessage(Dissmiss_Dialog);
            }
        });
    }

    private void startEnableCodeBtn() {
        // Both times are in milliseconds: 60 * 1000 gives a 60000 ms run that ticks every 1000 ms
        // on bt_get_code. Each call creates a new TimeCountUtil.
        TimeCountUtil timeCount = new TimeCountUtil(this, TimeCount * 1000, 1000, bt_get_code);
        timeCount.start();
    }
}
