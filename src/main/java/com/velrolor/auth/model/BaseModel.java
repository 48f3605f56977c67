/*
 * Holds the device, transport and union-sign security engine singletons for the models built on it
 * and sets engine-wide values: server address, international code and device serial.
 */
package com.velrolor.auth.model;

import com.velrolor.Olym_Device_SecurityEngine;
import com.velrolor.Olym_Ntls_SecurityEngine;
import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.SecurityEngine;
import com.velrolor.SecurityEngineException;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.cipher.CryptUtils;
import com.velrolor.auth.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseModel {

    /**
     * Fetched when each model is built; public so subclasses and callers use these engines
     * directly.
     */
    public Olym_Device_SecurityEngine olym_device_securityEngine = Olym_Device_SecurityEngine.getInstance();
    public Olym_Ntls_SecurityEngine olym_ntls_securityEngine = Olym_Ntls_SecurityEngine.getInstance();
    public Olym_UnionSign_SecurityEngine olym_unionSign_securityEngine = Olym_UnionSign_SecurityEngine.getInstance();

    public void setIbcServer(String url) throws SecEngineException {
        olym_device_securityEngine.setIBCServer(url);
    }

    /**
     * Left-pads two- or three-character codes with zeros to four, e.g. "86" to "0086" and "852" to
     * "0852"; null and other lengths pass unchanged.
     */
    public void setInternationalCode(String inter) throws SecEngineException {
        if (inter != null && inter.length() == 2) {
            inter = "00" + inter;
        }
        if (inter != null && inter.length() == 3) {
            inter = "0" + inter;
        }
        Olym_Device_SecurityEngine.setGlobalStringAttribute(42, inter);
    }

    /**
     * Signs a local yyyyMMddHHmmss timestamp with HMAC under the key from Utils and sends it with
     * the serial; the hash the engine returns is kept in the application, and on failure it is
     * only printed and nothing is stored.
     */
    public void setDeviceId(String imei) {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = simpleDateFormat.format(date);
        String token = CryptUtils.encryptHMAC(time, Utils.getXauthKey());
        try {
            String hash = SecurityEngine.getInstance().SetDeviceSerial(imei, time, token);
            OlymApplication.setImeiSha256(hash);
        } catch (SecurityEngineException e) {
            e.printStackTrace();
        }
    }

}
