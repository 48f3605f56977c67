/*
 * Callback that NtlsEvent and NtlsVpnService invoke when the link ends.
 */
package com.velrolor.api;

/**
 * NtlsBroken回调函数
 */
public interface NtlsBrokenCallBack {
    void ntlsBrokenCallBack(boolean bStateChanged);
}
