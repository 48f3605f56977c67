/*
 * Drives Olym_Ntls_SecurityEngine against an NtlsGatewayStandIn on a local port. It covers plain
 * and SRP connections, TUN builds seen through ShadowVpnServiceBuilder, VPN consent, the reconnect
 * and traffic-monitor timers, route and report commands, gateway-pushed events and connect
 * failures. setUp clears the engine's static ntlsInterface field by reflection before getInstance,
 * then starts a gateway with account alice and three routes. tearDown disconnects, closes the
 * gateway and removes alice from the shared SecurityEngineKeys maps so the next test starts clean.
 * Many checks go through await, because sessions and pushed events arrive on other threads.
 */
package com.velrolor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Parcel;

import com.velrolor.Olym_Ntls_SecurityEngine.ConnectStatus;
import com.velrolor.api.NtlsVpnService;
import com.velrolor.api.SecEngineException;
import com.velrolor.standin.NtlsGatewayStandIn;
import com.velrolor.standin.ShadowVpnServiceBuilder;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class NtlsSecurityEngineTest {
    /**
     * Gateway address; every route of the built TUN is checked not to cover it.
     */
    private static final String LOCAL = "127.0.0.1";
    /**
     * Passed unchanged as the algorithm argument of every connect call.
     */
    private static final int ALG = 0xE0021991;

    private NtlsGatewayStandIn gw;
    private int port;
    private Olym_Ntls_SecurityEngine ntls;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Field f = Olym_Ntls_SecurityEngine.class.getDeclaredField("ntlsInterface");
        f.setAccessible(true);
        // Nulls the static field so the getInstance call below does not hand back an instance left
        // over from an earlier test.
        f.set(null, null);
        ntls = Olym_Ntls_SecurityEngine.getInstance();
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means VPN consent is already granted, so connects skip
        // NtlsVpnActivity; consentThroughActivity sets an intent instead.
        ShadowVpnService.setPrepareResult(null);
        gw = new NtlsGatewayStandIn(0).addAccount("alice", "pass1")
                .addRoute("0.0.0.0", "0.0.0.0", 1)
                .addRoute("10.0.0.0", "255.0.0.0", 2)
                .addRoute("192.168.7.0", "255.255.255.0", 1);
        port = gw.getPort();
    }

    @After
    public void tearDown() throws Exception {
        // Disconnect may throw when nothing is connected; that is ignored so the gateway and the
        // key maps are still cleaned.
        try {
            ntls.disConnectNtlsServer();
        } catch (SecEngineException ignored) {
        }
        gw.close();
        SecurityEngineKeys.logins.remove("alice");
        SecurityEngineKeys.local.remove("alice");
        SecurityEngineKeys.accounts.remove("alice");
    }

    /** alice registered with the key service and her key downloaded, which logs her in */
    private static void downloadKey() throws SecurityEngineException {
        SecurityEngineKeys.accounts.put("alice", new SecurityEngineKeys.Account("pass1", SecurityEngineKeys.MEMBER_REGISTERED));
        SecurityEngine.getInstance().DownloadPrivateKey("alice", "pass1", "", 0, 0, "", "");
    }

    /**
     * Polls every 100 ms up to 100 times, about ten seconds, then fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    private static boolean covers(String route, String ip) {
        String[] r = route.split("/");
        long mask = -1L << (32 - Integer.parseInt(r[1]));
        return (toLong(r[0]) & mask) == (toLong(ip) & mask);
    }

    private static long toLong(String ip) {
        long v = 0;
        for (String p : ip.split("\\.")) {
            v = v << 8 | Integer.parseInt(p);
        }
        return v & 0xffffffffL;
    }

    @Test
    public void plainConnects_reportStatusAndCount() throws Exception {
        List<ConnectStatus> seen = new CopyOnWriteArrayList<>();
        // CopyOnWriteArrayList lets statuses added off the test thread be read here without extra
        // locking.
        ntls.observerNtlsStatus(seen::add);

        ntls.ConnectNTLSServerEx(LOCAL, port, "gw", ALG, false, "alice", 1);
        assertEquals(1, ntls.getNTLSConnectedCount());
        ntls.disConnectNtlsServer();
        assertEquals(0, ntls.getNTLSConnectedCount());
        // Once disconnected, the last handle reads back as 0.
        assertEquals(0, ntls.lastConnectHandle());
        assertEquals(Arrays.asList(ConnectStatus.NTLS_CONNECTING, ConnectStatus.NTLS_CONNECTED,
                ConnectStatus.NTLS_DISCONNECTING, ConnectStatus.NTLS_DISCONNECTED), seen);

        long h = ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", ALG, false, 1);
        assertEquals(h, ntls.lastConnectHandle());
        // A second SRP connect with the extra argument 2 must get its own handle;
        // connectNTLSServerWithSRP5 adds a third, so three links are open at once.
        assertTrue(h != ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", 2, ALG, false, 1));
        ntls.connectNTLSServerWithSRP5("alice", "pass1", LOCAL, port, ALG, false, 1);
        assertEquals(3, ntls.getNTLSConnectedCount());
        // The engine count updates immediately, but the gateway registers sessions on its own
        // threads, so the test waits.
        await(() -> gw.getSessionCount() == 3);
        assertEquals(ConnectStatus.NTLS_CONNECTED, seen.get(seen.size() - 1));
        ntls.disConnectNtlsServer();
        // This disconnect closes only one link: the gateway goes from three sessions to two.
        await(() -> gw.getSessionCount() == 2);
    }

    @Test
    public void tunnelConnects_buildTunWithGatewayRoutes() throws Exception {
        downloadKey();
        ntls.createNtlsByTun(app, LOCAL, port);
        // Each TUN build takes the next address from the gateway (.2, then .3, .4 and so on), so
        // every address assertion below depends on how many builds came before it.
        assertEquals("10.8.0.2/24", ShadowVpnServiceBuilder.getLastEstablished().addresses.get(0));
        ntls.createNtlsByTun(app, LOCAL, port, "alice", "gw", ALG, false, 1);
        assertEquals("10.8.0.3/24", ShadowVpnServiceBuilder.getLastEstablished().addresses.get(0));

        ntls.setDnsArrayList(new ArrayList<>(Arrays.asList("10.8.0.1")));
        // The package that is not installed is expected to be dropped, leaving only this app in
        // the list.
        ntls.addAppToNtls(app, new ArrayList<>(Arrays.asList(app.getPackageName(), "no.such.app")));
        // With false the app list becomes allowedApps; with true below it becomes disallowedApps.
        ntls.setRouterType(false);

        ntls.connectNTLSServerWithAuthInfo(app, "alice", "pass1", LOCAL, port, ALG, false, null);
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals(Collections.singletonList("10.8.0.4/24"), tun.addresses);
        assertEquals(Collections.singletonList("10.8.0.1"), tun.dnsServers);
        assertEquals(Collections.singletonList(app.getPackageName()), tun.allowedApps);
        // 0.0.0.0 expanded to 253 /8 blocks, 10/8 taken out by its type-2 entry, 192.168.7/24 added
        assertEquals(253, tun.routes.size());
        assertTrue(tun.routes.contains("1.0.0.0/8"));
        assertTrue(tun.routes.contains("192.168.7.0/24"));
        assertFalse(tun.routes.contains("10.0.0.0/8"));
        // Each expanded route is checked against LOCAL, so the block holding the gateway's own
        // address must be missing.
        for (String route : tun.routes) {
            assertFalse(route, covers(route, LOCAL));
        }
        // getLocalRouter is expected to list the expanded blocks as ';'-separated network
        // addresses, starting with 1.0.0.0.
        assertTrue(ntls.getLocalRouter().startsWith("1.0.0.0;2.0.0.0;"));

        ntls.setDnsArrayList(new ArrayList<>());
        ntls.setRouterType(true);
        ntls.connectNTLSServerWithSRP5Ex(app, "alice", "pass1", LOCAL, port, ALG, false);
        tun = ShadowVpnServiceBuilder.getLastEstablished();
        // With the DNS list emptied, the build falls back to these two servers.
        assertEquals(Arrays.asList("8.8.8.8", "114.114.114.114"), tun.dnsServers);
        assertEquals(Collections.singletonList(app.getPackageName()), tun.disallowedApps);

        ntls.connectNTLSServerWithUnionSign(app, LOCAL, port);
        // assertNotSame reads tun before the assignment runs, so it compares the old build with
        // the new one and then keeps the new one in tun.
        assertNotSame(tun, tun = ShadowVpnServiceBuilder.getLastEstablished());
        ntls.connectNTLSServerWithUnionSign(app, LOCAL, port, "alice", "gw", ALG, false, 1);
        assertNotSame(tun, tun = ShadowVpnServiceBuilder.getLastEstablished());
        // .5 went to the SRP5Ex build and .6 to the first UnionSign build, so .7 shows that this
        // second call built its own interface.
        assertEquals("10.8.0.7/24", tun.addresses.get(0));

        // tun over SRP connects the link but leaves the interface to the caller
        ntls.connectTunNTLSServerWithSRP5(app, LOCAL, port, "alice", "pass1", ALG, false, 1);
        // Seven links: two createNtlsByTun, AuthInfo, SRP5Ex, two UnionSign and this SRP link.
        assertEquals(7, ntls.getNTLSConnectedCount());
        assertTrue(tun == ShadowVpnServiceBuilder.getLastEstablished());

        // a password with a quote and a backslash reaches the gateway as written
        gw.addAccount("bob", "p\"w\\1");
        ntls.connectNTLSServerWithAuthInfo(app, "bob", "p\"w\\1", LOCAL, port, ALG, false, null);
        assertEquals(8, ntls.getNTLSConnectedCount());
    }

    private FutureTask<Void> consentThroughActivity(int result) throws Exception {
        // A non-null prepare result makes the engine ask for consent by starting NtlsVpnActivity,
        // which launches this intent for a result.
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(consent);
        // The connect blocks until consent is answered, so it runs on its own thread while the
        // test plays the activity.
        FutureTask<Void> connect = new FutureTask<>(() -> {
            ntls.connectNTLSServerWithSRP5Ex(app, "alice", "pass1", LOCAL, port, ALG, false);
            return null;
        });
        new Thread(connect).start();
        Intent[] started = new Intent[1];
        // Skips other started activities until NtlsVpnActivity appears; started[0] keeps its
        // intent for buildActivity.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent()
                .getClassName().equals(Olym_Ntls_SecurityEngine.NtlsVpnActivity.class.getName()));
        Thread.sleep(300);
        ActivityController<Olym_Ntls_SecurityEngine.NtlsVpnActivity> c =
                Robolectric.buildActivity(Olym_Ntls_SecurityEngine.NtlsVpnActivity.class, started[0]).setup();
        assertEquals(consent, shadowOf(c.get()).getNextStartedActivityForResult().intent);
        // On OK the prepare result is cleared so consent counts as granted once the activity
        // returns.
        if (result == Activity.RESULT_OK) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(c.get()).receiveResult(consent, result, null);
        // The activity finishes itself once any result arrives.
        assertTrue(c.get().isFinishing());
        return connect;
    }

    @Test
    public void tunnelConsent_grantedConnects_deniedFails3001() throws Exception {
        consentThroughActivity(Activity.RESULT_OK).get(10, TimeUnit.SECONDS);
        assertEquals("10.8.0.2/24", ShadowVpnServiceBuilder.getLastEstablished().addresses.get(0));
        assertEquals(NtlsVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ExecutionException e = assertThrows(ExecutionException.class,
                () -> consentThroughActivity(Activity.RESULT_CANCELED).get(10, TimeUnit.SECONDS));
        // A cancelled consent reaches the caller as SecEngineException status -3001, wrapped in
        // the FutureTask's ExecutionException.
        assertEquals(-3001, ((SecEngineException) e.getCause()).getStatus());
    }

    @Test
    public void reconnect_healsDroppedLinkAndRebuildsTun() throws Exception {
        ntls.setReconncet(true, 1);
        ntls.setProxyOption(4097, 1);
        // Option 4098 stays 0 here, unlike the traffic-monitor case in the next test, which sets
        // it to 1.
        ntls.setProxyOption(4098, 0);
        ntls.setProxyOption(6, "1");
        ntls.setProxyOption(8, 0);
        ntls.connectNTLSServerWithAuthInfo(app, "alice", "pass1", LOCAL, port, ALG, false, null);
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.getLastEstablished();
        long h = ntls.lastConnectHandle();

        gw.dropAll();
        await(() -> ntls.lastConnectHandle() != h && ShadowVpnServiceBuilder.getLastEstablished() != first);
        assertEquals(1, ntls.getNTLSConnectedCount());
        assertEquals("10.8.0.3/24", ShadowVpnServiceBuilder.getLastEstablished().addresses.get(0));
    }

    @Test
    public void reconnectTimerAndMonitor_tellTheCallerAndStop() throws Exception {
        downloadKey();
        BlockingQueue<Boolean> broken = new LinkedBlockingQueue<>();
        // Per the assertions below, the broken callback receives true for a kick-off and false for
        // the monitor's idle close.
        ntls.setNtlsBrokenCallBack(broken::add);
        ntls.setReconncet(true, 1);
        // a kick-off before any reconnect reaches the caller and stops the reconnect timer
        ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", ALG, false, 1);
        await(() -> gw.getSessionCount() == 1);
        gw.kickOff("alice");
        assertEquals(true, broken.poll(5, TimeUnit.SECONDS));
        // The wait gives the reconnect timer time to fire; zero sessions shows that it did not
        // reconnect.
        Thread.sleep(2500);
        assertEquals(0, gw.getSessionCount());

        // two drops healed by the timer go unheard; the kick-off after them is the caller's again
        ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", ALG, false, 1);
        for (int i = 0; i < 2; i++) {
            long h = ntls.lastConnectHandle();
            await(() -> gw.getSessionCount() == 1);
            gw.dropAll();
            await(() -> ntls.lastConnectHandle() != h && gw.getSessionCount() == 1);
        }
        gw.kickOff("alice");
        assertEquals(true, broken.poll(5, TimeUnit.SECONDS));
        Thread.sleep(2500);
        assertEquals(0, gw.getSessionCount());
        // The queue is empty, so the two healed drops raised no callback.
        assertNull(broken.poll());

        // a disconnect stops the timer even with reconnect switched off after it started
        ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", ALG, false, 1);
        // Reconnect is switched off only after connecting, so only the disconnect can stop the
        // timer that already started.
        ntls.setReconncet(false, 1);
        ntls.disConnectNtlsServer();
        Thread.sleep(2500);
        assertEquals(0, gw.getSessionCount());

        SecEngineException e = assertThrows(SecEngineException.class,
                () -> ntls.ConnectNTLSServerEx("", port, "gw", ALG, false, "alice", 1));
        assertEquals(SecurityEngineNtls.NTLS_CONNECT_FAILED, e.getStatus());

        // the traffic monitor starts with the link and closes it after a minute without traffic
        ntls.setProxyOption(4097, 1);
        ntls.setProxyOption(4098, 1);
        ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", ALG, false, 1);
        // The 90 s poll leaves room past the one-minute idle limit; the idle close reports false,
        // unlike a kick-off's true.
        assertEquals(false, broken.poll(90, TimeUnit.SECONDS));
        assertEquals(0, ntls.getNTLSConnectedCount());
        await(() -> gw.getSessionCount() == 0);
    }

    @Test
    public void routesAndReports_goThroughTheLink() throws Exception {
        ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "pass1", ALG, false, 1);
        String route = "9 172.16.0.0 255.255.0.0 0 65535 0 1";
        assertEquals(4, ntls.addRoutePolicy(route));
        assertEquals(3, ntls.delRoutePolicy(route));
        ntls.clearRoute();
        // After clearRoute even a route added in setUp is gone, so deleting it fails with
        // NO_SUCH_ROUTE.
        SecEngineException e = assertThrows(SecEngineException.class,
                () -> ntls.delRoutePolicy("2 192.168.7.0 255.255.255.0 0 65535 0 1"));
        assertEquals(NtlsGatewayStandIn.NO_SUCH_ROUTE, e.getStatus());

        assertEquals(8, ntls.reportDeviceId("imei-123", 8080));
        // With type 1 the returned value is the length of mobile_signature_auth: plus the code;
        // type 0 with a null code returns 0.
        assertEquals("mobile_signature_auth:1234".length(), ntls.proxyReportDeviceIdEx(1, "alice", "1234"));
        assertEquals(0, ntls.proxyReportDeviceIdEx(0, "alice", null));
        // Only 3 of the 4 bytes count, as the length argument says.
        assertEquals(3, ntls.proxySendGenericCommand(7, new byte[]{1, 2, 3, 4}, 3));
        int[] send = new int[1];
        int[] recv = new int[1];
        ntls.getPacketCount(ntls.lastConnectHandle(), send, recv);
        // Both the send and receive counters read 8 after the commands above.
        assertEquals(8, send[0]);
        assertEquals(8, recv[0]);

        // Expected genZSYPassword: lowercase hex of the SM3 digest of the password's bytes, 32
        // bytes or 64 hex digits.
        SM3Digest sm3 = new SM3Digest();
        sm3.update("pass1".getBytes(), 0, 5);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        assertEquals(Hex.toHexString(out), ntls.genZSYPassword("pass1"));

        downloadKey();
        // Clearing logins shows that downloadPrvKeyByLocal itself logs alice back in and returns
        // "0"; a wrong password returns something else.
        SecurityEngineKeys.logins.clear();
        assertEquals("0", ntls.downloadPrvKeyByLocal("alice", "pass1", 8, false));
        assertTrue(SecurityEngineKeys.isLoggedIn("alice"));
        assertFalse("0".equals(ntls.downloadPrvKeyByLocal("alice", "wrong", 8, false)));
    }

    @Test
    public void events_reachCallbacks_kickOffAndRevoke() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // All four callbacks feed one queue, so each poll below must see exactly the event just
        // pushed.
        ntls.setNtlsBrokenCallBack(events::add);
        ntls.setDnsCallback(events::add);
        ntls.setProxytransferCallback((command, json) -> events.add(command + json));
        ntls.setTwoFactorCallback((deviceId, result) -> events.add(deviceId + result));
        ntls.connectNTLSServerWithSRP5("alice", "pass1", LOCAL, port, ALG, false, 1);
        await(() -> gw.getSessionCount() == 1);

        gw.pushDns("intra.example");
        assertEquals("intra.example", events.poll(5, TimeUnit.SECONDS));
        gw.pushProxyTransfer("open", "{\"a\":1}");
        assertEquals("open{\"a\":1}", events.poll(5, TimeUnit.SECONDS));
        gw.pushTwoFactor("dev-1", 1);
        // dev-1 and the result 1 concatenate to dev-11.
        assertEquals("dev-11", events.poll(5, TimeUnit.SECONDS));
        gw.kickOff("alice");
        assertEquals(true, events.poll(5, TimeUnit.SECONDS));
        await(() -> {
            try {
                return ntls.getNTLSConnectedCount() == 0;
            } catch (SecEngineException e) {
                return false;
            }
        });
        // No further event follows the kick-off within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        NtlsVpnService service = Robolectric.setupService(NtlsVpnService.class);
        // Binding without the VpnService action returns null; with it a binder comes back.
        assertNull(service.onBind(new Intent()));
        IBinder binder = service.onBind(new Intent(VpnService.SERVICE_INTERFACE));
        // LAST_CALL_TRANSACTION on a VpnService binder triggers revocation: the broken callback
        // gets false and the service stops itself.
        assertTrue(binder.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0));
        assertEquals(false, events.poll(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void faults_closedPortAndRefusedCredentials() throws Exception {
        List<ConnectStatus> seen = new CopyOnWriteArrayList<>();
        ntls.observerNtlsStatus(seen::add);
        int closed;
        // Binding port 0 and closing the socket yields a port with no listener, so the connect
        // below fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SecEngineException e = assertThrows(SecEngineException.class,
                () -> ntls.connect2ServerSRP5Ex(LOCAL, closed, "alice", "pass1", ALG, false, 1));
        assertEquals(SecurityEngineNtls.NTLS_CONNECT_FAILED, e.getStatus());

        e = assertThrows(SecEngineException.class,
                () -> ntls.connect2ServerSRP5Ex(LOCAL, port, "alice", "wrong", ALG, false, 1));
        // The gateway's REFUSED status is passed through, the last status seen is
        // NTLS_DISCONNECTED, and no link or session remains.
        assertEquals(NtlsGatewayStandIn.REFUSED, e.getStatus());
        assertEquals(ConnectStatus.NTLS_DISCONNECTED, seen.get(seen.size() - 1));
        assertEquals(0, ntls.getNTLSConnectedCount());
        assertEquals(0, gw.getSessionCount());
    }
}
