package com.velrolor;

import android.content.Context;
import android.util.Log;

import com.velrolor.api.SecEngineException;

/**
 * Facade over SecurityEngine for union (threshold) signing. Each wrapper catches
 * SecurityEngineException and rethrows SecEngineException carrying the same status code.
 */
public class Olym_UnionSign_SecurityEngine {

    public static String TAG = "Olym_UnionSign_SecurityEngine";

    /**
     * Bound once, when this singleton is constructed. Init, user enumeration, IBC server and
     * two-factor calls are delegated to it.
     */
    private Olym_Device_SecurityEngine olym_device_securityEngine = Olym_Device_SecurityEngine.getInstance();
    private static volatile Olym_UnionSign_SecurityEngine olym_unionSign_securityEngine;

    private static final int SM9_LITE_ATTRIBUTE = 0;
    private static final int SM9_PCS_ATTRIBUTE = 1;

    /**
     * Creates the instance on first use; otherwise the stored instance is returned.
     */
    public static Olym_UnionSign_SecurityEngine getInstance() {
        if (olym_unionSign_securityEngine == null) {
            synchronized (Olym_UnionSign_SecurityEngine.class) {
                if (olym_unionSign_securityEngine == null) {
                    olym_unionSign_securityEngine = new Olym_UnionSign_SecurityEngine();
                }
            }
        }
        return olym_unionSign_securityEngine;
    }

    /**
     * 初始化安全引擎
     */
    public void initSecurityEngine(Context context) throws SecEngineException {
        olym_device_securityEngine.initSecurityEngine(context);
    }

    /**
     * 使用NTLS双向国密安全协议初始化安全引擎
     * @param context Context
     * @throws SecEngineException Exception
     */
    public void initSecurityEngineWithNtls(Context context) throws SecEngineException {
        olym_device_securityEngine.initSecurityEngineWithNtls(context);
    }

    /**
     * 设置联合验证服务器
     * @param serverAddr 联合验证服务器
     */
    public void setVerifyServer(String serverAddr) throws SecEngineException {
        try {
            Log.i(TAG, "setVerifyServer Method");
            // Written as a process-wide (global) attribute, unlike the serial, which is an
            // attribute of the engine instance.
            SecurityEngine.SetGlobalStringAttribute(51, serverAddr);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 设置安全设备识别码
     * @param sn 设备识别码（由密码安全设备自动生成的序列号）
     */

    public void setDeviceSerial(String sn) throws SecEngineException {
        try {
            Log.i(TAG, "setDeviceSerial Method");
            // Engine attribute 23. It is also written by initUnionSignData for every call, null
            // included.
            SecurityEngine.getInstance().SetEngineStringAttribute(23,sn);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }
    /**
     * 设置设备名称
     * 建议自定义的设备名称不要直接使用比如手机号这种包含个人信息的字符串，防止被无关方获取有效的个人信息
     * @param deviceName 自定义设备名称
     */
    public void setDeviceName(String deviceName) throws SecEngineException
    {
        try {
            Log.i(TAG, "setDeviceName Method");
            SecurityEngine.getInstance().SetGlobalStringAttribute(49, deviceName);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *联合签名初始化
     * @param ibcServerAddr ibcServerAddr
     * @param verifyServerAddr verifyServerAddr
     * @param sn sn
     * @param deviceName deviceName
     * @throws SecEngineException exception
     */
    public void initUnionSignData(String ibcServerAddr, String verifyServerAddr, String sn, String deviceName) throws SecEngineException {
        // The verify server and the serial are always written, null included. The device name and
        // the IBC server are written only when non-null, so passing null leaves their current
        // values untouched.
        setVerifyServer(verifyServerAddr);
        setDeviceSerial(sn);
        if (deviceName != null) {
            setDeviceName(deviceName);
        }
        if (ibcServerAddr != null) {
            olym_device_securityEngine.setIBCServer(ibcServerAddr);
        }


    }

    /**
     * 获取公钥信息
     * @return Public Data
     * @throws SecEngineException exception
     */
    public String getPublicData() throws SecEngineException {
        try {
            Log.i(TAG, "getPublickData Method");
            // Reads engine string attribute 26. getCertContent reads attribute 25 by the same
            // path.
            return SecurityEngine.getInstance().GetEngineStringAttribute(26);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取证书内容
     * @return CertContent
     * @throws SecEngineException exception
     */
    public String getCertContent() throws SecEngineException {
        try {
            Log.i(TAG, "getCertContent Method");
            return SecurityEngine.getInstance().GetEngineStringAttribute(25);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 更新证书密钥对方法
     * @param csr certificate signing request
     * @param name username
     * @throws SecEngineException exception
     */
    public void updateCertificate(String csr, String name) throws SecEngineException {
        try {
            Log.i(TAG, "updateCertificate Method");
            SecurityEngine.getInstance().UpdateCertificate(csr, name);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 下载SM9 私钥
     * @param userName username
     * @param subject subject
     * @param deviceId deviceId
     * @throws SecEngineException exception
     */
    public void downloadSM9Private(String userName, String subject, String deviceId) throws SecEngineException {
        try {
            Log.i(TAG, "downloadSM9Private Method");
            // Global integer attribute 52 is the only difference from downloadSM9LitePrivate,
            // whose DownloadPrivateKey call is identical. It must be set before the call, and it
            // stays in effect for later calls that do not set it again.
            SecurityEngine.SetGlobalIntegerAttribute(52, SM9_PCS_ATTRIBUTE);
            SecurityEngine.getInstance().DownloadPrivateKey(userName, subject, "SM9_THRESHOLD", -9, 1, "", deviceId);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *下载SM9 Lite 私钥
     * @param userName username
     * @param subject subject
     * @param deviceId deviceId
     * @throws SecEngineException exception
     */
    public void downloadSM9LitePrivate(String userName, String subject, String deviceId) throws SecEngineException {
        try {
            Log.i(TAG, "downloadSM9LitePrivate Method");
            // Sets attribute 52 to the Lite value before the same download that downloadSM9Private
            // makes. Swapping the constant is the only change needed to turn this into the PCS
            // download.
            SecurityEngine.SetGlobalIntegerAttribute(52, SM9_LITE_ATTRIBUTE);
            SecurityEngine.getInstance().DownloadPrivateKey(userName, subject, "SM9_THRESHOLD", -9, 1, "", deviceId);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 下载SM2 私钥，并生成CSR申请证书
     * @param userName username
     * @param subject subject
     * @param deviceId deviceId
     * @param csrSubject 证书主题
     * @throws SecEngineException exception
     */
    public void downloadSM2Private(String userName, String subject,  String deviceId, String csrSubject) throws SecEngineException {
        try {
            Log.i(TAG, "downloadSM2Private Method");
            // The steps must run in order: download the SM2 threshold key, generate a CSR for
            // userName, then request the certificate with it. A failure in any step skips the
            // later ones, and earlier steps are not undone here.
            SecurityEngine.getInstance().DownloadPrivateKey(userName,  subject, "SM2_THRESHOLD", -2, 1, "", deviceId);
            String csr = SecurityEngine.getInstance().GenerateCSR(userName, csrSubject);
            SecurityEngine.getInstance().RequestCertificate(userName, csrSubject, csr);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *退出登录
     * @param username username
     * @throws SecEngineException exception
     */
    public void logoutLocalDevice(String username) throws SecEngineException
    {
        try
        {
            Log.i(TAG, "logoutLocalDevice Method");
            SecurityEngine.getInstance().LogoutWithUser(username);
        }
        catch (SecurityEngineException ex)
        {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 使用指定用户的私钥对哈希数据签名
     * @param userId 用户名
     * @param data hash值组装后的字节数据
     * @param datalen 字节数
     * @param signature 用于接收签名数据的字节数组
     * @param siglen {入参，用于接收签名数组长度的整数数组，出参，签名后的数据长度}
     * @param keyType keyType
     * @throws SecEngineException exception
     */
    public void cryptSignHashData(String userId, byte[] data, int datalen, byte[] signature, int[] siglen, int keyType) throws SecEngineException {
        try {
            Log.i(TAG, "cryptSignHashData Method");
            // siglen[0] carries the capacity of signature in, and the signature length out.
            SecurityEngine.getInstance().CryptSignHashData(userId, data, datalen, signature, siglen, keyType);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *验证哈希数据的签名
     * @param userId userId
     * @param data input data
     * @param length length
     * @param signature signature
     * @param siglen siglen
     * @param username username
     * @param keytype keytype
     * @throws SecEngineException exception
     */
    public void cryptVerifySignHashData(String userId, byte[] data, int length, byte[] signature, int siglen, String username, int keytype) throws SecEngineException {
        try {
            Log.i(TAG, "cryptVerifySignHashData Method");
            SecurityEngine.getInstance().CryptVerifySignHashData(userId, data, length, signature, siglen, username, keytype);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }
    /**
     * 获取安全设备的阈值同步信息
     * @param username username
     * @return 阈值组件信息
     * @throws SecEngineException exception
     */
    public byte[] getThresholdSyncInfo(String username) throws SecEngineException {
        try {
            Log.i(TAG, "getThresholdSyncInfo Method");
            return SecurityEngine.getInstance().GetThresholdSyncInfo(username);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 导出私钥数据
     * @param keyname keyname
     * @param wrapKey wrapKey
     * @param wrapKeyLen wrapKeyLen
     * @param pfxName pfxName
     * @param pfxPasswd pfxPasswd
     * @throws SecEngineException exception
     */
    public void exportPrivateKeyData(String keyname, byte[] wrapKey, int wrapKeyLen, String pfxName, String pfxPasswd) throws SecEngineException {
        try {
            Log.i(TAG, "exportPrivateKeyData Method");
            SecurityEngine.getInstance().ExportPrivateKeyData(keyname, wrapKey, wrapKeyLen, pfxName, pfxPasswd);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取安全设备的阈值组件
     * @param username username
     * @return 阈值组件
     * @throws SecEngineException exception
     */
    public String getThresholdSyncPrivate(String username) throws SecEngineException {
        try {
            Log.i(TAG, "getThresholdSyncPrivate Method");
            return SecurityEngine.getInstance().GetThresholdSyncPrivate(username);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取某个用户的证书索引
     * @param username username
     * @return 证书索引
     * @throws SecEngineException exception
     */
    public String getPrivateStringAttribute(String username) throws SecEngineException {
        try {
            Log.i(TAG, "getPrivateStringAttribute Method");
            // Same private attribute 7 that getPrivateIndex reads, so both return the same value.
            return SecurityEngine.getInstance().GetPrivateStringAttribute(username, 7);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取某个用户的证书索引
     * @param username username
     * @return 证书索引号
     * @throws SecEngineException exception
     */
    public String getPrivateIndex(String username) throws SecEngineException {
        try {
            Log.i(TAG, "getPrivateIndex Method");
            return SecurityEngine.getInstance().GetPrivateStringAttribute(username, 7);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取某个用户的密钥类型属性
     * @param username username
     * @return 私钥类型属性
     * @throws SecEngineException exception
     */
    public String getPrivateTypeStringAttribute(String username) throws SecEngineException {
        try {
            Log.i(TAG, "getPrivateTypeStringAttribute Method");
            // Private attribute 5 is the string that getPrvKeyType maps to an enum value.
            return SecurityEngine.getInstance().GetPrivateStringAttribute(username, 5);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *联合签名private key类型
     */
    public enum UnionKeyType {
        /* 国密SM2_PCS类 */
        SM2_PCS_KEY(0),
        /* 国密SM9_PCS类 */
        SM9_PCS_KEY(1),
        /* 国密SM9_TSYNC类 */
        SM9_LITE_KEY(2),
        /* 国密SM9_FULL类 */
        SM9_FULL_KEY(3),
        /* 未知类 */
        UNKOWN_KEY(4),
        /* 联合证书类 */
        UNION_DOWN_KEY(6);
        private final int val;
        UnionKeyType(int resourceId) {
            val = resourceId;
        }

        public int getValue() {
            return val;
        }
    }

    public interface UnionAuthCallBack {
        /**
         * 联合认证结果回调
         */
        void doUnionAuthSuccess();
        void doUnionAuthFaile(String message);
    }

    private Olym_UnionSign_SecurityEngine() { }

    /**
     * 获取用户列表
     * @return 用户列表
     * @throws SecEngineException exception
     */
    public String[] enumUsers() throws SecEngineException {
        return olym_device_securityEngine.enumUsers();
    }



    /**
     * 发送验证码
     * @param deviceId deviceId
     * @param mobile mobile
     * @throws SecEngineException exception
     */
    public void getVerifyCode(String deviceId, String mobile) throws SecEngineException {
        // The last four arguments are fixed at 1, 1, "" and "". Only deviceId and mobile vary.
        olym_device_securityEngine.startTwoFactorAuth(deviceId, mobile, 1, 1, "", "");
    }


    /**
     * 登陆本地安全设备
     * @param keyTypeEnum keyTypeEnum
     * @param username username
     * @param password password
     * @throws SecEngineException exception
     */
    public void loginLocalDevice(UnionKeyType keyTypeEnum, String username, String password) throws SecEngineException {
        try {
            // SM2_PCS_KEY does not set attribute 52, so whatever value the last SM9 call set
            // remains. SM9_FULL_KEY, UNKOWN_KEY and UNION_DOWN_KEY log in to nothing and raise no
            // error. A null keyTypeEnum throws NullPointerException.
            switch (keyTypeEnum) {
                case SM2_PCS_KEY:
                    SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, username, password, "SM2_THRESHOLD", -2);
                    break;
                case SM9_PCS_KEY:
                    // Attribute 52 must be set before LoginLocalDeviceMultiEx, because PCS and
                    // Lite share the same scheme name "SM9_THRESHOLD" and code -9.
                    SecurityEngine.SetGlobalIntegerAttribute(52,SM9_PCS_ATTRIBUTE);
                    SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, username, password, "SM9_THRESHOLD", -9);
                    break;
                case SM9_LITE_KEY:
                    SecurityEngine.SetGlobalIntegerAttribute(52,SM9_LITE_ATTRIBUTE);
                    SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, username, password, "SM9_THRESHOLD", -9);
                    break;
            }
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }
    /**
     * 使用阈值分段的方式下载阈值组件
     * @param subject subject
     * @param indexdata indexdata
     * @param operatorLevel operatorLevel
     * @param keyTypeEnum keyTypeEnum
     * @throws SecurityEngineException exception
     */
    public void downloadPrivateKeyWithToken(String subject, String indexdata, String operatorLevel, UnionKeyType keyTypeEnum) throws SecurityEngineException {
        try {
            // Only SM2_PCS_KEY, SM9_PCS_KEY, SM9_LITE_KEY and SM9_FULL_KEY download anything.
            // UNKOWN_KEY and UNION_DOWN_KEY return without error, and a null keyTypeEnum throws
            // NullPointerException.
            switch (keyTypeEnum) {
                case SM2_PCS_KEY:
                    SecurityEngine.getInstance().DownloadPrivateKeyWithToken(subject, indexdata, operatorLevel, 4);
                    break;
                case SM9_PCS_KEY:
                    SecurityEngine.getInstance().DownloadPrivateKeyWithToken(subject, indexdata, operatorLevel, 2);
                    break;
                case SM9_LITE_KEY:
                    // SM9_LITE_KEY falls through on purpose, so it downloads twice: first with
                    // type 2, then with type 0. SM9_FULL_KEY makes only the type 0 call. If the
                    // first call throws, the second is skipped.
                    SecurityEngine.getInstance().DownloadPrivateKeyWithToken(subject, indexdata, operatorLevel, 2);
                    // falls through to SM9_FULL_KEY
                case SM9_FULL_KEY:
                    SecurityEngine.getInstance().DownloadPrivateKeyWithToken(subject, indexdata, operatorLevel, 0);
                    break;
            }
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 指定阈值组件的方式下载阈值组件
     * @param keyTypeEnum keyTypeEnum
     * @param subject subject
     * @param indexdata indexdata
     * @param tspriInfo 操作等级
     * @param csrSubject 证书主题
     * @throws SecEngineException exception
     */
    public void downloadUnionPrvKey(UnionKeyType keyTypeEnum, String subject,  String indexdata,  String tspriInfo, String csrSubject) throws SecEngineException {
        try {
            // Opens the local device with empty credentials. Any failure is swallowed, so the
            // download below is attempted whether or not this login succeeded.
            SecurityEngine.getInstance().LoginLocalDevice(0, "", "");
        } catch (SecurityEngineException ex) {
            // a failed login is ignored here
        }

        try {
            // SM9_FULL_KEY, UNKOWN_KEY and UNION_DOWN_KEY download nothing, even though the login
            // above has already run.
            switch (keyTypeEnum) {
                case SM2_PCS_KEY:
                    // A null or empty csrSubject is replaced by a fixed default subject, so the CSR step
                    // always gets a non-empty subject.
                    if((csrSubject == null) || (csrSubject.equals("")))
                    {
                        csrSubject = "/C=CN/ST=GuangDong/O=Example Org/CN=10000000000/CN=user01";
                    }
                    // Arguments are passed by position: subject becomes userName, indexdata
                    // becomes subject, tspriInfo becomes deviceId and csrSubject is passed on as is.
                    downloadSM2Private(subject,  indexdata, tspriInfo, csrSubject);
                    break;
                case SM9_PCS_KEY:
                    downloadSM9Private(subject,  indexdata, tspriInfo);
                    break;
                case SM9_LITE_KEY:
                    downloadSM9LitePrivate(subject,  indexdata, tspriInfo);
                    break;
            }
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }

    }


    /**
     * 使用私钥签名二进制数据
     * @param indata indata
     * @param indataLen indataLen
     * @param outSign outSign
     * @param outSignLen outSignLen
     * @throws SecEngineException exception
     */
    public void signData(byte[] indata, int indataLen, byte[] outSign, int[] outSignLen) throws SecEngineException {
        try {
            Log.i(TAG, "signData Method");
            // outSignLen[0] receives the signature length; outSign must be large enough for it.
            SecurityEngine.getInstance().CryptSignData(indata, indataLen, outSign, outSignLen);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 导出二进制数据
     * @param keyName keyName
     * @param indata indata
     * @param indataLen indataLen
     * @return   data
     * @throws SecEngineException exception
     */
    public byte[] cryptExportData(String keyName, byte[] indata, int indataLen) throws SecEngineException {
        try {
            Log.i(TAG, "encryptData Method");
            // Delegates to the cipher singleton, so failures come back through the same
            // status-code conversion.
            return Olym_Cipher_SecurityEngine.getInstance().cryptExportData(keyName, indata, indataLen);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 导入二进制数据
     * @param indata indata
     * @param indataLen indataLen
     * @return data
     * @throws SecEngineException exception
     */
    public byte[] cryptImportData(byte[] indata, int indataLen) throws SecEngineException {
        try {
            Log.i(TAG, "cryptImportData Method");
            return Olym_Cipher_SecurityEngine.getInstance().cryptImportData(indata, indataLen);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *使用指定用户的证书验证签名二进制数据
     *
     * @param indata      原始数据
     * @param indataLen   原始数据长度
     * @param sigData     签名数据
     * @param sigLen      签名数据长度
     * @param accountName 签名用户的账号
     */
    public void verifySignData(byte[] indata, int indataLen, byte[] sigData, int sigLen, String accountName) throws SecEngineException  {
        try
        { Log.i(TAG, "verifySignData Method");
            SecurityEngine.getInstance().CryptVerifySignData(indata, indataLen, sigData, sigLen, accountName);
        }
        catch (SecurityEngineException ex)
        {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 使用保密接收方的证书对二进制数据进行加密
     * @param pkcs7ReceiverList pkcs7ReceiverList 指定证书列表,用于进行签名加密的接收方账号列表，证书路径，各个字段以;进行分隔
     * @param indata indata
     * @param indataLen indataLen
     * @param envData envData
     * @param envDataLen envDataLen
     * @throws SecEngineException exception
     */
    public void encryptP7Data(String pkcs7ReceiverList, byte[] indata, int indataLen, byte[] envData, int[] envDataLen) throws SecEngineException {
        try {
            Log.i(TAG, "encryptP7Data Method");
            // The receiver list is a single string with fields separated by ';'. envDataLen[0]
            // receives the envelope length.
            SecurityEngine.getInstance().EncryptP7Data(pkcs7ReceiverList, indata, indataLen, envData, envDataLen);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 使用保密接收方的证书解密接收到的二进制数据
     * @param indata  信封数据
     * @param indataLen 信封数据长度
     * @param outData 出参，解密后数据
     * @param outLen 出参，解密后数据长度
     * @throws SecEngineException exception
     */
    public void decryptP7Data(byte[] indata, int indataLen, byte[] outData, int[] outLen) throws SecEngineException {
        try {
            Log.i(TAG, "decryptP7Data Method");
            // outLen[0] receives the decrypted length; outData must be large enough for it.
            SecurityEngine.getInstance().DecryptP7Data(indata, indataLen, outData, outLen);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 获取private key类型
     * @param username username
     * @return 返回值
     * @throws SecEngineException exception
     */
    public UnionKeyType getPrvKeyType(String username) throws SecEngineException {
        UnionKeyType keyTypeEnum = UnionKeyType.UNKOWN_KEY;
        String keyType;
        // Reads through the static singleton field, not through this.
        keyType = olym_unionSign_securityEngine.getPrivateTypeStringAttribute(username);

        // Maps private attribute 5 to a key type: "1" gives SM9_LITE_KEY, "2" gives SM9_PCS_KEY
        // and "4" gives SM2_PCS_KEY. Any other string gives UNKOWN_KEY, and a null attribute
        // throws NullPointerException.
        if (keyType.equals("1")) {
            keyTypeEnum = UnionKeyType.SM9_LITE_KEY;
        } else if (keyType.equals("2")) {
            keyTypeEnum = UnionKeyType.SM9_PCS_KEY;
        } else if (keyType.equals("4")) {
            keyTypeEnum = UnionKeyType.SM2_PCS_KEY;
        }
        return keyTypeEnum;
    }


    /**
     *生成CSR
     * @param userName 用户名
     * @param subject 证书主题
     * @return CSR内容
     * @throws SecEngineException exception
     */
    public String generateCSR(String userName, String subject) throws SecEngineException {
        try {
            Log.i(TAG, "verifySignData Method");
            return SecurityEngine.getInstance().GenerateCSR(userName, subject);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     * 申请/更新证书
     * @param userName userName
     * @param subject subject
     * @param csrInfo csrInfo
     * @return 返回值
     * @throws  SecEngineException throw
     */
    public String requestCertificate(String userName, String subject, String csrInfo) throws SecEngineException {
        try {
            Log.i(TAG, "verifySignData Method");
            return SecurityEngine.getInstance().RequestCertificate(userName, subject, csrInfo);
        } catch (SecurityEngineException ex) {
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *
     * @param username 用户名
     * @return 公钥证书开始日期
     * @throws SecEngineException exception
     */
    public String getCertStartDate(String username) throws SecEngineException {

        try {
            return SecurityEngine.getInstance().GetPrivateStringAttribute(username, SecurityEngine.SM_PRIVATEATTRIBUTE_STARTTIME);
        } catch (SecurityEngineException ex) {
            // The stack trace is printed before the status is rethrown.
            ex.printStackTrace();
            throw new SecEngineException(ex.getStatus());
        }
    }

    /**
     *
     * @param username 用户名
     * @return 公钥证书结束日期
     * @throws SecEngineException exception
     */
    public String getCertEndDate(String username) throws SecEngineException {

        try {
            return SecurityEngine.getInstance().GetPrivateStringAttribute(username, SecurityEngine.SM_PRIVATEATTRIBUTE_ENDTIME);
        } catch (SecurityEngineException ex) {
            ex.printStackTrace();
            throw new SecEngineException(ex.getStatus());
        }
    }


}
