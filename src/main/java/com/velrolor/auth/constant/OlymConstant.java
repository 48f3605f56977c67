/*
 * Holds the auth module's shared constants: certificate and private key file names, login string
 * keys, the preference keys that UserCenter reads and writes through PreferenceUtil, a default IBC
 * host with a request sub-path, a default sign server, key-box values and the default union key
 * type. UserCenter pairs each preference key with one of its fields, so renaming a key's string
 * value orphans data already saved under the old key.
 */
package com.velrolor.auth.constant;

import com.velrolor.Olym_UnionSign_SecurityEngine;

public class OlymConstant {

    public static final String CertName = "cert.pem";

    public static final String KeyName = "private.pem";
    /**
     * Login
     */
    public static final String LoginNewUserPassword = "Olym_Login_New_User_Password_String";
    public static final String LoginNewUserAccount = "Olym_Login_New_User_Account_String";
    /**
     * sharepreference的key
     */
    public static final String Share_Preference_Login_User_Account = "Share_Preference_Login_User_Account";

    /**
     * Removed from preferences, together with the other login keys, when UserCenter.deleteUser
     * runs.
     */
    public static final String Share_Preference_Login_User_Password = "Share_Preference_Login_User_Password";
    public static final String Share_Preference_Login_User_IbcServer = "Share_Preference_Login_User_IbcServer";
    public static final String Share_Preference_Login_User_SignServer = "Share_Preference_Login_User_SignServer";

    /**
     * Stored as the int from UnionKeyType.getValue() and decoded by UserCenter.setUnionKeyType; a
     * code it does not recognise becomes UNKOWN_KEY.
     */
    public static final String Share_Preference_Login_User_KeyType = "Share_Preference_Login_User_KeyType";

    public static final String Share_Preference_Login_User_CountryCode = "Share_Preference_Login_User_CountryCode";

    /**
     * Stored as a boolean, unlike the string-valued login keys around it.
     */
    public static final String Share_Preference_Pattern_Locker = "Share_Preference_Pattern_Locker";
    public static final String Share_Preference_Finger_Random = "Share_Preference_Finger_Random";
    public static final String Share_Preference_Finger_Cipher = "Share_Preference_Finger_Cipher";


    /**
     * 默认SAAS服务部署服务器
     */
    public static final String DefaultIbcServer = "www.ibc-server.example";

    public static final String Default_ServerInfoRequest_SubURL = "/restfulApi/MyIBC/getAssistSignInfoUserId";


    /**
     * 默认签名服务器的baseURL
     */
    public static final String DefaultSignServer = "";


    public static final String Share_Default_Config_APP_Version = "Share_Default_Config_APP_Version";
    /**
     * 最近检查app版本时间，，，
     */
    public static final String Share_Preference_Last_Check_App_Time_String = "Share_Preference_Last_Check_App_Time_String";
    public static final String Share_New_Version_APP_Path_String = "Share_New_Version_APP_Path_String";

    /**
     * UserCenter.loadData references this, but the key type it applies comes from the stored int,
     * not from this default.
     */
    public static final Olym_UnionSign_SecurityEngine.UnionKeyType Default_Key_Type =
            Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY;

    ///////////////密钥盒特定数据
    /**
     * 生产口令
     */
    public static final String KeyPassword = "<KEY_PASSWORD>";
    /**
     * 密钥盒 数据字符串
     */
    public static final String MiJiuLing_Data_String = "MiJiuLing_Data_String";
    /**
     * 密钥盒配置数据
     */
    public static final String MiJiuLing_Config_Edit_Data = "MiJiuLing_Config_Edit_Data";


    ///////////////////////预置密钥盒
    public static final String SysPrvPin = "<SYS_PRV_PIN>";
    public static final String FingerCode = "<FINGER_CODE>";
    /**
     * 普通密钥盒
     */
    public static final String NORMAL_MIJIULING = "Normal_MiJiuLing";
    public static final String MiJiuLing_Config_SetDafault_Data = "MiJiuLing_Config_SetDafault_Data";
    public static final String UNIONSIGN_MIJIULING = "UnionSign_MiJiuLing";

}
