/*
 * Drives login for a LoginView: it reads server addresses and key type from the UserCenter
 * singleton, makes LoginModel calls, and reports the outcome through the loginView callbacks
 * loginSuccess, loginFaile and needVerifyCode. loginLocalDevice first settles the sign server and
 * union key type, either from the stored value or from a server config fetched for the account. It
 * then configures the model and branches on phone versus other accounts. SecEngineException from
 * the model becomes a loginFaile message, except in the methods that declare the exception and
 * pass it to their caller.
 */
package com.velrolor.auth.presenter;

import android.text.TextUtils;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.R;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.model.LoginModel;
import com.velrolor.auth.utils.GlobalUtils;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ThreadPoolUtils;
import com.velrolor.auth.view.controlView.LoginView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter {

    /**
     * Receives every login outcome; only the one-argument constructor sets it.
     */
    private LoginView loginView;

    private UserCenter userCenter;

    private LoginModel loginModel;

    public LoginPresenter(LoginView loginView) {
        this.loginView = loginView;
        loginModel = new LoginModel();
        userCenter = UserCenter.getInstance();
    }

    /**
     * Sets up the model and user center only; loginView stays null with this constructor.
     */
    public LoginPresenter() {
        loginModel = new LoginModel();
        userCenter = UserCenter.getInstance();
    }

    /*
        初始化sign_server地址和钥匙类型
        并登录设备
        account 账号
        password 密码
     */
    public void loginLocalDevice(final String account, final String password) {
        // All steps, including the network config fetch and every loginView callback, happen
        // inside the Runnable given to ThreadPoolUtils.runAsync.
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                String sign_server = userCenter.getUserSignServer();
                // A sign server already stored in UserCenter skips the config fetch, and the union
                // key type is then set to 1 rather than read from a server reply.
                if (!TextUtils.isEmpty(sign_server)) {
                    userCenter.setUnionKeyType(1);
                } else {
                    String serverConfig = fetchServerConfig(userCenter.getUserIbcServer(), account);
                    // A null or empty reply becomes an empty string, which new JSONObject rejects
                    // with JSONException; that is caught below and the login continues with
                    // whatever UserCenter already holds.
                    if (TextUtils.isEmpty(serverConfig)) {
                        serverConfig = "";
                    }
                    try {
                        JSONObject json = new JSONObject(serverConfig);
                        int code = json.getInt("respCode");
                        // Only respCode 1 updates UserCenter; any other code leaves the sign
                        // server and key type as they were.
                        if (code == 1) {
                            int keyType = json.getInt("keyType");
                            String signServer = json.getString("signServer");
                            // Stops the login before anything is saved when no sign server was
                            // returned but this key type requires union signing.
                            if (TextUtils.isEmpty(signServer) && userCenter.isNeedUnionSign(keyType)) {
                                loginView.loginFaile(ResourceUtils.getString(R.string.sign_server_null_error));
                                return;
                            }
                            if (!signServer.startsWith("https")) {
                                signServer = "https://" + signServer.replaceFirst("^http://", "");
                            }
                            userCenter.saveSignServerData(signServer);
                            userCenter.setUnionKeyType(keyType);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Uses the key type saved above or earlier to choose between union-sign setup
                    // with the device id and a plain IBC server setting, so the model is
                    // configured before doLoginRealAction contacts the server.
                    if (userCenter.isNeedUnionSign()) {
                        loginModel.initUnionSignData(userCenter.getUserIbcServer(), userCenter.getUserSignServer(),
                                OlymApplication.DeviceId);
                    } else {
                        loginModel.setIbcServer(userCenter.getUserIbcServer());
                    }
                    doLoginRealAction(account, password);
                } catch (SecEngineException e) {
                    e.printStackTrace();
                    loginView.loginFaile(e.getMessage());
                }
            }
        });
    }

    /*
        区分手机还是邮箱，分别做不同的处理
     */
    private void doLoginRealAction(String account, String password) {
        // Phone accounts go through SMS verification. Other accounts download the key with extra
        // data: password abc gives {"password":"abc"}; quotes and backslashes are escaped.
        if (GlobalUtils.isPhone(account)) {
            getVerifyCode(account, password);
        } else {
            String extraDataJson = String.format("{\"password\":%s}", JSONObject.quote(password));
            downloadPrivateKey(account, password, extraDataJson);
        }
    }

    /**
     * 自动登录
     */
    public void doAutoLoginDevice(String account, String password) throws SecEngineException {
        // Same union-sign choice as loginLocalDevice, but it skips the config fetch and the
        // phone/email branching, and lets SecEngineException reach the caller instead of
        // loginView.
        if (userCenter.isNeedUnionSign()) {
            loginModel.initUnionSignData(userCenter.getUserIbcServer(), userCenter.getUserSignServer(),
                    OlymApplication.DeviceId);
            loginModel.loginUnionSignDevice(userCenter.getUserKeyType(), account, password);
        } else {
            loginModel.loginLocalDevice(account, password);
        }
    }

    /*
        获取手机验证码
     */
    public void getVerifyCode(String account, String password) {
        try {
            loginModel.getVerifyCode(account, password);
            // Reached only when the model call did not throw, telling the view to ask for the
            // code.
            loginView.needVerifyCode();
        } catch (SecEngineException e) {
            e.printStackTrace();
            loginView.loginFaile(e.getMessage());
        }
    }

    /*
        根据登录的账号、秘钥以及额外数据下载秘钥文件
        下载完成之后登录成功
     */
    public void downloadPrivateKey(String account, String password, String extraDataJson) {
        try {
            // Union-sign accounts download with the stored key type and skip the member status
            // check.
            if (userCenter.isNeedUnionSign()) {
                loginModel.downloadUnionSign(UserCenter.getInstance().getUserKeyType(), account,
                        password, extraDataJson);
                doLoginSuccess();
                return;
            }
            int userState = loginModel.getMemberStatus(account);

            // Status 0 downloads the key directly. Statuses 1 and 3 register email accounts and
            // wait for a code, or download a mobile key for other accounts. Statuses 2 and 4 fail
            // with the messages of SecEngineException codes 26 and -2023. Any other status matches
            // no case and makes no view callback.
            switch (userState) {
                case 0:
                    loginModel.downloadPrivateKey(account, password, extraDataJson);
                    doLoginSuccess();
                    break;
                case 1:
                case 3:
                    if (GlobalUtils.isEmail(account)) {
                        loginModel.registerMail(account, password);//邮箱用户需要先注册
                        loginView.needVerifyCode();
                    } else {
                        loginModel.downloadMobileKey(account, password, extraDataJson);
                        doLoginSuccess();
                    }
                    break;
                case 2:
                    loginView.loginFaile(new SecEngineException(26).getMessage());
                    break;
                case 4:
                    loginView.loginFaile(new SecEngineException(-2023).getMessage());
                    break;
            }
        } catch (SecEngineException e) {
            e.printStackTrace();
            loginView.loginFaile(e.getMessage());
        }
    }

    public void setInternationalCode(String code) {
        try {
            String ibcServer = UserCenter.getInstance().getUserIbcServer();
            // The address is lowercased first, so any casing of the fixed keyserver host clears
            // the international code by passing null.
            if (ibcServer.toLowerCase().contains("www.keyserver.example")) {
                loginModel.setInternationalCode(null);
            } else {
                loginModel.setInternationalCode(code);
            }
        } catch (SecEngineException e) {
            e.printStackTrace();
            loginView.loginFaile(e.getMessage());
        }
    }

    /*
        登录成功
     */
    private void doLoginSuccess() {
        loginView.loginSuccess();
    }

    public void setIbcServer(String ibcServer) throws SecEngineException {
        loginModel.setIbcServer(ibcServer);
    }

    /*
        注销
     */
    public void logoutDevice() throws SecEngineException {
        loginModel.logoutDevice();
    }

    /*
        删除秘钥文件
     */
    public void deletePrivateKey(String account) throws SecEngineException {
        loginModel.deletePrivateKey(account);
    }

    /*
        获取切片服务器地址
     */
    public String fetchServerConfig(String ibcServer, String account) {
        return loginModel.fetchServerConfig(ibcServer, account);
    }

    /**
     * 忘记密码
     */
    public void forgetPass(String account) throws SecEngineException {
        // Pushes the current IBC server into the model first, so the reset request goes to the
        // server the user is configured for.
        setIbcServer(UserCenter.getInstance().getUserIbcServer());
        loginModel.forgetPass(account);
    }

    //  修改用户密码
    public void restPassword(String account, String newPassword, String code)
            throws SecEngineException {
        loginModel.restPassword(account, newPassword, code);
    }

}
