/*
 * Stores and reads single values in the private preferences file share_date, choosing the typed
 * SharedPreferences call from the runtime class of the value or default. Only String, Integer,
 * Boolean, Float and Long are handled. This file is separate from the one SpTools uses, so keys
 * written here are not seen there.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 */
public class SharedPreferencesUtils {
    /** 记住密码 */
    public static final String PASSWORD_NAME = "share_pass";
    /** 已经登陆的用户帐号 */
    public static final String ACCOUNT_NAME = "share_account";
    /** 存取数据文件名 */
    private static final String FILE_NAME = "share_date";

    /**
     * 保存数据的方法，我们需要拿到保存数据的具体类型，然后根据类型调用不同的保存方法
     * @param context
     * @param key
     * @param object
     */
    public static void setParam(Context context,String key,Object object){
        // The simple class name picks the put call; a null object throws NullPointerException
        // here, and any other type writes nothing, though commit still runs.
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String)object);
        }
        else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer)object);
        }
        else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean)object);
        }
        else if ("Float".equals(type)) {
            editor.putFloat(key, (Float)object);
        }
        else if ("Long".equals(type)) {
            editor.putLong(key, (Long)object);
        }
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }
    /**
     * 得到保存数据的方法，我们根据默认值得到保存的数据的具体类型，然后调用相对于的方法获取值
     * @param context
     * @param key
     * @param defaultObject
     * @return
     */
    public static Object getParam(Context context,String key,Object defaultObject){
        // The default decides which getter runs, so it must match the stored type; getInt on a
        // stored String throws ClassCastException.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sp.getString(key, (String)defaultObject);
        }
        else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer)defaultObject);
        }
        else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean)defaultObject);
        }
        else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float)defaultObject);
        }
        else if ("Long".equals(type)) {
            return sp.getLong(key, (Long)defaultObject);
        }

        // Unsupported default types return null without reading.
        return null;
    }
}
