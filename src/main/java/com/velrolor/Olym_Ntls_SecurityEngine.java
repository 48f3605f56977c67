/*
 * Sets up and keeps alive a connection to an NTLS server through the SecurityEngine singleton, and
 * can carry device traffic through an Android VpnService tun interface. Public connect methods
 * record the connection kind in ConnectType and the arguments in the last_* fields. They then
 * either connect directly through ConnectNTLSServerEx, or first get VPN consent through
 * NtlsVpnActivity and call createToVpn, which connects and builds the tun device from the address
 * and route text the engine returns. After a successful connect, a reconnect timer and a traffic
 * monitor may start, and both reuse the stored arguments and the handle in m_LastConnection.
 * Status changes flow through updateNtlsConnectedStatus to an optional observer, and
 * disConnectNtlsServer stops both timers before closing the connection and the tun device.
 */
package com.velrolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.velrolor.api.NtlsBrokenCallBack;
import com.velrolor.api.NtlsVpnService;
import com.velrolor.api.SecEngineException;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single shared instance, obtained from getInstance, holding connection arguments, the current
 * handle, the tun descriptor, two timers and the callbacks; its fields are read and written both
 * by caller threads and by the java.util.Timer threads of the reconnect timer and the traffic
 * monitor.
 */
@SuppressWarnings("Duplicates")
public class Olym_Ntls_SecurityEngine {
    public static String TAG = Olym_Ntls_SecurityEngine.class.getSimpleName();
    /**
     * Default traffic-monitor window in minutes; startNetworkMonitor multiplies it by 60, so 10
     * gives 600 seconds.
     */
    private static final long networkMonitorInterval_DefaultValue = 10;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile Olym_Ntls_SecurityEngine ntlsInterface = null;
    /**
     * Task of the current reconnect timer, kept so stopReconnectTimer can cancel it.
     */
    TimerTask reconnectTimerTask;
    /**
     * Tun interface returned by Builder.establish; non-null only while a tunnel device is up, and
     * closeTunDevice acts only when it is set.
     */
    private ParcelFileDescriptor descriptor = null;
    /**
     * Service whose Builder creates the tun interface; createToVpn fails with -3001 while it is
     * null.
     */
    private NtlsVpnService mVpnService;
    private VpnService.Builder mBuilder = null;
    /**
     * Written by NtlsVpnActivity on the UI thread and polled by createNtlsByTun on another thread,
     * hence volatile.
     */
    private volatile boolean isUserPemission = false;
    /**
     * True while createNtlsByTun waits for consent; the wait loop clears it on consent and
     * NtlsVpnActivity clears it on denial, which ends the wait with -3001.
     */
    private volatile boolean NtlsVpnActivityAlive = false;

    /**
     * Final routes put on the tun device, rebuilt on each establishTunDevice by filterIp and
     * addRouter.
     */
    private ArrayList<RouterObj> currentRouterArray;
    /**
     * Addresses that addRouter skips; recreated empty on each establishTunDevice.
     */
    private ArrayList<String> currentIpArray;

    /**
     * Optional listener told of every status change made through updateNtlsConnectedStatus.
     */
    private ObserverNtlsStatus observerNtlsStatus;

    /**
     * Package names applied as allowed or disallowed apps on the next tun build, depending on
     * RouterBlackListType.
     */
    private ArrayList<String> packageFilterList = new ArrayList<String>();

    private ProxytransferCallback proxytransferCallback;
    private TwoFactorCallback twoFactorCallback;
    private DNSCallback dnsCallback;
    /**
     * Chooses the connect call in ConnectNTLSServerEx: 1 and 4 use SRP5 with the stored account, 2
     * uses ConnectNTLSServerEx5 with empty auth data, 3 the same with last_authInfo, and any other
     * value, such as 0 after a disconnect, the basic ConnectNTLSServerEx.
     */
    private int ConnectType = 0;

    // 保存最后一次连接 的参数
    private String last_serverIP;
    private int last_serverPort;
    private String last_serverId;
    /**
     * last_account and last_password are read by the SRP5 branches of ConnectNTLSServerEx on every
     * reconnect, so they are held until replaced.
     */
    private String last_account;
    private String last_password;
    private String last_authInfo;
    /**
     * Hash type for the SRP5 branches; only the type-4 entry points set it, so a type-1 connect
     * uses the current value, 0 at start.
     */
    private int last_hashType = 0;
    private int last_cipherAlg;
    private boolean last_compressed;
    private int last_protocol;
    private String last_userId;

    /**
     * True selects disallowed-app mode for packageFilterList, false allowed-app mode; set through
     * setRouterType.
     */
    private boolean RouterBlackListType = false;

    /**
     * DNS servers for the tun device; when the list is empty, establishTunDevice adds two fixed
     * public resolvers instead.
     */
    private ArrayList<String> dnsArrayList = new ArrayList<String>();
    /**
     * Record the last value sent for options 6 and 8 by setProxyOption.
     */
    private boolean defauleOBF = true;
    private boolean defauleGroupPacket = true;
    /**
     * Set by createToVpn and cleared on disconnect; tells reconnect whether to rebuild the tun
     * device after reconnecting.
     */
    private boolean isEstablishTunDevice = false;

    private Timer checkDataTimer;
    private TimerTask checkDataTask;
    /**
     * Send count seen at an earlier monitor tick; 0 means no baseline yet, so the first tick only
     * records it.
     */
    private long currentSendCount = 0;
    /**
     * Seconds between monitor ticks, and also the amount taken off leftTime per tick.
     */
    private int spaceTime = 8;
    /**
     * Idle window in minutes, set through option 4098.
     */
    private long networkMonitorInterval = networkMonitorInterval_DefaultValue;
    /**
     * Option 4097 switch; startNetworkMonitor does nothing while it is false.
     */
    private boolean networkMonitor = false;
    /**
     * When true, a successful connect starts the reconnect timer, and the traffic monitor no
     * longer disconnects when the line goes idle.
     */
    private boolean isReconnect = false;
    /**
     * Reconnect period in milliseconds; setReconncet stores seconds times 1000, so 5 gives 5000.
     */
    private long interval = 2 * 1000;
    private DatagramSocket udpSocket;
    /**
     * Seconds left in the current idle window, reduced by spaceTime on each tick.
     */
    private long leftTime;

    private Timer reconnectTimer;
    /**
     * Last status given to updateNtlsConnectedStatus; null before the first connect attempt.
     */
    private ConnectStatus connectStatus;
    /**
     * Handle of the current connection, used by the route, report and teardown calls; reset to 0
     * only after a successful disconnect.
     */
    private long m_LastConnection;
    /**
     * Callback handed out through getNtlsBrokenCallBack; the traffic monitor calls it with false
     * after an idle disconnect. While reconnect is active it holds reconnectBrokenCallBack.
     */
    private NtlsBrokenCallBack ntlsBrokenCallBack;
    /**
     * The app's own callback, saved by startReconnectTimer before the wrapper takes its place.
     */
    private NtlsBrokenCallBack appNtlsBrokenCallBack;
    /**
     * On a kick-off the wrapper stops the reconnect timer and forwards the result; a
     * failure is forwarded only when reconnect is disabled.
     */
    private final NtlsBrokenCallBack reconnectBrokenCallBack = new NtlsBrokenCallBack() {
        @Override
        public void ntlsBrokenCallBack(boolean kickedOff) {
            if (kickedOff) {
                stopReconnectTimer();

                if (Olym_Ntls_SecurityEngine.getInstance().appNtlsBrokenCallBack != null) {
                    appNtlsBrokenCallBack.ntlsBrokenCallBack(kickedOff);
                }
            } else {
                if (!isReconnect) {
                    if (Olym_Ntls_SecurityEngine.getInstance().appNtlsBrokenCallBack != null) {
                        appNtlsBrokenCallBack.ntlsBrokenCallBack(kickedOff);
                    }
                }
            }
        }
    };

    public NtlsBrokenCallBack getNtlsBrokenCallBack() {
        return ntlsBrokenCallBack;
    }

    /**
     * Setting this while reconnect is active replaces the wrapper; the next startReconnectTimer
     * then saves the new value as the app callback and wraps it again.
     */
    public void setNtlsBrokenCallBack(NtlsBrokenCallBack ntlsBrokenCallBack) {
        this.ntlsBrokenCallBack = ntlsBrokenCallBack;
    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private Olym_Ntls_SecurityEngine() {
    }


    /**
     * The unlocked null test skips the class lock once the instance exists, and the second test
     * inside the lock stops two racing threads from each creating one.
     */
    public static Olym_Ntls_SecurityEngine getInstance() {
        if (ntlsInterface == null) {
            synchronized (Olym_Ntls_SecurityEngine.class) {
                if (ntlsInterface == null) {
                    ntlsInterface = new Olym_Ntls_SecurityEngine();
                }
            }
        }
        return ntlsInterface;
    }

    private boolean isUserPemission() {
        return isUserPemission;
    }

    private void setUserPemission(boolean userPemission) {
        isUserPemission = userPemission;
    }

    private boolean isNtlsVpnActivityAlive() {
        return NtlsVpnActivityAlive;
    }

    private void setNtlsVpnActivityAlive(boolean ntlsVpnActivityAlive) {
        NtlsVpnActivityAlive = ntlsVpnActivityAlive;
    }

    private ArrayList<RouterObj> getCurrentRouterArray() {
        return currentRouterArray;
    }

    /**
     * Connects with the stored ConnectType, holding the class lock so two connects, one of them
     * possibly from the reconnect timer, do not interleave. Status goes to CONNECTING, then to
     * CONNECTED or DISCONNECTED. A handle from 1 up, or -30000 and below, counts as success;
     * anything from -29999 to 0 fails with -3002. A SecurityEngineException from the engine
     * becomes a SecEngineException with the same status and leaves the status DISCONNECTED.
     */
    public void ConnectNTLSServerEx(String serverIP, int serverPort, String serverId, int cipherAlg, boolean isCompress, String userID, int protocolType) throws SecEngineException {
        synchronized (Olym_Ntls_SecurityEngine.class) {
            try {
                Log.i(TAG, "ConnectNTLSServerEx Method");
                SecurityEngine je = SecurityEngine.getInstance();
                updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTING);
                if (ConnectType == 1) {// 普通连接
                    // Types 1 and 4 ignore serverId and userID and authenticate with the stored
                    // account, password and hash type.
                    m_LastConnection = connect2ServerSRP5(serverIP, serverPort, last_account, last_password, last_hashType, cipherAlg, isCompress, protocolType);
                } else if (ConnectType == 2) {//  统一密码平台
                    // The fixed number and empty strings are passed as given; only the last
                    // argument differs from the type-3 call.
                    m_LastConnection =je.ConnectNTLSServerEx5(je.m_proxyHandle, serverIP, serverPort, serverId, 295715712, cipherAlg, isCompress, userID, protocolType, "", 0, -1, 1, "", -1, "");
                } else if (ConnectType == 3) {//AuthInfo 认证的时候带
                    m_LastConnection =je.ConnectNTLSServerEx5(je.m_proxyHandle, serverIP, serverPort, serverId, 295715712, cipherAlg, isCompress, userID, protocolType, "", 0, -1, 1, "", -1, last_authInfo);
                } else if (ConnectType == 4) {// 走SRP 连接 tun
                    m_LastConnection = connect2ServerSRP5(serverIP, serverPort, last_account, last_password, last_hashType, cipherAlg, isCompress, protocolType);
                } else {
                    // Reached for ConnectType 0, for example after disConnectNtlsServer has reset
                    // it.
                    m_LastConnection = je.ConnectNTLSServerEx(je.m_proxyHandle, serverIP, serverPort, serverId, cipherAlg, isCompress, userID, protocolType);
                }

                // Example: a handle of 12345 or -30001 counts as connected, while 0 or -1 takes
                // the failure branch.
                if (m_LastConnection <= -30000 || m_LastConnection > 0) {
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTED);
                    // Stop before start, so a repeat connect does not leave a second reconnect
                    // timer or traffic monitor running. startReconnectTimer does nothing unless
                    // reconnect is enabled, startNetworkMonitor nothing unless option 4097 is on.
                    stopReconnectTimer();
                    startReconnectTimer();
                    stopNetworkMonitor();
                    startNetworkMonitor();
                } else {
                    SecEngineException se = new SecEngineException(-3002);
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
                    throw se;
                }
            } catch (SecurityEngineException e) {
                updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
                throw new SecEngineException(e.getStatus());
            }
        }
    }

    public void createNtlsByTun(Context context, String serverIP, int serverPort) throws SecEngineException {
        // Blocks the caller, polling once a second until VPN consent arrives (then connects and
        // returns) or the consent activity reports denial or the thread is interrupted (then
        // throws -3001). Must run off the main thread, because the activity's callbacks are
        // delivered there and cannot arrive while this loop sleeps.
        isUserPemission = false;
        // 获取VPN权限
        if (NtlsVpnService.prepare(context) == null) {
            // A null from prepare means consent is already held, so the first poll a second later
            // goes ahead without showing the activity.
            isUserPemission = true;
        } else {
            // The activity runs in a new task because context need not be an Activity; it reports
            // back only through the singleton's flags.
            Intent intent = new Intent(context, NtlsVpnActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        this.NtlsVpnActivityAlive = true;

        while (isNtlsVpnActivityAlive()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // an interrupt cancels the wait, which ends as a denial
                Thread.currentThread().interrupt();
                break;
            }
            // On consent the loop clears the alive flag, starts the service and builds the tunnel;
            // an error from createToVpn propagates as it is, not as -3001.
            if (isUserPemission()) {
                this.setNtlsVpnActivityAlive(false);
                context.startService(new Intent(context, NtlsVpnService.class));
                // createToVpn uses this object's Builder and throws -3001 if it is null.
                mVpnService = new NtlsVpnService();
                if (mVpnService != null) {
                    // This path passes an empty userId and takes the defaults of the
                    // three-argument createToVpn.
                    createToVpn("", serverIP, serverPort);
                    return;
                }
            }
        }
        throw new SecEngineException(-3001);
    }

    /**
     * Same consent wait as the three-argument form, then connects with the caller's user, server
     * id, algorithm, compression and protocol instead of the defaults.
     */
    public void createNtlsByTun(Context context, String serverIP, int serverPort, String userId, String serverId, int algID, boolean compress, int protocolType) throws SecEngineException {
        isUserPemission = false;
        // 获取VPN权限
        if (NtlsVpnService.prepare(context) == null) {
            isUserPemission = true;
        } else {
            Intent intent = new Intent(context, NtlsVpnActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        this.NtlsVpnActivityAlive = true;
        while (isNtlsVpnActivityAlive()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // an interrupt cancels the wait, which ends as a denial
                Thread.currentThread().interrupt();
                break;
            }
            if (isUserPemission()) {
                this.setNtlsVpnActivityAlive(false);
                context.startService(new Intent(context, NtlsVpnService.class));
                mVpnService = new NtlsVpnService();

                if (mVpnService != null) {
                    createToVpn(userId, serverIP, serverPort, serverId, algID, compress, protocolType);
                    return;
                }
            }
        }
        throw new SecEngineException(-3001);
    }

    /**
     * Type 1 through the tunnel: stores the arguments for ConnectNTLSServerEx and reconnect, then
     * waits for consent. createToVpn then connects with its own default algorithm and compression,
     * and overwrites last_cipherAlg and last_compressed with them.
     */
    public void connectNTLSServerWithSRP5Ex(Context context, String userName, String password, String serverIP, int serverPort, int algID, boolean compress) throws SecEngineException {
        this.ConnectType = 1;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = userName;
        this.last_password = password;
        this.last_cipherAlg = algID;
        this.last_compressed = compress;
        createNtlsByTun(context, serverIP, serverPort);
    }

    /**
     * Type 4 with hash type 2; after connecting, createToVpn skips the tun build for this type, so
     * consent is obtained but no tun device is created on this call.
     */
    public void connectTunNTLSServerWithSRP5(Context context, String serverIP, int serverPort, String userName, String password, int algID, boolean compress, int protocolType) throws SecEngineException {
        this.ConnectType = 4;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = userName;
        this.last_password = password;
        this.last_cipherAlg = algID;
        this.last_compressed = compress;
        this.last_protocol = protocolType;
        this.last_hashType = 2;
        createNtlsByTun(context, serverIP, serverPort);
    }

    // 统一签名
    public void connectNTLSServerWithUnionSign(Context context, String serverIP, int serverPort) throws SecEngineException {
        // Union-sign path with default arguments; nothing is stored beforehand, and createToVpn
        // records the arguments after connecting.
        this.ConnectType = 2;
        createNtlsByTun(context, serverIP, serverPort);
    }

    // 统一签名
    public void connectNTLSServerWithUnionSign(Context context, String serverIP, int serverPort, String userId, String serverId, int algID, boolean compress, int protocolType) throws SecEngineException {
        // Same, passing the caller's connection arguments through to createToVpn.
        this.ConnectType = 2;
        createNtlsByTun(context, serverIP, serverPort, userId, serverId, algID, compress, protocolType);
    }

    // 认证信息
    public void connectNTLSServerWithAuthInfo(Context context, String userName, String password, String serverIP, int serverPort, int algID, boolean compress, String authInfo) throws SecEngineException {
        this.ConnectType = 3;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = userName;
        this.last_password = password;
        this.last_cipherAlg = algID;
        this.last_compressed = compress;
        // A given authInfo is sent as it is. Null builds a JSON object instead, in which
        // JSONObject.quote escapes and quotes the user name and password, and a null password is
        // sent as an empty string.
        if (authInfo != null) {
            this.last_authInfo = authInfo;
        } else {
            this.last_authInfo = String.format("{\"authtype\":\"%s\", \"username\":%s, \"userpass\":%s, \"authdata\":\"%s\",\"random\":\"%s\"}",
                    "nisc_sm9_auth", JSONObject.quote(userName), JSONObject.quote(password == null ? "" : password), "", "");
        }
        createNtlsByTun(context, serverIP, serverPort);
    }


    /**
     * Connects as type 1 without a tunnel or VPN consent and returns the handle; serverId is null,
     * and userName also goes in as userID, which the SRP5 branch ignores.
     */
    public long connect2ServerSRP5Ex(String serverIP, int serverPort, String userName, String password, int algID, boolean compress, int protocolType) throws SecEngineException {


        this.ConnectType = 1;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = userName;
        this.last_password = password;
        this.last_cipherAlg = algID;
        this.last_compressed = compress;
        this.last_protocol = protocolType;
        ConnectNTLSServerEx(serverIP, serverPort, null, algID, compress, userName, protocolType);
        return m_LastConnection;
    }


    /**
     * As the form above, but type 4, with the caller's hash type stored in last_hashType.
     */
    public long connect2ServerSRP5Ex(String serverIP, int serverPort, String userName, String password, int hashAlgID, int algID, boolean compress, int protocolType) throws SecEngineException {

        this.ConnectType = 4;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = userName;
        this.last_password = password;
        this.last_cipherAlg = algID;
        this.last_compressed = compress;
        this.last_protocol = protocolType;
        this.last_hashType = hashAlgID;
        ConnectNTLSServerEx(serverIP, serverPort, null, algID, compress, userName, protocolType);
        return m_LastConnection;
    }

    /**
     * Calls the engine's SRP5 connect with a fixed multi-line parameter text and the constant 355
     * next to the caller's values; an engine error is rethrown as SecEngineException with the same
     * status.
     */
    private long connect2ServerSRP5(String serverIP, int serverPort, String userName, String password, int hashAlgID, int algID, boolean compress, int protocolType) throws SecEngineException {

        Log.i(TAG, "connect2ServerSRP5 Method");

        try {
            Log.i(TAG, "Connect2ServerSRP5Ex Method");

            return SecurityEngine.getInstance().Connect2ServerSRP5Ex(serverIP, serverPort, userName, password, hashAlgID, "fid 4\n" +
                    "fp 82434016654578246444830763105245969129603161266935169637912592173415460324733\n" +
                    "order 82434016654578246444830763105245969129316048019845143771873730126023764135717\n" +
                    "a 0\n" +
                    "b 5\n" +
                    "ecp 4\n" +
                    "kdf 16512\n" +
                    "g [10371068904718592405283789216100605118758028153015845834803028547048992041731," +
                    "48865726653847051402969947819567663350410067426146405171313825373596401854217]\n", 355, algID, compress, protocolType);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }

    }


    /**
     * Type-1 connect without a tunnel and with an empty userID; the handle is then available from
     * lastConnectHandle.
     */
    public void connectNTLSServerWithSRP5(String userName, String password, String serverIP, int serverPort, int algID, boolean compress, int protocolType) throws SecEngineException {
        this.ConnectType = 1;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = userName;
        this.last_password = password;
        this.last_cipherAlg = algID;
        this.last_compressed = compress;
        ConnectNTLSServerEx(serverIP, serverPort, null, algID, compress, "", protocolType);
    }

    /**
     * Fills in a null server id, the fixed algorithm value, no compression and protocol 1.
     */
    private void createToVpn(String userId, String serverIP, int serverPort) throws SecEngineException {
        createToVpn(userId, serverIP, serverPort, null,0xE0021991, false, 1);
    }

    /**
     * Drops any earlier tun device, resolves a host name to an address, connects, and only then
     * stores the arguments for reconnect, so a failed connect leaves the earlier values in place.
     * An empty serverIP does nothing beyond closing the old device.
     */
    private void createToVpn(String userId, String serverIP, int serverPort, String serverId, int algId,boolean isCompress,int versionType) throws SecEngineException {
        if (mVpnService == null) {
            SecEngineException secEngineException = new SecEngineException(-3001);
            Log.i(TAG, "createToVpn Method", secEngineException);
            throw secEngineException;
        }
        isEstablishTunDevice = true;
        // Closing first means a repeat tunnel request replaces the tun interface and proxy module
        // 5 instead of adding a second one.
        closeTunDevice();
        if (!TextUtils.isEmpty(serverIP)) {
            // Resolves a host name before connecting so that filterIp later compares dotted
            // numbers; a name that cannot be resolved is passed on unchanged.
            serverIP = isIpIfNoWithParse(serverIP);
            ConnectNTLSServerEx(serverIP, serverPort, serverId, algId, isCompress, userId, versionType);
            this.last_serverIP = serverIP;
            this.last_serverPort = serverPort;
            this.last_serverId = serverId;
            this.last_cipherAlg = algId;
            this.last_compressed = isCompress;
            this.last_userId = userId;
            this.last_protocol = versionType;
            // 建立隧道虚拟网卡
            if (ConnectType != 4) {
                try {
                    // If the build fails, the reconnect timer started by ConnectNTLSServerEx is
                    // stopped, so it does not retry a connection whose tunnel could not be built.
                    establishTunDevice(serverIP);
                } catch (SecEngineException e) {
                    stopReconnectTimer();
                    throw new SecEngineException(e.getStatus());
                }
            }
        }
    }

    /**
     * Builds the tun interface for the current handle. It reads the address and route text from
     * the engine, sets DNS, address, routes and the app filter on a new Builder, establishes it,
     * and passes the file descriptor to the engine as proxy module 5. A SecurityEngineException
     * from the engine closes the connection and is rethrown with its status.
     */
    public void establishTunDevice(String serverIP) throws SecEngineException {
        try {
            String strroute = null;
            String strIP = null;
            final int maxDNS = 20;
            final long sleepTime = 300;
            SecurityEngine je = SecurityEngine.getInstance();

            // Attribute 36 gives the route text and 37 the address in ip/prefix form. Reads are
            // tried up to 20 times, 300 ms apart (19 sleeps, about 5.7 s), and the twentieth
            // failure is thrown with the engine's status.
            for (int i = 0; i < maxDNS; i++) {
                try {
                    strroute = je.GetStringGlobalStringAttributeNew(36, (int) m_LastConnection);
                    strIP = je.GetStringGlobalStringAttributeNew(37, (int) m_LastConnection);
                } catch (SecurityEngineException e1) {
                    if (i < (maxDNS -1) ) {
                        try {
                            Thread.sleep(sleepTime);
                            continue;
                        } catch (InterruptedException e) {
                            // An interrupted sleep still moves on to the next attempt.
                            e.printStackTrace();
                            continue;
                        }
                    }
                    throw new SecEngineException(e1.getStatus());
                }
                break;
            }

            // A descriptor left from an earlier build is closed before a new one is made; an error
            // while closing is only printed.
            if (descriptor != null) {
                try {
                    descriptor.close();
                    descriptor = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Builder is an inner class of VpnService, so it is created from the service instance.
            mBuilder = mVpnService.new Builder();
            mBuilder.setSession("NtlsVpnService");
            if (dnsArrayList.size() > 0) {
                for (String ip : dnsArrayList) {
                    mBuilder.addDnsServer(ip);
                }
            } else {
                // Fallback resolvers, used only when setDnsArrayList has supplied none.
                mBuilder.addDnsServer("8.8.8.8");
                mBuilder.addDnsServer("114.114.114.114");
            }
            try {
                if (strIP == null) {
                    throw new SecEngineException(-3002);
                }
                String IPStr = strIP.split("/")[0];
                int IPPrefix = Integer.valueOf(strIP.split("/")[1]);

                mBuilder.addAddress(InetAddress.getByName(IPStr), IPPrefix);
            } catch (UnknownHostException e) {
                throw new SecEngineException(-3003);
            }

            serverIP = isIpIfNoWithParse(serverIP);
            // Null route text, or text without a CRLF, ends in -3004.
            ArrayList<RouterObj> routerList = ParseResponseStr(strroute);

            if (routerList == null) {
                throw new SecEngineException(-3004);
            }
            ArrayList<RouterObj> routerList2 = new ArrayList<RouterObj>();
            // 处理 0.0.0.0 数据，谨慎修改
            for (int i = 0; i < routerList.size(); i++) {
                if (routerList.get(i).getIp().equals("0.0.0.0")) {
                    routerList2 = getRouterArray();
                    routerList.remove(i);
                }
            }
            // Type-2 entries remove an exact address match from the set built so far, and every
            // other type adds its entry; an exclusion therefore removes only blocks already
            // present, such as those that came from 0.0.0.0.
            for (int i = 0; i < routerList.size(); i++) {
                RouterObj ro = routerList.get(i);
                if (ro.getType() == 2) {
                    String str = ro.getIp();
                    for (int j = 0; j < routerList2.size(); j++) {
                        if (str.equals(routerList2.get(j).getIp())) {
                            routerList2.remove(j);
                        }
                    }
                } else {
                    routerList2.add(ro);
                }
            }

            // New lists for each build, so routes from an earlier build do not carry over.
            currentIpArray = new ArrayList<String>();
            currentRouterArray = new ArrayList<RouterObj>();
            for (int i = 0; i < routerList2.size(); i++) {
                RouterObj ro = routerList2.get(i);
                long prefixLen = maskToInt(ro.getMask());
                filterIp(serverIP, ro.getIp(), prefixLen);
            }

            for (int i = 0; i < currentRouterArray.size(); i++) {
                String Mask = currentRouterArray.get(i).getMask();
                int prefixLength = Long.toBinaryString(ipToLong(Mask)).replace("0", "").length();
                mBuilder.addRoute(currentRouterArray.get(i).getIp(), prefixLength);
            }

            // addAllowedApplication and addDisallowedApplication exist from API 21, hence the SDK
            // check; a package that is not installed is printed and skipped. With an empty list
            // neither call is made, and VpnService then routes every app.
            if (isBlackListModel()) {
                for (int i = 0; i < packageFilterList.size(); i++) {
                    if (Build.VERSION.SDK_INT > 20) {
                        try {
                            mBuilder.addDisallowedApplication(packageFilterList.get(i));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                for (int i = 0; i < packageFilterList.size(); i++) {
                    if (Build.VERSION.SDK_INT > 20) {
                        try {
                            mBuilder.addAllowedApplication(packageFilterList.get(i));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // establish returns null when consent is missing or has been revoked; that case fails
            // with -3005.
            descriptor = mBuilder.establish();
            if (descriptor == null) {
                throw new SecEngineException(-3005);
            }
            int tunFd = descriptor.getFd();
            // 最多尝试 6 次，失败后间隔 300ms 重试
            int i = 0;
            // The engine receives the tun descriptor as module 5, the same module closeTunDevice
            // removes. It gets up to 6 attempts, 300 ms apart, after which the last engine status
            // is thrown.
            while (i < 6) {
                try {
                    je.AddNTLSProxyModuleEx2(je.m_proxyHandle, 0,
                            5, "", 0, 0, 0,
                            tunFd, "");
                } catch (SecurityEngineException e) {
                    SecEngineException failure = new SecEngineException(e.getStatus());
                    try {
                        Thread.sleep(300);
                        i++;
                        if (i < 6) {
                            continue;
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (i < 6) {
                        continue;
                    } else {
                        throw failure;
                    }
                }
                break;
            }
            return;
        } catch (SecurityEngineException e) {
            // The connection is closed so that a failed tunnel build does not leave a connection
            // with no device.
            closeNTLSConnect();
            throw new SecEngineException(e.getStatus());
        }
    }

    public void disConnectNtlsServer() throws SecEngineException {
        Log.i(TAG, "DisconnectNTLSServer Method");
        // Timers are stopped before the connection is closed, so neither a reconnect tick nor the
        // traffic monitor acts on the half-closed session. The reconnect timer is stopped even
        // when reconnect was switched off after it started. Resetting ConnectType to 0 means a
        // later reconnect uses the basic call.
        stopReconnectTimer();
        if (networkMonitor) {
            stopNetworkMonitor();
        }
        ConnectType = 0;
        isEstablishTunDevice = false;
        // If closing the connection throws, the tun device stays open and the exception reaches
        // the caller.
        closeNTLSConnect();
        closeTunDevice();
    }

    /**
     * Asks the engine to close m_LastConnection. The status moves to DISCONNECTING and then
     * DISCONNECTED; on an engine error it stays DISCONNECTING and the handle is kept.
     */
    private void closeNTLSConnect() throws SecEngineException {
        try {
            SecurityEngine je = null;
            Log.i(TAG, "closeNTLSConnect Method");
            updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTING);
            je = SecurityEngine.getInstance();
            je.DisconnectNTLSServer(je.m_proxyHandle, m_LastConnection);
            updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        // Reset only on success, so later route and report calls pass handle 0.
        m_LastConnection = 0;
    }

    /**
     * Acts only when both a descriptor and a service exist. It closes the descriptor, removes
     * module 5 and stops the service, in that order; a failure in either of the first two steps
     * raises -3006 and leaves the descriptor set.
     */
    private void closeTunDevice() throws SecEngineException {
        if (descriptor != null && mVpnService != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                throw new SecEngineException(-3006);
            }
            try {
                SecurityEngine.getInstance().RemoveNTLSProxyModule(SecurityEngine.getInstance().m_proxyHandle, 5);
            } catch (SecurityEngineException e) {
                throw new SecEngineException(-3006);
            }
            mVpnService.stopSelf();
            descriptor = null;
        }
    }

    /***
     * 往服务器上报设备信息
     */
    public int reportDeviceId(String contents, int selfPort) throws SecEngineException {
        try {
            Log.i(TAG, "reportDeviceId Method");
            // Goes to m_LastConnection, so it acts on the latest connection and passes 0 after a
            // disconnect.
            return SecurityEngine.getInstance().reportDeviceId(m_LastConnection, contents, selfPort);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }

    }

    /***
     * 代理上报设备信息
     */
    public int proxyReportDeviceIdEx(int iDevicePlatform, String uName, String uPassCode) throws SecEngineException {
        try {
            Log.i(TAG, "proxyReportDeviceIdEx Method");

            // A null pass code returns 0 without contacting the engine.
            if (uPassCode == null) {
                return 0;
            }
            String devPlatform = "uim_auth";
            // Platforms 1 and 2 select a signature auth type; 0 and any other value fall back to
            // uim_auth.
            switch (iDevicePlatform) {
                case 1:
                    devPlatform = "mobile_signature_auth";
                    break;
                case 2:
                    devPlatform = "ipad_signature_auth";
                    break;
                case 0:
                default:
                    devPlatform = "uim_auth";
                    break;
            }

            // Example: platform 1, user u1 and pass code 1234 give an authdata of
            // "mobile_signature_auth:1234" with an empty userpass; the length passed is the
            // string's char count.
            String authData = String.format("{\"authtype\":\"%s\", \"username\":%s, " +
                            "\"userpass\":\"%s\", \"authdata\":%s}", "hncd_user_auth",
                    JSONObject.quote(uName), "", JSONObject.quote(devPlatform + ":" + uPassCode));

            SecurityEngine je = SecurityEngine.getInstance();
            return je.ProxyReportDeviceIdEx(m_LastConnection, authData, authData.length());
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /***
     * 添加路由策略
     */
    public int addRoutePolicy(String routerStr) throws SecEngineException {
        try {
            Log.i(TAG, "addRoutePolicy Method");
            // Applied to the current handle; the engine's return value is passed through.
            return SecurityEngine.getInstance().AddRoutePolicy(routerStr, m_LastConnection);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /***
     * 删除路由策略
     */
    public int delRoutePolicy(String routerStr) throws SecEngineException {
        try {
            Log.i(TAG, "delRoutePolicy Method");
            return SecurityEngine.getInstance().delRoutePolicy(routerStr, m_LastConnection);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /***
     * 清除所有路由
     */
    public void clearRoute() throws SecEngineException {
        try {
            Log.i(TAG, "clearRoute Method");
            SecurityEngine je = SecurityEngine.getInstance();
            je.ClearRoute(m_LastConnection);
            return;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }


    /***
     * 根据句柄获取当前连接个数
     *
     * @return NTLS连接个数
     */
    public int getNTLSConnectedCount() throws SecEngineException {
        try {
            SecurityEngine je = SecurityEngine.getInstance();
            // Counts connections on the shared proxy handle rather than on m_LastConnection;
            // reconnect and the traffic monitor treat 0 as the connection being gone.
            return je.GetNTLSConnectedCount(je.m_proxyHandle);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /***
     * 添加白名单和黑名单
     */
    public void addAppToNtls(Context mContext, ArrayList<String> apps) {

        // Replaces the whole list; the change takes effect only when establishTunDevice next
        // builds the tun interface.
        packageFilterList.clear();
        packageFilterList.addAll(apps);
    }

    /***
     * 打印路由表
     */
    public String getLocalRouter() {
        // Returns each installed route's address followed by ';', without masks; the result is
        // empty before the first tunnel build.
        StringBuffer sb = new StringBuffer();
        if (currentRouterArray != null) {
            Iterator<RouterObj> it = currentRouterArray.iterator();
            while (it.hasNext()) {
                sb.append(it.next().toString());
            }
        }
        return sb.toString();
    }

    /***
     * 获取 地址段，比如8.0.0.0/255.0.0.0
     */
    private static ArrayList<RouterObj> getRouterArray() {
        ArrayList<RouterObj> mArrayList = new ArrayList<RouterObj>();
        for (int i = 1; i < 255; i++) {
            if (i != 127) {
                String routerStr = String.valueOf(i) + ".0.0.0";
                RouterObj a = new RouterObj();
                a.setIp(routerStr);
                a.setMask("255.0.0.0");
                mArrayList.add(a);
            }
        }
        return mArrayList;
    }

    /***
     * 解析从服务端得到的路由表信息，组合成路由类
     */
    private ArrayList<RouterObj> ParseResponseStr(String str) {
        // Returns null for null text or text without a CRLF, which establishTunDevice reports as
        // -3004.
        if (str == null || !str.contains("\r\n")) {
            return null;
        } else {
            ArrayList<RouterObj> resultArray = new ArrayList<RouterObj>();
            // Each CRLF line is split on spaces: field 1 is the address, 2 the mask, 3 and 4 the
            // start and end port, and 6 the type as an integer; fields 0 and 5 are not read.
            String strArray[] = str.split("\r\n");
            for (int i = 0; i < strArray.length; i++) {
                String innerArray[] = strArray[i].split(" ");
                if (innerArray.length > 0) {
                    RouterObj ro = new RouterObj();
                    String mIp = innerArray[1];
                    String mMask = innerArray[2];
                    String StartPort = innerArray[3];
                    String EndPort = innerArray[4];
                    String strIpAttay[] = mIp.split("\\.");
                    String strMaskArray[] = mMask.split("\\.");
                    for (int j = 0; j < strIpAttay.length; j++) {
                        int in_int = Integer.valueOf(strIpAttay[j]);
                        int mask_int = Integer.valueOf(strMaskArray[j]);
                        if (mask_int == 0) {
                            strIpAttay[j] = String.valueOf(in_int & mask_int);
                        }
                    }

                    StringBuffer sb = new StringBuffer();
                    for (int k = 0; k < strIpAttay.length; k++) {
                        sb.append(strIpAttay[k]);
                        // A dot after each of the first three octets restores dotted form.
                        if (k < 3) sb.append(".");
                    }

                    ro.setIp(sb.toString());
                    ro.setMask(mMask);
                    ro.setStartPort(StartPort);
                    ro.setEndPort(EndPort);
                    ro.setType(Integer.valueOf(innerArray[6]));
                    resultArray.add(ro);
                }
            }
            return resultArray;
        }
    }


    /***
     * 将IP地址转换成long
     */
    private long ipToLong(String ip) {
        long[] ip2 = new long[4];
        // 先找到IP地址字符串中.的位置
        int position1 = ip.indexOf(".");
        int position2 = ip.indexOf(".", position1 + 1);
        int position3 = ip.indexOf(".", position2 + 1);
        // 将每个.之间的字符串转换成整型
        ip2[0] = Long.parseLong(ip.substring(0, position1));
        ip2[1] = Long.parseLong(ip.substring(position1 + 1, position2));
        ip2[2] = Long.parseLong(ip.substring(position2 + 1, position3));
        ip2[3] = Long.parseLong(ip.substring(position3 + 1));
        return (ip2[0] << 24) + (ip2[1] << 16) + (ip2[2] << 8) + ip2[3];
    }

    /***
     * 获取本机软件包名
     */
    private String getMyPackageName(Context context) {
        // Returns null when the package lookup throws.
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),
                            0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /***
     * 通过本地获得私钥
     */
    public String downloadPrvKeyByLocal(String uid, String password, int maxRand, boolean fromSDCard) throws IOException {
        // Delegates to the other engine with uid, password and fromSDCard; maxRand is not passed
        // on.
        return Olym_MiJiuLing_SecurityEngine.getInstance().doProxyPost(uid, password, fromSDCard);

    }

    /***
     * 生成随机字符串
     */
    private String getRandomString(int length) {
        // Each character is, with equal chance, a decimal digit, an upper-case letter from A to Y
        // or a lower-case letter from a to y, drawn from SecureRandom.
        StringBuilder strb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            int mode = random.nextInt(3);
            switch (mode) {
                case 0:
                    strb.append(random.nextInt(10));
                    break;
                case 1:
                    strb.append((char) (random.nextInt(25) + 65));
                    break;
                case 2:
                    strb.append((char) (random.nextInt(25) + 97));
                    break;
                default:
                    break;
            }
        }
        return strb.toString();
    }

    /***
     * 是否是黑名单模式
     */
    private boolean isBlackListModel() {
        return this.RouterBlackListType;
    }

    public void setRouterType(boolean flag) {
        this.RouterBlackListType = flag;
    }

    /****
     * 初始化路由表
     */
    private void filterIp(String ip, String router, long prefixLen) {
        // Adds one route to currentRouterArray, split so it does not cover the server address ip.
        // A route whose first octet differs from the server's, or whose later non-zero octets
        // differ, is added whole at its own prefix. A matching route is expanded at its first zero
        // octet into 254 smaller blocks, recursing into the block that holds the server; at the
        // last octet, hosts 1 to 254 are added as /32 except the server.
        String routerArray[] = router.split("\\.");
        String ipArray[] = ip.split("\\.");
        boolean octet1Differs = false;
        boolean octet2Differs = false;
        boolean octet3Differs = false;

        // The first octet is always compared; octets 2 and 3 count as different only when the
        // route octet is non-zero, because a zero there spans every value.
        octet1Differs = !(routerArray[0].equals(ipArray[0]));

        if (!routerArray[1].equals(ipArray[1]) && !routerArray[1].equals("0")) {
            octet2Differs = true;
        }
        if (!routerArray[2].equals(ipArray[2]) && !routerArray[2].equals("0")) {
            octet3Differs = true;
        }
        if (routerArray[0].equals("0") || ((!routerArray[0].equals("0")) &&
                (routerArray[0].equals(ipArray[0]) && !octet1Differs && !octet2Differs && !octet3Differs))) {
            // A route starting with 0 covers every first octet: each of 1 to 254 becomes a /8
            // block, and the block with the server's first octet is split further.
            if (routerArray[0].equals("0")) {
                for (int i = 1; i <= 254; i++) {
                    String tempStr = i + "." + routerArray[1] + "." + routerArray[2] +
                            "." + routerArray[3];
                    String tempMask = getNetMask(8);
                    if ((i + "").equals(ipArray[0])) {
                        filterIp(ip, tempStr, 8);
                    } else {
                        addRouter(tempStr, tempMask);
                    }
                }
            } else if (routerArray[1].equals("0")) {
                if (prefixLen != 32) {
                    for (int i = 1; i <= 254; i++) {
                        String tempStr = routerArray[0] + "." + i + "." + routerArray[2] +
                                "." + routerArray[3];
                        String tempMask = getNetMask(16);
                        if (routerArray[0].equals(ipArray[0]) && (i + "").equals(ipArray[1])) {
                            filterIp(ip, tempStr, 16);
                        } else {
                            addRouter(tempStr, tempMask);
                        }
                    }
                } else {
                    String tempMask = getNetMask(32);
                    addRouter(router, tempMask);
                }
            } else if (routerArray[2].equals("0")) {
                if (prefixLen != 32) {
                    for (int i = 1; i <= 254; i++) {
                        String tempStr = routerArray[0] + "." + routerArray[1] + "." + i +
                                "." + routerArray[3];
                        String tempMask = getNetMask(24);
                        if (routerArray[0].equals(ipArray[0]) && routerArray[1].equals(ipArray[1])
                                && (i + "").equals(ipArray[2])) {
                            filterIp(ip, tempStr, 24);
                        } else {
                            addRouter(tempStr, tempMask);
                        }
                    }
                } else {
                    String tempMask = getNetMask(32);
                    addRouter(router, tempMask);
                }
            } else if (routerArray[3].equals("0")) {
                // Only the last octet is zero here: a /32 route goes in as it is, and otherwise
                // each host 1 to 254 is added as /32 except the server address.
                if (prefixLen == 32) {
                    String tempMask = getNetMask(32);
                    addRouter(router, tempMask);
                } else {
                    for (int i = 1; i <= 254; i++) {
                        String tempStr = routerArray[0] + "." + routerArray[1] + "."
                                + routerArray[2] + "." + i;
                        String tempMask = getNetMask(32);
                        if (!tempStr.equals(ip)) {
                            addRouter(tempStr, tempMask);
                        }
                    }
                }

            } else {
                // No zero octet: the route is added as a single /32 host whatever its prefix.
                String tempMask = getNetMask(32);
                addRouter(router, tempMask);
            }

        } else {
            // The route does not contain the server, so it is kept at its own prefix, turned back
            // into a dotted mask.
            String tempMask = getNetMask(prefixLen);
            addRouter(router, tempMask);
        }
    }


    private void addRouter(String str, String tempMask) {
        // Skips addresses listed in currentIpArray.
        if (!currentIpArray.contains(str)) {
            RouterObj obj = new RouterObj();
            obj.setIp(str);
            obj.setMask(tempMask);
            currentRouterArray.add(obj);
        }
    }

    /**
     * 通过前缀长度获得子网掩码
     */
    private String getNetMask(long prefixLen) {
        if (prefixLen > 32) return null;
        int mPrefixLen = (int) prefixLen;
        int fullOctets = mPrefixLen / 8;
        int remainingBits = mPrefixLen % 8;
        int mArray[] = new int[4];
        for (int i = 0; i < fullOctets; i++) {
            mArray[i] = 255;
        }
        for (int i = fullOctets; i < mArray.length; i++) {
            mArray[i] = 0;
        }
        for (int i = remainingBits; i > 0; i--) {
            double d = mArray[fullOctets];
            mArray[fullOctets] = (int) (d + Math.pow(2, 8 - i));
        }
        return mArray[0] + "." + mArray[1] + "." + mArray[2] + "." + mArray[3];
    }

    /**
     * 将Mask转换int类型 （1的个数）
     */
    private static long maskToInt(String mask) {
        int num = 0;
        String sArray[] = mask.split("\\.");
        for (int j = 0; j < sArray.length; j++) {
            int in = Integer.parseInt(sArray[j]);
            StringBuffer sb = toBin(in).reverse();
            String bin = sb.toString();
            int one_number = 0;
            for (int i = 0; i < bin.length(); i++) {
                // indexOf jumps to the next 1 at or after i, and the loop's i++ moves past it, so
                // each 1 is counted once.
                i = bin.indexOf("1", i);
                if (i == -1) break;
                one_number++;
            }
            num += one_number;
        }
        return num;
    }

    /***
     * 判断host 是否是IP，如果是IP 返回，不是IP 返回ip
     */
    private String isIpIfNoWithParse(String host) {
        Pattern pattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])" +
                "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
        Matcher matcher = pattern.matcher(host);
        if (!matcher.matches()) {
            // 不是ip地址 那么解析
            try {
                // If the lookup fails, the input is returned unchanged and the caller gets the
                // name back.
                host = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return host;
    }


    /**
     * 十进制转二进制
     */
    private static StringBuffer toBin(int number) {
        // Digits come out least significant first, so 6 gives 011; maskToInt reverses them, though
        // only the number of 1s matters there.
        StringBuffer sb = new StringBuffer();
        sb.append(number % 2);
        int others = number / 2;
        while (others > 0) {
            sb.append(others % 2);
            others = others / 2;
        }
        return sb;
    }


    /**
     * One route: dotted address, dotted mask, port range as text, and a server-given type, where 2
     * marks an exclusion in establishTunDevice.
     */
    private static class RouterObj {
        public String Ip;
        public String Mask;
        public String StartPort;
        public String EndPort;
        public int Type;

        public String getIp() {
            return Ip;
        }

        public void setIp(String ip) {
            Ip = ip;
        }

        public String getMask() {
            return Mask;
        }

        public void setMask(String mask) {
            Mask = mask;
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        @Override
        public String toString() {
            // Prints only the address and a ';', which getLocalRouter strings together.
            StringBuffer sb = new StringBuffer();
            sb.append(Ip);
            sb.append(";");
            return sb.toString();
        }

        public String getStartPort() {
            return StartPort;
        }

        public void setStartPort(String startPort) {
            StartPort = startPort;
        }

        public String getEndPort() {
            return EndPort;
        }

        public void setEndPort(String endPort) {
            EndPort = endPort;
        }
    }

    public int proxySendGenericCommand(int nCommandId, byte[] pData, int nDataSize) throws SecEngineException {
        int retn = 0;
        SecurityEngine je;
        try {
            Log.i(TAG, "proxySendGenericCommand Method");
            je = SecurityEngine.getInstance();
            // Sent on the current handle; the engine's return value is logged and returned.
            retn = je.proxySendGenericCommand(m_LastConnection, nCommandId, pData, nDataSize);
            Log.i(TAG, "proxySendGenericCommand ret " + retn);
            return retn;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String genZSYPassword(String password) throws SecEngineException {
        try {
            SecurityEngine je;
            Log.i(TAG, "genZSYPassword Method");
            je = SecurityEngine.getInstance();
            return je.genZSYPassword(password);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    @Deprecated
    public void setProxyOption(int nOption, String value) throws SecEngineException {
        // Only options 6 and 8 look at value: exactly "1" sends "1", and anything else, including
        // null or empty, sends "0"; every other option sends "1" whatever value holds.
        String setValue = "0";
        SecurityEngine je;
        try {
            if (nOption == 6) {
                if (!TextUtils.isEmpty(value) && value.equals("1")) {
                    defauleOBF = true;
                    setValue = "1";
                } else {
                    defauleOBF = false;
                }
            } else if (nOption == 8) {
                if (!TextUtils.isEmpty(value) && value.equals("1")) {
                    defauleGroupPacket = true;
                    setValue = "1";
                } else {
                    defauleGroupPacket = false;
                }
            } else {
                setValue = "1";
            }
            Log.i(TAG, "setProxyOption Method");
            je = SecurityEngine.getInstance();
            je.setProxyOptionValue(nOption, setValue);

        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /***
     * nOption = 4097：networkMonitor 开关，nValue = 1 开启，其他值关闭
     * nOption = 4098：networkMonitor 的监听时间，单位：分钟，nValue <= 0 时使用默认值 10
     */
    public void setProxyOption(int nOption, int nValue) throws SecEngineException {
        SecurityEngine je;
        Log.i(TAG, "setProxyOptionEx Method " + nOption + " value :" + nValue);
        // Options 4097 and 4098 change only local fields and return without reaching the engine;
        // they take effect at the next startNetworkMonitor.
        if (nOption == SecurityEngineConstant.PROXY_NETWORK_MONITOR_SET) {
            if (nValue == 1)
                networkMonitor = true;
            else {
                networkMonitor = false;
            }
            return;
        } else if (nOption == SecurityEngineConstant.PROXY_NETWORK_MONITOR_INTERVAL_SET) {//默认10
            // Minutes; 3 gives a 180-second idle window, while 0 or a negative value restores 10.
            if (nValue > 0)
                networkMonitorInterval = nValue;
            else
                networkMonitorInterval = networkMonitorInterval_DefaultValue;
            return;
        }
        try {
            String setValue = "0";
            // Same mapping as the string form: for options 6 and 8 a value of 1 sends "1" and any
            // other value "0", and every other option sends "1".
            if (nOption == 6) {
                if (nValue != 1) {
                    defauleOBF = false;
                } else {
                    defauleOBF = true;
                    setValue = "1";
                }
            } else if (nOption == 8) {
                if (nValue != 1) {
                    defauleGroupPacket = false;
                } else {
                    defauleGroupPacket = true;
                    setValue = "1";
                }
            } else {
                setValue = "1";
            }
            je = SecurityEngine.getInstance();
            je.setProxyOptionValue(nOption, setValue);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public ProxytransferCallback getProxytransferCallback() {
        return proxytransferCallback;
    }

    public void setProxytransferCallback(ProxytransferCallback mProxytransferCallback) {
        this.proxytransferCallback = mProxytransferCallback;
    }

    public TwoFactorCallback getTwoFactorCallback() {
        return twoFactorCallback;
    }

    public void setTwoFactorCallback(TwoFactorCallback twoFactorCallback) {
        this.twoFactorCallback = twoFactorCallback;
    }

    public DNSCallback getDnsCallback() {
        return dnsCallback;
    }

    public void setDnsCallback(DNSCallback dnsCallback) {
        this.dnsCallback = dnsCallback;
    }


    public ArrayList<String> getDnsArrayList() {
        return dnsArrayList;
    }

    /**
     * 设置隧道网卡使用的 dns 服务器地址
     */
    public void setDnsArrayList(ArrayList<String> dnsArrayList) {
        // Stores the caller's list object itself, so later changes to that list also affect the
        // next tun build.
        this.dnsArrayList = dnsArrayList;
    }

    public DatagramSocket getUdpSocket() {
        return udpSocket;
    }

    public void setUdpSocket(DatagramSocket udpSocket) {
        this.udpSocket = udpSocket;
    }

    /**
     * Values 0 to 3 reported to ObserverNtlsStatus; reconnect skips a tick while the status is
     * CONNECTING.
     */
    public enum ConnectStatus {
        NTLS_DISCONNECTED(0), NTLS_DISCONNECTING(1),
        NTLS_CONNECTING(2), NTLS_CONNECTED(3);

        private final int val;

        private ConnectStatus(int value) {
            this.val = value;
        }

        public int getValue() {
            return val;
        }
    }

    // 获取连接的发包、收包个数
    public void getPacketCount(long nHandle, int[] sendCount, int[] recvCount) throws SecEngineException {
        // Results land in index 0 of each array, so callers must give arrays of length at least 1.
        try {
            SecurityEngine je = SecurityEngine.getInstance();
            je.GetPacketCount(nHandle, sendCount, recvCount);
        } catch (SecurityEngineException e) {
            e.printStackTrace();
            throw new SecEngineException(e.getStatus());
        }
    }

    // 监听流量开关
    private void startNetworkMonitor() {
        // Starts an idle countdown of networkMonitorInterval minutes, checked every spaceTime
        // seconds; traffic restarts the countdown, and reaching zero disconnects unless reconnect
        // is on. Example: 10 minutes is 600 s with 8 s taken off per tick, so the 76th tick, about
        // 608 s in, finds no time left.
        if (!networkMonitor) return;
        leftTime = networkMonitorInterval * 60;
        checkDataTimer = new Timer();
        checkDataTask = new TimerTask() {
            @Override
            public void run() {
                // Takes the instance lock, the same one the reconnect task takes, so the two timer
                // tasks do not run at the same time.
                synchronized (Olym_Ntls_SecurityEngine.this) {
                    try {
                        if (getNTLSConnectedCount() > 0) {
                            int[] sendCount = new int[1];
                            int[] recvCount = new int[1];
                            if (leftTime > 0) {
                                leftTime = leftTime - spaceTime;
                                getPacketCount(lastConnectHandle(), sendCount, recvCount);
                                // More than one new sent packet since the baseline counts as
                                // traffic: the monitor restarts and leftTime is reset, while the
                                // baseline itself is not updated.
                                if (currentSendCount != 0 && (sendCount[0] - currentSendCount) > 1) {
                                    stopNetworkMonitor();
                                    startNetworkMonitor();
                                    System.out.println("TAG 有流量");
                                } else {
                                    currentSendCount = sendCount[0];
                                    System.out.println("TAG 当前包：" + sendCount[0]);
                                }
                            } else {
                                System.out.println("TAG 没有流量啦");
                                // With reconnect on, this branch does nothing and is reached again
                                // on each tick; otherwise the connection is closed and the
                                // callback gets false.
                                if (!isReconnect) {
                                    disConnectNtlsServer();
                                    if (Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack() != null) {
                                        Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(false);
                                    }
                                }
                            }
                        } else {
                            // No connections remain, so the monitor stops itself.
                            stopNetworkMonitor();
                        }
                    } catch (SecEngineException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The first tick comes after spaceTime seconds and the rest follow at the same spacing,
        // 8000 ms.
        checkDataTimer.schedule(checkDataTask, spaceTime * 1000, spaceTime * 1000);
    }

    /**
     * Does nothing when no monitor runs; it also works from inside the monitor's own task, where
     * Timer.cancel lets the running task finish.
     */
    private void stopNetworkMonitor() {
        if (checkDataTimer != null) {
            checkDataTimer.cancel();
            checkDataTimer = null;
        }

        if (checkDataTask != null) {
            checkDataTask.cancel();
            checkDataTask = null;
        }
    }

    /**
     * @param reconnect 是否允许断线重连
     * @param time      重连的间隔时间，单位：秒
     */
    public void setReconncet(boolean reconnect, long time) {
        // Takes effect at the next startReconnectTimer; while reconnect is on, time must be above
        // 0, because Timer.schedule rejects a period of 0 or less.
        isReconnect = reconnect;
        interval = time * 1000;
    }


    private void startReconnectTimer() {
        if (!isReconnect) return;
        // The app's callback is kept in appNtlsBrokenCallBack and replaced by the wrapper, once:
        // a callback that already is the wrapper is not wrapped again.
        if (ntlsBrokenCallBack != reconnectBrokenCallBack) {
            appNtlsBrokenCallBack = ntlsBrokenCallBack;
            setNtlsBrokenCallBack(reconnectBrokenCallBack);
        }
        reconnectTimer = new Timer();
        reconnectTimerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (Olym_Ntls_SecurityEngine.this) {
                    // Same instance lock as the monitor task.
                    reconnect();
                }
            }
        };
        // The first run is immediate and the rest follow every interval ms, every 2 s with the
        // default 2000.
        reconnectTimer.schedule(reconnectTimerTask, 0, interval);
    }

    /**
     * Clears both references so that the next startReconnectTimer builds a new timer.
     */
    private void stopReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if (reconnectTimerTask != null) {
            reconnectTimerTask.cancel();
            reconnectTimerTask = null;
        }

    }

    private void reconnect() {
        // Skips this tick while a connect is in progress.
        if (getConnectStatus() == ConnectStatus.NTLS_CONNECTING) return;
        try {
            // Acts only when the engine reports no connections: it closes the old tun device,
            // reconnects with the stored arguments, and rebuilds the tunnel when one was
            // requested. A successful ConnectNTLSServerEx stops and restarts the reconnect timer,
            // replacing the timer that is running this task.
            if (getNTLSConnectedCount() == 0) {
                closeTunDevice();
                ConnectNTLSServerEx(last_serverIP, last_serverPort, last_serverId, last_cipherAlg, last_compressed, last_userId, last_protocol);
                if (isEstablishTunDevice) {
                    try {
                        establishTunDevice(last_serverIP);
                    } catch (SecEngineException e) {
                        throw new SecEngineException(e.getStatus());
                    }
                }
            }
        } catch (SecEngineException e) {
            // Errors are printed and swallowed, so the timer tries again at the next interval.
            e.printStackTrace();
        }

    }

    private void setConnectStatus(ConnectStatus status) {
        connectStatus = status;
    }

    private ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public long lastConnectHandle() {
        return m_LastConnection;
    }

    /***
     * NTLS 连接状态回调
     * {@link com.velrolor.Olym_Ntls_SecurityEngine.ConnectStatus}
     */
    public interface ObserverNtlsStatus {
        void ntlsConnectedStatus(ConnectStatus connectedStatus);
    }

    /**
     * Records the status before notifying, so an observer that reads the state sees the new value;
     * the observer runs on whatever thread changed the status, timer threads included.
     */
    private void updateNtlsConnectedStatus(ConnectStatus connectedStatus) {
        setConnectStatus(connectedStatus);
        if (observerNtlsStatus != null) {
            observerNtlsStatus.ntlsConnectedStatus(connectedStatus);
        }
    }

    public void observerNtlsStatus(ObserverNtlsStatus observerNtlsStatus) {
        this.observerNtlsStatus = observerNtlsStatus;
    }

    public interface DNSCallback {
        void dnsCallback(String domainNameStr);
    }

    public interface TwoFactorCallback {
        void twoFactorCallback(String qrStr, int length);
    }

    public interface ProxytransferCallback {
        void proxytransferCallback(String command, String jsonStr);
    }


    // 申请 VPN 授权的透明界面
    public static class NtlsVpnActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // prepare returns an Intent while consent is still needed and null once it is granted.
            Intent intent = NtlsVpnService.prepare(this);
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT); // 避免黑屏
            if (intent != null) {
                stopService(intent);
                // The answer arrives in onActivityResult, which does not check the request code 0.
                startActivityForResult(intent, 0);
            } else { // 已经确认过授权
                // Consent is already held: the flag is set and the transparent activity closes,
                // while the alive flag stays set so the waiting loop sees consent on its next
                // poll.
                Olym_Ntls_SecurityEngine.getInstance().setUserPemission(true);
                finish();
            }
        }

        @Override
        protected void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Denial clears both flags, which ends the wait in createNtlsByTun with -3001;
            // approval leaves the alive flag for the loop to clear.
            if (result == RESULT_OK) {
                Olym_Ntls_SecurityEngine.getInstance().setUserPemission(true);
            } else {
                Olym_Ntls_SecurityEngine.getInstance().setUserPemission(false);
                Olym_Ntls_SecurityEngine.getInstance().setNtlsVpnActivityAlive(false);
            }
            finish();
        }
    }

}
