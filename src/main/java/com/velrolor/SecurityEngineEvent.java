/*
 * Turns engine events into static calls. NTLS link-break and notification events go straight to
 * NtlsEvent. Proxy-transfer, two-factor and DNS events go to whichever callback is set on the
 * Olym_Ntls_SecurityEngine singleton, and are dropped when no callback is set.
 */
package com.velrolor;

import com.velrolor.api.NtlsEvent;

public class SecurityEngineEvent {

	public static void NtlsBroken(final long handler, final long ulBroken) {
		NtlsEvent.ntlsBroken(handler, ulBroken);
	}
	public static void Notification(final long handler, final int notificationkind, final int notificationid,
			final int param1, final String param2) {
		NtlsEvent.kickOffNotification(handler, notificationkind, notificationid, param1, param2);

	}
	
	public static void Proxytransfer_Callback(final String param1, final String param2)
	{
		if(Olym_Ntls_SecurityEngine.getInstance().getProxytransferCallback() != null) {
			Olym_Ntls_SecurityEngine.getInstance().getProxytransferCallback().proxytransferCallback(param1,param2);
		}
	}

	public static void TwoFactorCallback(final String deviceId, final int result) {
		if (Olym_Ntls_SecurityEngine.getInstance().getTwoFactorCallback() != null) {
			Olym_Ntls_SecurityEngine.getInstance().getTwoFactorCallback().twoFactorCallback(deviceId, result);
		}
	}

	/**
	 * The body is empty, so errorCode is discarded and nothing is notified.
	 */
	public static void RouteSetEx(final long handler, final int errorCode) {

	}


	public static void DNSCallback(final String hostName) {

		if (Olym_Ntls_SecurityEngine.getInstance().getDnsCallback() != null) {
			Olym_Ntls_SecurityEngine.getInstance().getDnsCallback().dnsCallback(hostName);
		}
	}
}
