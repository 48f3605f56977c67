/*
 * Wraps typed reads and writes on the private preferences file named by MyConstants.SPFILENAME.
 * Each put opens the file, edits one key and commits synchronously; each get returns the stored
 * value or the given default. clearSpTools empties the whole file. Nothing is cached, so every
 * call fetches the SharedPreferences again.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences客户端状态存储
 *
 */
public class SpTools {
    public static final String Last_Check_UpdateTime_String = "Last_Check_UpdateTime_String";

    public static final String Have_FingerPassword = "Have_FingerPass";

    public static void putString(Context c, String key, String value) {
        // commit blocks the calling thread until the write finishes, so on the main thread it
        // waits on disk I/O.
        c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context c, String key, boolean value) {
        c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context c, String key, boolean defValue) {
        // A key stored with another type makes a typed getter throw ClassCastException, as
        // SharedPreferences does.
        return c.getSharedPreferences(MyConstants.SPFILENAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static String getString(Context c, String key, String defValue) {
        return c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static float getFloat(Context c, String key, float defValue) {
        return c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).getFloat(key, defValue);
    }

    public static int getInt(Context c, String key, int defValue) {
        return c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static long getLong(Context c, String key, long defValue) {
        return c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putFloat(Context c, String key, float value) {
        c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
    }

    public static void putInt(Context c, String key, int value) {
        c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static void putLong(Context c, String key, long value) {
        c.getSharedPreferences(MyConstants.SPFILENAME,
                Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    /**
     * 清除存储的SharedPreferences值
     *
     * @param context
     */
    public static void clearSpTools(Context context) {
        // Mode 0 equals MODE_PRIVATE, so this opens the same file as the getters and putters.
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyConstants.SPFILENAME, 0);
        if (sharedPreferences != null) {
            // clear removes every key in the file, not only the two constants above.
            sharedPreferences.edit().clear().commit();
        }
    }
}
