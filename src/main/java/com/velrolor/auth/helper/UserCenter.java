package com.velrolor.auth.helper;

import android.content.Context;
import android.text.TextUtils;

import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.constant.OlymConstant;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCenter {
    /**
     * Null until loadData runs; every save and delete method dereferences it, so calling them
     * earlier throws NullPointerException.
     */
    private PreferenceUtil preferenceUtil;
    /**
     * Created eagerly at class load, so getInstance never returns null and all callers share these
     * fields.
     */
    private static UserCenter instance = new UserCenter();

    private String userAccount;
    private String userPassword;
    private String userIbcServer;
    private String userSignServer;
    private String userFingerRandom;
    private String userFingerCipher;
    /**
     * Null until setUnionKeyType or setUserKeyType runs; saveData calls getValue on it, and
     * isNeedUnionSign treats null as false.
     */
    private Olym_UnionSign_SecurityEngine.UnionKeyType userKeyType;
    private boolean userPatternLockerNeeded;
    private UserCenter() {

    }

    public static UserCenter getInstance() {
        return UserCenter.instance;
    }

    public void loadData(Context context) {
        OlymConstant.Default_Key_Type.getValue();
        preferenceUtil = PreferenceUtil.getPreference(context);
        String tmp_userAccount = preferenceUtil.getString(OlymConstant.Share_Preference_Login_User_Account);
        String tmp_userPassword = preferenceUtil.getString(OlymConstant.Share_Preference_Login_User_Password);
        String tmp_userIbcServer = preferenceUtil.getString(OlymConstant.Share_Preference_Login_User_IbcServer);
        String tmp_userSignServer = preferenceUtil.getString(OlymConstant.Share_Preference_Login_User_SignServer);
        String tmp_userFingerRandom = preferenceUtil.getString(OlymConstant.Share_Preference_Finger_Random);
        String tmp_userFingerCipher = preferenceUtil.getString(OlymConstant.Share_Preference_Finger_Cipher);
        boolean tmp_userPatternLockerNeeded = preferenceUtil.getBoolean(OlymConstant.Share_Preference_Pattern_Locker);
        // Decoded by setUnionKeyType below; a code matching none of the three known types becomes
        // UNKOWN_KEY.
        int tmp_keyType = preferenceUtil.getInteger(OlymConstant.Share_Preference_Login_User_KeyType);
        this.setUserAccount(tmp_userAccount);
        this.setUserPassword(tmp_userPassword);
        this.setUserIbcServer(tmp_userIbcServer);
        this.setUserSignServer(tmp_userSignServer);
        this.setUnionKeyType(tmp_keyType);
        this.setUserFingerRandom(tmp_userFingerRandom);
        this.setUserFingerCipher(tmp_userFingerCipher);
        this.setUserPatternLockerNeeded(tmp_userPatternLockerNeeded);
    }

    public void saveData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(OlymConstant.Share_Preference_Login_User_Account, this.getUserAccount());
        data.put(OlymConstant.Share_Preference_Login_User_Password, this.getUserPassword());
        data.put(OlymConstant.Share_Preference_Login_User_IbcServer, this.getUserIbcServer());
        data.put(OlymConstant.Share_Preference_Login_User_SignServer, this.getUserSignServer());
        data.put(OlymConstant.Share_Preference_Login_User_KeyType, this.getUserKeyType().getValue());
        data.put(OlymConstant.Share_Preference_Finger_Random, this.getUserFingerRandom());
        data.put(OlymConstant.Share_Preference_Finger_Cipher, this.getUserFingerCipher());
        data.put(OlymConstant.Share_Preference_Pattern_Locker, this.isUserPatternLockerNeeded());
        preferenceUtil.putAll(data);
    }

    public void saveIbcServerData(String ibcServer) {
        this.setUserIbcServer(ibcServer);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(OlymConstant.Share_Preference_Login_User_IbcServer, this.getUserIbcServer());
        preferenceUtil.putAll(data);
    }

    /**
     * setUserSignServer adds the scheme first, so the preference holds the normalised URL; null or
     * empty is stored as given.
     */
    public void saveSignServerData(String signServer) {
        this.setUserSignServer(signServer);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(OlymConstant.Share_Preference_Login_User_SignServer, this.getUserSignServer());
        preferenceUtil.putAll(data);
    }

    /**
     * Clears the password, fingerprint values and pattern flag in memory and removes all user keys
     * from preferences. Account, servers and key type stay in the fields until loadData or a
     * setter changes them.
     */
    public void deleteUser() {
        this.setUserPatternLockerNeeded(false);
        this.setUserPassword(null);
        this.setUserFingerCipher(null);
        this.setUserFingerRandom(null);
        List<String> deleteList = new ArrayList<String>();
        deleteList.add(OlymConstant.Share_Preference_Login_User_Account);
        deleteList.add(OlymConstant.Share_Preference_Login_User_Password);
        deleteList.add(OlymConstant.Share_Preference_Finger_Random);
        deleteList.add(OlymConstant.Share_Preference_Finger_Cipher);
        deleteList.add(OlymConstant.Share_Preference_Pattern_Locker);
        deleteList.add(OlymConstant.Share_Preference_Login_User_IbcServer);
        deleteList.add(OlymConstant.Share_Preference_Login_User_SignServer);
        deleteList.add(OlymConstant.Share_Preference_Login_User_KeyType);
        deleteList.add(OlymConstant.Share_Preference_Pattern_Locker);
        preferenceUtil.removeAll(deleteList);
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public boolean isUserPatternLockerNeeded() {
        System.out.println("userPatternLockerNeeded:" + userPatternLockerNeeded);
        return userPatternLockerNeeded;
    }

    public void setUserPatternLockerNeeded(boolean userPatternLockerNeeded) {
        System.out.println("userPatternLockerNeeded:" + userPatternLockerNeeded);
        this.userPatternLockerNeeded = userPatternLockerNeeded;
    }

    public String getUserFingerRandom() {
        return userFingerRandom;
    }

    public void setUserFingerRandom(String userFingerRandom) {
        this.userFingerRandom = userFingerRandom;
    }

    public String getUserFingerCipher() {
        return userFingerCipher;
    }

    public void setUserFingerCipher(String userFingerCipher) {
        this.userFingerCipher = userFingerCipher;
    }

    public String getUserIbcServer() {
        if (this.userIbcServer == null) {
            this.userIbcServer = OlymConstant.DefaultIbcServer;
        }

        String tmpBaseStr = userIbcServer;

        if (tmpBaseStr != null) {
            if (!tmpBaseStr.startsWith("https://")) {
                tmpBaseStr = "https://" + tmpBaseStr;
            }
        }
        return tmpBaseStr;
    }

    public void setUserIbcServer(String userIbcServer) {
        this.userIbcServer = userIbcServer;
    }

    public String getUserSignServer() {
        return userSignServer;
    }

    public void setUserSignServer(String baseURL) {
        if (!TextUtils.isEmpty(baseURL) && !baseURL.startsWith("https://")) {
            baseURL = "https://" + baseURL;
        }
        this.userSignServer = baseURL;
    }

    public Olym_UnionSign_SecurityEngine.UnionKeyType getUserKeyType() {
        return userKeyType;
    }

    public void setUserKeyType(Olym_UnionSign_SecurityEngine.UnionKeyType userKeyType) {
        this.userKeyType = userKeyType;
    }
    /**
     * Compares the int with each known type's code in turn; any other value gives UNKOWN_KEY, so
     * the field is never left null by this path.
     */
    public void setUnionKeyType(int keyType) {
        if (Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY.getValue() == keyType) {
            setUserKeyType(Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY);
        } else if (Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY.getValue() == keyType) {
            setUserKeyType(Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY);
        } else if (Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY.getValue() == keyType) {
            setUserKeyType(Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY);
        } else {
            setUserKeyType(Olym_UnionSign_SecurityEngine.UnionKeyType.UNKOWN_KEY);
        }
    }

    /**
     * True only for the three key types that setUnionKeyType recognises; UNKOWN_KEY or a null
     * field gives false.
     */
    public boolean isNeedUnionSign() {
        return (userKeyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY ||
                userKeyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY ||
                userKeyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY);
    }

    /**
     * Applies the same test to a raw integer code, without building the enum first.
     */
    public boolean isNeedUnionSign(int keyType) {
        return (keyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY.getValue() ||
                keyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY.getValue() ||
                keyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY.getValue());
    }

    /**
     * deleteUser sits outside the try, so local data is cleared even when logoutDevice or
     * deletePrivateKey throws SecEngineException; if logoutDevice throws, deletePrivateKey is
     * skipped.
     */
    public void doLogoutAction() {
        LoginPresenter mLoginPresenter = new LoginPresenter();
        try {
            mLoginPresenter.logoutDevice();//要退出登录
            // The private key is deleted by account name, so this step is skipped when no account
            // is loaded.
            if(UserCenter.getInstance().getUserAccount()!=null){
                mLoginPresenter.deletePrivateKey(UserCenter.getInstance().getUserAccount());//删除密钥盒中的密钥
            }
        } catch (SecEngineException e) {
            e.printStackTrace();
        }
        UserCenter.getInstance().deleteUser();
    }
}
