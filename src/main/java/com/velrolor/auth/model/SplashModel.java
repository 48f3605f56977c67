/*
 * Building the model initialises the device security engine with the application context; failures
 * propagate from the constructor.
 */
package com.velrolor.auth.model;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.OlymApplication;

public class SplashModel extends BaseModel {

    public SplashModel() throws SecEngineException {
        super.olym_device_securityEngine.initSecurityEngine(OlymApplication.getContext());
    }

}
