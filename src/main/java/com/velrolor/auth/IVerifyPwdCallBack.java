/*
 * Receives the outcome of a password check: success, or failure with a result code.
 */
package com.velrolor.auth;

public interface IVerifyPwdCallBack {
    void onLoginSucess();
    void onLoginFailure(int resultCode);
}
