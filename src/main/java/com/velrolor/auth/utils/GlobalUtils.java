/*
 * Classifies an account string as an email address or an 11-digit number starting with 1; null or
 * empty is neither.
 */
package com.velrolor.auth.utils;

import android.text.TextUtils;

/**
 * 账号格式判断
 */
public class GlobalUtils {

    public static boolean isEmail(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        return account.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isPhone(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        // 以1开头的11位数字
        return account.matches("[1]\\d{10}");
    }
}
