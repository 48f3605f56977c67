/*
 * Network helpers: whether a connected active network exists, and whether a dotted IPv4 host lies
 * in the same segment as the phone's own IP, as judged by IpUtils.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrolor.auth.base.OlymApplication;

/**
 * 网络状态
 */
public class NetWorkInfo {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null and the result is false.
        return info != null && info.isConnected();
    }

    /**
     * host 是否与手机在同一网段（内网地址）；只判断数字形式的IPv4地址，域名按外网处理
     */
    public static boolean isInner(String host) {
        if (host == null || !host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
            return false;
        }
        return IpUtils.isIPAtSameSection(host, IpUtils.getIpAddress(OlymApplication.getContext()));
    }
}
