package com.velrolor.auth.view.controlView;

/**
 * Login outcome callbacks; a failure passes an error code string.
 */
public interface LoginView {

    void loginSuccess();

    void loginFaile(String errorCode);

    void needVerifyCode();
}
