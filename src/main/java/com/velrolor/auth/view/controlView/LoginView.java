package com.velrolor.auth.view.controlView;

/**
 * Login outcome callbacks; a failure passes an error message.
 */
public interface LoginView {

    void loginSuccess();

    void loginFaile(String errorMessage);

    void needVerifyCode();
}
