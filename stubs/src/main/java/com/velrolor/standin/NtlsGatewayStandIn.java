// Stand-in for the NTLS gateway (the VPN server the native libSecurityEngineNTLS connects to): a small
// TCP server on 127.0.0.1 with a line protocol of its own, one message a line, fields split by tabs.
// Gateway: "HELLO nonce"; client: "AUTH mode identity secret..." (SRP, BASIC, SIGN, INFO); gateway:
// "OK" or "FAIL status". Then client requests get "R status payload..." and the gateway may push
// "EV kind ..." at any time.
package com.velrolor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtlsGatewayStandIn implements Closeable {
    public static final int REFUSED = -4101;
    public static final int BAD_REQUEST = -4102;
    public static final int NO_SUCH_ROUTE = -4103;

    private final ServerSocket server;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final List<String> routes = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String tunnelNetwork = "10.8.0.0/24";
    private int nextHost = 2;

    public NtlsGatewayStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "ntls-gateway-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public NtlsGatewayStandIn addAccount(String account, String password) {
        accounts.put(account, password);
        return this;
    }

    /** one line of the route table: network, mask, port range, type (2 takes the network out) */
    public NtlsGatewayStandIn addRoute(String ip, String mask, int type) {
        routes.add(routes.size() + " " + ip + " " + mask + " 0 65535 0 " + type);
        return this;
    }

    /** network the tunnel addresses are handed from, e.g. 10.8.0.0/24 */
    public NtlsGatewayStandIn setTunnelNetwork(String cidr) {
        tunnelNetwork = cidr;
        return this;
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public void pushDns(String hostName) {
        pushAll("DNS", hostName);
    }

    public void pushProxyTransfer(String command, String json) {
        pushAll("PROXY", command, json);
    }

    public void pushTwoFactor(String deviceId, int result) {
        pushAll("TWOFACTOR", deviceId, String.valueOf(result));
    }

    /** forces the account's sessions offline: kick-off notification, then the link is closed */
    public void kickOff(String account) {
        for (Session s : sessions) {
            if (s.user.equals(account)) {
                s.send("EV", "NOTIFY", "1", "1", "0", account + " kicked off");
                s.close();
            }
        }
    }

    /** drops every link without a word, as a failing network would */
    public void dropAll() {
        for (Session s : sessions) {
            s.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropAll();
    }

    private void pushAll(String... fields) {
        String[] line = new String[fields.length + 1];
        line[0] = "EV";
        System.arraycopy(fields, 0, line, 1, fields.length);
        for (Session s : sessions) {
            s.send(line);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> new Session(socket).run(), "ntls-gateway-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized String nextTunnelAddress() {
        String[] parts = tunnelNetwork.split("/");
        byte[] b = new byte[4];
        try {
            b = InetAddress.getByName(parts[0]).getAddress();
        } catch (IOException ignored) {
        }
        int ip = ((b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff)) + nextHost++;
        return (ip >>> 24) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff) + "/" + parts[1];
    }

    private boolean checkSignature(String nonce, String user, String publicKeyHex, String signatureHex) {
        try {
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ECPublicKeyParameters(x9.getCurve().decodePoint(Hex.decode(publicKeyHex)), domain));
            byte[] data = (user + nonce).getBytes(StandardCharsets.UTF_8);
            signer.update(data, 0, data.length);
            return signer.verifySignature(Hex.decode(signatureHex));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private class Session {
        final Socket socket;
        Writer out;
        String user = "";
        final List<String> table = new ArrayList<>();
        int received;
        int sent;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String... fields) {
            try {
                out.write(String.join("\t", fields) + "\n");
                out.flush();
                sent++;
            } catch (IOException ignored) {
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String nonce = Hex.toHexString(random.generateSeed(16));
                send("HELLO", nonce);
                String line = in.readLine();
                if (line == null || !accept(line.split("\t", -1), nonce)) {
                    send("FAIL", String.valueOf(REFUSED));
                    close();
                    return;
                }
                table.addAll(routes);
                String tunnel = nextTunnelAddress();
                sent = 0;
                send("OK");
                sessions.add(this);
                while ((line = in.readLine()) != null) {
                    received++;
                    answer(line.split("\t", -1), tunnel);
                }
            } catch (IOException ignored) {
            } finally {
                sessions.remove(this);
                close();
            }
        }

        boolean accept(String[] f, String nonce) {
            if (f.length < 4 || !f[0].equals("AUTH")) {
                return false;
            }
            user = f[2];
            String password = f[3];
            if (f[1].equals("INFO")) {
                // the auth info names the user when the hello does not
                try {
                    JsonObject info = JsonParser.parseString(f[3]).getAsJsonObject();
                    String name = info.get("username").getAsString();
                    user = user.isEmpty() ? name : user;
                    if (!user.equals(name)) {
                        return false;
                    }
                    password = info.get("userpass").getAsString();
                } catch (RuntimeException e) {
                    return false;
                }
            }
            if (!accounts.containsKey(user)) {
                return false;
            }
            switch (f[1]) {
                case "SRP":
                case "INFO":
                    return accounts.get(user).equals(password);
                case "BASIC":
                    return true;
                case "SIGN":
                    return f.length > 4 && checkSignature(nonce, user, f[3], f[4]);
                default:
                    return false;
            }
        }

        void answer(String[] f, String tunnel) {
            String ok = "0";
            switch (f[0]) {
                case "ATTR":
                    if (f[1].equals("36")) {
                        StringBuilder sb = new StringBuilder();
                        for (String r : table) {
                            sb.append(r).append("\r\n");
                        }
                        send("R", ok, Base64.toBase64String(sb.toString().getBytes(StandardCharsets.UTF_8)));
                    } else if (f[1].equals("37")) {
                        send("R", ok, tunnel);
                    } else {
                        send("R", String.valueOf(BAD_REQUEST));
                    }
                    return;
                case "COUNT":
                    send("R", ok, String.valueOf(received), String.valueOf(sent));
                    return;
                case "ROUTE_ADD":
                    if (f[1].split(" ").length < 7) {
                        send("R", String.valueOf(BAD_REQUEST));
                        return;
                    }
                    table.add(f[1]);
                    send("R", ok, String.valueOf(table.size()));
                    return;
                case "ROUTE_DEL":
                    send("R", table.remove(f[1]) ? ok : String.valueOf(NO_SUCH_ROUTE), String.valueOf(table.size()));
                    return;
                case "ROUTE_CLEAR":
                    table.clear();
                    send("R", ok);
                    return;
                case "REPORT":
                    send("R", f[1].isEmpty() ? String.valueOf(BAD_REQUEST) : ok, String.valueOf(f[1].length()));
                    return;
                case "REPORTEX":
                    try {
                        JsonObject data = JsonParser.parseString(f[1]).getAsJsonObject();
                        boolean mine = user.equals(data.get("username").getAsString());
                        send("R", mine ? ok : String.valueOf(REFUSED), String.valueOf(data.get("authdata").getAsString().length()));
                    } catch (RuntimeException e) {
                        send("R", String.valueOf(BAD_REQUEST));
                    }
                    return;
                case "CMD":
                    // answers with the number of bytes the command carried
                    send("R", ok, String.valueOf(Base64.decode(f[2]).length));
                    return;
                default:
                    send("R", String.valueOf(BAD_REQUEST));
            }
        }
    }
}
