package com.velrolor.auth.utils;

/**
 * Base64编码（不换行）
 */
public class Base64 {

    /**
     * 编码 data 的前 len 个字节
     */
    public static String encode(byte[] data, int len) {
        return android.util.Base64.encodeToString(data, 0, len, android.util.Base64.NO_WRAP);
    }
}
