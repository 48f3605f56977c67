package com.velrolor;

import android.content.Context;
import android.util.Log;

import com.velrolor.api.SecEngineException;

/**
 * Facade over SecurityEngine for the device: engine start, accounts, key download and login.
 * Each wrapper catches SecurityEngineException and rethrows SecEngineException carrying the same
 * status code.
 */
public class Olym_Device_SecurityEngine {

    public static String TAG = "Olym_Device_SecurityEngine";

    private static volatile Olym_Device_SecurityEngine olym_device_securityEngine;

    public static Olym_Device_SecurityEngine getInstance() {
        if (olym_device_securityEngine == null) {
            synchronized (Olym_Device_SecurityEngine.class) {
                olym_device_securityEngine = new Olym_Device_SecurityEngine();
            }
        }
        return olym_device_securityEngine;
    }

    private Olym_Device_SecurityEngine() { }

    /**
     * 初始化安全引擎
     * @param context Context
     * @throws SecEngineException exception
     */
    public void initSecurityEngine(Context context) throws SecEngineException {
        try {
            Log.i(TAG, "initSecurityEngine Method");
            SecurityEngine.getInstance().InitSecurityEngine(context.getFilesDir().getAbsolutePath());
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 使用NTLS双向国密安全协议初始化安全引擎
     * @param context Context
     * @throws SecEngineException exception
     */
    public void initSecurityEngineWithNtls(Context context) throws SecEngineException {
        try {
            Log.i(TAG, "initSecurityEngineWithNtls Method");
            SecurityEngine.SetGlobalIntegerAttribute(SecurityEngine.SM_GLOBALATTRIBUTE_NTLS, 1);
            SecurityEngine.getInstance().InitSecurityEngine(context.getFilesDir().getAbsolutePath());
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 设置IBC服务器
     * @param serverAddr IBC服务器地址
     * @throws SecEngineException exception
     */
    public void setIBCServer(String serverAddr) throws SecEngineException {
        try {
            Log.i(TAG, "setIBCServer Method");
            SecurityEngine.SetGlobalStringAttribute(SecurityEngine.SM_GLOBALATTRIBUTE_IBCSERVER, serverAddr);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 设置全局属性
     * @param attrId 属性号
     * @param value 属性值
     * @throws SecEngineException exception
     */
    public static void setGlobalStringAttribute(int attrId, String value) throws SecEngineException {
        try {
            Log.i(TAG, "setGlobalStringAttribute Method");
            SecurityEngine.SetGlobalStringAttribute(attrId, value);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取用户列表
     * @return 本机已有密钥的用户
     * @throws SecEngineException exception
     */
    public String[] enumUsers() throws SecEngineException {
        try {
            Log.i(TAG, "enumUsers Method");
            return SecurityEngine.getInstance().EnumUsers();
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 发起双因子认证，向账号发送验证码
     * @param deviceId deviceId
     * @param mobile mobile
     * @param authType authType
     * @param sendType sendType
     * @param ext ext
     * @param ext2 ext2
     * @throws SecEngineException exception
     */
    public void startTwoFactorAuth(String deviceId, String mobile, int authType, int sendType, String ext, String ext2) throws SecEngineException {
        try {
            Log.i(TAG, "startTwoFactorAuth Method");
            SecurityEngine.getInstance().StartTwoFactorAuth(deviceId, mobile, authType, sendType, ext, ext2);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取验证码
     * @param userId 账号
     * @param password 密码
     * @throws SecEngineException exception
     */
    public void getVerifyCode(String userId, String password) throws SecEngineException {
        try {
            Log.i(TAG, "getVerifyCode Method");
            SecurityEngine.getInstance().GetVerifyCode(userId, password);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取用户状态
     * @param userId 账号
     * @return 0 已注册，1 未注册，2 已禁用，3 待激活
     * @throws SecEngineException exception
     */
    public int getMemberStatus(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "getMemberStatus Method");
            int[] response = new int[1];
            int[] status = new int[1];
            int[] type = new int[1];
            SecurityEngine.getInstance().GetMemberStatusEx(userId, "", response, status, type);
            return response[0];
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 注册邮箱账号
     * @param mailId 邮箱
     * @param password 密码
     * @throws SecEngineException exception
     */
    public void registerMailId(String mailId, String password) throws SecEngineException {
        try {
            Log.i(TAG, "registerMailId Method");
            SecurityEngine.getInstance().RegisterMailId(mailId, password);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 激活身份并下载密钥
     * @param userId 账号
     * @param password 密码
     * @param code 验证码
     * @throws SecEngineException exception
     */
    public void activeIdentityAndDownload(String userId, String password, String code) throws SecEngineException {
        try {
            Log.i(TAG, "activeIdentityAndDownload Method");
            SecurityEngine.getInstance().ActiveIdentityAndDownloadEx(userId, password, code, 1);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 下载私钥
     * @param userId 账号
     * @param password 密码
     * @param scheme 密钥方案
     * @param keyType 密钥类型
     * @param flag 下载方式
     * @param ext 扩展数据
     * @param code 验证码
     * @throws SecEngineException exception
     */
    public void downloadPrivateKey(String userId, String password, String scheme, int keyType, int flag, String ext, String code) throws SecEngineException {
        try {
            Log.i(TAG, "downloadPrivateKey Method");
            SecurityEngine.getInstance().DownloadPrivateKey(userId, password, scheme, keyType, flag, ext, code);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 上报设备信息
     * @param userId 账号
     * @param os 系统
     * @param ext 扩展数据
     * @param serial 设备识别码
     * @throws SecEngineException exception
     */
    public void reportDeviceSerialInfo(String userId, String os, String ext, String serial) throws SecEngineException {
        try {
            Log.i(TAG, "reportDeviceSerialInfo Method");
            SecurityEngine.getInstance().ReportDeviceSerialInfo(userId, os, ext, serial);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 登录本地安全设备
     * @param userId 账号
     * @param password 密码
     * @param scheme 密钥方案
     * @param keyType 密钥类型
     * @throws SecEngineException exception
     */
    public void loginLocalDevice(String userId, String password, String scheme, int keyType) throws SecEngineException {
        try {
            Log.i(TAG, "loginLocalDevice Method");
            SecurityEngine.getInstance().LoginLocalDeviceEx(0, userId, password, scheme, keyType);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 多用户方式登录本地安全设备，已登录的用户保持登录
     * @param userId 账号
     * @param password 密码
     * @param scheme 密钥方案
     * @param keyType 密钥类型
     * @throws SecEngineException exception
     */
    public void loginLocalDeviceMultiEx(String userId, String password, String scheme, int keyType) throws SecEngineException {
        try {
            Log.i(TAG, "loginLocalDeviceMultiEx Method");
            SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, userId, password, scheme, keyType);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 用户是否已登录
     * @param userId 账号
     * @return 已登录返回true
     * @throws SecEngineException exception
     */
    public boolean isUserLogined(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "isUserLogined Method");
            return SecurityEngine.getInstance().IsUserLogined(userId);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 退出登录
     * @throws SecEngineException exception
     */
    public void logoutDevice() throws SecEngineException {
        try {
            Log.i(TAG, "logoutDevice Method");
            SecurityEngine.getInstance().LogoutDevice();
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 删除本机私钥
     * @param userId 账号
     * @throws SecEngineException exception
     */
    public void deletePrivate(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "deletePrivate Method");
            SecurityEngine.getInstance().DeletePrivateKey(userId);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 忘记密码，向账号发送验证码
     * @param userId 账号
     * @param ext 扩展数据
     * @param remainTimes 剩余次数
     * @throws SecEngineException exception
     */
    public void forgetPassword(String userId, String ext, int[] remainTimes) throws SecEngineException {
        try {
            Log.i(TAG, "forgetPassword Method");
            SecurityEngine.getInstance().ForgetPassword(userId, ext, remainTimes);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 使用验证码重置密码
     * @param userId 账号
     * @param newPassword 新密码
     * @param type 类型
     * @param ext 扩展数据
     * @param authCode 验证码
     * @throws SecEngineException exception
     */
    public void resetMemberPwdByAuthCode(String userId, String newPassword, int type, String ext, String authCode) throws SecEngineException {
        try {
            Log.i(TAG, "resetMemberPwdByAuthCode Method");
            SecurityEngine.getInstance().ResetMemberPwdByAuthCode(userId, newPassword, type, ext, authCode);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }
}
