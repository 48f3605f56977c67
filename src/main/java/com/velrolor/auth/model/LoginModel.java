/*
 * Forwards login, key download, registration, logout and password reset calls to the device and
 * union-sign engines inherited from BaseModel, passing their exceptions to the caller. It adds a
 * few steps of its own: a case-insensitive account lookup, a JSON request for server
 * configuration, key-type detection and a sign-then-verify test of a union login.
 */
package com.velrolor.auth.model;

import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.SecurityEngine;
import com.velrolor.SecurityEngineException;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.helper.HttpRequestHelper;
import com.velrolor.auth.helper.UserCenter;

public class LoginModel extends BaseModel {

    /**
     * Compares in upper case, so "ab" finds "AB"; an empty list from the engine gives false.
     */
    public boolean isUserExit(String accountId) throws SecEngineException {
        String[] ids = olym_device_securityEngine.enumUsers();
        boolean exit = false;
        for (String id : ids) {
            if (id.toUpperCase().equals(accountId.toUpperCase())) {
                exit = true;
                break;
            }
        }
        return exit;
    }

    public void loginLocalDevice(String accountId, String password) throws SecEngineException {
        super.olym_device_securityEngine.loginLocalDevice(accountId, password, "", -1);
    }

    public void loginLocalDeviceMulti(String subId, String password) throws SecEngineException {
        olym_device_securityEngine.loginLocalDeviceMultiEx(subId, password, "", -1);
    }

    public void getVerifyCode(String accoundId, String password) throws SecEngineException {
        super.olym_device_securityEngine.getVerifyCode(accoundId, password);
    }

    public void downloadMobileKey(String accountId, String password, String code) throws SecEngineException {
        olym_device_securityEngine.activeIdentityAndDownload(accountId, password, code);
    }

    public int getMemberStatus(String accountId) throws SecEngineException {
        return olym_device_securityEngine.getMemberStatus(accountId);
    }

    public void registerMail(String accountId, String password) throws SecEngineException {
        super.olym_device_securityEngine.registerMailId(accountId, password);
    }

    public void reportDeviceSerialInfo(String accoundId, String serial) throws SecEngineException {
        // The platform is always reported as "ANDROID".
        olym_device_securityEngine.reportDeviceSerialInfo(accoundId, "ANDROID", "", serial);
    }

    public void logoutDevice() throws SecEngineException {
        olym_device_securityEngine.logoutDevice();
    }

    public void deletePrivateKey(String accountId) throws SecEngineException {
        olym_device_securityEngine.deletePrivate(accountId);
    }

    /**
     * Backslashes are escaped before quotes so the backslash added for a quote is not doubled
     * again: a"b is sent as a\"b. Returns whatever HttpRequestHelper.doPost gives for the fixed
     * path under url.
     */
    public String fetchServerConfig(String url, String user) {
        // escape the identity so it cannot break out of the JSON string
        String safeUser = user == null ? null : user.replace("\\", "\\\\").replace("\"", "\\\"");
        String request = String.format("{\"memberIdentity\":\"%s\"}", safeUser);
        return HttpRequestHelper.doPost(url + "/restfulApi/MyIBC/getAssistSignInfoUserId", request);
    }
    
    public void initUnionSignData(String ibcServer, String signServer, String deviceId) throws SecEngineException {
        olym_unionSign_securityEngine.initUnionSignData(ibcServer, signServer, deviceId, null);
    }

    public void loginUnionSignDevice(Olym_UnionSign_SecurityEngine.UnionKeyType unionKeyType, String accountId, String password)
            throws SecEngineException {
        olym_unionSign_securityEngine.loginLocalDevice(unionKeyType, accountId, password);
    }

    public void downloadUnionSign(Olym_UnionSign_SecurityEngine.UnionKeyType unionKeyType, String accountId, String password,
                                  String code) throws SecEngineException {
        olym_unionSign_securityEngine.downloadUnionPrvKey(unionKeyType, accountId, password, code, null);
    }

    public void downloadPrivateKey(String accoundId, String password, String code) throws SecEngineException {
        olym_device_securityEngine.downloadPrivateKey(accoundId, password, "", -1, 1, "", code);
    }

    /**
     * Starts from the type saved in UserCenter and replaces it only when the engine's attribute
     * reads "1", "2" or "4"; any other value, or a SecurityEngineException while reading, returns
     * the saved type.
     */
    public Olym_UnionSign_SecurityEngine.UnionKeyType getPrvKeyType(String accountId) throws SecEngineException {
        Olym_UnionSign_SecurityEngine.UnionKeyType keyType = UserCenter.getInstance().getUserKeyType();
        try {
            String type = SecurityEngine.getInstance().GetPrivateStringAttribute(accountId, 5);
            if (type.equals("1")) {
                keyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY;
            } else if (type.equals("2")) {
                keyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY;
            } else if (type.equals("4")){
                keyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY;
            }
        } catch (SecurityEngineException e) {
            e.printStackTrace();
        }
        return keyType;
    }

    /**
     * Signs in two passes: the first call with a null buffer fills pnSignDataLen with the size
     * needed, the second signs into a buffer of that size. The signature is then verified against
     * keyId, and the test counts as passed when none of the three calls throws.
     */
    public void testUnionLogin(String keyId) throws SecEngineException {
        byte[] src = "m".getBytes();
        int[] pnSignDataLen = new int[1];
        olym_unionSign_securityEngine.signData(src, 1, null, pnSignDataLen);

        byte[] pSignData = new byte[pnSignDataLen[0]];
        olym_unionSign_securityEngine.signData(src, 1, pSignData, pnSignDataLen);

        olym_unionSign_securityEngine.verifySignData(src, 1, pSignData, pSignData.length, keyId);
    }

    public void forgetPass(String accoundId) throws SecEngineException {
        int[] remainTimes = new int[0];
        olym_device_securityEngine.forgetPassword(accoundId, "", remainTimes);
    }

    public void restPassword(String accountId, String newPassword, String authCode) throws SecEngineException {
        olym_device_securityEngine.resetMemberPwdByAuthCode(accountId, newPassword, 1, "", authCode);
    }

}
