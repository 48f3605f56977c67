/*
 * VPN service whose binder turns one transaction code into a revocation and a broken-link
 * callback. onBind gives out that binder only for the VPN service action. Revocation and task
 * removal both stop the service.
 */
package com.velrolor.api;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.velrolor.Olym_Ntls_SecurityEngine;

/**
 * 用于VPN断开事件的监听
 */
public class NtlsVpnService extends VpnService {

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with any other action, or with a null intent, gets null, so it receives no
        // binder.
        if (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return new ServiceBinder();
        }
        return null;
    }

    @Override
    public void onRevoke() {
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        stopSelf();
    }

    private class ServiceBinder extends Binder {
        public NtlsVpnService getService() {
            return NtlsVpnService.this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // For this code the service first stops itself, then the callback receives false.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                if (Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack() != null) {
                    Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(false);
                    return true;
                }
            }
            // Other codes, and this code when no callback is set, report the transaction as
            // unhandled without calling the superclass handler.
            return false;
        }
    }
}
