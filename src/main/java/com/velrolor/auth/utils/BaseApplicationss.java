/*
 * Application subclass that, in onCreate, stores the context, a Handler, the main thread and its
 * looper in static fields, picks a storage directory and loads server and key settings. Settings
 * come from shared preferences first and fall back to the bundled config JSON. The resolved key
 * type string is then mapped to a UnionKeyType. The static getters and key-type checks read fields
 * that are filled only once onCreate has run.
 */
package com.velrolor.auth.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.velrolor.Olym_UnionSign_SecurityEngine;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplicationss extends Application {
    private static Context mContext;
    private static Handler mHandler;
    private static Thread mMainThread;
    private static long mMainThreadId;
    private static Looper mMainThreadLooper;
    public static String Is_LoadConfigData_String = "Is_LoadConfigData_String";

    public static Olym_UnionSign_SecurityEngine.UnionKeyType prvKeyType;

    private final static String TAG = "ExampleApplication";
    public static String defaultIbcServer;
    public static String defaultSignServer;
    public static String defaultKeyType;
    public static String defaultDeviceId;
    public static boolean needLogout;
    public static boolean mustSetFingerCode;
    public static boolean isOldApp;
    //系统密钥
    public static String SysPrvPin;
    public static  String prvKeyIdentification = "sm2NiscRandString:";


    private String imeisha256;

    public String getimeiSha256() {
        return imeisha256;
    }
    public void setimeiSha256(String imeisha) {
        imeisha256 = imeisha;
    }

    /**
     * True when the stored key type name, or defaultKeyType if none is stored, equals SM2_LITE,
     * SM9_PCS or SM9_LITE; it reads preferences through mContext, so it needs onCreate to have
     * run.
     */
    public static boolean isNeedCombinSign()
    {  return PrvKeyType.SM2_LITE.toString()
                .equals(SpTools.getString(mContext,"Private_Key_Type_String",defaultKeyType))
            ||
            PrvKeyType.SM9_PCS.toString()
                    .equals(SpTools.getString(mContext,"Private_Key_Type_String",defaultKeyType))
            ||
            PrvKeyType.SM9_LITE.toString()
                    .equals(SpTools.getString(mContext,"Private_Key_Type_String",defaultKeyType));


    }

    /**
     * Maps SM2_LITE to SM2_PCS_KEY and the two SM9 names to their same-named keys; any other value
     * leaves prvKeyType unchanged, and it is null until a match occurs.
     */
    public static void setPrvKeyType()
    {
        if(PrvKeyType.SM2_LITE.toString()
                .equals(SpTools.getString(mContext,"Private_Key_Type_String",defaultKeyType))
                )
        {
            prvKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY;
        }else if(PrvKeyType.SM9_PCS.toString()
                .equals(SpTools.getString(mContext,"Private_Key_Type_String",defaultKeyType))
                )
        {
            prvKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY;
        }
        else if(PrvKeyType.SM9_LITE.toString()
                .equals(SpTools.getString(mContext,"Private_Key_Type_String",defaultKeyType))
                )
        {
            prvKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY;
        }
    }

    //系统存储路径
    public static String appDirPath;

	@Override
	public void onCreate() {
		// onCreate runs on the main thread, so the Handler created below binds to the main looper,
		// and the recorded thread and tid are those of the main thread.
		super.onCreate();
		//获得Context
		mContext = this;
		//获得Handler
		mHandler = new Handler();
		//获得主线程
		mMainThread = Thread.currentThread();
		//获得主线程id
		mMainThreadId = android.os.Process.myTid();
		//获取主线程的looper对象
		mMainThreadLooper = getMainLooper();

		initAppDir();

        // Runs after mContext is set because it reads preferences through mContext.
        initConfigData();
    }




    //---------------------get方法------------------

    public static Context getContext() {
        // Returns null before onCreate has run.
        if (mContext!=null)
            return mContext;
        else
            return null;
    }

    public static Handler getHandler() {
        return mHandler;
    }

    public static Thread getMainThread() {
        return mMainThread;
    }

    public static long getMainThreadId() {
        return mMainThreadId;
    }

    public static Looper getMainThreadLooper() {
        return mMainThreadLooper;
    }

	/**
	 * 建立app所需的目录
	 */
	private void initAppDir() {
		//若有sdcard,则在sdcard上建立文件夹
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getExternalFilesDir can return null even when storage reports mounted, so the
			// internal files directory is used in that case.
			File appDirFile = getExternalFilesDir(null);
			if(appDirFile == null) {
				appDirPath = getFilesDir().getAbsolutePath();
			} else {
				appDirPath = appDirFile.getAbsolutePath();
			}
		} else {
			//若无sdcard,则在data目录上建立文件夹
			appDirPath = getFilesDir().getAbsolutePath();
		}
	}

	//----------------------------------获取配置文件中的信息------------------------------
    private void initConfigData(){

        String oldAccountString = SpTools.getString(getApplicationContext(), "account", null);
        String oldPassWordString = SpTools.getString(getApplicationContext(), "newKeyPass", null);

        //如果有旧版本本数据，则将这些放入新版本字段中，并标记为老app
        if (oldAccountString != null && oldPassWordString != null) {
            // Migration happens only when both the account entry and the password entry exist. The
            // old keys are kept, so this copy and the isOldApp flag repeat on every launch.
            isOldApp = true;
            SpTools.putString(getApplicationContext(), "extra_account", oldAccountString);
            SpTools.putString(getApplicationContext(), "extra_passwordrandom", oldPassWordString);
        }
        //服务器地址和证书类型配置信息放在这里
        defaultIbcServer = SpTools.getString(mContext, "serverAddress", null);
        defaultSignServer = SpTools.getString(mContext, "sign_serverAddress", null);
        defaultKeyType = SpTools.getString(mContext, "Private_Key_Type_String", null);

        String jsonString = Utils.getConfigJsonString(mContext);
        try {
            // getString and getBoolean throw on a missing key, so reading stops at the first
            // absent field. When defaultSignServer is null and the JSON has no SignServer, the key
            // type fallback, SysPrvPin and both flags are all skipped.
            JSONObject resultJson = new JSONObject(jsonString);

            // Preference values win; each is replaced from the config JSON only if it is still
            // null.
            if (defaultIbcServer == null)
                defaultIbcServer = resultJson.getString("IbcServer");
            if (defaultSignServer == null)
                defaultSignServer = resultJson.getString("SignServer");
            if (defaultKeyType == null)
                defaultKeyType = resultJson.getString("defaultKeyType");

            SysPrvPin=resultJson.getString("SysPrvPin");

            needLogout = resultJson.getBoolean("LogoutAfterLogin");
            mustSetFingerCode = resultJson.getBoolean("MustSetFingerCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSON error, using whatever defaultKeyType was resolved.
        setPrvKeyType();
    }
}
