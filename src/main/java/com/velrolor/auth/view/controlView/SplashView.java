/*
 * Callbacks reporting success, or failure with a message, of security engine setup.
 */
package com.velrolor.auth.view.controlView;

public interface SplashView {
    void initSecurityEngineSuccss();

    void initSecurityEngineFaile(String msg);
}
