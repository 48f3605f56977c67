// Stand-in for the NTLS part of the native engine (libSecurityEngineNTLS behind SecurityEngine): links to
// an NTLS gateway over a real socket (the gateway's line protocol is in standin/NtlsGatewayStandIn), a
// reader thread per link that turns the gateway's pushed messages and a dropped link into
// SecurityEngineEvent calls, as the native engine calls them.
package com.velrolor;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class SecurityEngineNtls {
    static final int NTLS_CONNECT_FAILED = -4001;
    static final int NTLS_NOT_CONNECTED = -4002;
    static final int NTLS_NOT_LOGGED_IN = -4003;
    static final int NTLS_BAD_PARAM = -4004;

    public long m_proxyHandle;

    private final Map<Long, NtlsLink> ntlsLinks = new ConcurrentHashMap<>();
    private final AtomicLong ntlsHandles = new AtomicLong();
    private final Map<Integer, Integer> proxyModules = new ConcurrentHashMap<>();
    private final Map<Integer, String> proxyOptions = new ConcurrentHashMap<>();

    private static final class NtlsLink {
        Socket socket;
        Writer out;
        final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
        volatile boolean closing;
    }

    public long ConnectNTLSServerEx(long hProxy, String serverIP, int serverPort, String serverId, int cipherAlg,
                                    boolean isCompress, String userID, int protocolType) throws SecurityEngineException {
        // without an identity the link is made as the logged-in user
        return ntlsConnect(serverIP, serverPort, "BASIC", userID == null || userID.isEmpty() ? SecurityEngineKeys.loggedInUser() : userID, "");
    }

    public long ConnectNTLSServerEx5(long hProxy, String serverIP, int serverPort, String serverId, int authFlags,
                                     int cipherAlg, boolean isCompress, String userID, int protocolType, String certFile,
                                     int certType, int keyIndex, int keyUsage, String keyPin, int timeout,
                                     String authInfo) throws SecurityEngineException {
        if (authInfo != null && !authInfo.isEmpty()) {
            return ntlsConnect(serverIP, serverPort, "INFO", userID, authInfo);
        }
        // union signature: the logged-in user signs the gateway's challenge with its SM2 key
        String user = userID == null || userID.isEmpty() ? SecurityEngineKeys.loggedInUser() : userID;
        if (!SecurityEngineKeys.isLoggedIn(user)) {
            throw new SecurityEngineException(NTLS_NOT_LOGGED_IN, "no user logged in");
        }
        return ntlsConnect(serverIP, serverPort, "SIGN", user, null);
    }

    public long Connect2ServerSRP5Ex(String serverIP, int serverPort, String userName, String password, int hashAlgID,
                                     String srpParams, int srpParamId, int cipherAlg, boolean isCompress,
                                     int protocolType) throws SecurityEngineException {
        if (userName == null || password == null) {
            throw new SecurityEngineException(NTLS_BAD_PARAM);
        }
        return ntlsConnect(serverIP, serverPort, "SRP", userName, password);
    }

    public void DisconnectNTLSServer(long hProxy, long handle) throws SecurityEngineException {
        NtlsLink link = ntlsLinks.remove(handle);
        if (link != null) {
            link.closing = true;
            try {
                link.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int GetNTLSConnectedCount(long hProxy) throws SecurityEngineException {
        return ntlsLinks.size();
    }

    public void GetPacketCount(long handle, int[] sendCount, int[] recvCount) throws SecurityEngineException {
        String[] r = ntlsRequest(handle, "COUNT");
        sendCount[0] = Integer.parseInt(r[2]);
        recvCount[0] = Integer.parseInt(r[3]);
    }

    public String GetStringGlobalStringAttributeNew(int attr, int handle) throws SecurityEngineException {
        String[] r = ntlsRequest(handle, "ATTR", String.valueOf(attr));
        return attr == 36 ? new String(Base64.decode(r[2]), StandardCharsets.UTF_8) : r[2];
    }

    public int AddNTLSProxyModuleEx2(long hProxy, int flags, int moduleType, String param, int param1, int param2,
                                     int param3, int tunFd, String param4) throws SecurityEngineException {
        if (ntlsLinks.isEmpty()) {
            throw new SecurityEngineException(NTLS_NOT_CONNECTED);
        }
        proxyModules.put(moduleType, tunFd);
        return 0;
    }

    public int RemoveNTLSProxyModule(long hProxy, int moduleType) throws SecurityEngineException {
        if (proxyModules.remove(moduleType) == null) {
            throw new SecurityEngineException(NTLS_BAD_PARAM);
        }
        return 0;
    }

    public int AddRoutePolicy(String routerStr, long handle) throws SecurityEngineException {
        return Integer.parseInt(ntlsRequest(handle, "ROUTE_ADD", routerStr)[2]);
    }

    public int delRoutePolicy(String routerStr, long handle) throws SecurityEngineException {
        return Integer.parseInt(ntlsRequest(handle, "ROUTE_DEL", routerStr)[2]);
    }

    public int ClearRoute(long handle) throws SecurityEngineException {
        ntlsRequest(handle, "ROUTE_CLEAR");
        return 0;
    }

    public int reportDeviceId(long handle, String contents, int selfPort) throws SecurityEngineException {
        return Integer.parseInt(ntlsRequest(handle, "REPORT", contents, String.valueOf(selfPort))[2]);
    }

    public int ProxyReportDeviceIdEx(long handle, String authData, int length) throws SecurityEngineException {
        if (authData == null || authData.length() != length) {
            throw new SecurityEngineException(NTLS_BAD_PARAM);
        }
        return Integer.parseInt(ntlsRequest(handle, "REPORTEX", authData)[2]);
    }

    public int proxySendGenericCommand(long handle, int commandId, byte[] data, int dataSize) throws SecurityEngineException {
        if (data == null || dataSize < 0 || dataSize > data.length) {
            throw new SecurityEngineException(NTLS_BAD_PARAM);
        }
        return Integer.parseInt(ntlsRequest(handle, "CMD", String.valueOf(commandId),
                Base64.toBase64String(Arrays.copyOf(data, dataSize)))[2]);
    }

    public String genZSYPassword(String password) throws SecurityEngineException {
        if (password == null || password.isEmpty()) {
            throw new SecurityEngineException(NTLS_BAD_PARAM);
        }
        byte[] in = password.getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(in, 0, in.length);
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    public int setProxyOptionValue(int option, String value) throws SecurityEngineException {
        if (value == null) {
            throw new SecurityEngineException(NTLS_BAD_PARAM);
        }
        proxyOptions.put(option, value);
        return 0;
    }

    private long ntlsConnect(String serverIP, int serverPort, String mode, String user, String secret) throws SecurityEngineException {
        // an empty address is no gateway (Java would take it for loopback)
        if (serverIP == null || serverIP.isEmpty()) {
            throw new SecurityEngineException(NTLS_CONNECT_FAILED, "no NTLS gateway address");
        }
        NtlsLink link = new NtlsLink();
        link.socket = new Socket();
        try {
            link.socket.connect(new InetSocketAddress(serverIP, serverPort), 5000);
            link.socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), StandardCharsets.UTF_8));
            link.out = new OutputStreamWriter(link.socket.getOutputStream(), StandardCharsets.UTF_8);
            String[] hello = String.valueOf(in.readLine()).split("\t");
            if (secret == null) {
                secret = unionSign(user, hello[hello.length - 1]);
            }
            ntlsSend(link, "AUTH", mode, user == null ? "" : user, secret);
            String[] r = String.valueOf(in.readLine()).split("\t");
            if (!r[0].equals("OK")) {
                link.socket.close();
                throw new SecurityEngineException(r.length > 1 ? Integer.parseInt(r[1]) : NTLS_CONNECT_FAILED, "NTLS gateway refused " + user);
            }
            link.socket.setSoTimeout(0);
            long handle = ntlsHandles.incrementAndGet();
            ntlsLinks.put(handle, link);
            Thread reader = new Thread(() -> ntlsRead(handle, link, in), "ntls-link-" + handle);
            reader.setDaemon(true);
            reader.start();
            return handle;
        } catch (IOException e) {
            try {
                link.socket.close();
            } catch (IOException ignored) {
            }
            throw new SecurityEngineException(NTLS_CONNECT_FAILED, "NTLS connect to " + serverIP + ":" + serverPort + " failed: " + e.getMessage());
        }
    }

    private static String unionSign(String user, String nonce) {
        AsymmetricCipherKeyPair pair = SecurityEngineKeys.keyPair(user);
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(pair.getPrivate(), SecurityEngineKeys.RANDOM));
        byte[] data = (user + nonce).getBytes(StandardCharsets.UTF_8);
        signer.update(data, 0, data.length);
        try {
            return Hex.toHexString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false))
                    + "\t" + Hex.toHexString(signer.generateSignature());
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ntlsSend(NtlsLink link, String... fields) throws IOException {
        synchronized (link) {
            link.out.write(String.join("\t", fields) + "\n");
            link.out.flush();
        }
    }

    /** one request at a time per link; the reader thread hands the answer over */
    private String[] ntlsRequest(long handle, String... fields) throws SecurityEngineException {
        NtlsLink link = ntlsLinks.get(handle);
        if (link == null) {
            throw new SecurityEngineException(NTLS_NOT_CONNECTED, "no NTLS link " + handle);
        }
        synchronized (link.replies) {
            try {
                ntlsSend(link, fields);
                String[] r = link.replies.poll(10, TimeUnit.SECONDS);
                if (r == null || !r[0].equals("R")) {
                    throw new SecurityEngineException(NTLS_NOT_CONNECTED, "NTLS link " + handle + " lost");
                }
                int status = Integer.parseInt(r[1]);
                if (status != 0) {
                    throw new SecurityEngineException(status, "NTLS gateway answered " + status);
                }
                return r;
            } catch (IOException | InterruptedException e) {
                throw new SecurityEngineException(NTLS_NOT_CONNECTED, "NTLS link " + handle + " lost");
            }
        }
    }

    private void ntlsRead(long handle, NtlsLink link, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (!f[0].equals("EV")) {
                    link.replies.offer(f);
                } else if (f[1].equals("NOTIFY")) {
                    // a forced kick-off ends the session; it is not reported again as a broken link
                    link.closing = f[2].equals("1");
                    SecurityEngineEvent.Notification(handle, Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5]);
                } else if (f[1].equals("DNS")) {
                    SecurityEngineEvent.DNSCallback(f[2]);
                } else if (f[1].equals("PROXY")) {
                    SecurityEngineEvent.Proxytransfer_Callback(f[2], f[3]);
                } else if (f[1].equals("TWOFACTOR")) {
                    SecurityEngineEvent.TwoFactorCallback(f[2], Integer.parseInt(f[3]));
                }
            }
        } catch (IOException ignored) {
        }
        ntlsLinks.remove(handle);
        link.replies.offer(new String[]{"BROKEN"});
        try {
            link.socket.close();
        } catch (IOException ignored) {
        }
        if (!link.closing) {
            SecurityEngineEvent.NtlsBroken(handle, 1);
        }
    }
}
