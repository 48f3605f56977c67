/*
 * Starts password recovery for an entered account. nextButtonAction shows the loading dialog
 * through baseHandler and calls LoginPresenter.forgetPass in a task given to ThreadPoolUtils.
 * Then, on the UI thread, it either shows a toast that a mail was sent for an email account or
 * opens RestPasswordActivity with the account. onActivityResult closes this screen when that
 * activity returns RESULT_OK.
 */
package com.velrolor.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.GlobalUtils;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ThreadPoolUtils;
import com.velrolor.auth.utils.ToastUtil;

public class ForgetPasswordActivity extends BaseActivity {

    private LoginPresenter loginPresenter;

    private EditText accountText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        OlymApplication.addActivity(this);
        loginPresenter = new LoginPresenter();

        this.accountText = (EditText) findViewById(R.id.account_number);
        this.nextButton = (Button) findViewById(R.id.next_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonAction();
            }
        });

        Button button = (Button) findViewById(R.id.toolbar_left_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPasswordActivity.this.finish();
            }
        });


    }

    private void nextButtonAction() {
        final String account = accountText.getText().toString();
        // Blank input does nothing: no dialog and no request.
        if (TextUtils.isEmpty(account)){
            return;
        }
        this.baseHandler.sendEmptyMessage(Waiting_Dialog);
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    loginPresenter.forgetPass(account); //找回密码账号
                    // UI work after the call is posted back with runOnUiThread; it runs only when
                    // forgetPass returned without throwing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (GlobalUtils.isEmail(account)) {
                                //邮箱找回
                                ToastUtil.showLong(getBaseContext(), ResourceUtils.getString(R.string.toast_find_password_mail));

                            } else {
                                //手机短信找回
                                Intent intent = new Intent(ForgetPasswordActivity.this, RestPasswordActivity.class);
                                // Request code 0 is what onActivityResult checks to close this
                                // screen as well.
                                intent.putExtra("current_account_string", account);
                                startActivityForResult(intent, 0);
                            }
                        }
                    });
                } catch (SecEngineException e) {
                    // The exception message becomes the toast text; Show_Error also queues its own
                    // dismiss.
                    Message message = baseHandler.obtainMessage(Show_Error);
                    message.obj = e.getMessage();
                    baseHandler.sendMessage(message);
                }
                // Sent on success and failure alike, through the handler, so the dialog is
                // dismissed on the main thread.
                baseHandler.sendEmptyMessage(Dissmiss_Dialog);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the request started above also closes this screen, so the user does not
        // land back on it; any other result keeps it open.
        if (requestCode == 0 && resultCode == RESULT_OK){
            this.finish();
        }
    }


}
