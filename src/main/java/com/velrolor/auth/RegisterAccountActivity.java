/*
 * Runs self-registration of a mobile account in two steps, each on a new background thread:
 * getting an SMS code, which checks member status and registers the number with the password, and
 * then confirming with that code, which activates the identity and reports the device. The worker
 * threads read the input fields but send every toast, dialog and countdown as a what code to
 * handler, which runs on the main thread. The two steps share the GetSmsSuccess flag in SpTools:
 * getSmsCode sets it after the register request succeeds, and register will not go on until it is
 * set. The password visibility checkbox and the way back to LoginActivity are handled directly on
 * the main thread.
 */
package com.velrolor.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velrolor.SecurityEngine;
import com.velrolor.SecurityEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.utils.ShowToast;
import com.velrolor.auth.utils.SpTools;
import com.velrolor.auth.utils.TimeCountUtil;
import com.velrolor.auth.utils.Utils;

public class RegisterAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * What codes for handler; each value picks one branch of handleMessage, so the values must
     * stay distinct across this whole list, for example Dissmiss_Dialog 19 and Waiting_Dialog 18.
     */
    private static final int Dissmiss_Dialog = 19;
    private static final int Waiting_Dialog = 18;
    private static final int TimeCountUtit = 17;
    private static final int Pwd_ConfirmPwd_Different = 16;
    private static final int catchMessage = 1;
    private static final int forger_password_confirm = 2;
    private static final int Account_Not_Null = 3;
    private static final int PassWord_Not_Null = 4;
    private static final int Account_Is_Mobile = 5;
    private static final int User_Is_Forbid = 6;
    private static final int VeriCode_Not_Null = 7;
    private static final int VeriCode_Error = 8;
    private static final int Account_Register_Ever = 9;
    private static final int Account_Or_Pwd_Not_Null = 22;
    private static final int Go_back_to_Login = 23;
    private static final int Please_Get_Sms = 24;
    private static final int Password_Length = 21;
    private EditText rg_enter_code;
    private Button rg_confirm;
    private Button rg_button_get_code;
    private EditText et_mobile_number;
    /**
     * account, editCode and password are written by the worker threads that register and
     * getSmsCode start, each from the trimmed text of an input field.
     */
    private String account;
    private String editCode;
    private CheckBox checkBox;
    private EditText rg_enter_newpassword;
    private String password;
    /**
     * Public SpTools key that register resets to 0 after a successful activation.
     */
    public static final String Error_Finger_Count = "errorFingerCount";
    /**
     * SpTools boolean key marking that an SMS code request went through; getSmsCode is the only
     * method here that writes it, always as true, and register reads it as a gate.
     */
    public static final String GetSmsSuccess = "GetSmsSuccess";
    private String resUri;
    /**
     * Wait dialog, which exists only between startProgressDialog and stopProgressDialog.
     */
    private CustomProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_account);
        checkBox = (CheckBox) findViewById(R.id.password_visibility);
        resUri = getIntent().getStringExtra("LoginUri");
        ImageButton rg_back_to_login = (ImageButton) findViewById(R.id.rg_back_to_login);
        rg_confirm = (Button) findViewById(R.id.rg_confirm);
        rg_enter_code = (EditText) findViewById(R.id.rg_enter_code);
        et_mobile_number = (EditText) findViewById(R.id.rg_mobilephone_number);
        rg_button_get_code = (Button) findViewById(R.id.rg_button_get_code);
        rg_enter_newpassword = (EditText) findViewById(R.id.rg_enter_newpassword);
        rg_button_get_code.setOnClickListener(this);
        rg_confirm.setOnClickListener(this);
        rg_back_to_login.setOnClickListener(this);
        // Switches the password field between plain and masked text, then uses setSelection to put
        // the cursor at the length of the trimmed text.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkBox.isChecked()) {
                    String trim = rg_enter_newpassword.getText().toString().trim();
                    rg_enter_newpassword.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    rg_enter_newpassword.setSelection(trim.length());
                } else {
                    String trim = rg_enter_newpassword.getText().toString().trim();
                    rg_enter_newpassword.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    rg_enter_newpassword.setSelection(trim.length());
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The back arrow hands the typed number to LoginActivity under extra_account, then
            // finishes so this screen leaves the back stack.
            case R.id.rg_back_to_login:
                String accountStr = et_mobile_number.getText().toString().trim();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("extra_account", accountStr);
                startActivity(intent);
                finish();
                break;
            case R.id.rg_confirm:
                register();
                break;
            case R.id.rg_button_get_code:
                getSmsCode();
                break;
        }
    }

    /**
     * Created during field initialisation on the main thread, so it handles messages on the main
     * looper; the worker threads in register and getSmsCode post here instead of touching the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case Account_Not_Null:
                    ShowToast.show(RegisterAccountActivity.this, "手机号码不能为空！");
                    break;
                case PassWord_Not_Null:
                    Toast.makeText(getApplicationContext(), "密码不能为空！", Toast.LENGTH_LONG).show();
                    break;
                case Account_Is_Mobile:
                    ShowToast.show(RegisterAccountActivity.this, "帐号格式是手机号码！请重新输入！");
                    break;
                case Account_Or_Pwd_Not_Null:
                    ShowToast.show(RegisterAccountActivity.this, "帐号或密码不能为空！");
                    break;
                case User_Is_Forbid:
                    ShowToast.show(RegisterAccountActivity.this, "用户已经被禁用！");
                    break;
                case VeriCode_Not_Null:
                    ShowToast.show(RegisterAccountActivity.this, "验证码不能为空！");
                    break;
                case VeriCode_Error:
                    ShowToast.show(RegisterAccountActivity.this, "验证码错误！");
                    break;
                // catchMessage carries the exception text in obj; senders put an empty string
                // there rather than null when getMessage returns null.
                case catchMessage:
                    String strMessage = (String) message.obj;
                    ShowToast.show(RegisterAccountActivity.this, strMessage);
                    break;
                case Dissmiss_Dialog:
                    stopProgressDialog();
                    break;
                case Waiting_Dialog:
                    startProgressDialog();
                    break;
                // Starts a countdown on the get-code button with 60000 and 1000 as the total and
                // step arguments; each message builds a new TimeCountUtil.
                case TimeCountUtit:
                    TimeCountUtil timeCountUtil = new TimeCountUtil(RegisterAccountActivity.this, 60000, 1000,
                            rg_button_get_code);
                    timeCountUtil.start();
                    break;
                case Account_Register_Ever:
                    ShowToast.show(RegisterAccountActivity.this,
                            "帐号已注册，请回到登录界面进行登录！");
                    break;
                case Pwd_ConfirmPwd_Different:
                    ShowToast.show(RegisterAccountActivity.this,
                            "两次输入的密码不一致，请重新输入！");
                    break;
                case Password_Length:
                    ShowToast.show(RegisterAccountActivity.this,
                            "密码长度不能小于8位数！");
                    break;
                case Please_Get_Sms:
                    ShowToast.show(RegisterAccountActivity.this, "请先获取验证码！");
                    break;
                // getSmsCode sends this right after Account_Register_Ever, so the toast is
                // followed by a dialog that cannot be cancelled; OK opens LoginActivity with the
                // number under the account key and finishes, while Cancel only closes the dialog.
                case Go_back_to_Login:
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterAccountActivity.this);
                    builder.setTitle("帐号已注册");
                    builder.setMessage("返回登录？");
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setCancelable(false);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Intent intent = new Intent(RegisterAccountActivity.this, LoginActivity.class);
                            intent.putExtra("account", et_mobile_number.getText().toString().trim());
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.create().show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks run in this order on a new thread: number not empty, number format, password at least
     * 8 characters, code present, code exactly 6 characters, GetSmsSuccess set. The first failure
     * dismisses the wait dialog and posts its toast code. On success the device serial report
     * follows, the finger error count is cleared and the activity finishes.
     */
    private void register() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted first so the wait dialog shows while the checks and network calls run;
                // every exit path below posts Dissmiss_Dialog before its toast.
                handler.sendEmptyMessage(Waiting_Dialog);
                account = et_mobile_number.getText().toString().trim();
                password = rg_enter_newpassword.getText().toString().trim();
                editCode = rg_enter_code.getText().toString().trim();
                if (account == null || account.length() <= 0) {
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    handler.sendEmptyMessage(Account_Not_Null);
                    return;
                }
                if (!Utils.isMobileNO(account)) {
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    handler.sendEmptyMessage(Account_Is_Mobile);
                    return;
                }
                // Length counts the trimmed text, so "1234567 " with a trailing space has length 7
                // and is rejected.
                if (password.length() < 8) {
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    handler.sendEmptyMessage(Password_Length);
                    return;
                }
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    handler.sendEmptyMessage(Account_Or_Pwd_Not_Null);
                    return;
                }
                // Saves the number under extra_account before the code checks, so it is stored
                // even when the code is missing or wrong.
                SpTools.putString(getApplicationContext(), "extra_account", account);
                if (TextUtils.isEmpty(editCode)) {
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    handler.sendEmptyMessage(VeriCode_Not_Null);
                } else if (!(editCode.length() >= 6 && editCode.length() < 7)) {
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    handler.sendEmptyMessage(VeriCode_Error);
                } else {
                    // The gate getSmsCode sets; without a prior successful code request, the user
                    // is told to fetch a code first.
                    Boolean getSmsSuccess = SpTools.getBoolean(RegisterAccountActivity.this, GetSmsSuccess, false);
                    if (getSmsSuccess) {
                        try {
                            if (Utils.isMobileNO(account)) {
                                // LoginLocalDevice is called with 0 and two empty strings before
                                // ActiveIdentityAndDownloadEx, which takes the number, the
                                // password, the six-character code and 1.
                                SecurityEngine.getInstance().LoginLocalDevice(0, "", "");
                                SecurityEngine.getInstance().ActiveIdentityAndDownloadEx(account, password,
                                        editCode, 1);
                            } else {
                                SecurityEngine.getInstance().DownloadPrivateKey(account, password, "", -1, 8, "",
                                        editCode);
                            }
                        } catch (SecurityEngineException e) {
                            // Any SecurityEngineException from activation stops the flow; its
                            // message, or an empty string, is shown through catchMessage.
                            e.printStackTrace();
                            handler.sendEmptyMessage(Dissmiss_Dialog);
                            Message message = handler.obtainMessage();
                            message.what = catchMessage;
                            String errorMessage = "";
                            if (e.getMessage() != null) {
                                errorMessage = e.getMessage();
                            }
                            message.obj = errorMessage;
                            handler.sendMessage(message);
                            return;
                        }
                        // Runs only after activation succeeded and sends the number, the ANDROID
                        // label and the SHA-256 IMEI value from OlymApplication; a failure here
                        // also ends the flow without finishing the activity.
                        try {
                            SecurityEngine.getInstance().ReportDeviceSerialInfo(account,
                                    "ANDROID",
                                    "",
                                    OlymApplication.getImeiSha256());
                        } catch (SecurityEngineException e) {
                            handler.sendEmptyMessage(Dissmiss_Dialog);
                            Message message = handler.obtainMessage();
                            message.what = catchMessage;
                            String errorMessage = "";
                            if (e.getMessage() != null) {
                                errorMessage = e.getMessage();
                            }
                            message.obj = errorMessage;
                            handler.sendMessage(message);
                            e.printStackTrace();
                            return;
                        }
                        // Resets the shared error finger count to 0 for the new account before
                        // closing.
                        SpTools.putInt(getApplicationContext(), Error_Finger_Count, 0);
                        handler.sendEmptyMessage(Dissmiss_Dialog);
                        // Closes this screen; no other activity is started on this path.
                        finish();
                    } else {
                        handler.sendEmptyMessage(Dissmiss_Dialog);
                        handler.sendEmptyMessage(Please_Get_Sms);
                        return;
                    }
                }
            }
        }).start();
        handler.sendEmptyMessage(Dissmiss_Dialog);
    }

    /**
     * Requests an SMS code on a new thread. It checks for a non-empty number and a password of at
     * least 8 characters, saves the number, then asks GetMemberStatusEx for the member state. A
     * response of 2 shows the forbidden toast; 0 shows the already-registered toast and the
     * return-to-login dialog; any other value registers the number with the password, starts the
     * button countdown and sets GetSmsSuccess.
     */
    private void getSmsCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mobile = et_mobile_number.getText().toString().trim();
                password = rg_enter_newpassword.getText().toString().trim();
                if (mobile == null || mobile.length() <= 0) {
                    handler.sendEmptyMessage(Account_Not_Null);
                    return;
                }
                if (password.length() < 8) {
                    handler.sendEmptyMessage(Password_Length);
                    return;
                }
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
                    handler.sendEmptyMessage(Account_Or_Pwd_Not_Null);
                    return;
                }
                SpTools.putString(getApplicationContext(), "extra_account", mobile);
                try {
                    // One-element arrays act as out parameters that GetMemberStatusEx fills; only
                    // response[0] is read.
                    int response[] = new int[1];
                    int status[] = new int[1];
                    int type[] = new int[1];
                    SecurityEngine.getInstance().GetMemberStatusEx(mobile, "", response, status, type);
                    if (response[0] == 2) {
                        handler.sendEmptyMessage(User_Is_Forbid);
                        return;
                    }
                    if (response[0] == 0) {
                        handler.sendEmptyMessage(Account_Register_Ever);
                        handler.sendEmptyMessage(Go_back_to_Login);
                        return;
                    }
                    if (Utils.isMobileNO(mobile)) {
                        SecurityEngine.getInstance().RegisterMailIdEx(mobile, password, "");
                    } else {
                        SecurityEngine.getInstance().RegisterMailId(mobile, password);
                    }

                    // The countdown and the flag come only after the register call returned
                    // without throwing, so a failed request leaves GetSmsSuccess unchanged.
                    handler.sendEmptyMessage(TimeCountUtit);

                    SpTools.putBoolean(RegisterAccountActivity.this, GetSmsSuccess, true);
                } catch (SecurityEngineException e) {
                    // Shows the exception text through catchMessage; no countdown starts and
                    // GetSmsSuccess stays as it was.
                    e.printStackTrace();
                    handler.sendEmptyMessage(Dissmiss_Dialog);
                    Message message = handler.obtainMessage();
                    message.what = catchMessage;
                    String errorMessage = "";
                    if (e.getMessage() != null) {
                        errorMessage = e.getMessage();
                    }
                    message.obj = errorMessage;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * System back opens LoginActivity without passing the typed number, unlike the back arrow, and
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reuses a dialog that already exists; the message text is set only when a new dialog is
     * built.
     */
    protected void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("正在注册，请稍候...");
        }
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists, so extra Dissmiss_Dialog messages have no effect;
     * clearing the field makes the next startProgressDialog build a new dialog.
     */
    protected void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
