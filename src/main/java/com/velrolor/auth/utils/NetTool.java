/*
 * Resolves addresses through InetAddress, the local host's address and a domain's address, each
 * kept in a field that the call also returns.
 */
package com.velrolor.auth.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP工具类
 */
public class NetTool {
    /**
     * Per instance; a failed lookup leaves the previous value, null on the first call.
     */
    InetAddress myIPaddress = null;
    /**
     * The address last resolved; a failed lookup clears it and returns null.
     */
    static InetAddress myServer = null;

    public InetAddress getMyIP() {
        try {
            myIPaddress = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
        }
        return myIPaddress;
    }

    /**
     * Because myServer is static, every call overwrites the one value shared by all callers.
     */
    public static InetAddress getServerIP(String domain) {
        try {
            myServer = InetAddress.getByName(domain);
        } catch (UnknownHostException ex) {
            myServer = null;
            System.out.println("Ip解析失败");
        }
        return myServer;
    }
}
