/*
 * Creates a SplashModel, gives it the application's device id, and reports engine setup to the
 * SplashView during construction: success after both steps, or the SecEngineException message.
 */
package com.velrolor.auth.presenter;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.model.SplashModel;
import com.velrolor.auth.view.controlView.SplashView;

public class SplashPresenter {
    private SplashModel splashModel;

    public SplashPresenter(SplashView splashView) {

        try {
            splashModel = new SplashModel();
            splashModel.setDeviceId(OlymApplication.DeviceId);
            splashView.initSecurityEngineSuccss();

        } catch (SecEngineException e) {
            e.printStackTrace();
            splashView.initSecurityEngineFaile(e.getMessage());
        }
    }
}
