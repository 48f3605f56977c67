// Stand-in for the tun device behind android.net.VpnService.Builder, which Robolectric lacks: records
// what the code configured (address, routes, DNS servers, allowed/disallowed apps) and establish()
// hands out a descriptor of a pipe in place of the tun interface.
package com.velrolor.standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    /** the builder whose establish() last gave an interface */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        // Android's own Builder also refuses the wildcard address here, while this stub records
        // it.
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        // Android takes only a numeric address here, while this stub resolves the string with
        // getByName, so a host name is looked up instead of refused.
        InetAddress a = parse(address);
        check(a, prefixLength);
        byte[] b = a.getAddress();
        for (int bit = prefixLength; bit < b.length * 8; bit++) {
            if ((b[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                throw new IllegalArgumentException("Bad address");
            }
        }
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        // Android refuses a non-numeric string and a loopback or wildcard DNS server, while this
        // stub resolves names and records any address it gets.
        dnsServers.add(parse(address).getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return realBuilder;
    }

    /** null without VPN consent, as the system gives */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            descriptor = ParcelFileDescriptor.createPipe()[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastEstablished = this;
        return descriptor;
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address");
        }
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress() || prefixLength < 0 || prefixLength > address.getAddress().length * 8) {
            throw new IllegalArgumentException("Bad address");
        }
    }
}
