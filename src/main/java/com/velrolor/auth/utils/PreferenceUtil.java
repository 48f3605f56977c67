/*
 * Wraps the private preferences file "olym_user_data" with typed reads that have fixed defaults
 * (null, false, -1) and with batch writes and removals, each committed through one editor. Every
 * getPreference call builds a new wrapper, but all of them open the same file through the
 * application context, so they see the same data.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

/**
 * 用户数据存储(UserCenter)
 */
public class PreferenceUtil {
    private static final String FILE_NAME = "olym_user_data";
    /**
     * 没有保存过的整数读作-1，钥匙类型即为未知(0是SM2_PCS_KEY)
     */
    private static final int Default_Integer = -1;
    private SharedPreferences sharedPreferences;

    private PreferenceUtil(Context context) {
        // The application context is used so the wrapper never holds on to an activity.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtil getPreference(Context context) {
        return new PreferenceUtil(context);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public int getInteger(String key) {
        return sharedPreferences.getInt(key, Default_Integer);
    }

    /**
     * 按值的类型保存，null值删除该键
     */
    public void putAll(Map<String, Object> data) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(entry.getKey());
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // Other types are saved as text. A Long 5L, for example, reads back only through
                // getString as "5", and getInteger on that key throws ClassCastException.
                editor.putString(entry.getKey(), value.toString());
            }
        }
        // commit writes synchronously on the calling thread and applies every entry of the batch
        // together.
        editor.commit();
    }

    public void removeAll(List<String> keys) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }
}
