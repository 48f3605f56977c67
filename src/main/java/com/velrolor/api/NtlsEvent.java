/*
 * Static hooks that pass link-break and logout notices to the callback held by the security engine
 * singleton. Nothing is called when no callback is registered.
 */
package com.velrolor.api;

import com.velrolor.Olym_Ntls_SecurityEngine;
import com.velrolor.SecurityEngineConstant;

/**
 * NTLS 事件
 */
public class NtlsEvent {
    /**
     * The timestamp and session ID are not used, and the callback always receives false.
     */
    public static void ntlsBroken(long msTimeStamp, long lSessionID) {
        if (Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack() != null)
            Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(false);//客户端回调函数为空不回调
    }


    public static void kickOffNotification(long NotificationKey, int nStatus/*0-注销, 1-强制踢下线*/, int nType, int nErrCode,
                                           String strErrMsg) {
        if (Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack() != null) {
            // Only a status equal to the kick-off constant passes true. Logout or any other status
            // passes false, and the type, error code and message are dropped.
            if (nStatus==SecurityEngineConstant.PROXY_INST_NOTIFICATION_KICKOFF)
                Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(true);//kickOff
            else
                Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(false);//退出登录
        }
    }

}
